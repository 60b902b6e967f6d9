/*
 * Wraps AudioManager focus handling so a caller only calls requestFocus and abandonFocus and gets
 * one callback when focus is lost. The constructor gets the AudioManager and builds a single
 * change listener that both request paths register. requestFocus chooses the AudioFocusRequest
 * path on API 26 and later and the stream-based call below it. abandonFocus releases focus and
 * clears every field, so after it a later requestFocus does nothing.
 */
package app.preferences;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Handles audio focus, with AudioFocusRequest on API 26+ and the older call below it.
 */
public class AudioFocusHelper {

    /** Callback reported when audio focus is lost. */
    public interface FocusCallback {
        void onFocusLost();
    }

    /**
     * Cleared by abandonFocus; the request methods check it before every call.
     */
    private AudioManager audioManager;
    /**
     * Built only by requestOreoFocus on API 26 and later, and needed to abandon focus on that
     * path.
     */
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private FocusCallback callback;

    public AudioFocusHelper(Context context, FocusCallback callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;

        // AUDIOFOCUS_LOSS and AUDIOFOCUS_LOSS_TRANSIENT both call onFocusLost; all other changes,
        // including gain and ducking, are ignored.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Notify the owner when focus is lost, permanently or transiently
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // The callback is re-read on each change because abandonFocus can set it to
                    // null after registration.
                    if (AudioFocusHelper.this.callback != null) {
                        AudioFocusHelper.this.callback.onFocusLost();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (AudioFocusHelper.this.callback != null) {
                        AudioFocusHelper.this.callback.onFocusLost();
                    }
                }
            }
        };
    }

    /** Requests audio focus according to the Android version. */
    public void requestFocus() {
        // VERSION_CODES.O is API 26, where AudioFocusRequest first exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestOreoFocus();
        } else {
            requestLegacyFocus();
        }
    }

    /** Abandons audio focus and releases references. */
    public void abandonFocus() {
        // Null after an earlier abandonFocus, so a second call only clears the fields again.
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Stays null if requestFocus never ran, so there is nothing to abandon.
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            } else if (focusListener != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        focusRequest = null;
        focusListener = null;
        audioManager = null;
        callback = null;
    }

    /**
     * The stream-based requestAudioFocus overload is deprecated from API 26, but this path only
     * runs below it.
     */
    @SuppressWarnings("deprecation")
    private void requestLegacyFocus() {
        if (audioManager != null && focusListener != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @android.annotation.TargetApi(Build.VERSION_CODES.O)
    private void requestOreoFocus() {
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_UNKNOWN)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();

        if (playbackAttributes != null) {
            if (focusListener != null) {
                // A new request replaces any earlier one each call; the builder needs a listener
                // when delayed gain is accepted, hence the listener check.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
            }
            if (focusRequest != null && audioManager != null) {
                audioManager.requestAudioFocus(focusRequest);
            }
        }
    }
}
