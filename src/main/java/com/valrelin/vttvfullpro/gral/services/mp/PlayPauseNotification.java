/*
 * Configures the playback notification for this player: id 2 matching MPService, the action string
 * MPService.onAction handles, a pause label, and pause and play icons.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import android.content.Context;

import app.service.PlaybackNotificationHelper;

import com.valrelin.vttvfullpro.R;

class PlayPauseNotification extends PlaybackNotificationHelper {
    PlayPauseNotification(Context context) {
        super(context);
        notificationId = 2;
        action = "com.valrelin.vttvfullpro.ACTION_PLAY_PAUSE_MP";
        stopTextRes = R.string.pause;
        stopLeftIcon = android.R.drawable.ic_media_pause;
        playLeftIcon = android.R.drawable.ic_media_play;
    }
}
