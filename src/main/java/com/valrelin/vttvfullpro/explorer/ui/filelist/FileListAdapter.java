/*
 * Backs a RecyclerView of FileItem rows and turns row taps, check taps and menu actions into calls
 * on a FileActionListener. It keeps a current and a previous position. Taps move these indices,
 * and the highlight methods mark or clear the matching items, then notify RecyclerView so
 * FileViewHolder.bind redraws each row from its item's flags. Checks and selection mode are stored
 * on each FileItem, so bulk changes loop over the whole list and rebind everything. Delete gathers
 * the checked files and hands them, with a count label, to the listener.
 */
package com.valrelin.vttvfullpro.explorer.ui.filelist;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.preferences.AppPreferences;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter
        extends RecyclerView.Adapter<FileViewHolder>
        implements FileViewHolder.FileClickListener {

    public interface FileActionListener {
        void onDeleteRequested(String items, List<File> filesToDelete, int indexToSelectAfter);
        void onPositionChanged(int newPosition);
        void onBeforeSelectionChange();
        void onSelectionAdded(int newPosition);
        void onLongPress(int position);
        void onRefresh();
    }

    private final String TAG = FileListAdapter.class.getSimpleName();

    private final Activity activity;
    private final Resources resources;
    /**
     * Can be null only if the constructor got null, because setItems swaps null for an empty list;
     * every reader checks for null or an empty list first.
     */
    private List<FileItem> items;

    private final AppPreferences settings;
    private final FileActionListener listener;

    /**
     * Points to the most recently created or bound holder, so calls made through it reach only
     * that single row view; the other rows pick up changes through notifyDataSetChanged and bind.
     */
    private FileViewHolder holder;
    /**
     * Index of the current row, starting at 0. Nothing keeps it inside the list size, so
     * moveToNext can push it past the last item.
     */
    private int position;
    private int previousPosition;

    public FileListAdapter(Activity ctx, Resources res, List<FileItem> items,
                           AppPreferences settings, FileActionListener listener) {
        activity = ctx;
        resources = res;
        this.items = items;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Builds a count followed by a resource word, for example count 3 of total 10 gives "3 " plus
     * that string, and adds a second line only when every item in the list is checked.
     */
    private String buildSelectionLabel(int count, int total) {
        String items = "";
        items += "" + count;
        items += " " + resources.getString(R.string.file_s_directory_s);
        if (count == total)
            items += "\n" + resources.getString(R.string.all_the_list);
        return items;
    }

    public void setItems(List<FileItem> listNew) {
        UiUtils.logDebug(TAG, "setList");
        // An empty list keeps getItemCount, hasItems and the loops working without null checks of
        // their own.
        items = (listNew == null) ? new ArrayList<>() : listNew;
        notifyDataSetChanged();
    }

    private void highlightItem(int pos) {
        FileItem item;
        try {
            item = getItem(pos);
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
            return;
        }
        if (item != null) {
            item.setHighlighted(true);
            notifyItemChanged(pos);
        }
    }

    /**
     * Returns null instead of throwing when the index is out of range or the list is null, so
     * callers only need a null check.
     */
    private FileItem getItem(int pos) {
        FileItem item;
        try {
            item = items.get(pos);
        } catch (Exception e) {
            item = null;
            UiUtils.logError(TAG, "ko getItem" + e);
        }
        return item;
    }

    private void unhighlightItem(int pos) {
        FileItem item;

        try {
            item = getItem(pos);
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
            return;
        }

        if (item != null) {
            item.setHighlighted(false);
            notifyItemChanged(pos);
        }
    }

    /**
     * Both mark the row at position; the listener hears about it even when the index is past the
     * end and nothing was highlighted.
     */
    private void highlightCurrent() {
        highlightItem(position);
        if (listener != null) listener.onPositionChanged(position);
    }

    @Override
    public void onItemClick(int pos) {
        // The listener is told before previousPosition and position change, then told again with
        // the new index once they have moved.
        if (listener != null) listener.onBeforeSelectionChange();
        // Keeping the old index lets unhighlightPrevious and switchHighlightToCurrent clear the
        // row that was current before this tap.
        previousPosition = position;
        position = pos;
        if (listener != null) listener.onSelectionAdded(pos);
    }

    @Override
    public void onItemLongClick(int pos) {
        // Unlike a normal tap, this leaves previousPosition unchanged.
        position = pos;
        if (listener != null) listener.onLongPress(pos);
    }

    @Override
    public void onCheckClick(int pos) {
        if (hasItems()) {
            FileItem item = getItem(pos);
            if (item != null) {
                boolean isAlreadyTicked = item.isChecked();
                UiUtils.logDebug(TAG, "setChecked " + !isAlreadyTicked);
                item.setChecked(!isAlreadyTicked);
            }
            // The row is redrawn so the checkbox and name color follow the new checked state.
            notifyItemChanged(pos);
        }
    }

    /**
     * Collects the files of all checked items. If any are found, the listener gets the label, the
     * files and pos as the index to select afterwards. If the list is empty or nothing is checked,
     * the listener gets onRefresh instead.
     */
    public void onClickMenuDelete(int pos) {
        UiUtils.logError(TAG, "onClickMenuDelete");
        String items = "";
        List<File> files = new ArrayList<>();
        if (hasItems()) {
            UiUtils.logError(TAG, "onClickMenuDelete list ok");
            int total = getItemCount();
            int count = 0;
            for (FileItem it : getList()) {
                if (it != null) {
                    boolean checked = it.isChecked();
                    if (checked) {
                        files.add(it.getFile());
                        count++;
                    }
                }
            }
            if (count > 0) {
                items = buildSelectionLabel(count, total);
                if (listener != null) listener.onDeleteRequested(items, files, pos);
                return;
            }
        } else {
            UiUtils.logError(TAG, "onClickMenuDelete list null");
        }
        // Nothing is checked: let the listener refresh instead
        if (listener != null) listener.onRefresh();
    }

    @Override
    public void onBindViewHolder(FileViewHolder vh, int pos) {
        // Remembered so selection-mode changes can reach the last bound row directly.
        holder = vh;
        if (items != null && !items.isEmpty()) {
            FileItem item = null;
            try {
                item = items.get(pos);
            } catch (Exception e) {
                UiUtils.logError(TAG, "ko onBindViewHolder" + e);
            }
            if (item != null && holder != null) holder.bind(item, pos);
        }
    }

    /**
     * Clears the old row, advances by one and highlights the next row. The listener gets
     * onPositionChanged twice with the same new index, once here and once from highlightCurrent.
     */
    public void moveToNext() {
        unhighlightCurrent();
        position++;
        if (listener != null) listener.onPositionChanged(position);
        highlightCurrent();
    }

    public void unhighlightCurrent() {
        unhighlightItem(position);
    }

    public void unhighlightPrevious() {
        unhighlightItem(previousPosition);
    }

    /**
     * Used after onItemClick has moved the indices, to move the highlight from the old row to the
     * new one.
     */
    public void switchHighlightToCurrent() {
        unhighlightItem(previousPosition);
        highlightCurrent();
    }

    public File getFileAt(int pos) {
        File file = null;
        FileItem item;
        try {
            item = getItem(pos);
        } catch (Exception e) {
            item = null;
            UiUtils.logError(TAG, "ko " + e);
        }
        if (item != null) file = item.getFile();
        return file;
    }

    public List<FileItem> getList() {
        return items;
    }

    // Files from the current position to the end of the list
    public List<File> getListFrom() {
        UiUtils.logDebug(TAG, "getListFrom " + position);
        List<File> files = new ArrayList<>();
        // If position is at or past the end, the loop does not run and the list is empty; a
        // failing item is logged and skipped.
        for (int pos = position; pos < getItemCount(); pos++) {
            try {
                files.add(items.get(pos).getFile());
            } catch (Exception e) {
                UiUtils.logError(TAG, "ko " + e);
            }
        }
        return files;
    }

    public void enterSelectionMode() {
        if (hasItems()) {
            for (FileItem it : getList()) {
                if (it != null) {
                    it.setChecked(false);
                    it.setSelectionMode(true);
                }
            }
            // Only the remembered holder is changed here; the other rows show checkboxes when
            // notifyDataSetChanged rebinds them and bind reads the selection-mode flag.
            if (holder != null) holder.setCheckBoxVisible(true);
            notifyDataSetChanged();
        }
    }

    public void exitSelectionMode() {
        // This runs even when the list is empty, unlike the loop below.
        if (holder != null) holder.setCheckBoxVisible(false);
        if (hasItems()) {
            for (FileItem it : getList()) {
                if (it != null) {
                    it.setChecked(false);
                    it.setSelectionMode(false);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void setAllChecked(boolean isChecked) {
        if (hasItems()) {
            for (FileItem it : getList()) if (it != null) it.setChecked(isChecked);
            notifyDataSetChanged();
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                activity.getLayoutInflater().inflate(R.layout.item_fileitem_layout, parent, false);
        // Each newly created holder replaces the remembered one and routes its clicks back to this
        // adapter.
        holder = new FileViewHolder(view, activity, settings, this);
        return holder;
    }

    /**
     * The ids are just row indices, so an id follows the position and not the file.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        int total = 0;
        try {
            if (items != null) total = items.size();
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
        }
        return total;
    }

    /**
     * Compares absolute paths against every item. Each match is highlighted and reported to the
     * listener, and earlier highlights are not cleared. Nothing happens when the listener or the
     * list is null.
     */
    public void highlightFile(File file) {
        UiUtils.logError(TAG, "checkFileCopyMove");
        if (listener != null && items != null) {
            int total = items.size();
            for (int pos = 0; pos < total; pos++) {
                FileItem item;
                try {
                    item = items.get(pos);
                } catch (Exception e) {
                    UiUtils.logError(TAG, "ko " + e);
                    return;
                }

                if (item != null) {
                    File currentFile = item.getFile();
                    if (currentFile != null) {
                        String path = currentFile.getAbsolutePath();
                        if (path != null && file != null && path.equals(file.getAbsolutePath())) {
                            UiUtils.logError(TAG, "checkCopiedFile BINGO");
                            item.setHighlighted(true);
                            if (listener != null) listener.onPositionChanged(pos);
                        }
                        // Every row with a file is redrawn, matched or not.
                        notifyItemChanged(pos);
                    }
                }
            }
        }
    }

    private boolean hasItems() {
        return items != null && !items.isEmpty();
    }
}
