/*
 * Decides how an activity proceeds from the Intent that started it, or from a saved Bundle, and
 * reports the outcome through IntentCallback. start clears all routing fields, fills them from the
 * Bundle or by reading and removing extras from the Intent, and then startCheckingVariables picks
 * a single route: launcher, shared text or file, viewed file, or a stored path, audio path or
 * notification. The ScreenNavigator built in the constructor reports back through the
 * NavigatorListener methods, which mostly forward to the callback or finish the activity.
 * saveState writes the same ten keys that getInstanceState reads, so the two key lists must stay
 * in step.
 */
package app.reader.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.intent.launch.IntentFileUtils;
import app.reader.intent.launch.ScreenNavigator;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity;

public class IntentHandler implements ScreenNavigator.NavigatorListener {

    private final String logTag = IntentHandler.class.getSimpleName();

    /**
     * Receiver of every outcome; release sets it to null, so each use checks it first.
     */
    private IntentCallback callback;

    /**
     * Built with this handler as its listener; cancelLoading and stopLoading forward to its
     * onPause and onResume, and release releases it.
     */
    private ScreenNavigator fileLoader;

    /**
     * True only for ACTION_MAIN with CATEGORY_LAUNCHER; in startCheckingVariables it takes
     * priority over every other route.
     */
    private boolean isMainLauncher;
    /**
     * Class names read from extras; openExplorerAndFinish compares classFromRecycler with the
     * ExplorerActivity simple name and passes classFromMain back to it.
     */
    private String classFromMain;
    private String classFromRecycler;

    /**
     * Set by getIntentData only for ACTION_SEND or ACTION_VIEW, and by updateIntent to any action;
     * it selects the share or view route.
     */
    private String intentAction;
    /**
     * Besides the extra, controlInvalidUriData and handleShareIntent set this to true, so any file
     * route leaves it true.
     */
    private boolean fromExplorer;
    /**
     * Filled by controlInvalidUriData just before validation and delivery to onUriSelected.
     */
    private Uri fileUri;
    private String mimeType;
    private String fileDisplayName;

    private String absolutePath;
    private String audioPath;
    private boolean fromNotification;

    private boolean isLastFile;
    private boolean isJumpPrefs;

    /**
     * Written only through setSearchVisible, which the navigator calls and initVariablesValues
     * calls with false.
     */
    private boolean avoidSaveLastPositions = false;

    /**
     * Replaced by start and updateIntent; extras are removed as they are read, so the same Intent
     * parsed again does not repeat them.
     */
    private Intent intent;
    private Activity activity;
    private Context appContext;
    private MessageProvider textSource;

    public IntentHandler(Activity activity,
                         Context appContext,
                         MessageProvider textSource,
                         String loaderFileType,
                         IntentCallback callback) {
        this.activity = activity;
        // Only the application context is kept; it is used for mime type and display name lookups.
        this.appContext = appContext.getApplicationContext();
        this.textSource = textSource;
        this.callback = callback;
        fileLoader = new ScreenNavigator(activity, loaderFileType, this);
    }

    /**
     * A non-blank path takes precedence; onOpenFromNotification fires only when the path is blank
     * and the notification flag is set, and with neither nothing is called.
     */
    private void callCallbackOnPath(String absolutePath) {
        if (!FileNames.isBlank(absolutePath)) {
            if (callback != null) {
                callback.onOpenFile(absolutePath);
            }
        } else if (fromNotification) {
            if (callback != null) {
                callback.onOpenFromNotification();
            }
        }
    }

