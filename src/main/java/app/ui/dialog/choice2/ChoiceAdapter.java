/*
 * Adapts a list of strings for the choice dialog's RecyclerView. Each holder it creates receives
 * the activity, the stored int and this adapter as its click listener. Row clicks return here with
 * the row's position and are passed on to the ChoiceListener.
 */
package app.ui.dialog.choice2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valrelin.vttvfullpro.R;

import java.util.List;

class ChoiceAdapter extends RecyclerView.Adapter<ChoiceViewHolder> implements ChoiceViewHolder.ItemClickListener {

    interface ChoiceListener {
        void onItemSelected(int position);
    }

    private final Activity activity;
    private final List<String> items;
    /**
     * This value is not compared with positions; it goes to each new holder, which uses it as the
     * label text size.
     */
    private final int selected;
    private final ChoiceListener listener;

    ChoiceAdapter(Activity activity, List<String> items, int selected, ChoiceListener listener) {
        this.activity = activity;
        this.items = items;
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows and never calls
        // onBindViewHolder.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int position) {
        if (holder != null) holder.bindData(items, position);
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated without attaching it, because RecyclerView adds the view to
        // the parent itself.
        View v = activity.getLayoutInflater()
                .inflate(R.layout.item_text_view_layout, parent, false);
        return new ChoiceViewHolder(v, activity, selected, this);
    }

    @Override
    public void onItemClick(int position) {
        if (listener != null) listener.onItemSelected(position);
    }

}
