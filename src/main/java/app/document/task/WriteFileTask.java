/*
 * Writes a request's text to the request's file on a background thread, and marks the request
 * fresh when the write went through. compute takes the path from the request. writeFile creates
 * the writers and sets the flag to true up front, and a failing step calls markFailed to turn it
 * back to false. The listener on the main thread receives the same request object, so the fresh
 * flag is the sign of success.
 */
package app.document.task;

import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class WriteFileTask extends ItemAsyncTask {

    public interface WriteListener {
        void onDone(ReadRequest requestItem);
    }

    private WriteListener listener;

    public WriteFileTask(ReadRequest document, ItemCallback callback, WriteListener listener) {
        super(document, callback);
        this.listener = listener;
    }

    private ReadRequest writeFile(String absolutePath, String text) {
        try {
            final FileWriter writer = new FileWriter(absolutePath);
            final BufferedWriter bw = new BufferedWriter(writer);
            // The flag is set before writing, so that a later failure in writeText or in closing
            // the buffered writer can turn it back to false.
            document.setFresh(true);
            writeText(bw, text);
            closeWriter(bw);
            closeWriter(writer);
            return document;
        } catch(final IOException exio) {
            UiUtils.logError(tag, "ko " + exio.getMessage());
        }
        // Reached only when creating the FileWriter throws. FileWriter creates or overwrites the
        // file at the given path.
        return markFailed();
    }

    private void closeWriter(final BufferedWriter bw) {
        if(bw != null) {
            try {
                bw.close();
            } catch(final IOException exio) {
                UiUtils.logError(tag, "ko " + exio);
                markFailed();
            }
        }
    }

    private void writeText(final BufferedWriter bw, final String text) {
        if(bw != null) {
            try {
                bw.write(text);
            } catch(final IOException exio) {
                UiUtils.logError(tag, "ko " + exio);
                markFailed();
            }
        }
    }

    private void closeWriter(final FileWriter writer) {
        if(writer != null) {
            try {
                writer.close();
            } catch(final IOException exio) {
                UiUtils.logError(tag, "ko " + exio);
            }
        }
    }

    private ReadRequest markFailed() {
        document.setFresh(false);
        return document;
    }

    @Override
    public void detach() {
        super.detach();
        listener = null;
    }

    @Override
    protected ReadRequest compute() {
        File destFile = document.getFile();
        if (destFile != null)
            return writeFile(destFile.getAbsolutePath(), document.getText());
        return markFailed();
    }

    @Override
    protected void onPostExecute(ReadRequest result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onDone(result);
    }
}
