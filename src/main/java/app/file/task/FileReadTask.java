/*
 * Loads the request's file into its text with FileTask.readFile and passes the request to the
 * listener's file-read callback.
 */
package app.file.task;

import app.reader.model.ReadRequest;

import java.io.File;

public class FileReadTask extends FileTask {

    public FileReadTask(ReadRequest rl, ItemCallback ic, FileTaskListener l) {
        super(rl, ic, l);
    }


    @Override
    protected ReadRequest compute() {
        if (document != null) {
            File file = document.getFile();
            if (file != null) {
                return readFile(file);
            }
            // A document without a file is reported through onTaskFailed and yields null, the same
            // as a null document.
            showError("file null");
        }
        return null;
    }

    @Override
    protected void onPostExecute(ReadRequest readRequest) {
        super.onPostExecute(readRequest);
        if (listener != null) listener.onFileRead(readRequest);
    }
}
