/*
 * Overwrites the request's file with its text via FileTask.writeFile and passes the request to the
 * listener's saved callback, whose fresh flag tells success.
 */
package app.file.task;

import app.reader.model.ReadRequest;

import java.io.File;

public class FileSaveTask extends FileTask {

    public FileSaveTask(ReadRequest rl, ItemCallback ic, FileTaskListener l) {
        super(rl, ic, l);
    }

    @Override
    protected ReadRequest compute() {
        if (document != null) {
            File file = document.getFile();
            if (file != null) {
                return writeFile(file.getAbsolutePath(), document.getText());
            }
            // A missing file returns the request marked stale via failWith, with no onTaskFailed
            // call; only a null document yields null.
            return failWith("file null");
        }
        return null;
    }

    @Override
    protected void onPostExecute(ReadRequest readRequest) {
        super.onPostExecute(readRequest);
        if (listener != null) listener.onFileSaved(readRequest);
    }
}
