/*
 * Reads icon, title and message from fragment arguments and builds the dialog in a fixed order.
 * onCreate loads the arguments, and onCreateDialog calls inflateContent so that subclasses can
 * overwrite those fields. configure then builds the content, and onStart widens the shown dialog.
 * Because inflateContent runs after onCreate, any value it sets wins over the arguments.
 */
package app.ui.dialog.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.valrelin.vttvfullpro.R;

/**
 * Abstract Dialog offering view inflation, title and message configuration
 */
abstract public class ConfigurableDialogFragment extends BaseDialogFragment 
{
    protected final String className = ConfigurableDialogFragment.class.getSimpleName();
    protected Bundle args;
    protected int iconResId = 0;
    protected int titleResId = 0;
    protected String message = "";

    protected boolean hasText(CharSequence s) {
        return !(s == null || s.length() == 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate, so activity has already been looked up. Missing int keys read
        // as 0.
        args = getArguments();
        // A non-empty ARG_MESSAGE_STRING takes priority over ARG_MESSAGE_INT. The resource id is
        // resolved only when it is non-zero and resources are available; otherwise message stays
        // empty.
        if (args != null) {
            iconResId = args.getInt("ARG_ICON_INT");
            titleResId = args.getInt("ARG_TITLE_INT");
            int messageResId = args.getInt("ARG_MESSAGE_INT");
            String messageString = args.getString("ARG_MESSAGE_STRING");
            if (hasText(messageString)) {
                message = messageString;
            } else if (messageResId != 0) {
                Resources res = getActivityResources();
                if (res != null) message = res.getString(messageResId);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog already exists at this point, so its window can be resized to full width with
        // wrapped height.
        setFullWidth(getDialog());
    }

    /**
     * Called before the builder is configured
     */
    protected void inflateContent() {}

    protected Resources getActivityResources() {
        if (activity == null) activity = resolveActivity();
        if (activity != null) return activity.getResources();
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // inflateContent must run before configure, because configure and bindView read the fields
        // it sets.
        if (activity == null) activity = resolveActivity();

        inflateContent();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        configure(builder);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(isOutsideCancelable());
        // Set on the fragment: DialogFragment applies its own flag to the dialog once it is created.
        setCancelable(isBackCancelable());

        return dialog;
    }

    /**
     * The title resource wins. Without one, a non-empty message becomes the title: with titleResId
     * 0 and message "Hello", the title is "Hello". With neither, no title is set.
     */
    protected void applyIconAndTitle(AlertDialog.Builder builder) {
        if (builder == null) return;

        if (iconResId != 0) builder.setIcon(iconResId);

        if (titleResId != 0) {
            builder.setTitle(titleResId);

        } else if (hasText(message)) {
            builder.setTitle(message);
        }
    }

    protected void addNegativeButton(AlertDialog.Builder builder) {
        if (builder == null) return;

        // This puts the cancel action in the negative slot, unlike addCancelButton, which leaves
        // the positive slot free for a confirm button.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
    }


}
