/*
 * Reads a request's file as text on a background thread, using the charset the request names, and
 * attaches the result to the request as a one-page book. readFile opens the file stream, the
 * reader and the line buffer in turn. readLines collects the lines and moves them into the shared
 * buffer in batches, and finish builds the book from that buffer. A failure closes the readers and
 * calls onFailed from the worker thread. onLoaded then follows on the main thread unless the task
 * was cancelled, and it gets null after a failure.
 */
package app.document.task.text;

import app.preferences.UiUtils;
import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ReadPagesTask extends TextLoadTask {

    public interface PageListener {
        void onFailed(int reqCode, String text);
        void onLoaded(ReadRequest adapter);
    }

    private PageListener listener;

    public ReadPagesTask(ReadRequest document, ItemCallback callback, PageListener listener) {
        super(document, callback);
        this.listener = listener;
    }

    /**
     * Each opening step that fails reports onFailed(0, "") and returns null.
     */
    private ReadRequest readFile(final File file, final String charSet) {
        final FileInputStream is = openStream(file);
        if(is != null) {
            final InputStreamReader isr = prepareReader(charSet, is);
            if(isr != null) {
                final BufferedReader in = prepareBuffer(is, isr);
                if(in != null) {
                    return readLines(is, isr, in);
                }
                if(listener != null)
                    listener.onFailed(0, "");
                return null;
            }
            closeStream(is);
            if(listener != null)
                listener.onFailed(0, "");
            return null;
        }
        if(listener != null)
            listener.onFailed(0, "");
        return null;
    }

    private FileInputStream openStream(final File file) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch(final FileNotFoundException fNFE) {
            UiUtils.logError(tag, "Er" + fNFE);
            fNFE.printStackTrace();
        }
        return is;
    }

    private InputStreamReader prepareReader(final String charSet, final FileInputStream is) {
        InputStreamReader isr = null;
        try {
            // A null or empty charset name falls back to the platform default. An unknown or
            // illegal name makes Charset.forName throw; the exception is caught, so the method
            // returns null.
            if(charSet != null && charSet.length() > 0)
                isr = new InputStreamReader(is, Charset.forName(charSet));
            else
                isr = new InputStreamReader(is);
        } catch(final Exception UFE) {
            UiUtils.logError(tag, "Er" + UFE);
            UFE.printStackTrace();
        }
        return isr;
    }

    private BufferedReader prepareBuffer(final FileInputStream is, final InputStreamReader isr) {
        BufferedReader inBuff = null;
        try {
            inBuff = new BufferedReader(isr);
        } catch(final Exception fNFE) {
            UiUtils.logError(tag, "Er" + fNFE);
            fNFE.printStackTrace();
        }
        return inBuff;
    }

    /**
     * This local buffer hides the shared field of the same name. Lines gather here, and appendText
     * moves them into the field.
     */
    private ReadRequest readLines(FileInputStream is, InputStreamReader isr, BufferedReader in) {
        StringBuilder buffer = new StringBuilder();
        int lineCell = pageSize;
        long position = 0;
        String content;
        try {
            while((content = in.readLine()) != null) {
                // Every line, the last one included, gets a separator: a space when joinWithSpace
                // is set, otherwise a newline.
                buffer.append(content).append(joinWithSpace ? " " : "\n");

                position++;

                // Checked both before and after a flush. A cancellation between lines closes the
                // readers and returns null without calling onFailed.
                if(abort(is, isr, in, buffer))
                    return null;

                // Flush the collected lines into the shared buffer every pageSize lines.
                if(position == lineCell) {
                    appendText( buffer.toString() );
                    lineCell = lineCell + pageSize;
                    buffer = new StringBuilder();
                }

                if(abort( is, isr, in, buffer ))
                    return null;
            }
            closeAll(in, isr, is);
            content = buffer.toString();
            // The last partial batch is appended only if it holds any text. An empty file
            // therefore leaves the shared buffer empty, and finish builds its page from an empty
            // string.
            if(content != null && content.length() > 0) {
                appendText(content);
            }
            return finish();
        } catch(final Exception fnfEx) {
            UiUtils.logError(tag, "ko " + fnfEx.getMessage());
        } catch(final OutOfMemoryError omme) {
            UiUtils.logError(tag, "ko" + omme);
        }
        closeAll(in, isr, is);
        if(listener != null)
            listener.onFailed(0, "");
        return null;
    }

    /** Closes the readers and returns true once the task is cancelled. */
    private boolean abort(final FileInputStream is, final InputStreamReader isr, final BufferedReader in, StringBuilder buffer) {
        if(isCancelled()) {
            closeAll(in, isr, is);
            return true;
        }
        return false;
    }

    private void closeAll(final BufferedReader in, final InputStreamReader isr, final FileInputStream is) {
        closeReader(in);
        closeReader(isr);
        closeStream(is);
    }

    private void closeStream(final FileInputStream is) {
        if(is != null) {
            try {
                is.close();
            } catch(final IOException fNFE) {
                UiUtils.logError(tag, "Er" + fNFE);
            }
        }
    }

    private void closeReader(final InputStreamReader isr) {
        if(isr != null) {
            try {
                isr.close();
            } catch(final IOException fNFE) {
                UiUtils.logError(tag, "Er" + fNFE);
            }
        }
    }

    private void closeReader(final BufferedReader in) {
        if(in != null) {
            try {
                in.close();
            } catch(final IOException fNFE) {
                UiUtils.logError(tag, "Er" + fNFE);
            }
        }
    }

    private void appendText(final String content) {
        if(buffer != null)
            buffer.append(content);
    }

    private String bufferedText() {
        String value = "";
        if(buffer != null) {
            try {
                value = buffer.toString();
            } catch(final Exception ew) {
                UiUtils.logError(tag, "ko " + ew);
            }
        }
        return value;
    }

    public void detach() {
        super.detach();
        listener = null;
    }

    @Override
    protected ReadRequest compute() {
        if(document != null) {
            final File file = document.getFile();
            // The request's search text is used as the charset name.
            if(file != null)
                return readFile(file, document.getSearchText());
            if(listener != null)
                listener.onFailed(0, "");
        }
        return null;
    }

    /**
     * Builds a single page from everything collected in the shared buffer, however many flushes
     * that took.
     */
    private ReadRequest finish() {
        final Book book = new Book();
        book.addPage(Page.fromText(bufferedText()));
        if(document != null)
            document.setBook( book );
        return document;
    }

    @Override
    protected void onPostExecute(ReadRequest result) {
        super.onPostExecute(result);
        // Also runs after a failure, so the listener then sees onFailed followed by onLoaded with
        // null.
        if(listener != null)
            listener.onLoaded(result);
    }
}
