/*
 * Builds and posts one custom notification whose content is a RemoteViews layout with a play/stop
 * control. On API 26 and above it uses the framework builder with a low-importance channel, and
 * below that the compat builder. getNotification stores the ongoing flag first, and each build
 * path then reads it for the builder and, through the subclass's setClickIntents, for
 * updatePlayStopView's label and icons. Subclasses supply the click wiring and may change the text
 * and icon resource fields before building. Posting and cancelling go through the
 * NotificationManager taken from the application context, and destroy cancels the notification and
 * drops every held reference.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

public abstract class NotificationHelper {

    protected final String tag = getClass().getSimpleName();

    /**
     * Display name for the channel whose id, "MY_CHANNEL_ID", is repeated in createChannel and
     * createBuilder; those two ids must stay equal so that notifications target the channel that
     * was registered.
     */
    private static final CharSequence channelName = "MY_CHANNEL_NAME";

    /**
     * Set by getNotification before each build; true selects the stop label and icons, false
     * selects the play ones.
     */
    private boolean ongoing = false;

    protected Context appContext;

    private NotificationManager notificationManager;

    /**
     * Id used by destroy and by the one-argument showNotification; the two-argument overload takes
     * its id from the caller instead.
     */
    protected int notificationId;

    private Activity activity;

    /**
     * Action placed on the play/stop service intent by subclasses; null leaves that intent without
     * an action.
     */
    protected String action;
    protected int playTextRes = R.string.play;
    protected int stopTextRes = R.string.stop;
    /**
     * Drawable resource ids for the left and right compound drawables of the play/stop label; 0
     * means no drawable on that side.
     */
    protected int playRightIcon = 0;
    protected int stopRightIcon = 0;
    protected int playLeftIcon = 0;
    protected int stopLeftIcon = 0;

    protected NotificationHelper(Context c) {
        // Only the application context is kept, so the helper holds no activity or service
        // context.
        this.appContext = c.getApplicationContext();
        // Without a context the manager stays null, and every later notify and cancel is skipped.
        if (appContext != null) {
            notificationManager = (NotificationManager)
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public void destroy() {
        cancelNotification(notificationId);
        activity = null;
        notificationManager = null;
        appContext = null;
    }

    protected abstract void setClickIntents(RemoteViews rv);

    @TargetApi(Build.VERSION_CODES.O)
    private Notification.Builder createBuilder() {
        // The channel id must match the one registered in createChannel; on API 26 and above a
        // notification posted to an unregistered channel is not shown.
        Notification.Builder builder = new Notification.Builder(appContext, "MY_CHANNEL_ID");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getAppName());
        builder.setOngoing(ongoing);
        // Public visibility shows the full custom content on the lock screen.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        return builder;
    }

    private NotificationCompat.Builder createCompatBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getAppName());
        builder.setOngoing(ongoing);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildOreoNotification() {
        // The channel has to exist before posting on API 26 and above; registering an existing id
        // again does not create a duplicate.
        createChannel();
        Notification.Builder builder = createBuilder();
        if (builder == null) {
            UiUtils.logError(tag, "mBuilderChannel ko");
            showToast(R.string.error_building_notification);
            return null;
        }
        RemoteViews rv = createRemoteViews();
        if (rv == null) {
            UiUtils.logError(tag, "remoteViews ko");
            return null;
        }
        // Click intents and the play/stop label are applied to the views before they are attached,
        // so the built notification carries them.
        setClickIntents(rv);
        // setCustomContentView exists from API 24; setContent is the older call for the same
        // purpose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomContentView(rv);
        } else {
            builder.setContent(rv);
        }
        return builder.build();
    }

    /**
     * Same steps as the channel path but without a channel, for versions that have no channels.
     */
    private Notification buildCompatNotification() {
        NotificationCompat.Builder builder = createCompatBuilder();
        if (builder != null) {
            RemoteViews rv = createRemoteViews();
            if (rv == null) {
                UiUtils.logError(tag, "remoteViews ko");
                return null;
            }
            setClickIntents(rv);
            builder.setContent(rv);
            return builder.build();
        } else {
            UiUtils.logError(tag, "builderOld ko");
            showToast(R.string.error_building_notification);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationChannel channel =
                new NotificationChannel("MY_CHANNEL_ID", channelName,
                        NotificationManager.IMPORTANCE_LOW);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private String getAppName() {
        if (appContext != null) {
            return appContext.getResources().getString(R.string.app_name);
        }
        // Fallback title used once destroy has cleared the context.
        return "VTTV";
    }

    private RemoteViews createRemoteViews() {
        if (appContext != null) {
            return new RemoteViews(appContext.getPackageName(), R.layout.notification_layout);
        }
        // Null after destroy; both build paths treat it as a failure, log it and return null.
        return null;
    }

    /**
     * Returns null when building fails or throws, and shows a toast on an exception. Example:
     * getNotification(true) on API 26 yields an ongoing notification on the low-importance
     * channel, showing the stop label.
     */
    public Notification getNotification(boolean ongoing) {
        UiUtils.logDebug(tag, "getNotificationNewOrOld " + ongoing);
        this.ongoing = ongoing;
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? buildOreoNotification() : buildCompatNotification();
        } catch (Exception e) {
            showToast(R.string.error_init_notification);
        }
        return null;
    }

    /**
     * Errors are logged and swallowed, so callers such as destroy always carry on.
     */
    protected void cancelNotification(int notificationId) {
        UiUtils.logDebug(tag, "cancelNotification " + notificationId);
        try {
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    /**
     * Posting again with the same id replaces the shown notification in place; an exception
     * becomes an error toast.
     */
    public void showNotification(int notificationId, Notification notification) {
        UiUtils.logDebug(tag, "notifyToMngr " + notificationId);
        try {
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        } catch (Exception e) {
            showToast(R.string.error_init_notification);
        }
    }

    protected void showNotification(Notification notification) {
        if (notification != null) {
            showNotification(notificationId, notification);
        } else {
            UiUtils.logError(tag, "notification null 2");
        }
    }

    /**
     * The compound-drawable setter needs API 16, which is why the version checks guard it.
     */
    protected void updatePlayStopView(RemoteViews rv) {
        if (ongoing) {
            rv.setTextViewText(R.id.tv_play_stop_notification,
                    appContext.getResources().getString(stopTextRes));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rv.setTextViewCompoundDrawables(R.id.tv_play_stop_notification,
                        stopLeftIcon, 0, stopRightIcon, 0);
            }
        } else {
            rv.setTextViewText(R.id.tv_play_stop_notification,
                    appContext.getResources().getString(playTextRes));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rv.setTextViewCompoundDrawables(R.id.tv_play_stop_notification,
                        playLeftIcon, 0, playRightIcon, 0);
            }
        }
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Targets the class of the activity given to setActivity; null before that call or after
     * destroy.
     */
    protected Intent createActivityIntent() {
        if (appContext != null && activity != null) {
            return new Intent(appContext, activity.getClass());
        }
        return null;
    }

    protected void showToast(int resource) {
        if (appContext != null) {
            try {
                Toast.makeText(appContext, resource, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
    }

}
