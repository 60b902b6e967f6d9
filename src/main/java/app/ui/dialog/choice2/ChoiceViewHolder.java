/*
 * Holds one row of the choice list. The constructor pads the row's label by 5 dp on every side,
 * sets its text size and makes the whole row view clickable. bindData puts the string for the
 * row's position into the label, and a click reports the holder's current adapter position to the
 * listener.
 */
package app.ui.dialog.choice2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.util.List;

class ChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    interface ItemClickListener {
        void onItemClick(final int position);
    }

    private final String tag = ChoiceViewHolder.class.getSimpleName();
    private final TextView label;
    private final ItemClickListener adapter;

    /**
     * textSize goes to TextView.setTextSize(float), which reads the value in scaled pixels.
     */
    ChoiceViewHolder(View v, Activity activity, int textSize, ItemClickListener adapter) {
        super(v);
        this.adapter = adapter;

        label = v.findViewById(R.id.tv_alone);
        if (activity != null && label!= null) {
            // The 5 dp padding is converted to pixels for the current screen density.
            final int dp5 = UiUtils.dpToPx(activity.getResources(), 5);
            label.setPadding(dp5, dp5, dp5, dp5);
            label.setTextSize(textSize);
        }

        v.setOnClickListener(this);
    }

    void bindData(List<String> items, int position) {
        UiUtils.logDebug(tag, "bindData");
        // If the lookup throws, for example on an index past the end of the list, the error is
        // logged and the label shows this empty string.
        String text = "";
        if (items != null) {
            try {
                text = items.get(position);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko "+e);
            }
            // When items is null the label is left as it was, not cleared.
            if (label != null) label.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition gives the row's position at click time, which can differ from the
        // position it had when it was bound.
        if(adapter!=null) adapter.onItemClick(getAdapterPosition());
    }

}
