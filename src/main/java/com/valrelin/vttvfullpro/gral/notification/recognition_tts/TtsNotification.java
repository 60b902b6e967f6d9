/*
 * TTS variant: sets its own notification id and the action routed to the TTS listener, and the
 * same megaphone on the left in both states, so only the platform play and pause icons on the
 * right show the state.
 */
package com.valrelin.vttvfullpro.gral.notification.recognition_tts;

import android.content.Context;

import com.valrelin.vttvfullpro.R;

public class TtsNotification extends BaseNotificationRecognitionTts {
    public TtsNotification(Context context) {
        super(context);
        this.notificationId = 294;
        this.action = "com.valrelin.vttvfullpro.ACTION_PLAY_STOP_TTS";
        this.playLeftIcon = R.drawable.ic_megaphone;
        this.stopLeftIcon = R.drawable.ic_megaphone;
        this.playRightIcon = android.R.drawable.ic_media_play;
        this.stopRightIcon = android.R.drawable.ic_media_pause;
    }
}
