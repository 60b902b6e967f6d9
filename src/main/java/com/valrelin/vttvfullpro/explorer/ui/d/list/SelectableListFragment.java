package com.valrelin.vttvfullpro.explorer.ui.d.list;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialog.base.BaseDialogFragment;

import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;

import java.util.List;

/**
 * Dialog listing newFileActions(). It overrides click handling so that one position skips dismiss().
 */
public class SelectableListFragment extends ActionListFragment {

    private static SelectableListFragment mainScreenItem() {
        return new SelectableListFragment();
    }

    public static void show(AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, mainScreenItem());
    }

    @Override
    protected List<ActionItem> buildActions() {
        return newFileActions();
    }

    @Override
    protected void onItemClicked(int position, ActionItem item) {
        // The listener is notified first, for every position including 3.
        if(listener != null) listener.onActionSelected(item, position);
        // the item at position 3 keeps the dialog open
        if(position==3){
            return;
        }

        // Exceptions from dismiss() are printed and swallowed, so they never leave the click handler.
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
