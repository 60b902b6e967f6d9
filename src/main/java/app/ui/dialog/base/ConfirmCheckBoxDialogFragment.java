/*
 * Shows the checkbox already checked and offers only a negative cancel button; because the box
 * starts checked, onCheckToggled(true) fires while the view is bound.
 */
package app.ui.dialog.base;

import androidx.appcompat.app.AlertDialog;

abstract public class ConfirmCheckBoxDialogFragment extends ResourceCheckBoxDialogFragment {

    @Override
    protected void configure(AlertDialog.Builder builder) {
        applyIconAndTitle(builder);
        addCustomView(builder);
        addNegativeButton(builder);
    }

    @Override
    protected void inflateContent() {
        checkboxVisible = true;
        initiallyChecked = true;
    }

}
