/*
 * Checks AudioFocusHelper against Robolectric's shadow audio manager. requestFocus registers a
 * focus listener, which the test takes from the recorded request and calls directly with each kind
 * of loss. Calls to onFocusLost are counted in losses.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** Audio focus asked for, its loss reported to the owner, and given back. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    /**
     * A field rather than a local variable, because the anonymous callback has to change it.
     */
    private int losses;

    @Test
    public void lossIsReportedUntilFocusIsAbandoned() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        AudioFocusHelper helper = new AudioFocusHelper(context, new AudioFocusHelper.FocusCallback() {
            @Override
            public void onFocusLost() {
                losses++;
            }
        });

        helper.requestFocus();
        // The shadow keeps the last focus request, which holds both the listener and the request
        // object passed to the platform.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertNotNull(request);
        AudioManager.OnAudioFocusChangeListener listener = request.listener;
        // A loss that only asks for ducking is not reported, while a transient loss and a
        // permanent loss each count once.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0, losses);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(2, losses);

        helper.abandonFocus();
        // Abandoning hands back the same request object that was used to ask for focus.
        assertEquals(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        // A loss delivered after abandoning is ignored, so the count stays at 2.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(2, losses);
    }
}
