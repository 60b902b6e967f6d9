/*
 * Runs the voice recorder screen around a VoiceController and answers its callbacks.
 * releaseFileManager builds the controller after the layout is set, pauses it and enables its
 * options. The file callbacks and startPlayback are forwarded to the controller. When recording
 * pauses and storage is not blocked, the screen creates the app folders at fileManager's path,
 * stops the session, opens ExplorerActivity and finishes. Back returns to the screen whose class
 * name is stored in prefs, and onDestroy releases the controller.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.explorer.file.FileStorage;
import app.voice.ui.VoiceController;
import app.ui.file.FileActivity;
import app.preferences.AppPreferences;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import java.io.File;

public class GrabadoraActivity extends FileActivity implements VoiceController.Callback {

    /**
     * Every use is null-checked because this is null before releaseFileManager runs and after
     * releaseRecorder.
     */
    private VoiceController recorder;

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);
        releaseFileManager();
    }

    @Override
    protected boolean showHomeButton() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_grabadora;
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.recorder;
    }

    // creates the recorder controller
    private void releaseFileManager() {
        if (recorder != null) {
            recorder = null;
        }
        recorder = new VoiceController(activity, appContext, resources,
                prefs, storageDir, permissionHelper, this);
        // The controller starts paused, and only then does releaseNotifier enable its recorder
        // options.
        recorder.pauseRecorder();
        releaseNotifier();
    }

    private void releaseNotifier() {
        if (recorder != null) {
            recorder.enableRecorderOptions();
        }
    }

    @Override
    public void onFileChanged(File file) {
        if (recorder != null) {
            recorder.openFile(file);
        }
    }

    // Was onFileSelected, which hid FileActivity's share of the audio panel's share button.
    @Override
    public void onFileSet(File file) {
        if (recorder != null) {
            recorder.openFile(file);
        }
    }

    @Override
    protected void startPlayback() {
        if (recorder != null) {
            recorder.startPlayback();
        }
    }

    public void showAndCopyTextListener(String text) {
    }

    @Override
    public String getCurrentText() {
        // The current text is the file name that FileActivity derives from its source.
        return super.getFileNameFromSource();
    }

    @Override
    protected void onTitleClickAction() {
        // The keyboard is hidden first so it does not cover the file options.
        UiUtils.hideKeyboard(activity);
        if (fileManager != null) {
            fileManager.showFileOptions();
        }
    }

    @Override
    public void onRecordingPaused() {
        // While storage access is blocked, the permission advice uses up this event and the screen stays.
        if (isStorageBlocked()) {
            return;
        }

        // An empty path is passed to createAppFolders when fileManager is null.
        String folderPath = "";
        if (fileManager != null) {
            folderPath = fileManager.getFolderPath();
        }
        FileStorage.createAppFolders(folderPath);

        // The recorder is stopped before leaving so nothing keeps running once this screen
        // finishes.
        stopSession();
        if (activity != null) {
            String currentClass = this.activity.getClass().getSimpleName();
            // The simple class name, here "GrabadoraActivity", tells the explorer which screen
            // opened it; 3 is passed as is.
            ExplorerActivity.startExplorer(activity, currentClass, 3);
            activity.finish();
        }
    }

    @Override
    public void stopSession() {
        if (recorder != null) {
            recorder.stopAll();
        }
    }

    @Override
    protected void onCurrentActivity(Activity activity) {
        // Stops the session, starts a fresh instance of this screen from the given activity, then
        // finishes this one.
        stopSession();

        restartGrabadora(activity);
        this.finish();
    }

    @Override
    public void onRecordingToggled(boolean isVisible) {
    }

    @Override
    public void onSkipBackward() {
    }

    @Override
    public void onSkipForward() {
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void onRecordingStarted() {
    }

    @Override
    public void onPlaybackResumed() {
    }

    @Override
    public void showPlaybackPosition(String message) {
        // Playback position messages are shown as a snackbar.
        showSnack(message);
    }

    // Nothing else plays on this screen, so recording is never blocked here.
    @Override
    public boolean isPlayingElsewhere() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; requestStoragePermission does the navigation and
        // finishing instead.
        requestStoragePermission();
    }

    private static void restartGrabadora(Activity activity) {
        ShareIntents.startActivityClass(activity, GrabadoraActivity.class);
    }

    public static void resume(Activity activity) {
        ShareIntents.startActivityClass(activity, GrabadoraActivity.class);
    }

    public static void start(Activity startActivity, String classFromInit) {
        if (startActivity == null) {
            return;
        }
        Intent intent = new Intent(startActivity, GrabadoraActivity.class);
        // With CLEAR_TOP, if this screen is already in the task, the activities above it are
        // closed instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Carries the caller's class name to the new screen under this key.
        intent.putExtra("PARAM_CLASS_FROM_MAIN", classFromInit);
        ShareIntents.sendIntent(startActivity, intent);
    }

    @Override
    protected void onDestroy() {
        releaseRecorder();
        super.onDestroy();
    }

    // releases the recorder controller
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
        }

        recorder = null;
    }

    public void onShowNotifier(boolean showNotifier) {

        // Only true pauses the player; false does nothing. onNotifierRequested behaves the same
        // way.
        if (showNotifier) {
            if (recorder != null) {
                recorder.pausePlayer();
            }
        }
    }

    public void onNotifierRequested(boolean showNotifier) {
        if (showNotifier) {
            if (recorder != null) {
                recorder.pausePlayer();
            }
        }
    }

    // returns to the activity this screen was opened from, then finishes
    private void requestStoragePermission() {
        AppPreferences prefs = super.prefs;
        if (prefs != null) {
            // For example, a stored "TvPlusActivity" relaunches TvPlusActivity in a new task. A
            // null or unmatched name launches nothing, but the screen still finishes below.
            String classFromInit = prefs.getClassFromGrabadora();
            if (classFromInit != null) {
                if (VttvActivity.class.getSimpleName().equals(classFromInit)) {
                    VttvActivity.launchNewTask(activity);
                } else if (TvPlusActivity.class.getSimpleName().equals(classFromInit)) {
                    TvPlusActivity.launchNewTask(activity);
                } else if (GrabVttvActivity.class.getSimpleName().equals(classFromInit)) {
                    GrabVttvActivity.launchNewTask(activity);
                }
            }
        }

        if (activity != null) {
            activity.finish();
        }
    }

}
