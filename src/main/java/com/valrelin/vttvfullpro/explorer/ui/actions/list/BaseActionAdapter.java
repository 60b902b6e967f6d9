/*
 * Backs a RecyclerView with a list of ActionItems, where subclasses decide how an item fills the
 * row's single TextView. Each row inflates item_text_view_layout and takes the click listener that
 * is current when the row is created, so setItemClickListener() has to run before rows are made. A
 * null list is treated as empty.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrelin.vttvfullpro.R;

import java.util.List;

public abstract class BaseActionAdapter extends RecyclerView.Adapter<BaseActionAdapter.ActionViewHolder>
        implements View.OnClickListener {

    private final Activity activity;
    private final List<ActionItem> items;
    /**
     * Read when rows are created, so changing it later does not affect rows that already exist.
     */
    private View.OnClickListener clickListener;

    protected BaseActionAdapter(Activity activity, List<ActionItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder and getItem are not asked for
        // positions.
        return (items != null) ?
                items.size() : 0;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    protected abstract void bindItemView(TextView textView, ActionItem item);

    @Override
    public void onBindViewHolder(final ActionViewHolder holder, int position) {
        if (items == null) {
            return;
        }
        // A null entry in the list leaves the recycled row showing whatever it was last bound to.
        final ActionItem item = items.get(position);
        if (item != null) {
            bindItemView(holder.textView, item);
        }
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView without adding it; the RecyclerView attaches it itself.
        View itemView = activity.getLayoutInflater().inflate(
                R.layout.item_text_view_layout, parent, false);
        itemView.setOnClickListener(clickListener);
        return new ActionViewHolder(itemView);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it identifies an item only while the list keeps its order.
        return position;
    }

    public ActionItem getItem(int position) {
        return (items != null) ?
                items.get(position) : null;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    static class ActionViewHolder extends RecyclerView.ViewHolder {

        final TextView textView;

        ActionViewHolder(View itemView) {
            super(itemView);
            // item_text_view_layout must contain a TextView with id tv_alone, or textView is null
            // when binding.
            textView = itemView.findViewById(R.id.tv_alone);
        }
    }
}
