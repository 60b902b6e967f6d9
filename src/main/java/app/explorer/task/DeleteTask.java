/*
 * Deletes, on a background thread, each file or directory listed in a ReadRequest, then hands that
 * same request back to a listener. The constructor copies the file list and folder path out of the
 * request. doInBackground walks that list, and deleteRecursively, deleteDirEntries and deleteFile
 * recurse through directories from the bottom up. Listener callbacks run on the main thread at
 * start, at finish or on cancellation.
 */
package app.explorer.task;

import android.os.AsyncTask;

import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import java.io.File;
import java.util.List;

public class DeleteTask extends AsyncTask<ReadRequest, Long, ReadRequest> {

    private final String tag = DeleteTask.class.getSimpleName();

    public interface DeleteListener {
        void onDeleteStarted();
        void onDeleteFinished(ReadRequest state);
        void onDeleteCancelled();
    }

    private List<File> files;

    private final ReadRequest state;

    private DeleteListener listener;

    /**
     * Absolute path of the request's folder; a deleted directory with exactly this path marks the
     * request visible. It stays null when the request is null, so clearDirPref never matches and
     * never reaches the null state.
     */
    private String dirPrefPath;

    public DeleteTask(ReadRequest state, DeleteListener listener) {
        this.state = state;
        if (this.state != null) {
            this.files = this.state.getFiles();
            dirPrefPath = this.state.getFolder();
        }
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null)
            this.listener.onDeleteStarted();
    }

    @Override
    protected ReadRequest doInBackground(ReadRequest... params) {
        long deletedNumb = 0;

        if (files != null)
            for (final File file : files) {
                if (file != null) {
                    try {
                        if (deleteRecursively(file))
                            deletedNumb++;
                    } catch (final Exception e) {
                        UiUtils.logError(tag, "ko " + e);
                    }
                } else
                    UiUtils.logDebug(tag, "file null");
            }

        if (state != null)
            state.setTimestamp(deletedNumb);

        return state;
    }

    private boolean deleteRecursively(final File fileOrDir) {
        if (fileOrDir == null)
            return false;

        if (fileOrDir.isDirectory()) {
            final String[] filesInDir = fileOrDir.list();
            return deleteDirEntries(fileOrDir, filesInDir);

        } else {
            return deleteFile(fileOrDir);
        }
    }

    private boolean deleteFile(File file) {
        boolean r = false;
        try {
            r = file.delete(); return r;
        } catch (final Exception e) {
            UiUtils.logError(tag, "ko " + e);
            return r;
        }
    }

    /**
     * A null listing leaves the directory alone, and an empty one goes straight to deletion.
     * Otherwise every child is deleted recursively with its result ignored, then a fresh listing
     * decides: any survivor leaves the directory in place and returns false.
     */
    private boolean deleteDirEntries(File fileOrDir, String[] filesInDir) {
        if (filesInDir == null)
            return false;

        if (filesInDir.length != 0) {

            final String[] files = fileOrDir.list();
            if (files == null) {
                UiUtils.logDebug(tag, "filesInDir in dir null " );
                return false;
            }
            for (final String file : files) {
                final File f = new File(fileOrDir, file);
                deleteRecursively(f);
            }

            final String[] filesInDir2 = fileOrDir.list();
            if (filesInDir2 == null) {
                UiUtils.logDebug(tag, "lastListFilesInDir in dir null " );
                return false;
            }

            if (filesInDir2.length != 0) {
                UiUtils.logDebug(tag, "deleting directory...ERROR FALSE?\u00bf " + fileOrDir.getAbsolutePath());
                return false;
            }

            UiUtils.logDebug(tag, "deleting directory... " + fileOrDir.getAbsolutePath());
        }

        // Runs before the directory itself is deleted, so the request is flagged even if that
        // final delete fails.
        clearDirPref(fileOrDir);

        return deleteFile(fileOrDir);
    }

    private void clearDirPref(final File fileOrDir) {
        final String filePath = fileOrDir.getAbsolutePath();
        UiUtils.logDebug(tag, "checkForDirPref " + filePath);
        UiUtils.logDebug(tag, "mAbsPathDirPref " + dirPrefPath);
        if (filePath.equals(dirPrefPath)) {
            state.setVisible(true);
        }
    }

    /**
     * The listener is dropped at once, and onCancelled runs later on the main thread, so no
     * callback reaches it after this call.
     */
    public void cancelDeletion() {
        if (!isCancelled())
            cancel(true);

        listener = null;
    }

    @Override
    protected void onPostExecute(ReadRequest result) {
        super.onPostExecute(result);

        if (listener != null)
            listener.onDeleteFinished(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null) {
            listener.onDeleteCancelled();
        }
        listener = null;
    }


}
