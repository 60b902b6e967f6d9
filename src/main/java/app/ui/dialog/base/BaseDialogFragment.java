/*
 * Builds an AlertDialog-based DialogFragment whose content comes from subclasses through
 * configure, with an optional inflated custom view and cancel behaviour chosen by overridable
 * hooks. showFragment shows the fragment under a tag derived from its class name. onCreate then
 * caches the host activity, and onCreateDialog builds the dialog from it. The activity field is
 * shared by inflate, resolveActivity and the builder, so those steps depend on onCreate or
 * resolveActivity having filled it first.
 */
package app.ui.dialog.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.valrelin.vttvfullpro.R;

import app.preferences.UiUtils;

abstract public class BaseDialogFragment extends DialogFragment
{
    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    protected Activity activity;

    /**
     * Does nothing when either argument is null. The tag is the simple class name plus "_tag", so
     * a SortDialogFragment is added as "SortDialogFragment_tag". Any exception from show is only
     * logged, so a failed show leaves no dialog instead of crashing.
     */
    protected static void showFragment(AppCompatActivity activity, DialogFragment aDialogFragment) {
        if (activity == null || aDialogFragment == null) return;
        try {
            String className = aDialogFragment.getClass().getSimpleName() + "_tag";
            aDialogFragment.show(activity.getSupportFragmentManager(), className);
        } catch (IllegalStateException e) {
            UiUtils.logError(TAG, "ko " + e);
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // activity can still be null when the lookup in onCreate found none, so resolveActivity tries
        // again.
        if (activity == null) activity = resolveActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        configure(builder);

        Dialog dialog = builder.create();

        // The builder does not carry these flags, so they are applied to the created dialog. The
        // back-key flag is set on both the dialog and the fragment so that the two agree.
        dialog.setCanceledOnTouchOutside(isOutsideCancelable());
        dialog.setCancelable(isBackCancelable());
        setCancelable(isBackCancelable());

        return dialog;
    }

    protected abstract void configure(AlertDialog.Builder builder);

    protected int getLayoutResId() {
        return R.layout.dialog_text_check;
    }

    private View inflateAndBind() {
        View view = inflate();
        if (view != null) {
            bindView(view);
        }
        return view;
    }

    /**
     * Hook to bind the inflated custom view.
     * @param view
     */
    protected void bindView(View view) { }

    protected void setFullWidth(Dialog dialog) {
        if(dialog != null) {
            Window window = dialog.getWindow();
            final int width = WindowManager.LayoutParams.MATCH_PARENT;
            final int height = WindowManager.LayoutParams.WRAP_CONTENT;
            if(window != null) window.setLayout(width, height);
        }
    }

    /**
     * Inflates with a null parent, so the layout's root params are not applied. Returns null when
     * there is no activity or no inflater, and inflateAndBind then skips binding.
     */
    private View inflate() {
        View view = null;
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            if (inflater != null) view = inflater.inflate(getLayoutResId(), null);
        }
        return view;
    }

    protected boolean isOutsideCancelable() {
        return true;
    }

    protected boolean isBackCancelable() {
        return true;
    }

    /**
     * Caches the first non-null result of getActivity(), then requireActivity(). Later calls return the cached activity.
     */
    protected Activity resolveActivity(){

        if (activity != null) return activity;

        activity = getActivity();

        if(activity == null){
            // requireActivity throws IllegalStateException when the fragment is not attached, so
            // this method either returns a non-null activity or throws.
            activity = requireActivity();
        }
        return activity;
    }

    protected void addCustomView(AlertDialog.Builder builder) {
        View view = inflateAndBind();
        if (view != null && builder != null) {
            builder.setView(view);
        }
    }

    /**
     * Adds a cancel button that dismisses the dialog.
     * @param builder
     */
    protected void addCancelButton(AlertDialog.Builder builder) {
        if (builder == null) return;
        // The cancel action uses the positive button slot. A subclass that also sets a positive
        // button on the same builder replaces it.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }
}
