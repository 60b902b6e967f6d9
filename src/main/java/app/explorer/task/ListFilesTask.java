/*
 * Lists the direct children of the request's folder on a background thread, turns them into sorted
 * FileItem objects and passes the list to a ListListener on the main thread. listFiles chains
 * filterFiles, buildItems and FileSorter. filterFiles and deliverResult are package-private so
 * SearchTask can replace them. Empty or unreadable cases yield null rather than an empty list.
 */
package app.explorer.task;

import android.os.AsyncTask;

import app.reader.model.ReadRequest;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListFilesTask extends AsyncTask<Void, Long, List<FileItem>> {



    public interface ListListener {
        void onListReady(List<FileItem> items);
        void onSearchResult(List<FileItem> items);
    }

    private File rootDir;

    private String sortType = "sort_value_last_modified_type";
    /**
     * Set from the request's isReversed and passed to FileSorter as ascending, where false
     * reverses the secondary order. It stays false, with date order, when the request is null.
     */
    private boolean ascending;

    /**
     * Package-visible so SearchTask can call onSearchResult; cleared by clearListener.
     */
    ListListener listener;

    public ListFilesTask(final ReadRequest state, ListListener listener) {
        if (state != null) {
            this.rootDir = state.getFile();
            sortType = state.getSortKey();
            ascending = state.isReversed();
        }
        this.listener = listener;
    }

    @Override
    protected List<FileItem> doInBackground(Void... params) {
        return listFiles(this.rootDir);
    }

    private List<FileItem> listFiles(File rootDir) {
        File[] files = null;
        // A missing path, a plain file, or a listing that fails or is empty all give null.
        if (rootDir.exists() && rootDir.isDirectory()) {
            files = rootDir.listFiles();

            if (files == null || files.length <= 0)
                return null;

            files = filterFiles(files);
            if (files == null || files.length <= 0)
                return null;

            final List<FileItem> items = buildItems(files);
            return items;
        }
        return null;
    }

    /**
     * The listener is kept, but a cancelled AsyncTask runs onCancelled instead of onPostExecute,
     * so nothing is delivered.
     */
    public void cancelTask() {
        if (!isCancelled())
            cancel(true);
    }


    @Override
    protected void onPostExecute(List<FileItem> iItems) {
        super.onPostExecute(iItems);
        deliverResult(iItems);
    }

    /**
     * Copies entries into an array of the input's length, stopping early once the task is
     * cancelled.
     */
    File[] filterFiles(File[] iFiles) {
        File[] filteredFiles = null;
        final int sizeFiles = iFiles.length;
        filteredFiles = new File[sizeFiles];
        int i = 0;
        for (final File iFile : iFiles) {
            if (iFile != null) {
                final String fName = iFile.getName();
                if (fName != null || fName.length() > 0) {

                    filteredFiles[i] = iFile;
                }
            }
            if (isCancelled()) {
                break;
            }
            i++;
        }
        return filteredFiles;
    }

    private List<FileItem> buildItems(File[] iFiles) {
        List<FileItem> iItems = new ArrayList<>();
        for (File iFile : iFiles) {
            final FileItem item = new FileItem();
            item.setFile(iFile);
            iItems.add(item);
            if (isCancelled()) {
                break;
            }
        }
        sortItems(iItems);
        return iItems;
    }

    private List<FileItem> sortItems(List<FileItem> iItems) {
        FileSorter sorter = new FileSorter();
        sorter.sort(iItems, sortType, ascending);
        return iItems;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * SearchTask overrides this, so its results go to onSearchResult instead of onListReady.
     */
    void deliverResult(List<FileItem> iItems) {
        if (this.listener != null) {
            listener.onListReady(iItems);
        }
    }
}
