/*
 * Moves one file on a background AsyncTask by copying it to a timestamped name in the request's
 * destination directory and then deleting the source. moveFile records a string resource
 * describing the outcome in messageRes. doInBackground stores the new file in the request's dest
 * and that resource id in its position field, and onPostExecute passes the request to the
 * listener.
 */
package app.files.task;

import app.explorer.file.FileStorage;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import com.valrelin.vttvfullpro.R;

import java.io.File;

public class MoveFileTask
        extends FileTask {

    public interface MoveListener {
        void onMoved(ReadRequest readRequest);
    }

    private MoveListener listener;
    /**
     * Stays zero when source or destination is null, because no branch sets it in that case.
     */
    private int messageRes;

    public MoveFileTask(ReadRequest readRequest,
                        MoveListener listener) {
        super(readRequest);
        this.listener = listener;
    }

    /**
     * Returns null when either file is missing, when the target path equals the source path, or
     * when the copy throws. If the copy exists but the delete fails, it returns the copy with
     * error_moving_file; if the copy does not exist, it still returns fileDst, with
     * error_copy_file.
     */
    private File moveFile(){
        File src = source;
        File dst = target;

        if (src == null || dst == null) {
            return null;
        }
        UiUtils.logDebug(tag, "src " + source.getAbsolutePath());
        UiUtils.logDebug(tag, "dst " + target.getAbsolutePath());
        File fileDst = resolveTarget(src, dst);

        if (isSameFile(src, fileDst)) {
            return null;
        }

        try {
            FileStorage.copyFile(src, fileDst);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
            messageRes = R.string.error_copy_file;
            return null;
        }

        if(fileDst != null && fileDst.exists()) {
            boolean deleted = false;
            try {
                deleted = src.delete();
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }

            if (deleted) {
                messageRes = R.string.ok_move_file;
                return fileDst;
            }
            messageRes = R.string.error_moving_file;
        }else{
            messageRes = R.string.error_copy_file;
        }
        return fileDst;
    }

    /**
     * Compares absolute path strings only, and sets the same-directory message on a match.
     */
    private boolean isSameFile(File source,
                               File fileTarget) {
        boolean result = false;
        try {
            if (source.getAbsolutePath().equals(fileTarget.getAbsolutePath())) {
                messageRes = R.string.error_you_can_no_move_to_same_dir;
                result = true;
            }
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }

        return result;
    }

    @Override
    protected ReadRequest doInBackground(Void... params) {
        // A task that is already cancelled returns the request untouched.
        if(!isCancelled()) {
            File newFile = moveFile();
            if(item!=null) {
                // dest is overwritten even with null, so a failed move clears it.
                item.setDest(newFile);
                item.setPosition(messageRes);
            }
        }
        return item;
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
            listener.onMoved(readRequest);
        }
    }
}
