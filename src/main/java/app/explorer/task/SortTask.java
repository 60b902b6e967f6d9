/*
 * Re-sorts the FileItem list held by a ReadRequest on a background thread with FileSorter. It then
 * hands the updated request to a SortListener on the main thread. Sort key and direction are read
 * once, in the constructor.
 */
package app.explorer.task;

import android.os.AsyncTask;

import app.reader.model.ReadRequest;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.util.List;

public class SortTask extends AsyncTask<ReadRequest, Void, ReadRequest> {

    public interface SortListener {
        void onSortFinished(ReadRequest state);
    }

    private List<FileItem> items;
    private final ReadRequest state;
    private SortListener listener;

    private String sortType = "sort_value_last_modified_type";
    private boolean ascending;

    public SortTask(final ReadRequest state, SortListener listener) {
        this.state = state;
        if (this.state != null) {
            this.items = this.state.getItems();
            sortType = this.state.getSortKey();
            ascending = this.state.isReversed();
        }
        this.listener = listener;
    }


    @Override
    protected ReadRequest doInBackground(ReadRequest... params) {
        // items is set only when state was non-null, so this branch never sees a null state. With
        // no items the request comes back unchanged.
        if (this.items != null) {
            final ReadRequest state = this.state;
            final List<FileItem> sorted = sortItems(this.items);
            state.setItems(sorted);
        }
        return state;
    }

    private List<FileItem> sortItems(List<FileItem> iItems) {
        FileSorter sorter = new FileSorter();
        sorter.sort(iItems, sortType, ascending);
        return iItems;
    }

    /**
     * Unlike clearListener, this also cancels the task, and a cancelled task skips onPostExecute.
     */
    public void cancelSort() {
        if (!isCancelled())
            cancel(true);
        listener = null;
    }

    public void clearListener(){
        this.listener=null;
    }

    @Override
    protected void onPostExecute(ReadRequest result) {
        super.onPostExecute(result);

        if (listener != null)
            listener.onSortFinished(result);
    }

}
