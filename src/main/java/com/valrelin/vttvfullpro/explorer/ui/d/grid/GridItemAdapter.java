/*
 * Adapter that renders each ActionItem as a TextView showing its label, with a background colour
 * taken from getIconRes() and one text colour shared by every item.
 */
package com.valrelin.vttvfullpro.explorer.ui.d.grid;

import android.app.Activity;
import android.widget.TextView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.BaseActionAdapter;

import java.util.List;

class GridItemAdapter extends BaseActionAdapter {

    /**
     * Resolved once from the activity in the constructor and reused on every bind.
     */
    private final int textColor;

    GridItemAdapter(Activity activity, List<ActionItem> items) {
        super(activity, items);
        textColor = UiUtils.getBlackColor(activity);
    }

    @Override
    protected void bindItemView(TextView itemView, ActionItem item) {
        itemView.setText(item.getLabel());
        itemView.setBackgroundColor(item.getIconRes());
        itemView.setTextColor(textColor);
    }
}
