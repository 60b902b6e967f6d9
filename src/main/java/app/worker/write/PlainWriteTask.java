/*
 * Writes the request's text to its file, reporting a failure when the file or the text is null.
 */
package app.worker.write;

import app.reader.model.ReadRequest;

import java.io.File;

/**
 * Writes the request's text to the request's file.
 */
public class PlainWriteTask extends AbstractWriteTask {

    public PlainWriteTask(ReadRequest params, WriteCallback callback) {
        super(params, callback);
    }


    @Override
    protected void execute() {
        if (params != null) {
            File file = params.getFile();
            if (file !=null) {
                String textToWrite = params.getText();
                // Only null is refused, so an empty string still writes an empty file.
                if (textToWrite != null) {
                    writeFile(file.getAbsolutePath(), textToWrite);
                    return;
                }

            }

            notifyWriteFailed();
        }

    }


}
