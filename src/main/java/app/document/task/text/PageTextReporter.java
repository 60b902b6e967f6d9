/*
 * Fills in the report hook of PageTextTask, so that a finished parse is passed to the listener's
 * onParsed on the main thread.
 */
package app.document.task.text;

import app.reader.model.ReadRequest;

public class PageTextReporter extends PageTextTask {

    public PageTextReporter(ReadRequest adapter, ItemCallback callback, PageTextListener listener) {
        super(adapter, callback, listener);
        this.listener = listener;
    }

    @Override
    void report(ReadRequest result) {
        if(listener != null)
            listener.onParsed(result);
    }
}
