/*
 * Dialog fragment that shows colorItems(activity) as a two-column grid of GridItemAdapter cells
 * inside a custom view with a cancel button. A tap on a cell reports the item and its adapter
 * position to the listener, then dismisses the dialog.
 */
package com.valrelin.vttvfullpro.explorer.ui.d.grid;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.dialog.base.BaseDialogFragment;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;

import java.util.List;

public class GridListFragment extends ActionListFragment {

    /**
     * Factory used by show(); the fragment is created without arguments.
     */
    private static GridListFragment mainScreenItem() {
        return new GridListFragment();
    }

    public static void show(AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, mainScreenItem());
    }

    @Override
    protected void configure(androidx.appcompat.app.AlertDialog.Builder builder) {
        addCustomView(builder);
        addCancelButton(builder);
    }

    @Override
    protected List<ActionItem> buildActions() {
        return colorItems(activity);
    }

    /**
     * Builds a fresh action list and adapter on every call. If baseView is null, nothing is
     * attached and no click listener is wired.
     */
    @Override
    protected void bindView(View baseView) {
        final List<ActionItem> actionItems = buildActions();
        final GridItemAdapter adapter = new GridItemAdapter(activity, actionItems);

        if (baseView != null) {
            final RecyclerView recyclerView = baseView.findViewById(R.id.recycler_view_alone);
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
            recyclerView.setLayoutManager(layoutManager);
            // Tells RecyclerView that its own size does not change when the adapter contents
            // change.
            recyclerView.setHasFixedSize(true);

            recyclerView.setAdapter(adapter);

            adapter.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Maps the clicked cell back to its adapter index; RecyclerView returns
                    // NO_POSITION (-1) when the view is no longer bound to an adapter position.
                    int itemPosition = recyclerView.getChildAdapterPosition(view);
                    ActionItem item = (adapter != null ? adapter.getItem(itemPosition) : null);

                    // The listener is told before dismiss() runs, for every position.
                    if(listener != null) listener.onActionSelected(item, itemPosition);
                    dismiss();
                }
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recycler_alone_layout;
    }
}
