/*
 * Copies a list of files or directory trees from the request into a destination directory on a
 * background AsyncTask, and reports start, per-file progress, completion and errors to an optional
 * listener. doInBackground passes the request's file list and the destination captured at
 * construction to copy, which sends each entry through the recursive copyDirectory. Every file
 * that reaches copyFile increments a shared counter and publishes it, and onProgressUpdate
 * forwards that counter to the listener. Cancellation is checked between entries and between
 * files, and cancelTask drops the listener so that later callbacks reach no one.
 */
package app.files.task;

import app.explorer.file.FileStorage;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import java.io.File;
import java.util.List;

public class CopyDirectoryTask
        extends FileTask {

    /**
     * These callbacks are invoked from AsyncTask's UI-thread hooks. onError receives the request
     * after its query has been overwritten with an error text.
     */
    public interface DirectoryCopyListener {
        void onStart();

        void onProgress(Long copiedItems);

        void onDone(ReadRequest readRequest);

        void onError(ReadRequest readRequest);
    }

    private DirectoryCopyListener listener;

    /**
     * Counts the files passed to copyFile so far. It is incremented on the worker thread, read in
     * notifyProgress, and never reset.
     */
    private Long progress = 0L;

    public CopyDirectoryTask(ReadRequest readRequest,
                             DirectoryCopyListener listener) {
        super(readRequest);
        this.listener = listener;
    }

    /**
     * Writes the error into the request's query and then notifies the listener; without a request
     * it does nothing. It is called from the worker thread (copy, copyDirectory) and from both
     * onCancelled hooks.
     */
    private void err(String error) {
        if (item == null) return;

        item.setQuery("Error " + error);

        if (listener != null) {
            listener.onError(item);
        }
    }

    /**
     * Reports a single error and stops if dstDir is null or missing, or if the list is null or
     * empty; for example, an empty list leaves the query as "Error files size zero". Otherwise it
     * copies each existing entry and returns without reporting an error.
     */
    private void copy(List<File> filesToCopy, File dstDir) {

        String msg;

        if (dstDir != null && dstDir.exists()) {

            if (filesToCopy == null) {
                msg = "files null";
            } else {
                int size = filesToCopy.size();
                if (size > 0) {
                    //Process all files to copy
                    File file = null;
                    for (int i = 0; i < size; i++) {
                        try {
                            file = filesToCopy.get(i);
                        } catch (Exception e) {
                            UiUtils.logError(tag, "ko " + e);
                        }
                        if (file != null && file.exists()) {
                            copyDirectory(file, dstDir);
                        }
                        // Checked after each top-level entry, so a cancel stops the loop before
                        // the next entry starts.
                        if (isCancelled()) {
                            return;
                        }
                    }
                    return;
                } else {
                    msg = "files size zero";
                }
            }

        } else {
            msg = "dst null";
        }

        err(msg);
    }

    /**
     * Compares only the last path component, with case-sensitive equality.
     */
    private boolean isSamiNameFile(File fromSrc, File toDst) {
        String nameSrc = fromSrc.getName();
        String nameDst = toDst.getName();
        return nameSrc.equals(nameDst);
    }

    /**
     * Recursively mirrors source into target. Directories are created and each child is copied
     * under the same name, so every child file reached by recursion has the same name as its
     * target, and its destination comes from FileStorage.getFileInParentDir instead. If that call
     * returns null or throws, the file is skipped. A top-level plain file whose name differs from
     * dstDir's is passed to copyFile with dstDir itself as the destination.
     */
    private void copyDirectory(File source, File target) {

        UiUtils.logDebug(tag, "copyDirectory source " + source.getAbsolutePath());
        UiUtils.logDebug(tag, "copyDirectory target " + target.getAbsolutePath());

        if (!source.exists()) {
            err("Error file src not exits");
            return;
        }

        if (source.isDirectory()) {
            // mkdir creates only the last level; this works because the parent was created by the
            // previous level of the recursion.
            if (!target.exists()) target.mkdir();
            String files[] = source.list();
            // File.list returns null when source cannot be listed, and then the directory is left
            // empty.
            if (files != null) {
                int filesSize = files.length;
                for (int i = 0; i < filesSize; i++) {
                    File srcFile = new File(source, files[i]);
                    File dstFile = new File(target, files[i]);
                    copyDirectory(srcFile, dstFile);
                    if (isCancelled()) {
                        return;
                    }
                }
            }
        } else {

            if (isCancelled()) {
                return;
            }

            if (isSamiNameFile(source, target)) {
                File fileDst = null;
                try {
                    fileDst = FileStorage.getFileInParentDir(source, target);
                } catch (Exception e) {
                    UiUtils.logError(tag, "ko " + e);
                }

                if (fileDst != null) {
                    copyFile(source, fileDst);
                }
            } else {
                copyFile(source, target);
            }

        }
    }

    /**
     * publishProgress delivers the new count to onProgressUpdate on the UI thread.
     */
    private void copyFile(File src, File dstFile) {
        FileStorage.copyFile(src, dstFile);
        progress++;
        publishProgress(progress);
    }

    /**
     * Returns the request, whose query holds any error text, so onPostExecute can pass it to
     * onDone.
     */
    @Override
    protected ReadRequest doInBackground(Void... params) {

        UiUtils.logDebug(tag, "doInBackground");
        if (item != null) {
            copy(item.getFiles(), target);
        }
        return item;
    }

    /**
     * After this call, err can still write the query from onCancelled, but no listener is called.
     */
    @Override
    public void cancelTask() {
        super.cancelTask();
        listener = null;
    }

    @Override
    protected void onCancelled(ReadRequest readRequest) {
        // AsyncTask's onCancelled(Result) calls onCancelled(), so the no-argument override runs
        // first and the query ends as "Error cancelled td".
        super.onCancelled(readRequest);
        err("cancelled td");
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        notifyProgress();
    }

    @Override
    protected void onPostExecute(ReadRequest readRequest) {
        super.onPostExecute(readRequest);
        notifyDone(readRequest);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        err("cancelled");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        notifyStart();
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    private void notifyProgress() {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void notifyDone(ReadRequest readRequest) {
        if (listener != null) {
            listener.onDone(readRequest);
        }
    }
}
