/*
 * Static helpers for the UI layer: colour and drawable lookups, dp conversion, duration and date
 * formatting, soft keyboard control, toasts, a button scale animation and a check on whether an
 * activity is still alive. Helpers that take an Activity, Context, Resources, View or Button check
 * it for null, either themselves or through the helper they call. Many also catch their own
 * exceptions and return a neutral value instead: -1, 0, null, the raw dp or an empty string. The
 * only state kept is the log tag, and ThemeColors relies on getColor for its colour values.
 */
package app.preferences;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.valrelin.vttvfullpro.R;

import java.text.SimpleDateFormat;
import java.util.IllegalFormatException;
import java.util.Locale;

public class UiUtils {

    private static final String TAG = UiUtils.class.getSimpleName();

    /**
     * Returns -1 when the context is null or the id cannot be resolved, for example id 0. Callers
     * cannot tell this apart from an opaque white colour, whose value is also -1.
     */
    public static int getColor(Context context, int id) {
        if (context != null) {
            try {
                return ResourcesCompat.getColor(context.getResources(), id, null);
            } catch (Resources.NotFoundException | OutOfMemoryError e) {
                logDebug(TAG, "ko " + (e instanceof Resources.NotFoundException ? "7" : "8") + e);
            }
        }
        return -1;
    }

    /**
     * Returns 0 for a null activity. The getColor overload that takes a Theme exists only from API
     * 23 (M), so older devices use the one-argument form.
     */
    public static int getBlackColor(Activity activity) {
        if (activity == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.getResources().getColor(R.color.black, null);
        } else {
            return activity.getResources().getColor(R.color.black);
        }
    }

    /**
     * Works like getBlackColor, for the grey100 colour resource.
     */
    public static int getGrey100Color(Activity activity) {
        if (activity == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.getResources().getColor(R.color.grey100, null);
        } else {
            return activity.getResources().getColor(R.color.grey100);
        }
    }

    /**
     * Returns null when the context is null or the resource cannot be loaded, so callers must
     * check for null before use.
     */
    public static Drawable getDrawable(Context context, int id) {
        if (context != null) {
            try {
                return ResourcesCompat.getDrawable(context.getResources(), id, null);
            } catch (Resources.NotFoundException | OutOfMemoryError e) {
                logDebug(TAG, "ko "+ (e instanceof Resources.NotFoundException ? "9" : "10") + e);
            }
        }
        return null;
    }

