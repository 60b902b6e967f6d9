/*
 * Reads the request's file into its text through the shared FileTask reader, then hands the
 * request to the listener's text-read callback.
 */
package app.file.task;

import app.reader.model.ReadRequest;

import java.io.File;

public class FileContentTask extends FileTask {

    public FileContentTask(ReadRequest rl, ItemCallback ic, FileTaskListener l) {
        super(rl, ic, l);
    }


    @Override
    protected ReadRequest compute() {
        if (document != null) {
            File file = document.getFile();
            if (file != null) {
                return readFile(file);
            }
            // Reached only when the document has no file: showError fires onTaskFailed, then the
            // method returns null.
            showError("file null");
        }
        return null;
    }

    @Override
    protected void onPostExecute(ReadRequest readRequest) {
        super.onPostExecute(readRequest);
        if (listener != null) listener.onTextRead(readRequest);
    }
}
