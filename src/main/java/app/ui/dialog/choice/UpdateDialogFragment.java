/*
 * Shows a version line as the dialog title and an explanation in the TextView, with a single
 * cancel button that reports to the host before dismissing. showUpdateDialog creates the fragment
 * without arguments, and onAttach requires a host that implements UpdateListener. inflateContent
 * fills message and tvText before the parent's configure and bindView use them. Both cancel hooks
 * return false, so neither a touch outside nor the back key closes the dialog; only the button
 * does.
 */
package app.ui.dialog.choice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valrelin.vttvfullpro.R;

import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.CheckBoxDialogFragment;

/**
 * Shows version text and an explanation. Cancel reports onUpdateCancelled to the host before
 * calling dismiss.
 */
public class UpdateDialogFragment extends CheckBoxDialogFragment {
    public interface UpdateListener {
        void onUpdateCancelled();
    }

    private UpdateListener listener;

    public static void showUpdateDialog(AppCompatActivity activity) {
        UpdateDialogFragment updateDialogFragment = create();
        BaseDialogFragment.showFragment(activity, updateDialogFragment);
    }

    private static UpdateDialogFragment create() {
        UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
        return updateDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UpdateListener) {
            listener = (UpdateListener) context;
        }else{
            throw new RuntimeException(
                    context.toString()
                            + " must implement "
                            + UpdateListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void inflateContent() {
        // getActivityResources can return null. In that case the title falls back to the bare
        // version and the explanation is empty.
        Resources r = getActivityResources();

        // set version
        message = getVersionText(r);

        // set message
        tvText = getExplanation(r);
    }

    private String getExplanation(Resources r) {
        String explanation = "";
        if (r != null) explanation = r.getString(R.string.update_version_explanation);
        return explanation;
    }

    private String getVersionText(Resources r) {
        // With resources, the result is the version label, a space and this literal, e.g. label
        // plus " 14.4"; without resources it is "14.4" alone. hasText is true for this literal, so
        // only the null check decides.
        String sortVersion = "14.4";
        String aVersionText = sortVersion;
        boolean withVersion = hasText(sortVersion);
        if (withVersion && r != null) {
            aVersionText = r.getString(R.string.version) + " " + sortVersion;
        }
        return aVersionText;
    }

    @Override
    protected void addCancelButton(AlertDialog.Builder builder) {
        if (builder == null) return;

        // Overrides the cancel button that the parent's configure adds, keeping it in the positive
        // slot.
        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {

                        // The listener is told first. It is skipped when it is null after onDetach.
                        if (listener != null) listener.onUpdateCancelled();
                        dismiss();
                    }
                });
    }

    @Override
    protected boolean isOutsideCancelable() {
        return false;
    }

    @Override
    protected boolean isBackCancelable() {
        return false;
    }
}
