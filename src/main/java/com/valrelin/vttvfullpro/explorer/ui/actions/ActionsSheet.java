/*
 * Opens an action dialog whose list is the open-file set from the parent fragment: open, share
 * text, delete, rename, move and info. The host activity has to implement the parent's listener
 * interface, or attaching the sheet throws.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions;

import androidx.appcompat.app.AppCompatActivity;

import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;

import java.util.List;

public class ActionsSheet extends ActionListFragment {

    public static void show(AppCompatActivity activity) {
        // A plain new instance with no arguments bundle set here, so the inherited onCreate leaves
        // pathResIds null.
        ActionsSheet actionsSheet = ActionsSheet.mainScreenItem();
        showFragment(activity, actionsSheet);
    }


    private static ActionsSheet mainScreenItem() {
        return new ActionsSheet();
    }

    @Override
    protected List<ActionItem> buildActions() {
        return openFileActions();
    }
}
