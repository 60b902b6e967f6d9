/*
 * Recognition variant: sets its own notification id, the broadcast action that handleAction routes
 * to the recognition listener, the record text, and microphone on and off icons on the left.
 */
package com.valrelin.vttvfullpro.gral.notification.recognition_tts;

import android.content.Context;

import com.valrelin.vttvfullpro.R;

public class RecognitionNotification extends BaseNotificationRecognitionTts {
    public RecognitionNotification(Context context) {
        super(context);
        this.notificationId = 293;
        this.action = "com.valrelin.vttvfullpro.ACTION_PLAY_STOP_RECOGNITION";
        this.playTextRes = R.string.record;
        this.playLeftIcon = R.drawable.ic_mic_black_36dp;
        this.stopLeftIcon = R.drawable.ic_mic_off_black_36dp;
    }
}
