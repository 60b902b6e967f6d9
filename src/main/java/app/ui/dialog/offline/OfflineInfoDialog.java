/*
 * Informs the user that the app is offline and offers a "don't show again" checkbox.
 * inflateContent fills the title, icon, body text and checkbox fields that the
 * ConfirmCheckBoxDialogFragment base displays. configure builds the buttons, and one of them opens
 * InfoOffLineActivity. Toggling the checkbox writes the inverse value to the alert setting through
 * helper, so a checked box turns the offline alert off.
 */
package app.ui.dialog.offline;

import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.preferences.UiUtils;
import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.ConfirmCheckBoxDialogFragment;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.InfoOffLineActivity;

public class OfflineInfoDialog extends ConfirmCheckBoxDialogFragment {

    private static OfflineInfoDialog newInstance() {
        return new OfflineInfoDialog();
    }

    public static void show(final AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, newInstance());
    }

    @Override
    protected void inflateContent() {
        titleResId = R.string.off_line;
        iconResId = R.drawable.ic_cloud_off_black_36dp;
        // Looks resources up only when still unset, so a repeated inflateContent call reuses
        // the same Resources.
        if(resources==null)resources = getActivityResources();
        tvText = buildOffLineText(resources);
        checkboxText = buildNotShowAgainText(resources);
        checkboxVisible = true;
        // The checkbox starts unchecked and is shown.
        initiallyChecked = false;
    }

    @Override
    protected void configure(AlertDialog.Builder builder) {
        applyIconAndTitle(builder);
        addCustomView(builder);
        addCancelButton(builder);
        // This button opens the offline information screen and then closes the dialog.
        if (builder != null) builder.setNegativeButton(R.string.info_off_line, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InfoOffLineActivity.start(activity);
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * Example: ticking the box stores setAlertOffLine(false), and clearing it stores true. Nothing
     * is saved when helper is null.
     */
    @Override
    protected void onCheckToggled(boolean isChecked) {
        UiUtils.logError(className,"onClickCheckBox " + isChecked);
        if (helper != null)helper.setAlertOffLine(!isChecked);
    }

    /**
     * Builds a two-line label: the "not show again" text with a period, then the preferences hint
     * and the app name in parentheses. Returns an empty string when resources is null.
     */
    private String buildNotShowAgainText(Resources resources) {
        String str = "";
        if (resources != null) str = resources.getString(R.string.not_show_again) + "."
                + "\n"
                + "(" + resources.getString(R.string.you_can_always_change_this_in_preferences)
                + " - "+resources.getString(R.string.app) + ")";
        return str;
    }

    /**
     * Uses the literal "Off line" when resources is null. Otherwise it uses the no-connection
     * message and the explanation, separated by a blank line.
     */
    private String buildOffLineText(Resources resources) {
        String offlineText = "Off line";
        if (resources != null) offlineText = resources.getString(R.string.no_internet_connection)
                + "\n\n"
                + resources.getString(R.string.off_line_alert_explanation);
        return offlineText;
    }

}
