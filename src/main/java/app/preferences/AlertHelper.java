/*
 * Wraps toast and alert-dialog display around the Activity and Context given at construction.
 * Every dialog method follows one path: createDialogBuilder makes a builder with an info icon, the
 * caller sets an optional title and message, and showDialog adds a dismiss button, shows the
 * dialog and widens its window. Toasts use the Context, while showToastOnUiThread first hops to
 * the Activity's UI thread, so both references matter.
 */
package app.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrelin.vttvfullpro.R;

/**
 * Clase donde centraremos todas operaciones ui.
 */
public class AlertHelper {

    public AlertHelper(Activity act, Context context) {
        this.activity = act;
        this.context = context;
    }

    private final String TAG = AlertHelper.class.getSimpleName();
    private final Activity activity;
    private final Context context;

    /**
     * Returns null when there is no Activity, and each dialog method checks for that null, so a
     * helper built without an Activity shows no dialogs at all.
     */
    private androidx.appcompat.app.AlertDialog.Builder createDialogBuilder() {
        if (activity != null) {
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            dialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);

            return dialogBuilder;
        }
        return null;
    }

    private void showDialog(androidx.appcompat.app.AlertDialog.Builder dialogBuilder) {
        if (dialogBuilder != null) {
            // The only button is the positive one, labelled with the cancel string; tapping it
            // just dismisses the dialog.
            dialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();

            if (dialog != null) {
                dialog.show();
                // Called after show(), so the window already exists when its width is changed.
                setDialogWidth(dialog);
            }
        }
    }

    /**
     * Stretches the dialog window to the parent's width with content height; a failure is only
     * logged and the default size stays.
     */
    private void setDialogWidth(androidx.appcompat.app.AlertDialog dialog) {
        try {
            Window window = dialog.getWindow();

            if (window != null) {
                window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

        } catch (Exception ex) {
            UiUtils.logError(TAG, "ko " + ex);
        }
    }

    public void showToast(int dialogMsg) {
        if (context != null) {
            try {
                // A resource id with no matching string raises Resources.NotFoundException, which
                // is logged instead of shown.
                Toast.makeText(context, dialogMsg, Toast.LENGTH_SHORT).show();

            } catch (Resources.NotFoundException ex) {
                UiUtils.logError(TAG, "ko " + ex);
            }
        }
    }

    public void showResourceDialog(int dialogTitle, int dialogMsg) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = createDialogBuilder();
        if (dialogBuilder != null) {
            // An id of 0 is taken as no title or no message, so that part is left out of the
            // dialog.
            if (dialogTitle != 0) dialogBuilder.setTitle(dialogTitle);
            if (dialogMsg != 0) dialogBuilder.setMessage(dialogMsg);
            showDialog(dialogBuilder);
        }
    }

    public void showTitledDialog(int dialogTitle, String dialogMsg) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = createDialogBuilder();
        if (dialogBuilder != null) {
            if (dialogTitle != 0) dialogBuilder.setTitle(dialogTitle);
            if (dialogMsg != null) dialogBuilder.setMessage(dialogMsg);
            showDialog(dialogBuilder);
        }
    }

    /**
     * Unlike the resource-id overload, this one catches nothing.
     */
    public void showToast(final String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showMessageDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = createDialogBuilder();
        if (dialogBuilder != null) {
            if (title != null) dialogBuilder.setTitle(title);
            if (message != null) dialogBuilder.setMessage(message);
            showDialog(dialogBuilder);
        }
    }

    /**
     * Posts to the Activity's UI thread so callers on background threads can toast; it does
     * nothing without an Activity, even if a Context exists.
     */
    public void showToastOnUiThread(final String msg) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToast(msg);
                }
            });
        }
    }
}
