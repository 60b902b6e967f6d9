/*
 * Coordinates speech-to-text input for an editor. Recognition starts either by launching the
 * platform RecognizerIntent for a result, which comes back through handleActivityResult, or
 * through a lazily created SpeechEngine whose events arrive on the two listener interfaces. Final
 * results go from onResults to handleResults, which capitalizes them, maps spoken punctuation
 * words, adds a separator and inserts the text at the cursor. Partial results go from
 * onPartialResult to insertText, which replaces the previous insertion using the shared
 * cursorPosition, editableText and lastText fields, so insertAtCursor has to run first. Every UI
 * change goes through the null-guarded SpeechView callback, and release() drops all references.
 */
package app.speech.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;

import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.NetworkCheck;
import app.preferences.PermissionHelper;
import app.preferences.UiUtils;
import app.ui.dialog.choice2.ChoiceDialog;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.notification.recognition_tts.BaseNotificationRecognitionTts;
import com.valrelin.vttvfullpro.gral.notification.recognition_tts.RecognitionNotification;
import com.valrelin.vttvfullpro.gral.ui_gral.InfoOffLineActivity;
import com.valrelin.vttvfullpro.vttv.ui.editor.TextBoxView;

import java.util.ArrayList;
import java.util.List;
import lib.shared.app.core.speech.ui.LanguageInstaller;

/**
 * SpeechInputPresenter.
 *
 * <p>Coordinator class for managing speech recognition input for a text editor.</p>
 *
 * <p>Responsibilities include:</p>
 *
 * <ul>
 *   <li>Handling speech recognition lifecycle (start/stop/result processing)</li>
 *   <li>Managing audio/volume settings during recognition</li>
 *   <li>Displaying overlays and alternatives</li>
 *   <li>Handling permissions, errors and UI feedback</li>
 *   <li>Processing recognized text (punctuation, capitalization, insertion)</li>
 * </ul>
 *
 * <p>Interfaces implemented:</p>
 * <ul>
 *   <li>{@link BaseNotificationRecognitionTts.RecognitionListener}</li>
 *   <li>{@link SpeechEngine.SpeechEngineListener}</li>
 * </ul>
 */