    /**
     * A key missing from the Bundle restores as false or null.
     */
    private void getInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isMainLauncher = savedInstanceState.getBoolean("PARAM_BUNDLE_IS_MAIN_LAUNCHER");
            isLastFile = savedInstanceState.getBoolean("PARAM_BUNDLE_IS_LAST_FILE");
            isJumpPrefs = savedInstanceState.getBoolean("PARAM_BUNDLE_IS_JUMP_PREFS");
            classFromMain = savedInstanceState.getString("PARAM_BUNDLE_CLASS_FROM_MAIN");
            classFromRecycler = savedInstanceState.getString("PARAM_BUNDLE_CLASS_FROM_RECYCLER");
            absolutePath = savedInstanceState.getString("PARAM_BUNDLE_ABS_PATH_SELECTED");
            audioPath = savedInstanceState.getString("PARAM_BUNDLE_ABS_PATH_SELECTED_AUDIO");
            fromNotification = savedInstanceState.getBoolean("PARAM_BUNDLE_FROM_NOTIFICATION");
            intentAction = savedInstanceState.getString("PARAM_BUNDLE_INTENT_ACTION");
            mimeType = savedInstanceState.getString("PARAM_BUNDLE_INTENT_TYPE");
        } else {
            initVariablesValues();
        }
    }

    private void callCallbackOnAudioPath(String audioPath) {
        if (!FileNames.isBlank(audioPath)) {
            if (callback != null) {
                callback.onAudioPath(audioPath);
            }
        }
    }

    /**
     * Each extra is removed after reading so it is consumed once; an absent extra leaves the field
     * unchanged.
     */
    private void readClassExtras(android.content.Intent intent) {
        if (intent.hasExtra("PARAM_CLASS_FROM_MAIN")) {
            classFromMain = intent.getStringExtra("PARAM_CLASS_FROM_MAIN");
            intent.removeExtra("PARAM_CLASS_FROM_MAIN");
        }

        if (intent.hasExtra("PARAM_CLASS_FROM_RECYCLER")) {
            classFromRecycler = intent.getStringExtra("PARAM_CLASS_FROM_RECYCLER");
            intent.removeExtra("PARAM_CLASS_FROM_RECYCLER");
        }
    }

    /**
     * The null fallback affects only the log text; onUriSelected still receives the possibly null
     * uri.
     */
    private void uriDataToDoc(String extensionFile) {
        String uriToString = fileUri != null ? fileUri.toString() : "mUri null";
        UiUtils.logDebug(logTag, "copyUriData129 " + uriToString);

        if (callback != null) {
            callback.onUriSelected(fileUri, fileDisplayName, extensionFile);
        }
    }

    private void readFromExplorerExtra(Intent intent) {
        if (intent.hasExtra("PARAM_IS_FROM_EXPLORER")) {
            fromExplorer = intent.getBooleanExtra("PARAM_IS_FROM_EXPLORER", false);
            intent.removeExtra("PARAM_IS_FROM_EXPLORER");
        }
    }

    /**
     * Exact, case-sensitive match against the list from IntentFileUtils; a null mimeType never
     * matches, because null entries are skipped and equals(null) is false.
     */
    private boolean isMimeAllowed(String mimeType) {
        String[] whiteList = IntentFileUtils.getMimeTypes();
        for (String allowedType : whiteList) {
            if (allowedType != null && allowedType.equals(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other extra readers, this one notifies the callback at once.
     */
    private void readLastFileExtra(Intent intent) {
        if (intent.hasExtra("PARAM_IS_LAST_FILE")) {
            isLastFile = intent.getBooleanExtra("PARAM_IS_LAST_FILE", false);
            intent.removeExtra("PARAM_IS_LAST_FILE");
            if (callback != null) {
                callback.onLastFileChanged(isLastFile);
            }
        }
    }

    private void showMessage(String message) {
        if (callback != null) {
            callback.showMessage2(message);
        }
    }

    private String getClassFromMain() {
        return classFromMain;
    }

    private String getClassFromRecycler() {
        return classFromRecycler;
    }

    /**
     * Stops when the activity, context or Intent is missing, or when the mime type or uri can't be
     * resolved; otherwise the uri is delivered.
     */
    private void handleFileIntent() {
        if (checkExplorerIntentError()) {
            return;
        }
        handleIntentActionView();
    }

    /**
     * text/plain goes to the text path; every other mime type, null included, goes to the file
     * path, where a null type shows the mime error.
     */
    private void handleShareIntent() {
        if (activity != null && appContext != null && intent != null) {
            fromExplorer = true;
            if ("text/plain".equals(mimeType)) {
                handleShareText();
            } else {
                handleFileIntent();
            }
        }
    }

    /**
     * A text/plain share without EXTRA_TEXT, or with blank text, falls back to the file path.
     */
    private void handleShareText() {
        if (intent == null) {
            return;
        }
        String message = "";
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            message = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
            intent.removeExtra(android.content.Intent.EXTRA_TEXT);
        }

        if (!FileNames.isBlank(message)) {
            if (callback != null) {
                callback.showMessage2(textSource.shareTextAddedLabel());
                callback.onSendText(message);
            }
        } else {
            handleFileIntent();
        }
    }

    /**
     * The extension passed on is derived from the mime type, not from the file name.
     */
    private void handleIntentActionView() {
        UiUtils.logDebug(logTag, "getIntentActionViewOK");
        if (checkExplorerIntentError()) {
            return;
        }
        String extensionType = IntentFileUtils.extensionFromMime(mimeType);
        uriDataToDoc(extensionType);
    }

    /**
     * The last-file, explorer and class-name extras are always read; after that, the first match
     * in this order decides the route: MAIN, SEND or VIEW, jump-prefs, path, audio path,
     * notification. Only the first matching extra is honoured, and an Intent with none of them
     * cancels loading.
     */
    private void getIntentData() {
        if (intent == null) {
            return;
        }

        readLastFileExtra(intent);

        readFromExplorerExtra(intent);

        readClassExtras(intent);

        UiUtils.logWarning(logTag,
                "getIntentOnCreate" +
                        "\nmIsLastFile " + isLastFile +
                        ", mIsFromExplorer " + fromExplorer +
                        ", mClassFromMain " + classFromMain +
                        ", mClassFromRecycler " + classFromRecycler);

        String action = intent.getAction();
        UiUtils.logDebug(logTag, "intentAction " + action);

        if (Intent.ACTION_MAIN.equals(action)) {
            isMainLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            UiUtils.logDebug(logTag, "ACTION_MAIN, mIsMainLauncher " + isMainLauncher);

        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            UiUtils.logDebug(logTag, "ACTION SEND or VIEW");
            intentAction = action;
            // For SEND and VIEW the mime type is resolved here; later it decides the share split
            // and the file extension.
            mimeType = IntentFileUtils.getMimeType(appContext, intent);

        } else if (intent.hasExtra("PARAM_IS_JUMP_PREFS")) {
            isJumpPrefs = intent.getBooleanExtra("PARAM_IS_JUMP_PREFS", false);
            UiUtils.logDebug(logTag, "PARAM_IS_JUMP_PREFS " + isJumpPrefs);
            intent.removeExtra("PARAM_IS_JUMP_PREFS");

        } else if (intent.hasExtra("PARAM_ABSOLUTE_PATH_SELECTED")) {
            absolutePath = intent.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED");
            UiUtils.logDebug(logTag, "PARAM_ABSOLUTE_PATH_SELECTED " + absolutePath);
            intent.removeExtra("PARAM_ABSOLUTE_PATH_SELECTED");

        } else if (intent.hasExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO")) {
            audioPath = intent.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO");
            UiUtils.logDebug(logTag, "PARAM_ABSOLUTE_PATH_SELECTED_AUDIO" + audioPath);
            intent.removeExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO");

        } else if (intent.hasExtra("PARAM_FROM_NOTIFICATION")) {
            fromNotification = intent.getBooleanExtra("PARAM_FROM_NOTIFICATION", false);
            intent.removeExtra("PARAM_FROM_NOTIFICATION");

        } else {
            UiUtils.logDebug(logTag, "INTENT onCreateWithoutIntent");
            cancelLoading();
        }
    }

    /**
     * Returns true to abort. Before checking, it reloads fileUri and the display name from the
     * current Intent; each failed check shows its own message, and because || short-circuits, when
     * both are missing only the mime error is shown.
     */
    private boolean checkExplorerIntentError() {
        if (activity == null || appContext == null || intent == null) {
            return true;
        }

        controlInvalidUriData();

        return isUriSelectedNull();
    }

    /**
     * Called at the start of each start call so that a reused handler carries no routing values
     * over; setSearchVisible(false) also clears the avoid flag.
     */
    private void initVariablesValues() {
        isMainLauncher = false;
        isLastFile = false;
        isJumpPrefs = false;
        fromExplorer = false;
        intentAction = null;
        mimeType = null;
        absolutePath = null;
        audioPath = null;
        fromNotification = false;
        classFromMain = null;
        classFromRecycler = null;
        setSearchVisible(false);
    }

    /**
     * Reads the uri and display name through IntentFileUtils and sets fromExplorer; validation
     * happens afterwards in isUriSelectedNull.
     */
    private void controlInvalidUriData() {

        fromExplorer = true;
        fileUri = IntentFileUtils.getDataUri(intent);
        fileDisplayName = IntentFileUtils.getFileExtension(appContext, intent);

    }

    private boolean isMimeTypeNull() {
        boolean isNull = false;
        if (mimeType == null) {
            showMessage("ERROR getting file (mimeType null)");
            isNull = true;
        }
        return isNull;
    }

    private boolean isUriSelectedNull() {
        return isMimeTypeNull() || isUriNull();
    }

    private boolean isUriNull() {
        boolean isNull = false;
        if (fileUri == null) {
            showMessage("ERROR getting file (uri null)");
            isNull = true;
        }
        return isNull;
    }

    private void showFileNotAllow() {
        if (callback != null) {
            callback.showMessageRes(R.string.file_not_allow_title);
        }
    }

    /**
     * Fixed priority: launcher first, then SEND, then VIEW, and only otherwise the stored
     * last-file flag, audio path and file path, with audio reported before the path. isJumpPrefs
     * is not acted on here; callers read it through isJumpPrefs().
     */
    private void startCheckingVariables() {
        UiUtils.logDebug(logTag, "startCheckingVariables");

        if (isMainLauncher) {

            if (callback != null) {
                callback.onMainLauncher();
            }

        } else if (Intent.ACTION_SEND.equals(intentAction)) {
            handleShareIntent();

        } else if (Intent.ACTION_VIEW.equals(intentAction)) {
           handleIntentActionView();

        } else {
            if (isLastFile) {
                if (callback != null) {
                    callback.onLastFileChanged(true);
                }
            }

            callCallbackOnAudioPath(audioPath);

            callCallbackOnPath(absolutePath);
        }

    }

    // ScreenNavigator.NavigatorListener
    @Override
    public void onBack() {
        // Navigator back event, forwarded as onSourceReady.
        if (callback != null) {
            callback.onSourceReady();
        }
    }

    /**
     * The explorer is restarted only when the screen was opened from ExplorerActivity, matched by
     * simple class name; the activity finishes in either case.
     */
    public void openExplorerAndFinish(int exitAnimation) {
        String classNameFromRecycler = getClassFromRecycler();
        String classNameFromMain = getClassFromMain();

        if (!FileNames.isBlank(classNameFromRecycler) && classNameFromRecycler.equals(ExplorerActivity.class.getSimpleName())) {
            ExplorerActivity.startExplorer(activity, classNameFromMain, exitAnimation);
        }

        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Below KitKat a new Intent is ignored. Otherwise it goes through updateIntent, which skips
     * the extras handling in getIntentData.
     */
    public void onNewIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            updateIntent(intent);
        }
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("PARAM_BUNDLE_IS_MAIN_LAUNCHER", isMainLauncher);
        outState.putBoolean("PARAM_BUNDLE_IS_LAST_FILE", isLastFile);
        outState.putBoolean("PARAM_BUNDLE_IS_JUMP_PREFS", isJumpPrefs);
        outState.putString("PARAM_BUNDLE_CLASS_FROM_MAIN", classFromMain);
        outState.putString("PARAM_BUNDLE_CLASS_FROM_RECYCLER", classFromRecycler);
        outState.putString("PARAM_BUNDLE_ABS_PATH_SELECTED", absolutePath);
        outState.putString("PARAM_BUNDLE_ABS_PATH_SELECTED_AUDIO", audioPath);
        outState.putBoolean("PARAM_BUNDLE_FROM_NOTIFICATION", fromNotification);
        outState.putString("PARAM_BUNDLE_INTENT_ACTION", intentAction);
        outState.putString("PARAM_BUNDLE_INTENT_TYPE", mimeType);
    }

    /**
     * The order matters. Fields are reset first; when recreating, they are restored from the
     * Bundle, because the Intent's extras were removed on the first parse; only on a first launch
     * is the Intent parsed; routing comes last.
     */
    public void start(Bundle savedInstanceState, Intent intent) {
        UiUtils.logDebug(logTag, "onCreate");
        this.intent = intent;
        initVariablesValues();

        if (savedInstanceState != null) {
            getInstanceState(savedInstanceState);
        } else {
            getIntentData();
        }
        startCheckingVariables();
    }

    /**
     * Navigator callback storing the flag that isAvoidSaveLastPositions returns.
     */
    @Override
    public void setSearchVisible(boolean isAvoid) {
        UiUtils.logWarning(logTag, "setIsAvoidSaveLastPositionsOpened " + "isAvoid " + isAvoid);
        this.avoidSaveLastPositions = isAvoid;
    }

    /**
     * Shows the current preference message, or an empty message when there is no text source.
     */
    @Override
    public void onRestore() {
        String message = "";
        if (textSource != null) {
            message = textSource.actualPreferenceMessage();
        }
        showMessage(message);
    }

    public interface IntentCallback {
        void onSendText(String text);
        void onUriSelected(Uri uri, String fileDisplayName, String extensionFile);
        void onAudioPath(String audioPath);
        void onOpenFile(String pdfPath);
        void onOpenFromNotification();
        void onSourceReady();
        void onMainLauncher();
        void onLastFileChanged(boolean isLastFile);
        void showMessageRes(int messageResId);
        void showMessage2(String message);
        void stopSession();
    }

    /**
     * Takes any action and re-resolves the mime type, then opens the uri only when that type is on
     * the allowed list; otherwise it shows the not-allowed message. A null Intent is ignored.
     */
    public void updateIntent(Intent intent) {
        if (intent != null) {
            this.intent = intent;
            intentAction =this.intent.getAction();
            mimeType = IntentFileUtils.getMimeType(appContext, this.intent);
            UiUtils.logDebug(logTag, "mMimeType " + mimeType);
            if (isMimeAllowed(mimeType)) {
                handleIntentActionView();
            } else {
                showFileNotAllow();
            }
        }
    }

    public boolean isFromExplorer() {
        return fromExplorer;
    }

    public boolean isFromNotification() {
        return fromNotification;
    }

    public boolean isJumpPrefs() {
        return isJumpPrefs;
    }

    public boolean isAvoidSaveLastPositions() {
        UiUtils.logWarning(logTag, "isAvoidSaveLastPositionsOpened: " + avoidSaveLastPositions);
        return avoidSaveLastPositions;
    }

    @Override
    public void onComplete() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * cancelLoading calls the navigator's onPause, and stopLoading calls its onResume.
     */
    public void cancelLoading() {
        if (fileLoader != null) {
            fileLoader.onPause();
        }
    }

    public void stopLoading() {
        if (fileLoader != null) {
            fileLoader.onResume();
        }
    }

    /**
     * Navigator prepare event, forwarded to the callback as stopSession.
     */
    @Override
    public void onPrepare() {
        if (callback != null) {
            callback.stopSession();
        }
    }

    /**
     * After this, the navigator and every held reference are gone, and methods that forward to the
     * callback do nothing.
     */
    public void release() {
        if (fileLoader != null) {
            fileLoader.release();
        }
        fileLoader = null;
        callback = null;
        textSource = null;
        appContext = null;
        activity = null;
    }
}
