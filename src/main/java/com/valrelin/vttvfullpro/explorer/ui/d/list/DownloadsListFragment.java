/*
 * Dialog that lists the actions from newFileMinimalActions(). Only the action set is chosen here;
 * everything else comes from ActionListFragment, and show() hands a new instance to
 * BaseDialogFragment.showFragment for the given activity.
 */
package com.valrelin.vttvfullpro.explorer.ui.d.list;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialog.base.BaseDialogFragment;

import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;

import java.util.List;

public class DownloadsListFragment extends ActionListFragment {

    private static DownloadsListFragment mainScreenItem() {
        return new DownloadsListFragment();
    }

    public static void show(AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, mainScreenItem());
    }

    @Override
    protected List<ActionItem> buildActions() {
        return newFileMinimalActions();
    }

}