class SpeechInputPresenter implements
        BaseNotificationRecognitionTts.RecognitionListener,
        SpeechEngine.SpeechEngineListener {

    /**
     * Tag passed to every UiUtils.logError call in this class.
     */
    private final String logTag = SpeechInputPresenter.class.getSimpleName();

    /**
     * Text most recently put into the editor by handleResults or insertText, separator included.
     * insertText deletes exactly lastText.length() characters at cursorPosition before inserting,
     * and onPartialResult compares against it. It starts empty, so the first replacement deletes
     * nothing.
     */
    private String lastText = "";

    /**
     * UI callbacks used by the presenter.
     */
    public interface SpeechView {
        void onReady();

        void onRecordingReset();

        void onRecording();

        void onPaused();

        void setMicVisible(boolean visible);

        void hideProgress();

        /**
         * Also receives error texts through showErrorText, not only partial recognition text.
         */
        void showPartial(String text);

        /**
         * showStatusRes always passes R.string.voice_to_text as the title.
         */
        void showRange(int titleResId, int messageResId);

        void showStatus(int messageResId);

        /**
         * Used by showWarning for the empty-result warning.
         */
        void showFinal(String text);

        void onIdle();

        void setSpinnerVisible(boolean visible);

        void showSpinnerResults(String[] values, int color);

        /**
         * Called from hideOverlay, which runs when the recognizer reports it is ready.
         */
        void showProgress();
    }

    // Core dependencies (lifecycle-bound)
    private Activity activity;
    /**
     * Application context taken in the constructor and given to SpeechEngine,
     * RecognitionNotification, VolumeObserver and NetworkCheck. release() sets it to null.
     */
    private Context appContext;

    // Delegates
    private SpeechEngine speechEngine;
    /**
     * Created or replaced by configure() through ensureRecognizerExists. Until then every
     * notification toggle in this class does nothing.
     */
    private RecognitionNotification recognitionNotification;
    /**
     * Exists only after configure() is called with muteSound true. unregisterObserver unregisters
     * it and sets it back to null.
     */
    private VolumeObserver volumeObserver;

    /**
     * Editor content captured by insertAtCursor. insertText reuses it without fetching it again,
     * so insertText edits nothing until a final result has been inserted.
     */
    private Editable editableText;

    // UI + permissions
    private PermissionHelper permissionHelper;
    private Resources resources;
    /**
     * May be null. In that case loadPreferences keeps the field defaults and refreshPreferences
     * does nothing.
     */
    private AppPreferences preferences;
    private SpeechView viewCallback;

    // Data buffers
    private String[] lastResults;

    /**
     * Selection start recorded at the last final-result insertion. insertText replaces text
     * starting here and returns early when the value is negative.
     */
    private int cursorPosition;
    private TextBoxView editorView;

    // Settings snapshot
    private String recognitionOption = "CUSTOM_OPTION";

    // Feature toggles
    private boolean restartAfterResults = true;
    /**
     * When false, handleResults never offers the alternatives spinner.
     */
    private boolean alternativesEnabled = true;
    /**
     * When true, spoken words such as "dot" or "coma" in any alternative become a single "." or
     * ",".
     */
    private boolean filterSpokenPunctuation = true;
    /**
     * Picks the ".\n" separator instead of " " and forces capitalization of results.
     */
    private boolean newLineAfterRecord;

    // Flags
    private boolean paused;
    /**
     * Set only by startListening. onResume and onStop use it to decide whether to touch the audio
     * observer.
     */
    private boolean pendingStart;
    /**
     * Gates both starting the volume observer and stopping it in restoreAudioState.
     */
    private boolean observerEnabled;
    /**
     * Chooses which callbacks restore audio: error, finish and activity-result paths when false,
     * onVolumeCheck and restoreAudioIfActive when true.
     */
    private boolean muteSoundExtra;

    // Recognition state
    private boolean micTopVisible = true;
    /**
     * When true, the notification's running state follows the recognizer through
     * setRecognizerListening.
     */
    private boolean notificationAlways;

    // Span config
    private String spanStyleName = "SPAN_GREEN";
    /**
     * Colour handed to showSpinnerResults for the alternatives list.
     */
    private int spanColor;
    /**
     * Kept so that refreshPreferences can rebuild the span with the same index after the style
     * name changes.
     */
    private int spanIndex;     // indice de color
    /**
     * Blue until loadPreferences replaces it. If the preferences return null, highlighting is
     * skipped entirely.
     */
    private ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.BLUE);

    /**
     * Stores the collaborators and applies the settings. No engine or notification is created
     * here: the engine is built on first start and the notification in configure().
     */
    SpeechInputPresenter(Activity activity,
                         Context context,
                         AppPreferences preferences,
                         int colorIndex,
                         Resources resources,
                         PermissionHelper permissionHelper,
                         TextBoxView editorView,
                         SpeechView viewCallback) {

        this.activity = activity;
        // Only the application context is kept for the delegates; the activity is held separately
        // for dialogs and intents.
        this.appContext = context.getApplicationContext();
        this.resources = resources;
        this.preferences = preferences;
        this.permissionHelper = permissionHelper;
        this.editorView = editorView;
        this.viewCallback = viewCallback;

        // Preferences must be loaded first, because the next calls use micTopVisible and
        // foregroundSpan.
        loadPreferences(colorIndex);
        setMicVisible(micTopVisible);
        resetView();

        // Removes any highlight this span object already placed in the editor.
        applySpanStyle();
    }

    /**
     * Reads the settings snapshot from the preferences.
     */
    private void loadPreferences(int colorIndex) {
        // The colour index is recorded only when preferences exist; otherwise spanIndex stays 0.
        if (preferences != null) {
            recognitionOption = preferences.getRecordGoogleDialogPref();
            restartAfterResults = preferences.isStartAfterResults();
            alternativesEnabled = preferences.isShowSpinnerResults();
            spanStyleName = preferences.getSpanResults();
            spanIndex = colorIndex;
            foregroundSpan = preferences.getSpanForegroundColor(spanStyleName, colorIndex);
            spanColor = preferences.getSpanColorFromName(spanStyleName, colorIndex);
            filterSpokenPunctuation = preferences.isFilterPuntoDotComaVirgula();
            notificationAlways = preferences.isNotificationRecognitionAlways();
            micTopVisible = preferences.isShowFabMicTop();
            newLineAfterRecord = preferences.isSaltarLinea();
        }
    }

    /**
     * Aplica el estilo de span (color) a TextBoxView.
     */
    private void applySpanStyle() {
        // Removes the current foregroundSpan from the editor. highlightRange calls it before
        // setting the span again, so only one range stays coloured, and refreshPreferences calls
        // it before replacing the span object.
        if (foregroundSpan == null) {
            return;
        }
        if (editorView != null) {
            editorView.removeSpan(foregroundSpan);
        }
    }

    /**
     * Checks whether the text immediately before the cursor indicates a sentence boundary.
     *
     * <p>This is used to determine whether capitalization or punctuation handling
     * should be triggered for the next insertion.</p>
     *
     * <p>The check looks at the character immediately preceding the cursor position
     * within the current editor content.</p>
     *
     * <p>Evaluates to {@code true} if that character is one of:</p>
     * <ul>
     *   <li>{@code '?'}</li>
     *   <li>{@code '!'}</li>
     * </ul>
     *
     * <p>Edge cases handled:</p>
     * <ul>
     *   <li>Null or empty editor text</li>
     *   <li>Invalid cursor positions (index &lt; 0)</li>
     *   <li>Character retrieval exceptions (safe fail)</li>
     * </ul>
     *
     * @param editable the current editable content of the text editor
     * @return {@code true} if the character before the cursor is '?' or '!',
     *         {@code false} otherwise
     */
    private boolean isQuestionBeforeCursor(Editable editable) {

        if (null == editable) {
            return false;
        }

        if (editable != null && editable.length() <= 0) {
            return false;
        }

        // The position comes from editorView rather than from the argument. A cursor at 0 gives
        // index -1; charAt then throws, the exception is swallowed, lastChart stays null and the
        // result is false.
        int currentPosition = editorView.getSelectionStart();

        if (currentPosition < 0) {
            return false;
        }

        int previousPosition = currentPosition - 1;
        String lastChart = null;

        try {
            lastChart = String.valueOf(editable.charAt(previousPosition));
        } catch (Exception e) {
        }

        if (lastChart == null) {
            return false;
        }

        return lastChart.equals("?") || lastChart.equals("!");
    }

    /**
     * Returns true when the character before the cursor is "." or is a space preceded by ".". For
     * example, with "Hi. " and the cursor at 4, index 3 is ' ' and index 2 is '.', so the result
     * is true.
     */
    private boolean isPeriodBeforeCursor(Editable editableDemo) {

        if (null == editableDemo) {
            return false;
        }

        if (editableDemo != null && editableDemo.length() <= 0) {
            return false;
        }

        int currentPosition = editorView.getSelectionStart();

        if (currentPosition < 0) {
            return false;
        }

        int previousPosition = currentPosition - 1;
        String lastChart = null;

        try {
            lastChart = String.valueOf(editableDemo.charAt(previousPosition));
        } catch (Exception e) {
            UiUtils.logError(logTag, "Error isPuntoBeforeCursor, lastChart, e " + e);
        }

        final String PUNTO = ".";

        if (lastChart != null
                && lastChart.equals(PUNTO)) {
            // A period right before the cursor decides the result without the second lookup.
            return true;
        }

        // With the cursor at 1 this index is -1; charAt throws, the error is logged,
        // beforeLastChart stays null and the method returns false.
        int beforePreviousPosition = previousPosition - 1;
        String beforeLastChart = null;

        try {
            beforeLastChart = String.valueOf(editableDemo.charAt(beforePreviousPosition));
        } catch (Exception e) {
            UiUtils.logError(logTag, "Error isPuntoBeforeCursor, beforeLastChart, e " + e);
        }

        final String PUNTO2 = " ";

        return lastChart != null && beforeLastChart != null
                && (lastChart.equals(PUNTO) || (lastChart.equals(PUNTO2) && beforeLastChart.equals(PUNTO)));
    }

    private void showListening() {
        if (viewCallback != null) {
            viewCallback.onRecording();
        }
    }

    /**
     * Does nothing unless configure() enabled the observer and created it.
     */
    private void startVolumeObserver() {
        if (observerEnabled && volumeObserver != null) {
            volumeObserver.start();
        }
    }

    private void logStateChange(final String tag) {
    }

    /**
     * Ensures speech engine is created.
     */
    private void ensureEngineCreated() {

        // The engine is built once and reused; restartAfterResults is copied at creation, and
        // later changes reach it through refreshPreferences.
        if (speechEngine == null) {

            speechEngine = new SpeechEngine(appContext, this);

            if (speechEngine != null) {
                speechEngine.setRestartAfterResults(restartAfterResults);
            }
        }
    }

    /**
     * Only the exact value "GOOGLE_OPTION" selects the intent path. The default "CUSTOM_OPTION"
     * and any other value use SpeechEngine.
     */
    private boolean isGoogleOption() {
        return "GOOGLE_OPTION".equals(recognitionOption);
    }

    /**
     * A missing string resource is logged instead of shown.
     */
    private void showOptionsMessage() {
        try {
            showErrorText(buildNotAllowedMessage());
        } catch (Resources.NotFoundException e) {
            UiUtils.logError(logTag, "ko " + e);
        }
    }

    private String buildNotAllowedMessage() {

        // Returns an empty message once release() has cleared resources.
        if (resources == null) {
            return "";
        }

        return resources.getString(R.string.not_allow)
                + "\nGOOGLE_OPTION "
                + resources.getString(R.string.activated)
                + "\n "
                + resources.getString(R.string.change_pref)
                + " "
                + resources.getString(R.string.CUSTOM_OPTION);
    }

    /**
     * Asegura que recognizer existe.
     */
    private void ensureRecognizerExists() {

        // Always discards the existing notification and builds a new one with this presenter as
        // listener, so each configure() call works with a fresh instance.
        if (recognitionNotification != null) {
            recognitionNotification = null;
        }

        recognitionNotification = new RecognitionNotification(appContext);
        recognitionNotification.setRecognitionListener(this);
        // activity must be an AppCompatActivity or this cast throws ClassCastException.
        recognitionNotification.setActivity((androidx.appcompat.app.AppCompatActivity) activity);
    }

    /**
     * Creates the volume observer and registers it for system settings changes.
     */
    private void registerVolumeObserver() {
        // new Handler() binds to the Looper of the calling thread. The observer is registered for
        // Settings.System with descendants, so any system setting change reaches it.
        volumeObserver = new VolumeObserver(appContext, new Handler());

        if (volumeObserver != null) {
            if (appContext != null) {
                appContext.getContentResolver()
                        .registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
            }
        }
    }

    /**
     * Lazily creates the engine on first use, then asks it to start listening.
     */
    private void startEngine() {
        ensureEngineCreated();

        if (speechEngine != null) {
            speechEngine.startListening();
        }
    }

    /**
     * Reports false when no engine has been created yet.
     */
    private boolean isEngineListening() {
        return speechEngine != null && speechEngine.isListening();
    }

    private void stopEngineListening() {
        if (speechEngine != null) {
            speechEngine.stopListening();
        }
    }

    private void showHint(final int stringId) {
        if (viewCallback != null) {
            viewCallback.showStatus(stringId);
        }
    }

    /**
     * Routed to the view's showFinal.
     */
    private void showWarning(String text) {
        if (viewCallback != null) {
            viewCallback.showFinal(text);
        }
    }

    /**
     * Routed to the view's showPartial.
     */
    private void showErrorText(String text) {
        if (viewCallback != null) {
            viewCallback.showPartial(text);
        }
    }

    private void setMicVisible(boolean visible) {
        if (viewCallback != null) {
            viewCallback.setMicVisible(visible);
        }
    }

    /**
     * Routed to the view's onPaused.
     */
    private void showSpeechEnded() {
        if (viewCallback != null) {
            viewCallback.onPaused();
        }
    }

    /**
     * Routed to the view's onRecordingReset when the intent activity returns.
     */
    private void onRecognitionEnded() {
        if (viewCallback != null) {
            viewCallback.onRecordingReset();
        }
    }

    private void resetView() {
        if (viewCallback != null) {
            viewCallback.onIdle();
        }
    }

    /**
     * Despite its name, this calls the view's showProgress.
     */
    private void hideOverlay() {
        if (viewCallback != null) {
            viewCallback.showProgress();
        }
    }

    /**
     * Routed to the view's onReady.
     */
    private void showLanguagePrompt() {
        if (viewCallback != null) {
            viewCallback.onReady();
        }
    }

    /**
     * Used on a no-match result. It lets the permission helper show its microphone explanation and
     * ignores the boolean it returns.
     */
    private void stopRecognizerCallback() {
        if (permissionHelper != null) {
            permissionHelper.explainGoogleMicrophone();
        }
    }

    /**
     * Callers pass true only from onReadyForSpeech; error, finish, stop, busy and no-match paths
     * pass false.
     */
    private void setRecognizerListening(boolean on) {

        // Only notificationAlways drives the notification's running state from here.
        if (notificationAlways && recognitionNotification != null) {
            recognitionNotification.setRunning(on);
        }
    }

    /**
     * Used by onToggleMic when micOn is true. It marks the notification as not running and then
     * calls createChannel.
     */
    private void stopRecognizer() {
        if (recognitionNotification != null) {
            recognitionNotification.setRunning(false);
            recognitionNotification.createChannel();
        }
    }

    private void hideBusy() {
        if (viewCallback != null) {
            viewCallback.hideProgress();
        }
    }

    private void setSpinnerVisible(boolean visible) {
        if (viewCallback != null) {
            viewCallback.setSpinnerVisible(visible);
        }
    }

    /**
     * Shows nothing when results are null or empty.
     */
    private void showAlternatives(String[] results) {
        if (results != null
                && results.length > 0
                && viewCallback != null) {
            viewCallback.showSpinnerResults(results, spanColor);
        }
    }

    /**
     * Only changes the running state. stopNotification, by contrast, only calls createChannel.
     */
    private void stopRecognizerNotification() {
        if (recognitionNotification != null) {
            recognitionNotification.setRunning(false);
        }
    }

    void stopNotification() {
        if (recognitionNotification != null) {
            recognitionNotification.createChannel();
        }
    }

    /**
     * Hides the keyboard and then always starts recognition; recognitionOption only chooses the
     * intent or the engine path.
     */
    private void startOrStopListening() {

        UiUtils.hideKeyboard(activity);

        if (isGoogleOption()) {
            startIntentRecognition();
        } else {
            startEngine();
        }
    }

    /**
     * The recording UI and volume observer start before the activity launches. The outcome arrives
     * later through handleActivityResult.
     */
    private void startIntentRecognition() {
        showListening();
        startVolumeObserver();
        launchRecognizerIntent(activity);
    }

    /**
     * Shows a dialog explaining that no Internet connection exists
     * and that the selected language is not downloaded.
     */
    private void showNoInternetDialog() {
        // resources is dereferenced here without a null check, so this needs to run before
        // release().
        final String dialogText =
                resources.getString(R.string.no_internet_connection)
                        + "\n\n"
                        + resources.getString(R.string.text_to_voice_language_is_not_downloaded)
                        + "\n\n"
                        + resources.getString(R.string.please_install_the_language_that_you_are_using_on_your_device);

        showErrorDialog(activity, dialogText);
    }

    /**
     * Launches the platform {@code RecognizerIntent}.
     *
     * <p>This method builds and starts a speech recognition intent using
     * {@link RecognizerIntent#ACTION_RECOGNIZE_SPEECH}.</p>
     */
    private void launchRecognizerIntent(final Activity for_result_activity) {

        // A null activity returns without any error feedback.
        if (for_result_activity == null) {
            return;
        }

        final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        );

        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_CALLING_PACKAGE,
                for_result_activity.getPackageName()
        );

        // resolveActivity returns null when no installed app handles the speech action. In that
        // case both an error text and a status dialog are shown.
        if (recognizerIntent.resolveActivity(for_result_activity.getPackageManager()) != null) {
            try {
                // Must equal the value tested in handleActivityResult; otherwise the returned
                // results are ignored.
                int REQUEST_RECORD_AUDIO_REQUEST_CODE = 495;
                for_result_activity.startActivityForResult(
                        recognizerIntent,
                        REQUEST_RECORD_AUDIO_REQUEST_CODE
                );
            } catch (ActivityNotFoundException e) {
                // onError resets the view and, when muteSoundExtra is false, restores audio.
                onError(R.string.error_recognizer_intent_start_activity_for_result);
            }
        } else {
            onError(R.string.error_recognizer_intent_is_null_alert);
            showStatusRes(R.string.error_recognizer_intent_is_null_alert);
        }
    }

    /**
     * The button handlers read the presenter's activity field when clicked, not the activity
     * parameter.
     */
    private void showErrorDialog(Activity activity, String message) {

        if (activity == null) {
            return;
        }

        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);

        alertDialogBuilder.setMessage(message);

        // "Cancel" button
        alertDialogBuilder.setNeutralButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // "Check downloaded languages" button
        alertDialogBuilder.setPositiveButton(
                R.string.check_languages_downloaded,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LanguageInstaller.install(SpeechInputPresenter.this.activity);
                        dialog.dismiss();
                    }
                });

        // "Offline info" button
        alertDialogBuilder.setNegativeButton(
                R.string.info_off_line,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfoOffLineActivity.start(SpeechInputPresenter.this.activity);
                        dialog.dismiss();
                    }
                });

        // Show the dialog
        alertDialogBuilder.create().show();
    }

    /**
     * A null Intent is ignored. A missing results extra becomes null, and onResults turns that
     * into the no_results hint.
     */
    private void handleResultIntent(final Intent data) {
        if (data != null) {
            ArrayList<String> results =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            onResults(results);
        }
    }

    /**
     * Clears the old highlight first, so a zero or negative length only removes it. For example,
     * start 5 and length 3 colour the range {5, 8}.
     */
    private void highlightRange(final int start, final int length) {

        if (foregroundSpan == null) {
            return;
        }

        applySpanStyle();

        if (length <= 0) {
            return;
        }

        int[] range = {start, start + length};

        if (editorView != null) {
            editorView.setSpan(this.foregroundSpan, range);
        }
    }

    private void selectRange(final int start, final int end) {
        if (editorView != null) {
            editorView.setSelectionRange(start, end);
        }
    }

    /**
     * Returns true when prefix equals text with its first one or two characters removed, which is
     * lastText without a " " or ".\n" separator. For example, " hi" and ".\nhi" both match "hi".
     * For text of length 0 or 1 the substring calls throw and are logged, leaving the values null.
     */
    private boolean matchesPrefix(String prefix, String text) {

        if (prefix == null || text == null) {
            return false;
        }

        int length = text.length();
        String begin = null;
        String afterFirst = null;

        try {
            afterFirst = text.substring(1, length);
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }
        try {
            begin = text.substring(2, length);
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }

        return prefix.equals(afterFirst)
                || prefix.equals(begin);
    }

    /**
     * Inserts a final result at the selection start and records cursorPosition and editableText
     * for later insertText replacements. For example, with the cursor at 4 and " hi", the text
     * lands at 4..7, is highlighted there, and the selection runs from 7 to the end of the text.
     */
    private void insertAtCursor(final String text) {

        int position = 0;

        if (editorView != null) {
            position = editorView.getSelectionStart();
        }

        cursorPosition = position;

        if (cursorPosition < 0) {
            showErrorText("Opps! cursor position negative");
            return;
        }

        // Reset so that a failed fetch leaves it null and the highlight step is skipped.
        editableText = null;

        try {
            if (editorView != null) {
                editableText = editorView.getEditable();
            }
        } catch (Throwable t) {
            UiUtils.logError(logTag, "ko " + t);
        }

        try {
            if (editableText != null) {
                editableText = editableText.insert(cursorPosition, text);
            }
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }

        if (editableText != null) {
            highlightRange(cursorPosition, text.length());
            selectRange(cursorPosition + text.length(), editableText.length());
        }

    }

    /**
     * Replaces the previous insertion with separator plus text. For example, with cursorPosition
     * 4, lastText " hi" and text "hello", characters 4..7 are deleted and " hello" is inserted,
     * which becomes lastText. Blank text inserts "", which only removes the old insertion.
     */
    private void insertText(String text) {

        final String finalVocText;

        if (!FileNames.isBlank(text)) {
            finalVocText = prefixWithSeparator(text);
        } else {
            finalVocText = "";
        }

        if (cursorPosition < 0) {
            return;
        }

        if (editorView != null) {
            editorView.clearText();
        }

        // finish can pass the text length if the editor changed since the insertion; delete then
        // throws, and the error is logged and skipped.
        int begin = cursorPosition;
        int length = lastText.length();
        int finish = begin + length;

        try {
            if (editableText != null) {
                editableText = editableText.delete(begin, finish);
                editableText = editableText.insert(begin, finalVocText);
            }
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }

        // lastText is updated even when the editor was not changed, so the next replacement
        // deletes the new length.
        lastText = finalVocText;

        int lastTextLength = lastText.length();

        if (editableText != null) {
            highlightRange(cursorPosition, lastTextLength);
            selectRange(cursorPosition + lastTextLength, editableText.length());
        }

    }

    /**
     * Removes the last inserted text.
     */
    void insertEmptyText() {
        insertText("");
    }

    /**
     * The separator length, 1 or 2, is what matchesPrefix strips. "hi" becomes " hi", or ".\nhi"
     * when newLineAfterRecord is set.
     */
    private String prefixWithSeparator(String text) {
        String separator = newLineAfterRecord ? ".\n" : " ";
        return separator + text;
    }

    /**
     * Handles a final result array in which index 0 is the text inserted and the rest are
     * alternatives.
     */
    private void handleResults(String[] array) {

        if (!FileNames.hasElements(array)) {
            showErrorText("Opps! no results");
            return;
        }

        String[] finalArray = array;

        // Capitalization is decided before spoken punctuation is mapped and uses the text before
        // the cursor, for example after "?", "!", "." or ". ".
        if (newLineAfterRecord
                || isQuestionBeforeCursor(editorView.getEditable())
                || isPeriodBeforeCursor(editorView.getEditable())) {

            FileNames.capitalizeAll(finalArray);
        }

        if (filterSpokenPunctuation) {
            finalArray = replaceSpokenPunctuation(finalArray);
        }

        // A punctuation result is inserted without a separator. For example, "dot" becomes "."
        // placed directly, while "hello" becomes " hello".
        final boolean isPuntuation = isPunctuation(finalArray[0]);

        lastText = isPuntuation ? finalArray[0] : prefixWithSeparator(finalArray[0]);

        // A blank result inserts nothing and clears lastText so the next partial replacement
        // deletes nothing.
        if (!FileNames.isBlank(lastText)) {

            insertAtCursor(lastText);
        } else {

            lastText = "";
            showWarning("Opps! result empty");
        }

        // Alternatives are offered only when there are several and the result is not a punctuation
        // mark. A single result hides the spinner.
        if (finalArray.length > 1) {
            if (alternativesEnabled
                    && !isPuntuation) {
                showAlternatives(finalArray);
            }

        } else {
            setSpinnerVisible(false);
        }

        // Kept for showResultsDialog. When spoken punctuation was mapped, this is the
        // single-element punctuation array.
        lastResults = null;
        lastResults = finalArray;
    }

    /** . , */
    private boolean isPunctuation(String text) {
        return text != null
                && (text.equals(".") || text.equals(","));
    }

    /**
     * Checks whether the speech result represents a punctuation command.
     *
     * <p>This method detects spoken punctuation words (such as "punto"/"dot")
     * that should be interpreted as formatting instructions rather than text.</p>
     *
     * <p>Supported spoken triggers:</p>
     * <ul>
     *   <li>{@code punto} (Spanish)</li>
     *   <li>{@code dot}</li>
     *   <li>{@code point}</li>
     *   <li>{@code ponto} (Portuguese)</li>
     * </ul>
     *
     * <p>The comparison is case-insensitive to improve recognition robustness.</p>
     *
     * @param results array of recognized speech tokens
     * @return {@code true} if a spoken punctuation command is detected,
     *         {@code false} otherwise
     */
    private boolean containsPeriodWord(String[] results) {

        // Checks every alternative, so a trigger word in any of them turns the whole result into
        // ".". A null element makes toLowerCase throw; the exception is printed, t stays null and
        // that element is skipped. Lowercasing uses the default locale.
        for (String t : results) {

            try {
                t = t.toLowerCase();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (t != null && (t.equals("punto") || t.equals("dot") || t.equals("point") || t.equals("ponto"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the speech result represents a comma command.
     *
     * <p>This method detects spoken triggers intended to insert a comma
     * instead of literal text.</p>
     *
     * <p>Supported spoken triggers:</p>
     * <ul>
     *   <li>{@code coma} (Spanish)</li>
     *   <li>{@code virgule} (French)</li>
     *   <li>{@code virgula}</li>
     *   <li>{@code v\u00edrgula} (Portuguese with accent)</li>
     * </ul>
     *
     * <p>If detected, the application should insert a comma instead of inserting text.</p>
     *
     * @param results array of recognized speech tokens
     * @return {@code true} if a spoken comma command is detected,
     * {@code false} otherwise
     */
    private boolean containsComma(String[] results) {

        // Works like containsPeriodWord, checking every alternative and skipping null elements
        // after the printed exception.
        for (String t : results) {

            try {
                t = t.toLowerCase();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (t != null && (t.equals("coma") || t.equals("virgule") || t.equals("virgula")
                    || t.equals("v\u00edrgula")
            )) {
                return true;
            }
        }

        return false;
    }

    /**
     * The period check runs first, so ["dot", "coma"] yields ".". Either match replaces all
     * alternatives with one element, which also hides the spinner in handleResults.
     */
    private String[] replaceSpokenPunctuation(String[] results) {
        if (containsPeriodWord(results)) {
            return new String[]{"."};
        }
        if (containsComma(results)) {
            return new String[]{","};
        }
        return results;
    }

    private void showStatusRes(final int messageResId) {
        if (viewCallback != null) {
            viewCallback.showRange(R.string.voice_to_text, messageResId);
        }
    }

    /**
     * activity has to be an AppCompatActivity for this cast to work.
     */
    void showResultsDialog() {
        if (lastResults == null || lastResults.length <= 0) {
            showHint(R.string.no_results);
            return;
        }

        ChoiceDialog.show((androidx.appcompat.app.AppCompatActivity) activity, lastResults);
    }

    /**
     * Calls cancel on the engine, whereas the other stop paths call stopListening.
     */
    void stopEngine() {
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    /**
     * Stops listening, restores audio only when muteSoundExtra is set, then calls createChannel on
     * the notification.
     */
    void stopAndReset() {
        stopEngineListening();
        restoreAudioIfActive();
        stopNotification();
    }

    /**
     * Runs only with muteSoundExtra; restoreAudioIfNeeded below is its exact opposite.
     */
    private void restoreAudioIfActive() {
        if (muteSoundExtra) {
            restoreAudioState();
        }
    }

    private void restoreAudioIfNeeded() {
        if (!muteSoundExtra) {
            restoreAudioState();
        }
    }

    /**
     * The hint appears only when an observer exists and reports low volume.
     */
    private void warnVolumeLow() {
        if (volumeObserver != null && volumeObserver.isVolumeLow()) {
            showHint(R.string.volume_low);
        }
    }

    // ===============================
    // RECOGNITION CALLBACKS
    // ===============================

    @Override
    public void onReady() {
        // Runs the view's showProgress and then its recording state.
        hideOverlay();
        showListening();
    }

    @Override
    public void onListening() {
        showListening();
    }

    @Override
    public void onSpeechBegin() {
        startVolumeObserver();
    }

    @Override
    public void onSpeechEnded() {
        showSpeechEnded();
    }

    @Override
    public void onResults(List<String> results) {
        // A null or empty list shows the no_results hint and leaves the editor and lastResults
        // unchanged.
        if (results == null || results.isEmpty()) {
            showHint(R.string.no_results);
            return;
        }

        String[] array = FileNames.toStringArray(results);
        handleResults(array);
    }

    @Override
    public void onError(int errorRes) {
        resetView();
        setRecognizerListening(false);

        // Without muteSoundExtra every error ends the session and audio is restored.
        if (!muteSoundExtra) {
            restoreAudioState();
        }

        // errorRes must be a string resource id. Nothing is shown after release() has cleared
        // resources.
        if (resources != null) {
            showErrorText(resources.getString(errorRes));
        }
    }

    /**
     * Exactly one of restoreAudioIfNeeded or onVolumeCheck reaches restoreAudioState, depending on
     * muteSoundExtra. Only the muteSoundExtra branch also checks for low volume.
     */
    @Override
    public void onFinished() {
        setRecognizerListening(false);
        restoreAudioIfNeeded();
        onVolumeCheck();
    }

    @Override
    public void onNoMatch() {
        // Shows the permission helper's explanation and switches the always-on notification off.
        stopRecognizerCallback();
        setRecognizerListening(false);
    }

    @Override
    public void onNoInternet() {
        showNoInternetDialog();
        setRecognizerListening(false);
    }

    @Override
    public void onIdle() {
        hideBusy();
        showLanguagePrompt();
    }

    /**
     * Uses runOnUiThread so the status dialog is shown on the UI thread, whichever thread calls
     * this.
     */
    @Override
    public void onIntentNull() {
        if (activity != null) {
            activity.runOnUiThread(() ->
                    showStatusRes(R.string.error_recognizer_intent_is_null_alert)
            );
        }
    }

    @Override
    public void onBusy() {
        showHint(R.string.error_recognition_busy);
        setRecognizerListening(false);
    }

    /**
     * Skips a partial result equal to lastText without its separator. For example, with lastText "
     * hi", a partial "hi" leaves the editor unchanged.
     */
    void onPartialResult(String text) {
        if (!matchesPrefix(text, lastText)) {
            insertText(text);
        }
    }

    /**
     * Replaces the last insertion with partialText whatever the error is.
     */
    void onPartialFailure(int errorRes, String partialText) {
        insertText(partialText);
    }

    @Override
    public void onReadyForSpeech() {
        // The spinner is hidden before listening begins.
        setSpinnerVisible(false);
        setRecognizerListening(true);
    }

    @Override
    public void onStopped() {
        setRecognizerListening(false);
    }

    @Override
    public void onCleared() {
        resetView();
    }

    @Override
    public void onRecognizerUnavailable() {
        showStatusRes(R.string.speech_recognizer_not_available);
    }

    /**
     * Lets the recognition side ask this presenter for current connectivity.
     */
    @Override
    public boolean onCheckConnection() {
        return NetworkCheck.isOnline(appContext);
    }

    /**
     * Stops current input and the notification.
     */
    public void pauseListening() {
        stopEngineListening();
        stopNotification();
    }

    // ===============================
    // PUBLIC API
    // ===============================
    void stopIfListening() {
        // Acts only while the engine is listening. When paused is set, the notification is stopped
        // and the notificationAlways check is skipped.
        if (isEngineListening()) {
            stopEngineListening();
            if (paused) {
                stopRecognizerNotification();
                return;
            }
            if (notificationAlways) {
                stopRecognizerNotification();
            }
        }
    }

    /**
     * Only changes the flag. The observer itself is created only in configure().
     */
    void setObserverEnabled(boolean enabled) {
        observerEnabled = enabled;
    }

    /**
     * Creates the recognizer first so later callbacks and toggles find it. The observer is
     * registered only when observerEnabled is true. muteSoundExtra decides which paths restore
     * audio.
     */
    public void configure(boolean muteSound, boolean muteSoundExtra) {
        ensureRecognizerExists();

        // muteSound becomes observerEnabled and decides whether an observer is registered at all.
        this.observerEnabled = muteSound;
        this.muteSoundExtra = muteSoundExtra;

        if (this.observerEnabled) {
            registerVolumeObserver();
        }
    }

    /**
     * Unregisters before calling release on the observer. The field is cleared even when no
     * observer existed, so a second call does nothing.
     */
    void unregisterObserver() {

        if (volumeObserver != null) {
            if (appContext != null) {
                appContext.getContentResolver()
                        .unregisterContentObserver(volumeObserver);
            }
            volumeObserver.release();
        }

        volumeObserver = null;
    }

    /**
     * Sets paused to true. When the notification is not always-on and the engine is listening, the
     * notification is marked running. If a start was requested but the engine is idle, audio is
     * restored only with muteSoundExtra.
     */
    public void onResume() {
        paused = true;
        if (!notificationAlways && isEngineListening()) {
            if (recognitionNotification != null) {
                recognitionNotification.setRunning(true);
            }
        }
        if (pendingStart && !isEngineListening()) {
            restoreAudioIfActive();
        }
    }

    /**
     * With an always-on notification and an idle engine, this only calls createChannel.
     */
    void resumeIfNeeded() {
        if (notificationAlways && !isEngineListening()) {
            stopNotification();
        }
    }

    /**
     * Clears paused. With a pending start and muteSoundExtra, the volume observer is started.
     */
    public void onStop() {
        paused = false;

        if (pendingStart && muteSoundExtra) {
            startVolumeObserver();
        }
    }

    void startListening() {

        // A true result from explainGoogleMicrophone() aborts the start before pendingStart is
        // set.
        if (permissionHelper != null && permissionHelper.explainGoogleMicrophone()) {
            return;
        }

        pendingStart = true;

        startOrStopListening();
    }

    /**
     * Stops the engine, then calls createChannel on the notification.
     */
    void stopOnly() {
        stopEngineListening();
        stopNotification();
    }

    void onVolumeCheck() {
        // Audio is restored and the volume checked here only with muteSoundExtra.
        if (!muteSoundExtra) {
            return;
        }
        restoreAudioState();
        warnVolumeLow();
    }

    public void handleActivityResult(int requestCode,
                                     int resultCode,
                                     Intent data) {

        // request code used by launchRecognizerIntent
        if (requestCode == 495) {
            // The recording UI is reset before the result is processed, whether or not it
            // succeeded.
            onRecognitionEnded();
            if (!muteSoundExtra) {
                restoreAudioState();
            }
            if (resultCode == Activity.RESULT_OK) {
                handleResultIntent(data);
            } else {
                // resources is used without a null check on the cancelled or failed path.
                showErrorText(resources.getString(R.string.recording_incomplete));
            }
        }
    }

    /**
     * Calls stop on the volume observer only when observerEnabled is true and an observer exists;
     * otherwise it does nothing.
     */
    void restoreAudioState() {
        logStateChange("setAudioAsItWasIfPrefOn");
        if (observerEnabled && volumeObserver != null) {
            volumeObserver.stop();
        }
    }

    /**
     * Releases resources owned by the presenter.
     */
    public void release() {

        // Shuts the engine down before dropping it, so it cannot call back into a presenter whose
        // fields are null.
        if (speechEngine != null) {
            speechEngine.shutdown();
        }

        speechEngine = null;
        recognitionNotification = null;

        // The observer is unregistered while appContext is still set, since unregisterObserver
        // needs it. This runs whenever an observer is registered.
        if (volumeObserver != null) {
            unregisterObserver();
        }

        viewCallback = null;
        editorView = null;
        permissionHelper = null;
        resources = null;
        preferences = null;
        appContext = null;
        activity = null;
    }

    /**
     * Re-reads the span style, restart flag, recognition option, punctuation filter and always-on
     * notification. micTopVisible, alternativesEnabled and newLineAfterRecord are not re-read
     * here.
     */
    public void refreshPreferences() {

        if (preferences != null) {

            // span color
            String colorName = preferences.getSpanResults();
            // The old span is removed while it is still held, so the editor does not keep a
            // highlight from a span the presenter has dropped. A null spanStyleName skips the
            // update.
            if (spanStyleName != null && !spanStyleName.equals(colorName)) {
                spanStyleName = colorName;
                applySpanStyle();
                spanColor = preferences.getSpanColorFromName(spanStyleName, spanIndex);
                foregroundSpan =
                        preferences.getSpanForegroundColor(spanStyleName, spanIndex);
            }

            boolean newRestartAfterResults = preferences.isStartAfterResults();
            // An engine that already exists gets the new value; an engine created later copies it
            // in ensureEngineCreated.
            if (restartAfterResults != newRestartAfterResults) {
                restartAfterResults = newRestartAfterResults;
                if (speechEngine != null) {
                    speechEngine.setRestartAfterResults(restartAfterResults);
                }
            }

            // recognition option
            String recognitionOptionDefaultNew = preferences.getRecordGoogleDialogPref();
            if (recognitionOption != null
                    && !recognitionOption.equals(recognitionOptionDefaultNew)) {
                recognitionOption = recognitionOptionDefaultNew;
            }

            // filter point, dot, coma, virgule
            final boolean newFilterSpokenPunctuation = preferences.isFilterPuntoDotComaVirgula();
            if (filterSpokenPunctuation != newFilterSpokenPunctuation) {
                filterSpokenPunctuation = newFilterSpokenPunctuation;
            }

            // show notification recognition
            boolean newNotificationAlways = preferences.isNotificationRecognitionAlways();
            if (notificationAlways != newNotificationAlways) {
                notificationAlways = newNotificationAlways;
            }
        }

    }

    /**
     * On the intent path, shows the not-allowed message. Otherwise it sets the notification's
     * running state to the opposite of whether the engine is listening, then calls startEngine on
     * the UI thread.
     */
    @Override
    public void onToggle() {
        if (isGoogleOption()) {
            showOptionsMessage();
        } else {
            if (recognitionNotification != null) {
                recognitionNotification.setRunning(!isEngineListening());
            }
            if (activity != null) {
                activity.runOnUiThread(this::startEngine);
            }
        }
    }

    public void onToggleMic(boolean micOn) {
        // With notificationAlways the notification goes off only when the engine has stopped.
        // Otherwise micOn chooses between stopRecognizer and stopNotification.
        if (notificationAlways) {
            if (!isEngineListening()) {
                setRecognizerListening(false);
            }
        } else {
            if (micOn) {
                stopRecognizer();
            } else {
                stopNotification();
            }
        }
    }

    /**
     * Goes through the same permission check and pendingStart step as startListening.
     */
    void onMicPressed() {
        startListening();
    }

    /**
     * Detaches this presenter from the notification's callbacks without dropping the notification.
     */
    void cancelRecognizer() {
        if (recognitionNotification != null) {
            recognitionNotification.clearRecognitionListener();
        }
    }

    /**
     * Takes effect on the next result: it changes both the separator and the capitalization.
     */
    void setNewLineAfterRecord(boolean enabled) {
        newLineAfterRecord = enabled;
    }

    // Ajustes
    void setAlternativesEnabled(boolean enabled) {
        // Persists the choice to preferences and shows or hides the spinner right away.
        alternativesEnabled = enabled;

        if (preferences != null) {
            preferences.setShowSpinnerResults(enabled);
        }
        setSpinnerVisible(enabled);
    }

}
