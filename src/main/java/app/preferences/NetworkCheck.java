/*
 * Checks whether the device has a usable network connection, and shows the offline dialog when it
 * has none and the preference asks for the alert. isOnline wraps the check so that any exception
 * counts as offline.
 */
package app.preferences;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialog.offline.OfflineInfoDialog;

public class NetworkCheck {

    /**
     * The activity is cast to AppCompatActivity only when the dialog is due, so any other activity
     * type throws a ClassCastException at that point.
     */
    public static void showOfflineIfNeeded(Activity activity, Context context, AppPreferences aPrefs) {
        if (!isOnline(context)) {
            if (aPrefs.isAlertOffLine()) {
                OfflineInfoDialog.show((AppCompatActivity) activity);
            }
        }
    }

    public static boolean isOnline(Context context) {
        try {
            return checkConnectivity(context);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when the active network info is connected, available and
     * connected-or-connecting. A missing connectivity service or no active network returns false.
     */
    private static boolean checkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        if (!ni.isConnected()) {
            return false;
        }
        if (!ni.isAvailable()) {
            return false;
        }
        if (!ni.isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }
}
