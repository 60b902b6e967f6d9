/*
 * Foreground service that records audio while showing a stop notification, built on a base
 * playback service. The connection binds to it and calls setCallback and then onServiceReady,
 * which creates a MediaRecorderEngine that reports back to this service. startRecording then sets
 * the engine's source, promotes the service to the foreground and starts capture. A stop from the
 * user or from the notification action stops the engine and the foreground service. Engine errors
 * and notification stops are forwarded to the callback.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

import app.service.PlaybackNotificationHelper;
import app.service.PlaybackService;
import app.preferences.UiUtils;

import java.io.File;

public class GrabadoraService extends PlaybackService implements RecorderEngine.RecorderListener {

    private RecorderNotifier callback;
    private RecorderEngine engine;

    /**
     * Same id as the one set in RecorderNotification.
     */
    @Override
    protected int getNotificationId() {
        return 1;
    }

    @Override
    protected PlaybackService getService() {
        return this;
    }

    @Override
    protected PlaybackNotificationHelper createNotificationHelper() {
        return new RecorderNotification(appContext);
    }

    public void setCallback(RecorderNotifier callback) {
        this.callback = callback;
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // The engine only exists after this call, so before it startRecording records nothing and
        // isRecording returns false.
        engine = new MediaRecorderEngine(this);
    }

    /**
     * A second call after release only logs, since the engine is already null.
     */
    private void releaseEngine() {
        if (engine != null) {
            logInfo("destroyGrabadora ok");
            engine.destroy();
        } else {
            logInfo("destroyGrabadora ko ya es null");
        }
        engine = null;
    }

    /**
     * Tears down the engine and drops the callback. It is called from onDestroy and by the
     * connection when unbinding, so it may run more than once.
     */
    public void releaseNotifications() {
        logInfo("destroy");
        releaseEngine();
        callback = null;
    }

    @Override
    public void onDestroy() {
        releaseNotifications();
        super.onDestroy();
    }

    @Override
    public void onError(String message) {
        if (callback != null) {
            callback.showStatus(message);
        }
    }

    /**
     * Only the notification's record/stop action is handled, and its string must equal the action
     * set in RecorderNotification.
     */
    @Override
    protected void onAction(String action) {
        if ("com.example.vttvfullpro.ACTION_PLAY_STOP_GRABADORA".equals(action)) {
            stopFromNotification();
        }
    }

    private void stopFromNotification() {
        UiUtils.logDebug(tag, "BASE stopFromNotification");
        stopRecording();
        if (callback != null) {
            callback.onNotificationStop();
        }
    }

    public void startRecording(File outputFile, boolean useAAC, int bitRate) {
        if (engine != null) {
            // The source must be set before start, because the engine reads the file, codec and
            // bit rate when it starts.
            engine.setSource(outputFile, useAAC, bitRate);
        }
        startForegroundNotification();
        if (engine != null) {
            engine.start();
        }
    }

    public void stopRecording() {
        logInfo("stopMyService");
        if (engine != null) {
            engine.stop();
        }
        // The engine is stopped before the service leaves the foreground and ends itself.
        stopForegroundAndSelf();
    }

    @Override
    public void showToast(int resId) {
        super.showToast(resId);
    }

    @Override
    public void showToast(String text) {

        super.showToast(text);
    }

    public boolean isRecording() {
        return engine != null && engine.isRecording();
    }
}
