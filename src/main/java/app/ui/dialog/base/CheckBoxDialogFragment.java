/*
 * Adds a custom layout with a clickable TextView and a CheckBox to the configurable dialog, and
 * forwards their events to two empty hooks. Fields set before the dialog is built, normally in
 * inflateContent, decide the text, the checked state and the visibility applied when the view is
 * bound. Clicks and toggles then reach onTextClicked and onCheckToggled.
 */
package app.ui.dialog.base;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valrelin.vttvfullpro.R;

/**
 * Abstract Dialog offering:
 * checkbox visibility, checked and text configuration
 * AND
 * a clickable TextView
 */

abstract public class CheckBoxDialogFragment extends ConfigurableDialogFragment 
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

    private CheckBox checkBox;
    protected String tvText = "";
    protected boolean initiallyChecked;
    protected String checkboxText = "";
    protected boolean checkboxVisible;

    @Override
    protected void bindView(View view) {
        setupTextView(view);
        setupCheckBox(view);
    }

    @Override
    protected void configure(AlertDialog.Builder builder) {
        applyIconAndTitle(builder);
        addCustomView(builder);
        addCancelButton(builder);
    }


    // Called while the custom view is bound
    private void setupCheckBox(View view) {
        if (view == null) return;

        // The listener is registered before setChecked(true), so an initially checked box already
        // calls onCheckToggled(true) during binding. When checkboxVisible is false the visibility
        // is left as the layout defines it; the box is not hidden.
        checkBox = view.findViewById(R.id.checkbox_dialog);
        if (checkBox != null) checkBox.setOnCheckedChangeListener(this);
        if (initiallyChecked) setChecked(true);
        if (checkboxVisible) setCheckboxVisibility(true);
        if (checkBox != null && hasText(checkboxText))
            checkBox.setText(checkboxText);
    }

    // Called while the custom view is bound
    private void setupTextView(View view) {
        if (view == null) return;
        TextView tv = view.findViewById(R.id.tv_dialog);
        if (tv != null) {
            tv.setOnClickListener(this);
            if (hasText(tvText)) tv.setText(tvText);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_text_check;
    }

    protected void onTextClicked() {}

    protected void onCheckToggled(boolean checked) {}

    protected void setChecked(boolean checked) {
        if (checkBox != null) checkBox.setChecked(checked);
    }

    protected void setCheckboxVisibility(boolean visible) {
        if (checkBox != null) checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onCheckToggled(isChecked);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        // Only the dialog's TextView triggers the hook; any other view sent to this listener is
        // ignored.
        if (view.getId() == R.id.tv_dialog) {
            onTextClicked();
        }
    }

}
