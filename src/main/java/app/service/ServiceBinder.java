/*
 * Client-side holder that binds an activity to a service with BIND_AUTO_CREATE and tracks the
 * connection state. It stores the file, list, position and repeat settings for subclasses to pass
 * on once connected. bindService uses createBindIntent and the shared ServiceConnection; a
 * connection with a non-null binder sets bound and calls onBinderConnected. unbindService must run
 * before release, because release nulls both the connection and the activity, after which
 * unbinding only resets the flags.
 */
package app.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.preferences.UiUtils;

import java.io.File;
import java.util.List;

public abstract class ServiceBinder {

    protected final String tag = getClass().getSimpleName();

    /**
     * Set on connect and cleared on disconnect or unbind; while it is true, bindService does
     * nothing.
     */
    protected boolean bound = false;
    /**
     * Set after every bindService call, even one that returned false, so that unbindService still
     * releases the connection.
     */
    private boolean shouldUnbind;

    protected Activity activity;
    protected File file;
    protected List<File> files;
    protected int position;
    protected boolean repeatEnabled;

    protected ServiceBinder(Activity activity) {
        this.activity = activity;
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            logInfo("onServiceConnected");
            // A null binder leaves bound false, and onBinderConnected is not called.
            if (iBinder == null) return;
            bound = true;
            onBinderConnected(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; the binding stays registered, and the
            // system may connect again later.
            bound = false;
            logInfo("onServiceDisconnected");
        }
    };

    protected void setFileInfo(File file, boolean repeatEnabled, int position) {
        this.file = file;
        this.repeatEnabled = repeatEnabled;
        this.position = position;
    }

    protected void setFiles(List<File> files) {
        this.files = files;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    protected void release() {
        logInfo("BASE destroy");
        this.file = null;
        connection = null;
        activity = null;
    }

    protected abstract void onBinderConnected(IBinder iBinder);

    protected abstract Intent createBindIntent();

    protected void bindService() {
        logInfo("bind... mBound " + bound);
        if (!bound) {
            if (activity == null) {
                logError("activity null");
            } else {
                Intent intentService = createBindIntent();
                if (intentService != null) {
                    // This local variable shadows the field; the field is set only in
                    // onServiceConnected.
                    boolean bound = activity.bindService(intentService, connection, Context.BIND_AUTO_CREATE);
                    shouldUnbind = true;
                    if (!bound) {
                        UiUtils.showToast(activity, "Error binding");
                        logInfo("Error binding");
                    } else {
                        logInfo("bind OK");
                    }
                }
            }
        }
    }

    protected void unbindService() {
        logInfo("unbind... mShouldUnbind " + shouldUnbind);
        if (shouldUnbind) {
            if (activity != null) activity.unbindService(connection);
            logInfo("unbind OK");
            shouldUnbind = false;
        }
        // bound is cleared even when no unbind took place.
        bound = false;
    }

    protected void logInfo(String info) {
        UiUtils.logDebug(tag, info);
    }

    protected void logError(String info) {
        UiUtils.logError(tag, info);
    }


}
