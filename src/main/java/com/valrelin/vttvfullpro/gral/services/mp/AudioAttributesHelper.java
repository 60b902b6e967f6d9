/*
 * Builds the audio attributes the media player uses, marking playback as media usage with speech
 * content, and returns null below API level 21.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import android.media.AudioAttributes;
import android.os.Build;

class AudioAttributesHelper {
    static AudioAttributes createAudioAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
        }
        return null;
    }
}
