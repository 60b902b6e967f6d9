/*
 * Runs an audio-to-text screen on top of GrabVttvActivity, reusing its grabber setup and adding
 * text-panel handling. After the parent builds the grabber and plays any selected audio through
 * this class's createLinesPanel, afterSetContentView resets the TTS buttons, turns mute off, may
 * reopen the last small txt file and reads the tab index. The view, share and general intent
 * handlers all return false. soundMutedByActivity links disableMuteSound to onDestroy, so mute is
 * switched back on only when this screen switched it off. Closing finishes the activity and passes
 * the stored tab index to the presenter.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import app.explorer.file.FileInfo;
import app.preferences.FileNames;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import com.valrelin.vttvfullpro.R;

import java.io.File;

public class ExperimentalActivity extends GrabVttvActivity {

    /**
     * Stays 0 when the intent lacks PARAM_TAB_INDEX; closeScreen hands it to presenter.setVolume.
     */
    private int tabIndex;
    /**
     * Set only by disableMuteSound, so onDestroy re-enables mute only for a change this screen
     * made.
     */
    private boolean soundMutedByActivity;

    /**
     * Builds one multi-line text: the screen title, the not-allowed line, the given reason, a note
     * that open-last-file is active, then how to turn it off.
     */
    private void showFileNotAllowedInfo(String fileNameInfo) {

        String openLastFileTitle = resources.getString(R.string.open_last_file_on_create_title);

        showTextTitled(R.string.info,
                resources.getString(R.string.audio_to_text_title) + "\n" +
                resources.getString(R.string.file_not_allow_title) + "\n" +
                fileNameInfo + "\n\n" +
                openLastFileTitle + " " + resources.getString(R.string.activated) + "\n\n" +
                resources.getString(R.string.deactivate) + " " + openLastFileTitle);
    }


    /**
     * Does nothing unless mute is on. The stored preference is cleared before the mic controller
     * reloads its preferences. Clearing the local flag last makes a second call a no-op.
     */
    private void disableMuteSound() {
        if (muteSound) {
            soundMutedByActivity = true;
            if (prefs != null) {
                prefs.setMuteSound(false);
            }
            if (micController != null) {
                micController.stopSpeaking();
                micController.reloadPreferences();
                micController.setObserverEnabled(false);
            }
            muteSound = false;

            showMessage2(resources.getString(R.string.mute_sound_title) + " "
                    + resources.getString(R.string.deactivate));
        }
    }

    /**
     * Only a path that FileNames accepts as txt and that FileInfo reports as small is opened. A
     * big txt file, or any other name, shows the not-allowed info instead. A null or empty path
     * does nothing.
     */
    private void openLastFile() {
        String absolutePath = prefs.getLastFileOpenedPath();
        if (absolutePath != null && absolutePath.length() > 0) {
            if ( FileNames.isTxtName(absolutePath)) {

                File file = new File(absolutePath);
                if (FileInfo.isSmallFile(file)) {

                    showMessageRes(R.string.open_last_file_on_create_title);
                    if (presenter != null) {
                        presenter.openPath(absolutePath);
                    }
                } else {//big
                    String fileNameInfo = resources.getString(R.string.text_is_too_long) + ".";
                    showFileNotAllowedInfo(fileNameInfo);
                }

            } else {
                String fileNameInfo = "(" +
                        resources.getString(R.string.pdf) + " " +
                        resources.getString(R.string.html_epub_doc) + ").";
                showFileNotAllowedInfo(fileNameInfo);
            }
        }
    }

    /**
     * Of the extras put here, this class reads only PARAM_TAB_INDEX, in afterSetContentView.
     */
    public static void start(Activity activity,
                             String classFromMain,
                             String classFromRecycler,
                             String absolutePathSelectedAudio,
                             int tabIndex) {
        Intent intent = new Intent(activity, ExperimentalActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_CLASS_FROM_MAIN", classFromMain);
        intent.putExtra("PARAM_CLASS_FROM_RECYCLER", classFromRecycler);
        intent.putExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO", absolutePathSelectedAudio);
        intent.putExtra("PARAM_TAB_INDEX", tabIndex);

        ShareIntents.sendIntent(activity, intent);
    }

    @Override
    public void onRecordingStarted() {
        onSkipBackward();
        startAutoPlayIfNeeded();
    }

    @Override
    public void onPlaybackResumed() {
    }

    @Override
    public void onStartHook() {
    }

    protected void applyScrollPref() {
        setSoftInputResize();
    }


    public void onTextAppended() {
        saveText();
    }

    protected void hasTextSaved() {
    }

    protected void onPrefsReload() {
    }

    /**
     * Overrides the parent version that the parent's afterSetContentView calls. The grabber is
     * reset before the file plays, and playback is not resumed here even when play-on-init is set.
     * The path is still saved as the last opened audio.
     */
    @Override
    protected void createLinesPanel() {
        finishTextLoad();

        if (linesPanel != null) {
            linesPanel.syncVisibility();
        }

        if(grabber!=null) {
            grabber.resetAll();
        }

        if (selectedFile != null) {
            if (grabber != null) {
                grabber.playFile(selectedFile);
            }

            if (prefs != null) {
                String absolutePath = selectedFile.getAbsolutePath();
                prefs.setLastFileAudioOpened(absolutePath);
            }
        }

    }

    public void onRecordingModeChanged(boolean keepRecordingWhilePlayback) {
        showMessage2( resourceHelper.onlyForMessage());
    }

    /**
     * The same flag drives both the TTS button state and the save-in-same-file message.
     */
    public void onAutoPlaybackCompletion(boolean isAutoPlaybackCompletion) {
        if(ttsFabController!=null) {
            ttsFabController.setMicDownAndMegaphone(isAutoPlaybackCompletion);
        }
        showSaveInSameFileMessage(isAutoPlaybackCompletion);
    }

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        // The super call creates the grabber and runs createLinesPanel, so audio is loaded before
        // mute is turned off and the last text file is reopened.
        super.afterSetContentView(savedInstanceState);

        if(ttsFabController!=null) {
            ttsFabController.resetTtsUi();
        }

        disableMuteSound();

        if (prefs != null) {
            boolean openLastFileOnCreate = prefs.isOpenLastFileOnCreate();
            if (openLastFileOnCreate) {
                openLastFile();
            }
        }

        if (intent != null) {
            if (intent.hasExtra("PARAM_TAB_INDEX")) {
                // The default of 2 applies only if the extra exists but cannot be read as an int.
                tabIndex = intent.getIntExtra("PARAM_TAB_INDEX", 2);
            }
        }

    }

    @Override
    protected boolean handleIntent(Activity a, Intent intent){
        return false;
    }

    @Override
    protected boolean handleShareIntent(Activity a, Intent intent){
        return false;
    }

    @Override
    protected boolean handleViewIntent(Activity a, Intent intent){
        return false;
    }

    @Override
    protected void beforeSetContentView() {
        super.beforeSetContentView();
    }

    public void addBookmark(){
        if(presenter!=null) {
            presenter.onAddBookmark();
        }
    }

    @Override
    protected boolean showHomeButton() {return true;}

    public void closeScreen() {
        // The activity is finished first; the presenter still receives tabIndex afterwards.
        finish();
        if (presenter != null) {
            presenter.setVolume(tabIndex);
        }
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.audio_to_text_title;
    }

    @Override
    protected void showSpeechInfo() {
        showTextTitled(R.string.info_audio_text, resourceHelper.audioToTextHelp());
    }

    @Override
    public void onBackPressed() {
        UiUtils.hideKeyboard(activity);

        // The exit dialog appears only when alert-on-exit is set and the text is not empty. For
        // example, with the alert set and text "", themeDialog is true and the screen closes at
        // once; a missing prefs object also closes directly.
        boolean alertOnBack = false;
        if (prefs != null) {
            alertOnBack = prefs.isAlertExit();
        }

        if (alertOnBack) {
            boolean themeDialog = isTextNullOrEmpty(getText());
            if (!themeDialog) {
                showExitAndFinishDialog();
                return;
            }
        }

        closeScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu item) {
        // The info title and menu visibility are applied after the parent builds the menu, so they
        // override its settings.
        super.onCreateOptionsMenu(item);
        setInfoTitle(R.string.info_audio_text);
        applyAudioTextMenuVisibility();
        return true;
    }

    @Override
    protected void onDestroy() {
        // restore the mute setting that was turned off on create
        if (soundMutedByActivity) {
            if (prefs != null) {
                prefs.setMuteSound(true);
            }
        }

        super.onDestroy();
    }

}
