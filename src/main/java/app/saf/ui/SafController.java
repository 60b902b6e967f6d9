/*
 * Drives Storage Access Framework document actions from an Activity and reports their outcome to a
 * view callback. Each public action first checks that the API level is at least KitKat, then asks
 * SafFileHelper to launch a picker. The Activity must pass its results to handleActivityResult,
 * together with the MIME type that openTextFile stored. The helper's outcomes come back through
 * the SafCallback methods and are forwarded to SafViewCallback. After release the helper, view
 * callback and Activity are cleared, so the guarded methods then do nothing.
 */
package app.saf.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

/**
 * UI controller for SAF (Storage Access Framework) document operations.
 * Requires a Callback to show messages in the Activity.
 */
public class SafController implements SafFileHelper.SafCallback {

    /**
     * Implemented by the host screen; calls from this class check for null first, because release
     * clears the reference.
     */
    public interface SafViewCallback {
        void showIntent(Intent intent);
        void showUri(Uri uri);
        void showMessage(int messageResId);
        void showText(String text);
        void showSaveResult(boolean success, String displayName);
        void showError(String message);
    }

    private final String TAG = SafController.class.getSimpleName();

    private Activity activity;
    private SafViewCallback viewCallback;

    private SafFileHelper fileHelper;

    /**
     * Stored by openTextFile and passed to the helper with every result; the helper uses it only
     * for the open-text request, where its bytes are written into the chosen document.
     */
    private String pendingMimeType;

    /**
     * The helper is given this controller as its callback, so every picker result returns through
     * the SafCallback methods below.
     */
    SafController(Activity activity, SafViewCallback viewCallback){
        this.activity = activity;
        this.viewCallback = viewCallback;
        fileHelper = new SafFileHelper(this);
    }

    private void showMessage(int messageResId) {
        if (viewCallback != null) viewCallback.showMessage(messageResId);
    }

    private void showText(String text) {
        if (viewCallback != null) viewCallback.showText(text);
    }

    void openFileSAF() {
        UiUtils.logDebug(TAG, "openFileSAF");

        if (!requireSafSupport()) return;

        if (activity != null && fileHelper != null) {
            fileHelper.launchOpenDocument(activity);
        }
    }

    /**
     * KitKat is API 19, the level that added ACTION_OPEN_DOCUMENT and ACTION_CREATE_DOCUMENT.
     */
    private boolean isSafSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * When unsupported, shows the required-version message and returns false, and callers return
     * at once.
     */
    private boolean requireSafSupport() {
        if (isSafSupported()) return true;
        if (viewCallback != null) {
            viewCallback.showMessage(R.string.required_android_more_equal_kitkat);
        }
        return false;
    }

    /**
     * A null or empty name becomes "SAF_default", which the picker offers as the suggested title;
     * the user may still change it.
     */
    void createFile(String fileName) {
        if (!requireSafSupport()) return;

        if (fileName == null || fileName.length() <= 0) {
            fileName = "SAF_default";
        }
        if (activity != null && fileHelper != null) {
            fileHelper.createDocument(activity, fileName);
        }
    }

    /**
     * The type is kept in a field because the picker answers later, through handleActivityResult,
     * and not from this call.
     */
    void openTextFile(String mimeType) {
        if (!requireSafSupport()) return;

        pendingMimeType = mimeType;
        if (activity != null && fileHelper != null) {
            fileHelper.launchOpenTextDocument(activity);
        }
    }

    /**
     * Reads the document last remembered by the helper; returns null after release and a
     * two-element array of nulls when nothing is open.
     */
    String[] getNameAndSize() {
        ContentResolver resolver = (activity != null) ? activity.getContentResolver() : null;
        return (fileHelper != null) ? fileHelper.readNameAndSize(resolver) : null;
    }

    /**
     * Any failure, an unsupported SDK or a released controller all end in the error_delete
     * message; only a real deletion shows ok_delete.
     */
    void deleteFile(Uri fileUri) {
        boolean deleted = false;
        if (isSafSupported() && activity != null) {
            ContentResolver resolver = activity.getContentResolver();
            if (resolver != null && fileHelper != null) {
                deleted = fileHelper.deleteDocument(resolver, fileUri);
            }
        }
        showMessage(deleted ? R.string.ok_delete : R.string.error_delete);
    }

    void showOpenedFile() {
        if (fileHelper == null) return;
        Uri fileUri = fileHelper.getUri();
        if (fileUri != null) {
            if (viewCallback != null) viewCallback.showUri(fileUri);
        } else {
            showMessage(R.string.not_file_opened_from_saf);
        }
    }

    /**
     * Must be called from the Activity's result handler; returns early once release has cleared
     * the Activity.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        UiUtils.logDebug(TAG, "onActivityResultSAF");
        if (activity == null) return;
        ContentResolver resolver = activity.getContentResolver();
        if (fileHelper != null) {
            fileHelper.handleActivityResult(requestCode, resultCode, data, pendingMimeType, resolver);
        }
    }

    /**
     * The helper's callback is cleared before the references are dropped, so late helper calls no
     * longer reach this controller.
     */
    void release() {
        if (fileHelper != null) fileHelper.clearCallback();
        fileHelper = null;
        viewCallback = null;
        activity = null;
    }

    // SafCallback implementation

    @Override
    public void onIntentResult(Intent intent) {
        if (viewCallback != null) viewCallback.showIntent(intent);
    }

    @Override
    public void onUriResult(Uri uri) {
        // Builds "<ok or error> <create_file>" from string resources; a null uri means the create
        // picker returned no document.
        String message = (uri != null) ? activity.getResources().getString(R.string.ok)
                : activity.getResources().getString(R.string.error);
        message += " " + activity.getResources().getString(R.string.create_file);
        showText(message);
    }

    @Override
    public void onSaveResult(boolean success, String displayName) {
        if (viewCallback != null) viewCallback.showSaveResult(success, displayName);
    }

    @Override
    public void onError(String message) {
        if (viewCallback != null) viewCallback.showError(message);
    }
}
