/*
 * Shared base for the recognition and TTS play/stop notifications. It binds two click targets in
 * the RemoteViews: the icons open an activity, and the play/stop view sends a broadcast carrying
 * the subclass's action string. NotificationBroadcast maps that action back to a listener held in
 * a static field, because the system creates the receiver with no link to the notification object.
 * Only one listener of each kind exists per process, and setting one replaces the previous one.
 * Subclasses fill in the id, action and icons in their constructors; setRunning rebuilds and posts
 * the notification.
 */
package com.valrelin.vttvfullpro.gral.notification.recognition_tts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.notification.NotificationHelper;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

public abstract class BaseNotificationRecognitionTts extends NotificationHelper {

    public interface RecognitionListener {
        void onToggle();
    }

    public interface TtsListener {
        void onToggle();
    }

    /**
     * Static so the receiver can reach them; shared across all instances of either subclass.
     */
    private static RecognitionListener recognitionListener;
    private static TtsListener ttsListener;

    BaseNotificationRecognitionTts(Context context) { super(context); }

    @Override
    protected void setClickIntents(RemoteViews remoteViews) {
        bindIconClick(remoteViews);
        bindPlayStopClick(remoteViews);
    }

    private void bindPlayStopClick(RemoteViews remoteViews) {

        Intent intentBroadcast = new Intent(appContext, NotificationBroadcast.class);
        // This action string is the only thing handleAction uses to tell the two notifications
        // apart.
        intentBroadcast.setAction(action);

        // Both subclasses use request code 6, but PendingIntent matching also compares the action,
        // so their two broadcasts stay distinct; FLAG_UPDATE_CURRENT replaces the extras of a
        // matching one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                appContext, 6, intentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT
        );

        if (pendingIntent != null) {
            // The play/stop view is refreshed only when a PendingIntent exists to attach.
            updatePlayStopView(remoteViews);
            remoteViews.setOnClickPendingIntent(R.id.tv_play_stop_notification, pendingIntent);
        } else {
            UiUtils.logError(tag, "pendingIntent null");
        }
    }

    private void bindIconClick(RemoteViews remoteViews) {

        UiUtils.logDebug(tag, "setListenerIconWithGetActivity");

        // Crear el Intent para abrir la actividad
        Intent displayIntent = createActivityIntent();

        if (displayIntent != null) {

            // If the activity already runs in the task, the activities above it are cleared and
            // the existing instance receives the intent, instead of a new instance being stacked.
            displayIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            displayIntent.putExtra("PARAM_FROM_NOTIFICATION", true);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    appContext,
                    0,
                    displayIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            if (pendingIntent != null) {
                remoteViews.setOnClickPendingIntent(R.id.iv_icon_notification, pendingIntent);
                // Both icon positions open the same activity.
                remoteViews.setOnClickPendingIntent(R.id.iv_icon_notification_right, pendingIntent);
            } else {
                UiUtils.logError(tag, "pendingIntent is null");
            }
        } else {
            showToast(R.string.error_icon_notification_intent_is_null);
        }
    }


    public static class NotificationBroadcast extends BroadcastReceiver {
        private static final String tag = NotificationBroadcast.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                // A null or empty action is logged and ignored.
                if (action != null && action.length() > 0) {
                    try {
                        handleAction(action);
                    } catch (Exception e) {
                        UiUtils.logError(tag, "ko " + e);
                    }
                } else {
                    UiUtils.logError(tag, "onReceive action null");
                }
            } else {
                UiUtils.logError(tag, "onReceive intent null");
            }
        }

        private void handleAction(String action) {
            // Actions other than the two known ones do nothing.
            switch (action) {
                case "com.valrelin.vttvfullpro.ACTION_PLAY_STOP_RECOGNITION":
                    if (null != recognitionListener) {
                        recognitionListener.onToggle();
                    }
                    break;
                case "com.valrelin.vttvfullpro.ACTION_PLAY_STOP_TTS":
                    if (null != ttsListener) {
                        ttsListener.onToggle();
                    }
                    break;
            }
        }
    }


    /// Public

    public void setRecognitionListener(RecognitionListener recognitionListener) {
        // Assigns the static field, so a call on any instance replaces the listener for all of
        // them.
        this.recognitionListener = recognitionListener;
    }

    public void setTtsListener(TtsListener ttsListener) {
        this.ttsListener = ttsListener;
    }

    public void setRunning(boolean running) {
        showNotification(getNotification(running));
    }

    public void createChannel() {
        // Removes the posted notification with the id the subclass set.
        cancelNotification(notificationId);
    }

    public void clearRecognitionListener() {
        // Clearing matters because the static field outlives the object that registered the
        // listener.
        recognitionListener = null;
    }

    public void clearTtsListener() {
        ttsListener = null;
    }

}
