/*
 * Binds an Activity to GrabadoraService and relays the service's events back to a
 * RecorderNotifier. startRecorderService stores the requested file and settings, then binds.
 * Recording only starts in onBinderConnected, after the service has received the activity, this
 * object as callback, and its onServiceReady call. The user stop, notification stop and
 * destroyConnection paths unbind and release the service's engine, and destroyConnection also
 * drops the listener.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import app.service.PlaybackService;
import app.service.ServiceBinder;

import java.io.File;

class RecorderConnection extends ServiceBinder implements RecorderNotifier {

    private RecorderNotifier listener;
    /**
     * Set only while bound; null before connection and after unbindAndDestroy.
     */
    private GrabadoraService service = null;

    RecorderConnection(Activity activity, RecorderNotifier listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected Intent createBindIntent() {
        if (activity != null) {
            return new Intent(activity, GrabadoraService.class);
        }
        return null;
    }

    /**
     * Order matters here: onServiceReady creates the engine, and startRecording finds nothing to
     * start without it.
     */
    @Override
    protected void onBinderConnected(IBinder service) {
        PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
        this.service = (GrabadoraService) binder.getService();
        if (this.service != null) {
            this.service.setActivity((AppCompatActivity) activity);
            this.service.setCallback(this);
            this.service.onServiceReady();
            startRecordingAfterConnect();
        }
    }

    /**
     * Passes the inherited file, repeatEnabled and position fields as the output file, AAC flag
     * and bit rate.
     */
    private void startRecordingAfterConnect() {
        logInfo("startGrabadoraAfterConnected (after onServiceConnected)");
        service.startRecording(file, repeatEnabled, position);
    }

    void startRecorderService(File outputFile, boolean aacEnabled, int bitRate) {
        logInfo("startMyService (click by user)");
        setFileInfo(outputFile, aacEnabled, bitRate);
        bindService();
    }

    @Override
    public void showStatus(String message) {
        if (listener != null) {
            listener.showStatus(message);
        }
    }

    /**
     * The service has already stopped recording when this fires, so only unbinding and engine
     * release remain.
     */
    @Override
    public void onNotificationStop() {
        if (listener != null) {
            listener.onNotificationStop();
        }
        unbindAndDestroy();
    }

    private void unbindAndDestroy() {
        logInfo("unbindAndDestroyMyService");
        unbindService();
        if (service != null) {
            service.releaseNotifications();
            service = null;
        }
    }

    @Override
    protected void release() {
        logInfo("destroy");
        listener = null;
        super.release();
    }

    /**
     * Full teardown for when the owner goes away: unbind, release the service's engine, then clear
     * the listener.
     */
    void destroyConnection() {
        logInfo("destroyMyConnection");
        unbindAndDestroy();
        release();
    }

    /**
     * Capture is stopped before unbinding, so the recording is finished while the service is still
     * reachable.
     */
    void stopService() {
        logInfo("stopMyService (click by user)");
        if (service != null) {
            service.stopRecording();
        }
        unbindAndDestroy();
    }

    boolean isRecording() {
        return service != null && service.isRecording();
    }
}
