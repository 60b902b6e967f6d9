/*
 * Plays and records audio through a VoiceController, created in afterSetContentView with this
 * activity as its callback. Playback events come back through callback methods that show messages,
 * pause the mic controller or move to the explorer. A file chosen before the grabber exists is
 * kept in selectedFile and played by createLinesPanel, which also records it as the last opened
 * audio. Playback positions are appended to the panel as bracketed text, and the remove-brackets
 * action strips those groups again. disposeControllers releases the grabber and nulls it, and
 * every other method checks it for null before use.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import app.voice.ui.VoiceController;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import com.valrelin.vttvfullpro.R;

import java.io.File;

public class GrabVttvActivity extends VttvActivity implements VoiceController.Callback {

    /**
     * Can be set by openFile before the grabber exists; createLinesPanel then plays it.
     */
    File selectedFile = null;
    VoiceController grabber;
    /**
     * Set on each afterSetContentView, so onPlaybackResumed shows the keep-screen-on message at
     * most once per setup while keepScreenOn is false.
     */
    private boolean pausedByGrab;


    public static void start(Activity activity, String absolutePath) {
        Intent intent = new Intent(activity, GrabVttvActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_ABSOLUTE_PATH_SELECTED", absolutePath);
        ShareIntents.sendIntent(activity, intent);
    }

    public static void launch(Activity activity) {
        ShareIntents.startActivityClass(activity, GrabVttvActivity.class);
    }

    public static void launchWithAudioPath(Activity activity,
                                           String absolutePathSelectedAudio) {
        Intent intent = new Intent(activity, GrabVttvActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO", absolutePathSelectedAudio);
        ShareIntents.sendIntent(activity, intent);
    }

    // Removes each bracketed part together with the character before it
    private String removeBrackets(String text) {

        int currentPosition;
        int textLength = text.length();

        // Example: "a [b] c" finds '[' at 2, so before is 1; ']' is at 4, so after is 5; "a" + "
        // c" gives "a c".
        currentPosition = text.indexOf("[");
        if (currentPosition == -1) {
            return text;
        }
        // A '[' at index 0 has no character before it, so the group is cut from the start.
        int before = Math.max(currentPosition - 1, 0);

        // The search starts at the '[', so an earlier ']' is ignored. Nested groups end at the
        // first ']': "[a[b]c]" becomes "c]".
        currentPosition = text.indexOf("]", currentPosition);
        if (currentPosition == -1) {
            return text;
        }
        int after = currentPosition + 1;

        if (after > textLength) {
            after = textLength;
        }

        try {
            text = text.substring(0, before) + text.substring(after);
            // Recursion repeats until no '[' remains or a '[' has no ']' after it.
            text = removeBrackets(text);
        } catch (Exception e) {
            // leave the text unchanged
        }

        return text;
    }

    /**
     * Only pauses the player; called when a checked file exists.
     */
    private void openAbout() {
        if (grabber != null) {
            grabber.pausePlayer();
        }

    }

    /**
     * Only enables auto play on the grabber.
     */
    private void openOfflineInfo() {
        if (grabber != null) {
            grabber.enableAutoPlay();
        }
    }

    @Override
    public void onRecordingStarted() {
        // The mic controller is paused before the completion explanation is shown.
        onSkipBackward();
        startAutoPlayIfNeeded();
    }

    @Override
    public void onPlaybackResumed() {
        // When keepScreenOn is set, the flag is left as it is.
        if (!keepScreenOn) {
            if (pausedByGrab) {
                if (resourceHelper!=null) {
                    showMessage2( resourceHelper.keepScreenOnLabel(false));
                }
            }
            pausedByGrab = false;
        }
    }

    @Override
    public void onPlaybackStopped() {
        closeDrawer();
    }

    @Override
    protected void pauseAll() {
        // The grabber's recording is finished after the parent pauses its own parts.
        super.pauseAll();
        if (grabber != null) {
            grabber.finishRecording();
        }
    }


    protected void resumeAll() {
        if (grabber != null) {
            grabber.startPlayback();
        }
    }

    void checkPrefsChanged() {
    }

    @Override
    protected void onRemoveBracketsSelected() {

        String text = getText();

        // Returns early whenever checkTextNotEmpty reports true.
        if (checkTextNotEmpty(text)) {
            return;
        }

        try {
            // If removeBrackets throws, text keeps the value read from the panel and is shown
            // again unchanged.
            text = removeBrackets(text);
        } catch (Exception e) {
            showMessageRes(R.string.error);
        }

        // The cleaned text takes the place of the old one.
        showTextInPanel(text);

        String okText = resources.getString(R.string.ok);
        String removeBracketsText = resources.getString(R.string.remove_brackets);

        showMessage2(okText + " " + removeBracketsText);
    }



    @Override
    public void onAudioReady() {
        if (grabber != null) {
            // Recording is finished before the parent handles the ready audio.
            grabber.finishRecording();
        }
        super.onAudioReady();
    }

    void createLinesPanel() {
        if (selectedFile != null) {
            if (grabber != null) {

                // With play-on-init, the file is also resumed; otherwise it is only loaded through
                // playFile.
                if (prefs != null && prefs.isPlayOnInit()) {
                    grabber.playFile(selectedFile);
                    grabber.resumePlayback();
                } else {
                    grabber.playFile(selectedFile);
                }

            }

            if (prefs != null) {
                String absolutePath = selectedFile.getAbsolutePath();
                prefs.setLastFileAudioOpened(absolutePath);
            }
        }
    }

    void startAutoPlayIfNeeded() {
        if (activity != null) {
            // Shows the on-completion explanation only when that alert preference is set; any
            // failure is logged instead of thrown.
            if (prefs != null && prefs.isShowAlertSaveTextOnCompletion()) {
                try {
                    showMessage2(resources != null
                            ? resources.getString(R.string.on_completion_mp_explanation) : "");
                } catch (Exception e) {
                    logError("ko " + e);
                }
            }
        }
    }



    @Override
    protected int getLayoutResId() {

        // The scroll layout is chosen only when scrollPref equals the SCROLL_TOTAL string; a null
        // value falls back to the normal layout.
        if (scrollPref != null && resources != null) {
            if (scrollPref.equals(resources.getString(R.string.SCROLL_TOTAL))) {
                return R.layout.activity_grab_vttv_scroll;
            }
        }
        return R.layout.activity_grab_vttv;
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.vttv_and_recorder;
    }

    @Override
    protected void onCurrentActivity(Activity activity) {
        // The session is stopped before the new task starts, then this instance finishes.
        stopSession();
        launchNewTask(activity);
        finish();
    }

    public static void launchNewTask(Activity activity) {
        ShareIntents.startJumpPrefs(activity, GrabVttvActivity.class);
    }

    @Override
    protected void initPrefsHelper() {
        initPrefs();
    }

    @Override
    protected void setupTheme() {
        super.setupTheme();
    }

    public void onFileChecked(boolean fileExist) {
        if (fileExist) {
            openAbout();
        }
    }

    public void onAudioFileChecked(boolean fileExist) {
        if (fileExist) {
            openAbout();
        }
    }

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);

        pausedByGrab = true;

        // Any previous grabber is dropped, and a new one is built with the current prefs and
        // helpers. Its recorder is paused, and auto play is enabled before createLinesPanel plays
        // the selected file.
        if (grabber != null) {
            grabber = null;
        }
        grabber = new VoiceController(activity, appContext, resources,
                prefs,
                storageDir,
                permissionHelper, this);
        grabber.pauseRecorder();

        openOfflineInfo();

        createLinesPanel();
    }

    @Override
    public void onRecordingToggled(boolean enabled) {
        if (enabled) {
            if (micController != null) {
                micController.setMicVisible(true);
            }
        }
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }

    @Override
    protected boolean handleViewIntent(Activity activity, Intent intent){
            return false;
    }

    @Override
    public void openFile(File selectedFile) {
        // Opened from the intent before the grabber exists: createLinesPanel plays it.
        setSelectedFile(selectedFile);
        // Once the grabber exists, it opens the file directly.
        if (grabber != null) {
            grabber.openFile(selectedFile);
        }
    }

    @Override
    public void stopSession() {
        super.stopSession();
        if (grabber != null) {
            grabber.stopAll();
        }
    }

    public void openSelectedFile(File selectedFile) {
        if (grabber != null) {
            grabber.openFile(selectedFile);
        }

        // The title is reset from getToolbarTitleResId, so a subclass override supplies its own
        // title here.
        setToolbarTitleRes(getToolbarTitleResId());
    }

    @Override
    public void showPlaybackPosition(String text) {
        // The space before '[' is the character removeBrackets cuts along with each group, so "
        // [0:12]" disappears whole.
        appendPanelText(  " [" + text + "]");
    }

    @Override
    public String getCurrentText() {
        String fileName = super.getFileNameFromSource();
        return fileName;
    }

    @Override
    protected void showSpeechInfo() {
        showMessageFor(R.string.info_tv_grabadora,
                R.string.info_tv_grabadora_explanation);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu item) {
        super.onCreateOptionsMenu(item);
        setInfoTitle(R.string.info_tv_grabadora);
        applyBracketsMenuVisibility();
        return true;
    }

    @Override
    public void onRecordingPaused() {

        // Moves to the explorer only when no exit confirmation is pending.
        if (isExitConfirmationNeeded()) {
            return;
        }

        if (presenter != null) {
             presenter.goToExplorer();
        }
    }



    @Override
    public void onSkipBackward() {
        if (micController != null) {
            try {
                // Any failure while pausing the mic controller is printed rather than thrown.
                micController.onPresenterPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onSkipForward() {
        UiUtils.hideKeyboard(activity);

        showMessageRes(R.string.long_click_current_position_mp_explanation);
    }

    @Override
    protected void disposeControllers() {
        super.disposeControllers();
        if (grabber != null) {
            // Release comes first, then null, so later calls skip the grabber through their null
            // checks.
            grabber.release();
        }
        grabber = null;
    }

    @Override
    protected void releaseHelpers() {
    }

    /**
     * True while the text is being read aloud, so the player does not start over it.
     */
    @Override
    public boolean isPlayingElsewhere() {
        return ttsFabController != null && ttsFabController.isReading();
    }

}
