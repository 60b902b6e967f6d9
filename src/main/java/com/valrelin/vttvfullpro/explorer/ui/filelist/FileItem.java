/*
 * Holds the state of one list row: the file it shows, whether it is checked, whether it is
 * highlighted as the current row, and whether selection mode is on. The adapter sets these flags
 * and the view holder reads them when binding.
 */
package com.valrelin.vttvfullpro.explorer.ui.filelist;

import java.io.File;

public class FileItem {

    private File file;
    private boolean checked;
    private boolean highlighted;
    private boolean selectionMode = false;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isChecked() {
        return checked;
    }
}
