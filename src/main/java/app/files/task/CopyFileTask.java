/*
 * Copies a single file on a background AsyncTask into the request's destination directory, under a
 * timestamped name built by resolveTarget. The request's dest is then replaced with the new file,
 * and the request is passed to the listener on the UI thread.
 */
package app.files.task;

import app.explorer.file.FileStorage;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import java.io.File;

public class CopyFileTask
        extends FileTask {

    public interface CopyListener {
        void onCopied(ReadRequest readRequest);
    }

    private CopyListener listener;

    public CopyFileTask(ReadRequest readRequest,
                        CopyListener listener) {
        super(readRequest);
        this.listener = listener;
    }

    /**
     * flagged becomes true once FileStorage.copyFile returns with both source and destination set,
     * and false when either is null; the copy's outcome is not checked. A non-null request is
     * required, because the flag is set even when the files are missing.
     */
    private ReadRequest copyFile(){
        File src = source;
        File dstDir = target;
        boolean done = false;
        if (src != null && dstDir != null) {
            UiUtils.logDebug(tag, "src" + src.getAbsolutePath());
            UiUtils.logDebug(tag, "dstDir " + dstDir.getAbsolutePath());
            File fileDst = resolveTarget(src, dstDir);
            FileStorage.copyFile(src, fileDst);
            item.setDest(fileDst);
            done = true;
        }
        item.setFlagged(done);
        return item;
    }

    @Override
    protected ReadRequest doInBackground(Void... params) {
        return copyFile();
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        listener = null;
    }

    @Override
    protected void onPostExecute(ReadRequest readRequest) {
        super.onPostExecute(readRequest);
        if(listener!=null){
            listener.onCopied(readRequest);
        }
    }
}
