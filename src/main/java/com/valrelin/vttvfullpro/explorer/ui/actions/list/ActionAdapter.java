/*
 * Binds each action row by putting the item's string resource into the row's TextView and drawing
 * the item's icon resource to the left of that text.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions.list;

import android.app.Activity;
import android.widget.TextView;

import java.util.List;

public class ActionAdapter extends BaseActionAdapter {

    ActionAdapter(Activity activity, List<ActionItem> items) {
        super(activity, items);
    }

    @Override
    protected void bindItemView(TextView textView, ActionItem item) {
        textView.setText(item.getTextResId());
        // The three zeros leave the top, right and bottom drawables empty, so only the start-side
        // icon shows.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
    }
}
