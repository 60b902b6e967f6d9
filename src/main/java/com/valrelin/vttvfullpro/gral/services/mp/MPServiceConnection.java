/*
 * Client-side binding that starts MPService, hands it the activity and itself as listener, and
 * forwards each service UI event unchanged to the screen's PlayerUiListener. The play methods
 * record the file or list and whether it is a playlist, then bind; after a fresh bind, playback
 * starts in onBinderConnected from that stored request. When already bound, the play methods also
 * send the request straight to the service without starting the notification. destroyMyConnection
 * releases the service's player and notification, unbinds, and drops the UI listener.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import app.service.PlaybackService;
import app.service.ServiceBinder;

import java.io.File;
import java.util.List;

class MPServiceConnection extends ServiceBinder implements PlayerUiListener {
    private MPService service;
    private boolean isPlaylist;
    private PlayerUiListener uiListener; // UI recibe estos eventos

    MPServiceConnection(Activity activity, PlayerUiListener uiListener) {
        super(activity);
        this.uiListener = uiListener;
    }

    // UnBind.---
    private void releaseService() {
        // The service releases its player and stops itself before the reference is dropped.
        if (service != null) {
            service.releaseNotifications();
        }
        service = null;
    }

    /***
     * Se ejecuta al conectar con el servicio. Aquí llamamos a
     * playFile(), playFileAndStart() o playList() según corresponda.
     */
    private void startPlaybackAfterConnect() {
        logInfo("initNewMPAndCreateStartOrNotNEW (after onServiceConnected) " + isPlaylist);
        // isPlaylist acts as an autostart flag here: playFileAndStart sets it for a single file,
        // so a stored file with the flag is started and one without is only loaded. A stored file
        // takes precedence over a stored list, and a list is played only when the flag is set,
        // which playList always does.
        if (file != null) {
            if (isPlaylist) service.playFileAndStart(file, true);
            else service.playFile(file, true);

        } else if (files != null) {
            if (isPlaylist) service.playList(files, true);
        }
    }

    @Override
    public void onCompleted() {
        if (uiListener != null) uiListener.onCompleted();
    }

    void seekTo(int milliseconds) {
        if (service != null) service.seekTo(milliseconds);
    }

    // implements Binder.------------------------------------------------
    @Override
    protected void onBinderConnected(IBinder iBinder) {
        // The intent from createBindIntent targets MPService, which is what makes this cast hold.
        PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) iBinder;
        service = (MPService) binder.getService();
        if (service != null) {
            // The activity and listener are set before onServiceReady creates the controller, so
            // callbacks raised during the first playback reach this connection.
            service.setActivity((AppCompatActivity) activity);
            service.setUiListener(this); // service recibe listener
            service.onServiceReady();

            // The UI is reset before the stored request starts playback.
            onReset();
            startPlaybackAfterConnect();
        }
    }

    void onSeekBarStop(SeekBar seekBar) {
        if (service != null) service.onSeekBarStop(seekBar);
    }

    @Override
    public void onFileChanged(File f) {
        if (uiListener != null) uiListener.onFileChanged(f);
    }

    void setSeeking(boolean boolSeeking) {
        if (service != null) service.setSeeking(boolSeeking);
    }

    @Override
    public void onReset() {
        if (uiListener != null) uiListener.onReset();
    }

    @Override
    public void onStarted(int duration) {
        if (uiListener != null) uiListener.onStarted(duration);
    }

    /**
     * The flag and list are stored before binding so the connect callback can play them; when
     * already bound, the list goes straight to the service without starting the notification.
     */
    void playList(List<File> list) {
        isPlaylist = true;
        setFiles(list);
        bindService();
        if (bound && service != null) service.playList(files, false);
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
     * Clears the playlist flag, so after a fresh bind the file is only loaded, not started.
     */
    void playFile(File file2) {
        isPlaylist = false;
        setFile(file2);
        bindService();
        if (bound && service != null) service.playFile(file, false);
    }

    @Override
    public void onError(String message) {
        if (uiListener != null) uiListener.onError(message);
    }

    @Override
    public void onStopped() {
        if (uiListener != null) uiListener.onStopped();
    }

    @Override
    public void onProgress(int position) {
        if (uiListener != null) uiListener.onProgress(position);
    }

    /**
     * Sets the playlist flag even for one file, so the connect callback starts it rather than only
     * loading it.
     */
    void playFileAndStart(File file2) {
        isPlaylist = true;
        setFile(file2);
        bindService();
        if (bound && service != null) service.playFileAndStart(file, false);
    }

    @Override
    public void updateProgress(int position) {
        if (uiListener != null) uiListener.updateProgress(position);
    }

    @Override
    public void onFinished() {
        if (uiListener != null) uiListener.onFinished();
    }

    @Override
    protected void release() {
        logInfo("destroy");
        uiListener = null;
        super.release();
    }

    @Override
    protected Intent createBindIntent() {
        // Targets MPService explicitly; null when no activity is held.
        if (activity != null) return new Intent(activity, MPService.class);
        else return null;
    }

    // ECOS RECUPERADOS X SERVICIO.----
    void destroyMyConnection() {
        // The service's player is released while the reference is still held, then the connection
        // unbinds and finally drops the UI listener.
        logInfo("destroyMyConnection");
        releaseService();
        unbindService();
        release();
    }

    /**
     * Playback position in milliseconds, or 0 when not connected.
     */
    int getServicePosition() {
        if (service != null) return service.setupNotificationHelper();
        else return 0;
    }

    boolean isServicePlaying() {
        return service != null && service.isPlaying();
    }

    boolean isServiceLoaded() {
        return service != null && service.isLoaded();
    }

    void pauseService() {
        if (service != null) service.pauseMediaPlayer();
    }

    void playService() {
        if (service != null) service.playMediaPlayer();
    }


}
