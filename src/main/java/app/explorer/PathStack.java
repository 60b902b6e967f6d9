/*
 * Builds the chain of existing folders from a directory up to the file system root, or up to a
 * stop path. It reports each folder name to a StackListener with its position, starting at the top
 * folder. push and pushUntil rebuild the list and notify, and truncateTo trims trailing entries
 * while reporting each removal. getFile maps a reported position back to its File, because the
 * list is reversed in place before notifying.
 */
package app.explorer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static app.preferences.UiUtils.logError;

/**
 * Construye la lista de carpetas desde un directorio hasta la raíz
 * (solo los ancestros que existen) y notifica al listener el nombre de
 * cada una, en orden desde la raíz.
 */
class PathStack {
    private final String tag = PathStack.class.getSimpleName();
    private List<File> files = new ArrayList< >();
    private StackListener listener;

    PathStack(StackListener listener) {
        this.listener = listener;
    }


    /**
     * Adds the starting path even if it does not exist; parents come from the path text, so
     * missing ancestors are skipped, and an exists() failure counts as missing.
     */
    private void buildStack(File path) {
        files = new ArrayList( );
        List<File> list = files;
        File file = path;
        list.add(file);
        while ((file = file.getParentFile()) != null) {
            boolean exists = false;
            try {
                exists = file.exists();
            } catch (Exception e) {
                logError(tag,"ko " + e);
            }
            if (exists) {
                list = files;
                if (list != null) {
                    list.add(file);
                }
            }
        }
    }

    /**
     * Excludes the existing ancestor whose absolute path equals stopPath and everything above it;
     * for /a/b/c with stop /a the list is [/a/b/c, /a/b]. A stopPath that never matches walks to
     * the root.
     */
    private void buildStackUntil(File path, String stopPath) {
        files = new ArrayList( );
        List<File> list = files;
        File file = path;
        list.add(file);

        while ((file = file.getParentFile()) != null) {
            boolean exists = false;
            try {
                exists = file.exists();
            } catch (Exception e) {
                logError(tag,"ko " + e);
            }
            if (!exists) {
                continue;
            }
            if( file.getAbsolutePath().equals(stopPath)) {
                break;
            }
            list = files;
            if (list != null) {
                list.add(file);
            }
        }
    }

    private void notifyItems() {
        if (files != null) {
            // For [/a/b/c, /a/b] the reversal makes the listener receive b at 0 and c at 1.
            Collections.reverse(files);
            int index = 0;
            for (File file : files) {
                if (listener != null) {
                    listener.onItemAdded(file.getName(), index);
                }
                index += 1;
            }
        }
    }

    // ----

    File getFile(int index) {
        File file = null;
        try {
            file = files.get(index);
        } catch (Exception e) {
            logError(tag,"ko " + e);
        }
        return file;
    }

    void clear() {
        files = new ArrayList<>();
    }

    void push(File rootFolderfile) {
        buildStack(rootFolderfile);
        notifyItems();
    }

    void pushUntil(File rootFolderfile, String stopPath) {
        buildStackUntil(rootFolderfile, stopPath);
        notifyItems();
    }

    public void release() {
        if (files != null) {
            files = null;
        }
        listener = null;
    }

    /**
     * Goes from the end down to index plus 1, announcing each position before removing it; with
     * size 5 and index 2 it removes 4, then 3.
     */
    void truncateTo(int index) {
        if (files != null) {
            for (int i = files.size() - 1; i > index; i--) {
                if (listener != null) {
                    listener.onItemRemoved(i);
                }
                try {
                    files.remove(i);
                } catch (Exception e) {
                    logError(tag,"ko remove " + i + " e: " + e);
                }
            }
        }
    }

    void notifyReset() {
        if (listener != null) {
            listener.onReset();
        }
    }

    // ----

    public interface StackListener {

        void onItemAdded(String name, int position);

        void onItemRemoved(int position);

        void onReset();
    }

}
