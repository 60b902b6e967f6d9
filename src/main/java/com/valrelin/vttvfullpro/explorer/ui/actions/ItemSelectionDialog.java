/*
 * Shows an action-list dialog whose entries are chosen by resource ids: show packs the int array
 * into the fragment arguments with ActionListFragment.createArguments, and buildActions later
 * passes the inherited pathResIds to itemsForIds.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.ui.dialog.base.BaseDialogFragment;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;

public class ItemSelectionDialog extends ActionListFragment {

    public static void show(AppCompatActivity activity, int[] pathResIds) {
        BaseDialogFragment.showFragment(activity, newInstance(pathResIds));
    }

    private static ItemSelectionDialog newInstance(int[] pathResIds) {
        ItemSelectionDialog fragment = new ItemSelectionDialog();
        // setArguments keeps the ids across fragment recreation by the system.
        fragment.setArguments(ActionListFragment.createArguments(pathResIds));
        return fragment;
    }

    @Override
    protected List<ActionItem> buildActions() {
        return itemsForIds(pathResIds);
    }
}
