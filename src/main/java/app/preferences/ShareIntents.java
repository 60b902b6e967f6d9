/*
 * Builds and sends Android intents to share files and text, pick files to open or copy, open
 * storage settings and start the app's own activities with extras. Launches go through sendIntent,
 * which first checks that some activity resolves the intent and shows a toast when none does or
 * the start fails. Shares go through sendChooser, which wraps the intent in a chooser titled with
 * the share string. File shares get their URI from createFileUri: a FileProvider content URI on
 * Android N and later, a file URI before that. Pickers start for a result with request code 40 for
 * copying and 39 for opening, and the calling activity receives that code back.
 */
package app.preferences;

import static app.preferences.UiUtils.logDebug;
import static app.preferences.UiUtils.logError;
import static app.preferences.UiUtils.showToast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.reader.intent.launch.IntentFileUtils;

import com.valrelin.vttvfullpro.R;

import java.io.File;

public class ShareIntents {
    private static final String TAG = ShareIntents.class.getSimpleName();

    /**
     * Returns null when file is null, or on Android N and later when the file provider cannot make
     * a content URI for it. The read-grant flag is added to the intent before it is
     * sent, so the receiving app can open the content URI.
     */
    private static Uri createFileUri(Context context, File file, Intent intent) {
        Uri uriFromFile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This authority string must match the FileProvider authority declared in the
            // manifest, or getUriForFile throws and null is returned.
            String authority = context.getPackageName() + ".fileprovider";
            try {
                uriFromFile = FileProvider.getUriForFile(context, authority, file);
            } catch (Exception e) {
                e.printStackTrace();
                // No content URI can be made for this file, so there is nothing the receiving
                // app could open.
                return null;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            try {
                uriFromFile = Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                if (null != file) uriFromFile = Uri.parse(file.getAbsolutePath());
            }
        }
        logDebug(TAG, "uriFromFile: " + uriFromFile);
        return uriFromFile;
    }

    /**
     * The chooser result comes back to the activity with request code 40.
     */
    public static void pickAudioToCopy(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        Intent chooser = Intent.createChooser(intent, "Copy Audio File");
        try {
            activity.startActivityForResult(chooser, 40);
        } catch (ActivityNotFoundException e) {
            showToast(activity, R.string.error_activity_not_found);
        }
    }

    /**
     * A null activity or intent returns silently. Because resolveActivity is checked first, an
     * intent no app can handle gets the error_sending_intent toast instead of an exception.
     * Resources.NotFoundException is caught around each toast so that a missing string resource
     * cannot crash the call.
     */
    public static void sendIntent(Activity activity, Intent intent) {
        if (activity == null) return;
        if (intent == null) return;
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ex) {
                logError(TAG, "Error, sendIntent,  e: " + ex);
                try {
                    Toast.makeText(activity, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                Toast.makeText(activity, R.string.error_sending_intent, Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing instance of the target in the
     * task. It is combined with NEW_TASK, so the call also works from a non-activity context.
     */
    public static void startActivityClass(Activity activity, Class<?> mClass) {
        if (activity == null) return;
        if (mClass == null) return;
        Intent intent = new Intent(activity, mClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent(activity, intent);
    }

    /**
     * Unlike startActivityClass there are no null checks here. The two extras are for the target
     * activity to read.
     */
    public static void startTabActivity(Activity activity, String classNameFromMain, int tabIndex, Class<?> mClass) {
        Intent intent = new Intent(activity, mClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_CLASS_FROM_MAIN", classNameFromMain);
        intent.putExtra("PARAM_TAB_INDEX", tabIndex);
        sendIntent(activity, intent);
    }

    /** The device's storage settings, where the root storage is managed. */
    public static void openRootStorageSettings(Activity activity) {
        // sendIntent itself returns when activity is null.
        sendIntent(activity, new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
    }

    /** This app's details screen in the settings, where its storage can be managed. */
    public static void openAppStorageSettings(Activity activity) {
        // Needed here because getPackageName is called on the activity before sendIntent can check
        // it.
        if (activity == null) return;
        sendIntent(activity, new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * Returns true only when the chooser was started. It returns false for a null argument, when
     * no URI can be made, or when no app resolves the share.
     */
    public static boolean shareAudioFile(Activity activity, File file) {
        if (activity == null) return false;
        if (file == null) return false;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        Uri uri = createFileUri(activity, file, shareIntent);
        if (uri == null) {
            return false;
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            return sendChooser(activity, shareIntent);
        }
    }

    public static boolean shareText(Activity activity, String text) {
        if (activity == null)
            return false;
        // TextUtils.isEmpty rejects both null and "".
        if (android.text.TextUtils.isEmpty(text))
            return false;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendChooser(activity, shareIntent);
    }

    public static void pickTextToCopy(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = IntentFileUtils.getMimeTypes();
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        Intent chooser = Intent.createChooser(intent, "Copy Text File");
        try {
            activity.startActivityForResult(chooser, 40);
        } catch (ActivityNotFoundException e) {
            showToast(activity, R.string.error_activity_not_found);
        }
    }

    /**
     * The URI is built with the application context. Failure is silent, because sendChooser's
     * result is ignored and a null URI simply returns.
     */
    public static void shareTextFile(Activity activity, File file) {
        if (activity == null) return;
        if (file == null) return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        Uri uri = createFileUri(activity.getApplicationContext(), file, shareIntent);
        if (uri == null) return;
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendChooser(activity, shareIntent);
    }

    /**
     * Same flags as startActivityClass, plus PARAM_IS_JUMP_PREFS for the target to read.
     */
    public static void startJumpPrefs(Activity activity, Class<?> mClass) {
        if (activity == null) return;
        if (mClass == null) return;
        Intent intent = new Intent(activity, mClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_IS_JUMP_PREFS", true);
        sendIntent(activity, intent);
    }

    /**
     * The bare share intent is what gets resolved. When nothing resolves it, false is returned
     * without a toast; the toast appears only when starting the chooser throws.
     */
    private static boolean sendChooser(Activity activity, Intent shareIntent) {
        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                Intent chooser = Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share));
                activity.startActivity(chooser);
                return true;
            } catch (ActivityNotFoundException e) {
                logDebug(TAG, "Error sendIntentChooser" + e);
                showToast(activity, activity.getResources().getString(R.string.error_no_app_can_perform_this_action));
                return false;
            }
        }
        return false;
    }

    /**
     * Same filter as pickTextToCopy, but the result comes back with request code 39.
     */
    public static void pickTextToOpen(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = IntentFileUtils.getMimeTypes();
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        Intent chooser = Intent.createChooser(intent, "Open Text File");
        try {
            activity.startActivityForResult(chooser, 39);
        } catch (ActivityNotFoundException e) {
            showToast(activity, R.string.error_activity_not_found);
        }
    }

    /**
     * Same flags as startActivityClass, plus PARAM_IS_KILL for the target to read. Activity and
     * class are not null-checked before the intent is built.
     */
    public static void startKill(Activity activity, Class<?> mClass) {
        logDebug(TAG, "makeIntentKill");
        Intent intent = new Intent(activity, mClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_IS_KILL", true);
        sendIntent(activity, intent);
    }
}
