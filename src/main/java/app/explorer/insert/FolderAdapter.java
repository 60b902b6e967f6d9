/*
 * Adapts a list of FileItem entries to a RecyclerView, inflating every row from one layout and
 * binding it through FileViewHolder. setList replaces the whole list and triggers a full refresh,
 * and getFile maps a position back to its File. Click and long-click listeners must be set before
 * rows are created, because onCreateViewHolder copies them onto each new row view.
 */
package app.explorer.insert;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FolderAdapter extends RecyclerView.Adapter<FileViewHolder> {

    private final String TAG = FolderAdapter.class.getSimpleName();

    /**
     * Null until setList is first called; getItemCount reports 0 in that state.
     */
    private List<FileItem> items;
    private final Activity activity;
    /**
     * Last holder created or bound; it is only read inside onBindViewHolder right after being
     * assigned.
     */
    private FileViewHolder currentHolder;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    FolderAdapter(Activity activity) {
        this.activity = activity;
    }

    private FileItem getItem(int position) {
        try {
            // An out-of-range position or a null list is caught, logged and reported as null.
            return items.get(position);
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko getItem" + e);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            try {
                return items.size();
            } catch (Exception e) {
                UiUtils.logError(TAG, "ko " + e);
            }
        }
        return 0;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        currentHolder = holder;
        if (items != null && !items.isEmpty()) {
            FileItem item = null;
            try {
                item = items.get(position);
            } catch (Exception e) {
                UiUtils.logError(TAG, "ko onBindViewHolder" + e);
            }
            if (item != null && currentHolder != null) {
                currentHolder.bind(item);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position itself is used as the id, so ids follow row order rather than the file.
        return position;
    }

    public void setList(List<FileItem> items) {
        UiUtils.logDebug(TAG, "setList");
        // A null list is replaced by an empty one so later calls never see null. The given list is
        // kept, not copied, so later changes to it show after the next refresh.
        this.items = items == null ? new ArrayList<FileItem>() : items;
        notifyDataSetChanged();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent because RecyclerView adds the row view itself.
        View view = activity.getLayoutInflater().inflate(R.layout.item_text_view_layout, parent, false);
        // The listeners are read at creation time; setting a new one later does not affect rows
        // already created.
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        currentHolder = new FileViewHolder(view);
        return currentHolder;
    }

    public File getFile(int position) {
        // Returns null when getItem fails, so callers must check for null.
        FileItem item = getItem(position);
        if (item != null) {
            return item.getFile();
        }
        return null;
    }
}
