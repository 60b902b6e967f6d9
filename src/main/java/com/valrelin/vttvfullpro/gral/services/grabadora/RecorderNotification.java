/*
 * Configures the playback notification for recording, with id 1, the record label and microphone
 * on/off icons, plus the stop action GrabadoraService.onAction matches.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

import android.content.Context;

import app.service.PlaybackNotificationHelper;

import com.valrelin.vttvfullpro.R;

class RecorderNotification extends PlaybackNotificationHelper {

    RecorderNotification(Context context) {
        super(context);
        this.notificationId = 1;
        this.action = "com.example.vttvfullpro.ACTION_PLAY_STOP_GRABADORA";
        playTextRes = R.string.record;
        playLeftIcon = R.drawable.ic_microphone_variant_black_36dp;
        stopLeftIcon = R.drawable.ic_microphone_variant_off_black_36dp;
    }
}
