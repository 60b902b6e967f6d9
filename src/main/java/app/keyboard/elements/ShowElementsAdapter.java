/*
 * Feeds a list of ShowElementItem rows to a RecyclerView. Each new holder gets the same inflated
 * row layout, the same item listener and the activity's resources, and binding indexes into the
 * shared list. The list is held by reference, so replaceItem edits the caller's list and then
 * refreshes only that one row.
 */
package app.keyboard.elements;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.util.ArrayList;
import java.util.List;

class ShowElementsAdapter extends RecyclerView.Adapter<ShowElementViewHolder> {

    private final String logTag = ShowElementsAdapter.class.getSimpleName();
    private final Activity activity;
    private final List<ShowElementItem> items;
    private final ShowElementViewHolder.ItemListener listener;

    ShowElementsAdapter(Activity activity, List<ShowElementItem> items, ShowElementViewHolder.ItemListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    void replaceItem(int position, ShowElementItem item) {
        if (items == null || item == null) {
            return;
        }
        try {
            // set throws for an index outside 0..size-1 or on a list type that forbids it; the row
            // is then left as it was and no refresh is posted.
            items.set(position, item);
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
            return;
        }
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(ShowElementViewHolder holder, int position) {
        if (holder != null) {
            holder.bind(items, position);
        }
    }

    @Override
    public ShowElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.item_show_elements_layout, parent, false);
        Resources resources = activity != null ? activity.getResources() : null;
        return new ShowElementViewHolder(itemView, resources, listener);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row keeps its id only while the list is changed in place, as
        // replaceItem does.
        return position;
    }

    public List<ShowElementItem> getItems() {
        // A null list yields a fresh empty list on each call, so adding to it never reaches the
        // adapter.
        return items != null ? items : new ArrayList<>();
    }

    ShowElementItem getItem(int position) {
        if (items != null) {
            try {
                // Out-of-range positions are logged and give null instead of throwing.
                return items.get(position);
            } catch (Exception e) {
                UiUtils.logError(logTag, "ko " + e);
            }
        }
        return null;
    }
}