    /**
     * Scales by screen density and truncates toward zero: 16 dp at density 2.0 gives 32 px, and 5
     * dp at density 1.5 gives 7 px. A null Resources returns dp unchanged.
     */
    public static int dpToPx(Resources resources, int dp) {
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            try {
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
            } catch (Exception e) {
                logError(TAG,"ko " + e);
            }
        }
        return dp;
    }

    /**
     * Splits a duration in milliseconds into fields. For 3,725,000 ms this gives hours 1, minutes
     * 62 % 60 = 2 and seconds 3725 % 60 = 5, so the result is "01:02:05".
     */
    public static String formatDuration(int duration) {
        int seconds = (duration / 1000) % 60;
        int minutes = (duration / (1000 * 60)) % 60;
        int hours   = duration / (1000 * 60 * 60);

        if (hours > 0) {
            try {
                return String.format(Locale.getDefault(), "%02d:%02d:%02d", new Object[] {
                        Integer.valueOf(hours),
                        Integer.valueOf(minutes),
                        Integer.valueOf(seconds)
                });
            } catch (IllegalFormatException e) {
                e.printStackTrace();
                return "";
            } catch (NullPointerException e) {
                logDebug(TAG, "ko 2" + e);
                return "";
            }
        }
        // Below one hour the hours field is dropped, so 125,000 ms gives "02:05".
        try {
            return String.format(Locale.getDefault(), "%02d:%02d", new Object[] {
                    Integer.valueOf(minutes),
                    Integer.valueOf(seconds)
            });
        } catch (IllegalFormatException | NullPointerException e) {
            logDebug(TAG, "ko " + (e instanceof IllegalFormatException ? "3" : "4") + e);
            return "";
        }
    }

    /**
     * The long is boxed to a Long, which SimpleDateFormat reads as milliseconds since the epoch in
     * the default time zone and locale. A new formatter per call avoids sharing one between
     * threads.
     */
    public static String formatDate(long timestampInMilli) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy    HH:mm:ss", Locale.getDefault());
            return dateFormat.format(timestampInMilli);
        } catch (IllegalArgumentException e) {
            logDebug(TAG,"ko 6" + e);
            return "";
        }
    }

    public static String formatTimestamp(long timestamp) {
        try {
            return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(timestamp);
        } catch (IllegalArgumentException e) {
            logDebug(TAG,"ko 5" + e);
            return "";
        }
    }

    /**
     * A malformed pattern makes the SimpleDateFormat constructor throw IllegalArgumentException,
     * which yields an empty string. A null pattern is not caught here.
     */
    public static String formatTimestampWithPattern(long timestamp, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(timestamp);
        } catch (IllegalArgumentException e) {
            logDebug(TAG,"ko 6" + e);
            return "";
        }
    }

    /**
     * The soft keyboard is hidden through the window token of the focused view. When nothing has
     * focus, nothing is hidden.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View currentFocus = activity.getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            } catch (Exception e) {
                logError(TAG, "ko 17" + e);
            }
        } else {
            logDebug(TAG,"ko 18");
        }
    }

    /**
     * toggleSoftInput flips the keyboard: it shows it if hidden and hides it if shown.
     */
    public static void toggleKeyboard(Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            } catch (Exception e) {
                logError(TAG,"Err" + e);
            }
        } else {
            logDebug(TAG,"ko activity null");
        }
    }

    /**
     * Does the same toggle as toggleKeyboard but without a try block, so exceptions from the input
     * manager reach the caller.
     */
    public static void toggleKeyboardOnClick(Activity activity) {
        logError(UiUtils.TAG, "onClickShowHide keyboard");
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    public static void showToast(final Activity activity, final String msg) {
        if (activity != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Activity activity, int resId) {
        if (activity != null) {
            Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives the view focus first so the keyboard toggle applies to it. A null view skips the focus
     * step but still toggles.
     */
    public static void hideKeyboardAfterFocus(Activity activity, View view) {
        if (view != null) {
            view.requestFocus();
        }
        toggleKeyboardOnClick(activity);
    }

    /**
     * A null array or an out-of-range position throws inside the try and only logs. A null entry
     * shows no toast.
     */
    public static void showToastFromArray(Activity activity, String[] errorMsgsArray, int position) {
        String selectedMsg = null;
        try {
            // throws if position is out of range
            selectedMsg = errorMsgsArray[position];
        } catch (Exception e) {
            logError(TAG, "ko " + e);
        }

        if (selectedMsg != null) {
            UiUtils.showToast(activity, selectedMsg);
        }
    }

    /**
     * A Toast needs a thread with a Looper. runOnUiThread runs the Runnable at once if the caller
     * is already on the UI thread.
     */
    public static void showToastOnUiThread(final Activity activity, final String msg) {
        if (activity == null) {
            return;
        }

        // the toast is posted to the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showToast(activity, msg);
                } catch (Exception e) {
                    logError(TAG, "ko toast " + e);
                }
            }
        });
    }

    /**
     * The three keyframes are spaced evenly, so the button grows from zero to full size in the
     * first half of the 500 ms run and holds at full size for the rest.
     */
    public static void animateButton(Button button) {
        if (button != null) {
            try {
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f, 1f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f, 1f);
                ObjectAnimator colorObjectAnim = ObjectAnimator.ofPropertyValuesHolder(button, pvhX, pvhY);
                if (colorObjectAnim != null) {
                    colorObjectAnim.setDuration(500);
                    colorObjectAnim.start();
                }
            } catch (Exception e) {
                logError(TAG, "ko " + e);
            }
        }
    }

    /**
     * A null activity counts as gone. isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so
     * older devices rely on isFinishing alone.
     */
    public static boolean isActivityGone(Activity activity) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed()) {
                    return true;
                }
            }
            return activity.isFinishing();
        } else {
            return true;
        }
    }

    ///////////////////////////// LOGS
    public static void logDebug(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }

    public static void logWarning(String tag, String msg) {
    }
    ///////////////////////////// FIN LOGS
}
