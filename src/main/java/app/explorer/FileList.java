package app.explorer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static app.preferences.UiUtils.logError;

/**
 * Lista de carpetas usada como pila: {@link #add(File)} añade al final,
 * {@link #lastIndex()} da el índice del último elemento y
 * {@link #removeAt(int)} lo quita.
 */
class FileList {
    private final String tag = FileList.class.getSimpleName();
    private List<File> files = new ArrayList<>();

    /**
     * An index out of range is logged and gives null.
     */
    File getFile(int index) {
        File file = null;
        try {
            file = files.get(index);
        } catch (Exception e) {
            logError(tag, "ko " + e);
        }
        return file;
    }

    public void release() {
        files = null;
    }

    void add(File file) {
        if (files != null) {
            files.add(file);
        }
    }

    /**
     * Gives -1 when empty, and 0 after release, the same value as for a one-element list.
     */
    int lastIndex() {
        return files != null ? files.size() - 1 : 0;
    }

    void removeAt(int index) {
        try {
            files.remove(index);
        } catch (Exception e) {
            logError(tag, "ko " + e);
        }
    }

    void reset() {
        files = new ArrayList<>();
    }

    /**
     * After release this returns false, not true.
     */
    public boolean isEmpty() {
        return files != null && files.isEmpty();
    }
}
