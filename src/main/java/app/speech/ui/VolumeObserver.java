package app.speech.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches Settings.System (where volume changes land) while SpeechInputPresenter mutes the media
 * stream during recognition. start() mutes and keeps the volume, stop() restores it, and a change
 * the user makes while muted becomes the volume to restore.
 */
class VolumeObserver extends ContentObserver {

    private static final int STREAM = AudioManager.STREAM_MUSIC;

    private AudioManager audioManager;
    private boolean muted;
    private int savedVolume;

    VolumeObserver(Context context, Handler handler) {
        super(handler);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void start() {
        if (audioManager == null || muted) return;
        savedVolume = audioManager.getStreamVolume(STREAM);
        muted = true;
        audioManager.setStreamVolume(STREAM, 0, 0);
    }

    void stop() {
        if (audioManager == null || !muted) return;
        muted = false;
        audioManager.setStreamVolume(STREAM, savedVolume, 0);
    }

    /** True when the media volume is below a third of its maximum. */
    boolean isVolumeLow() {
        if (audioManager == null) return false;
        return audioManager.getStreamVolume(STREAM) * 3 < audioManager.getStreamMaxVolume(STREAM);
    }

    void release() {
        stop();
        audioManager = null;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (audioManager == null || !muted) return;
        int volume = audioManager.getStreamVolume(STREAM);
        if (volume > 0) {
            savedVolume = volume;
        }
    }
}
