/*
 * Wires the clickable areas of the notification layout. Both icon views reopen the registered
 * activity, and the play/stop text sends the helper's action to the playback service after its
 * label is set from the ongoing state. setService must be called before a notification is built;
 * otherwise the play/stop click is not attached and a toast is shown instead.
 */
package app.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.notification.NotificationHelper;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

public abstract class PlaybackNotificationHelper extends NotificationHelper {

    private PlaybackService mService;

    protected PlaybackNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public void destroy() {
        // The service reference is dropped first, and then the base class cancels the notification
        // and clears its context.
        mService = null;
        super.destroy();
    }

    void setService(PlaybackService service) {
        this.mService = service;
    }

    @Override
    protected void setClickIntents(RemoteViews rv) {
        setIconClick(rv);
        setPlayStopClick(rv);
    }

    private void setIconClick(RemoteViews rv) {
        Intent i = createActivityIntent();
        if (i != null) {
            // Together these bring an existing instance of the activity to the front, finishing
            // any activities above it, and deliver the intent to that instance instead of creating
            // a new one.
            int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP;
            i.setFlags(flags);

            // Request code 50 here and 51 for the service intent; FLAG_UPDATE_CURRENT replaces the
            // extras of any matching PendingIntent with this intent's.
            int requestCodeIntentService = 50;
            int flagsPI = PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi =
                    PendingIntent.getActivity(appContext, requestCodeIntentService, i, flagsPI);
            if (pi != null) {
                rv.setOnClickPendingIntent(R.id.iv_icon_notification, pi);
                rv.setOnClickPendingIntent(R.id.iv_icon_notification_right, pi);
            } else {
                UiUtils.logError(tag, "pendingIntent is null");
            }
        } else {
            showToast(R.string.error_icon_notification_intent_is_null);
        }
    }

    private void setPlayStopClick(RemoteViews rv) {
        Intent i = createServiceIntent();
        if (i != null) {
            i.setAction(action);

            int requestCodeIntentService = 51;
            // With flags 0, a matching PendingIntent (same request code and action) is reused
            // unchanged, while a different action yields a separate PendingIntent.
            int flagsPI = 0;
            PendingIntent pi =
                    PendingIntent.getService(appContext, requestCodeIntentService, i, flagsPI);
            if (pi != null) {
                // The label is updated only when the click intent exists.
                updatePlayStopView(rv);
                rv.setOnClickPendingIntent(R.id.tv_play_stop_notification, pi);
            } else {
                UiUtils.logError(tag, "pendingIntent null");
            }
        } else {
            showToast(R.string.error_play_pause_notification_intent_is_null);
        }
    }

    /**
     * Targets the concrete service class; null before setService or after destroy.
     */
    private Intent createServiceIntent() {
        if (appContext != null && mService != null) {
            return new Intent(appContext, mService.getClass());
        }
        return null;
    }

}
