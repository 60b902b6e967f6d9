/*
 * Foreground playback service that owns a PlayerController, relays its events to a
 * PlayerUiListener and keeps the playback notification in step with the player. onServiceReady
 * must run before any play method, because only it creates the controller; until then every
 * command is skipped by the null checks. While a track plays, a main-thread Handler reposts a
 * runnable every second that reads the controller position and hands it to the listener twice, as
 * updateProgress and onProgress. Start and resume switch to the ongoing notification and begin
 * these ticks; pause, completion and error stop them and switch to the idle notification.
 * releaseNotifications and onDestroy tear down the player and the handler, after which ticks
 * cannot restart.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import app.preferences.UiUtils;
import app.service.PlaybackNotificationHelper;
import app.service.PlaybackService;

import java.io.File;
import java.util.List;

public class MPService extends PlaybackService implements PlayerController.PlayerEventListener {
    private PlayerController mediaController;
    private PlayerUiListener uiListener;

    ///////////// UPDATE UI /////////////
    private boolean updatesStopped = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The stop flag is checked on each tick, so a tick that runs after stopUpdates exits instead
     * of rescheduling; otherwise it refreshes and reposts itself one second later.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (updatesStopped) {
                stopUpdates();
            } else {
                refreshProgress();

                if (handler != null) handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * stopUpdates must run before the fields are nulled, because removeCallbacks needs the same
     * runnable instance that was posted; afterwards startUpdates and the tick both do nothing.
     */
    private void recycleHandler() {
        updatesStopped = true;
        stopUpdates();
        updateRunnable = null;
        handler = null;
    }

    private void notifyProgress(int position) {
        if (uiListener != null) uiListener.updateProgress(position);
    }

    private void updateUi(int position) {
        logInfo("updateUi");
        if (uiListener != null) uiListener.onProgress(position);
    }

    private void releasePlayer() {
        if (mediaController != null) {
            mediaController.destroy();
        }
        mediaController = null;
    }

    private void stopUpdates() {
        logInfo("removeCallBacksHandler");
        updatesStopped = true;
        if (handler != null) handler.removeCallbacks(updateRunnable);
    }

    private void startUpdates() {
        logInfo("startRunnableUpdateUi");
        updatesStopped = false;
        if (handler != null) handler.postDelayed(updateRunnable, 1000);
    }

    /**
     * With a UI attached, the UI decides how to finish; with none, the service releases the player
     * and stops itself, so the notification action still ends the session.
     */
    private void stopFromNotification() {
        UiUtils.logDebug(tag, "stopFromNotification");
        if (uiListener != null) {
            uiListener.onFinished();
        } else {
            releaseNotifications();
        }
    }

    /**
     * The position is read once and the same value goes to both listener callbacks.
     */
    private void refreshProgress() {
        int pos = setupNotificationHelper();
        notifyProgress(pos);
        updateUi(pos);
    }

    /**
     * Ticks stop first, so no further progress is pushed after the UI hears onCompleted.
     */
    @Override
    public void onCompletion() {
        logInfo("onCompletionMediaPlayer");
        stopUpdates();
        updateIdleNotification();
        if (uiListener != null) {
            uiListener.onCompleted();
        }
    }

    @Override
    public void showToast(int resId) {
        super.showToast(resId);
    }

    public void onSeekBarStop(SeekBar seekBar) {
        if (mediaController != null) mediaController.onStopTrackingTouch(seekBar);

    }

    public void setUiListener(PlayerUiListener uiListener) {
        this.uiListener = uiListener;
    }

    @Override
    public void onFileChanged(File file) {
        if (uiListener != null) uiListener.onFileChanged(file);
    }

    /**
     * The controller's playFile only prepares the file, so the notification is set to idle;
     * startNotification is true only for the call made from MPServiceConnection right after
     * binding.
     */
    public void playFile(File file, boolean startNotification) {
        if (mediaController != null) mediaController.playFile(file);
        if (startNotification) startForegroundNotification();
        updateIdleNotification();
    }

    /**
     * No notification change follows here; if the first item prepares, the controller calls
     * onStarted, which switches to the ongoing notification.
     */
    public void playList(List<File> files, boolean startNotification) {
        if (mediaController != null) mediaController.playList(files);
        if (startNotification) startForegroundNotification();
    }

    public void setSeeking(boolean boolSeeking) {
        if (mediaController != null) mediaController.setSeeking(boolSeeking);
    }

    @Override
    public void onStarted(int duration) {
        logInfo("onStartMediaPlayer");
        startUpdates();
        if (uiListener != null) uiListener.onStarted(duration);
        updateOngoingNotification();
    }

    public void playFileAndStart(File file, boolean startNotification) {
        if (mediaController != null) {
            mediaController.playFileAndStart(file);
        }
        if (startNotification)
            startForegroundNotification();
    }

    @Override
    public void onPaused() {
        if (uiListener != null) uiListener.onPaused();
    }

    @Override
    public void onDuration(int duration) {
        if (uiListener != null) uiListener.onDuration(duration);
    }

    /**
     * The UI callback and toast are posted to the activity's UI thread; with no activity they are
     * dropped, while ticks still stop and the notification goes idle.
     */
    @Override
    public void onError(String message) {
        logInfo("onErrorMediaPlayer");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uiListener != null) uiListener.onError(message);
                    showToast(message);
                }
            });
        }
        stopUpdates();
        updateIdleNotification();
    }

    @Override
    public void onStopped() {
        logInfo("onPauseMediaPlayer");
        if (uiListener != null) uiListener.onStopped();
        updateIdleNotification();
    }

    public void seekTo(int milliseconds) {
        if (mediaController != null) mediaController.seekTo(milliseconds);
    }

    /**
     * The action string is the one PlayPauseNotification sets, and it routes to
     * stopFromNotification.
     */
    @Override
    protected void onAction(String action) {
        if (action != null && action.equals("com.valrelin.vttvfullpro.ACTION_PLAY_PAUSE_MP")) {
            stopFromNotification();
        }
    }

    @Override
    protected PlaybackNotificationHelper createNotificationHelper() {
        return new PlayPauseNotification(appContext);
    }

    /**
     * Same id 2 that PlayPauseNotification sets on itself.
     */
    @Override
    protected int getNotificationId() {
        return 2;
    }

    @Override
    protected PlaybackService getService() {
        return this;
    }

    /**
     * This service is passed as the event listener, so controller callbacks arrive at the
     * PlayerEventListener methods above.
     */
    @Override
    public void onServiceReady() {
        super.onServiceReady();
        mediaController = new MediaPlayerController(getApplicationContext(), this);
    }

    public void releaseNotifications() {
        logInfo("destroyMyService");
        releasePlayer();
        recycleHandler();
        stopForegroundAndSelf();
    }

    /**
     * Returns the current playback position in milliseconds from the controller, or 0 when there
     * is none; used by each progress tick and by MPServiceConnection.getServicePosition.
     */
    public int setupNotificationHelper() {
        if (mediaController != null) return mediaController.getPosition();
        else return 0;
    }

    public boolean isLoaded() {
        return mediaController != null && mediaController.isLoaded();
    }

    public boolean isPlaying() {
        return mediaController != null && mediaController.isPlaying();
    }

    /**
     * The player and handler are released before super.onDestroy, and the listener is dropped so
     * no UI callback is made after destruction.
     */
    @Override
    public void onDestroy() {
        releasePlayer();
        recycleHandler();
        uiListener = null;
        super.onDestroy();
    }

    /**
     * Ticks stop and the notification goes idle even when nothing was playing, because the
     * controller's pause itself checks isPlaying.
     */
    public void pauseMediaPlayer() {
        logInfo("pauseMediaPlayer");
        if (mediaController != null) mediaController.pause();
        stopUpdates();
        updateIdleNotification();
    }

    /**
     * The controller starts only when not already playing; the notification and ticks restart in
     * either case.
     */
    public void playMediaPlayer() {
        logInfo("playMediaPlayer");
        if (mediaController != null) mediaController.play();
        updateOngoingNotification();
        startUpdates();
    }
}
