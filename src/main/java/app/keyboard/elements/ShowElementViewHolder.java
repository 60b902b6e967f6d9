/*
 * Binds one ShowElementItem to a row view and turns taps into listener calls. The constructor
 * wires both the checkbox and the whole row to the same onClick, which tells them apart by view
 * id. A checkbox tap reports the row's position and the checkbox's new checked state. Any other
 * tap reports a plain row click at that position.
 */
package app.keyboard.elements;

import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.util.List;

class ShowElementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ItemListener {
        void onItemClicked(int position);

        void onItemChecked(int position, boolean isChecked);
    }

    private final String logTag = ShowElementViewHolder.class.getSimpleName();
    private final ItemListener listener;
    private TextView label;
    private CheckBox checkBox;
    private final Resources resources;

    ShowElementViewHolder(View itemView, Resources resources, ItemListener listener) {
        super(itemView);
        this.resources = resources;
        this.listener = listener;

        // A null view leaves label and checkBox unset, and bind checks both before use.
        if (itemView != null) {
            label = itemView.findViewById(R.id.tv_show_elements);
            checkBox = itemView.findViewById(R.id.cb_show_elements);
            checkBox.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }
    }

    void bind(List<ShowElementItem> items, int position) {
        if (items == null) {
            return;
        }
        ShowElementItem item = items.get(position);
        if (item != null) {
            int icon = item.getIcon();
            String title = item.getTitle();
            boolean isChecked = item.isChecked();

            if (label != null) {
                // The icon goes into the start slot; an icon of 0 leaves that slot empty, as for
                // rows built with icon 0.
                label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                label.setText(title);
            }

            if (checkBox != null) {
                checkBox.setChecked(isChecked);
                if (resources != null) {
                    // Titles carry tab characters for indentation, so they are removed before the
                    // select string and the title become the checkbox's accessibility description;
                    // for example " \t\tX" becomes "  X" after the prefix.
                    String newDescription = resources.getString(R.string.select) + " " + title;
                    try {
                        newDescription = newDescription.replace("\t", "");
                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                    checkBox.setContentDescription(newDescription);
                }
            }

        }

    }

    @Override
    public void onClick(View v) {
        final int clickedId = v.getId();
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is changing,
        // and it is passed on to the listener unchanged.
        final int position = getAdapterPosition();
        if (clickedId == checkBox.getId()) {
            // A CheckBox has already flipped its state when its click listener runs, so this is
            // the value after the tap.
            boolean isChecked = checkBox.isChecked();
            if (listener != null) {
                listener.onItemChecked(position, isChecked);
            }
        } else {
            if (listener != null) {
                listener.onItemClicked(position);
            }
        }
    }

}
