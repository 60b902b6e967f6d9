/*
 * Writes the book's full text to the request's file. It writes only when the request has a file
 * and a book whose full text is non-empty. Any missing piece is reported through
 * notifyWriteFailed.
 */
package app.worker.write;

import app.reader.model.Book;
import app.reader.model.ReadRequest;

import java.io.File;

/**
 * Writes the book's full text to the request's file.
 */
public class ConfiguredWriteTask extends AbstractWriteTask {


    public ConfiguredWriteTask(ReadRequest params, WriteCallback callback) {
        super(params, callback );
    }


    @Override
    protected void execute() {
        if (params != null) {
            File file = params.getFile();
            if (file != null) {
            Book book = params.getBook();
                if (book != null) {
                    String text = book.getFullText();
                    if (text != null && text.length() > 0) {
                        writeFile(file.getAbsolutePath(), text);
                        return;
                    }
                }
            }

            // A null request reaches neither writeFile nor this call, so no callback fires.
            notifyWriteFailed();
        }
    }


}
