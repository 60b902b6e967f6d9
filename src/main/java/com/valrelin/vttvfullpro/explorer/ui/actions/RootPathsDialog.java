package com.valrelin.vttvfullpro.explorer.ui.actions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.ui.dialog.base.BaseDialogFragment;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;

/**
 * Action list dialog of an audio file (play, share, delete, rename, move, info, convert to text).
 * It takes no arguments.
 */
public class RootPathsDialog extends ActionListFragment {

    private static RootPathsDialog mainScreenItem() {
        return new RootPathsDialog();
    }

    /**
     * Builds a new instance on every call and shows it through BaseDialogFragment.showFragment.
     */
    public static void show(AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, mainScreenItem());
    }

    @Override
    protected List<ActionItem> buildActions() {
        return inflateContent();
    }
}
