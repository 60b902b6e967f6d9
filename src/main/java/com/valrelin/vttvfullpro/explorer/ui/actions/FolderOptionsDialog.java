/*
 * Shows an action-list dialog that takes no arguments: show creates a new instance through
 * mainScreenItem and passes it to BaseDialogFragment.showFragment, and buildActions returns the
 * inherited audioActionsWithoutMove list unchanged.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.ui.dialog.base.BaseDialogFragment;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;

public class FolderOptionsDialog extends ActionListFragment {

    private static FolderOptionsDialog mainScreenItem() {
        return new FolderOptionsDialog();
    }

    public static void show(AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, mainScreenItem());
    }

    @Override
    protected List<ActionItem> buildActions() {
        return audioActionsWithoutMove();
    }
}
