/*
 * Base bound service that hands itself out through a LocalBinder and passes each start intent's
 * action to onAction. It keeps one notification id with two cached notifications, an ongoing one
 * used for the foreground state and an idle one. Subclasses supply the id, the helper and the
 * typed instance. setActivity and then onServiceReady must run before the notification methods,
 * which do nothing without a helper. Cached notifications are reused until onDestroy releases
 * them, and removing the task stops both the foreground state and the service.
 */
package app.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.preferences.UiUtils;

public abstract class PlaybackService extends Service {

    protected final String tag = getClass().getSimpleName();

    protected Context appContext;

    protected AppCompatActivity activity;

    /**
     * Idle (play label) and ongoing (stop label) notifications, each built on first use and kept
     * until releaseNotifications.
     */
    private Notification oldNotification;
    private Notification newNotification;
    /**
     * Filled in the constructor through a virtual call, so the subclass's getNotificationId runs
     * before the subclass's own field initializers and must not depend on them.
     */
    private final int notificationId;

    private PlaybackNotificationHelper notificationHelper;

    private LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            // Delegates to the abstract getService so that clients receive the subclass instance.
            return PlaybackService.this.getService();
        }
    }

    public PlaybackService() {
        notificationId = getNotificationId();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logInfo("BASE onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logInfo("BASE onCreate");
        // No context exists before onCreate; toasts requested earlier are only logged.
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        logInfo("BASE onDestroy");
        releaseNotifications();
        binder = null;
        activity = null;
        appContext = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logInfo("BASE onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            logInfo("action " + action);
            // Taps on the notification's play/stop text arrive here carrying the helper's action.
            // A null intent, which the system passes when it restarts a sticky service, skips
            // onAction.
            onAction(action);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected abstract void onAction(String action);

    public void setActivity(AppCompatActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logError("onTaskRemoved");
        stopForegroundAndSelf();
        super.onTaskRemoved(rootIntent);
    }

    protected void showToast(String info) {
        if (appContext != null) {
            try {
                Toast.makeText(appContext, info, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                logError("ko " + e);
            }
        } else {
            logError("BASE KO mContext null");
        }
    }

    protected void showToast(int resource) {
        if (appContext != null) {
            try {
                Toast.makeText(appContext, resource, Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
                logError("ko " + e);
            }
        } else {
            logError("BASE KO mContext null");
        }
    }

    protected abstract int getNotificationId();

    protected abstract PlaybackNotificationHelper createNotificationHelper();

    protected abstract PlaybackService getService();

    protected void onServiceReady() {
        logInfo("BASE onServiceConnectedCreated");
        setupNotificationHelper();
    }

    private void setupNotificationHelper() {
        notificationHelper = createNotificationHelper();
        if (notificationHelper != null) {
            // The helper copies the activity held at this moment; a later setActivity on the
            // service does not reach it.
            notificationHelper.setActivity(activity);
            notificationHelper.setService(getService());
        }
    }

    protected void stopForegroundAndSelf() {
        logInfo("BASE stopForegroundAndStopSelf");
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Builds the ongoing notification once and promotes the service to the foreground under
     * notificationId; nothing happens if the helper is missing or building fails.
     */
    protected void startForegroundNotification() {
        if (notificationHelper != null) {
            if (newNotification == null) {
                newNotification = notificationHelper.getNotification(true);
            }
            if (newNotification != null) {
                startForeground(notificationId, newNotification);
            }
        }
    }

    /**
     * Ongoing and idle notifications share notificationId, so each post replaces the other in
     * place. Example: updateOngoingNotification followed by updateIdleNotification leaves one
     * notification showing the play label.
     */
    protected void updateOngoingNotification() {
        if (notificationHelper != null) {
            if (newNotification == null) {
                newNotification = notificationHelper.getNotification(true);
            }
            if (newNotification != null) {
                notificationHelper.showNotification(notificationId, newNotification);
            }
        }
    }

    protected void updateIdleNotification() {
        if (notificationHelper != null) {
            if (oldNotification == null) {
                oldNotification = notificationHelper.getNotification(false);
            }
            if (oldNotification != null) {
                notificationHelper.showNotification(notificationId, oldNotification);
            }
        }
    }

    private void releaseNotifications() {
        // Cached notifications are cleared so that a new helper would build fresh ones.
        oldNotification = null;
        newNotification = null;
        if (notificationHelper != null) {
            notificationHelper.destroy();
        }
        notificationHelper = null;
    }

    protected void logInfo(String info) {
        UiUtils.logDebug(tag, info);
    }

    private void logError(String info) {
        UiUtils.logError(tag, info);
    }

}
