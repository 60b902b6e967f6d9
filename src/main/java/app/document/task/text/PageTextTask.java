/*
 * Builds a one-page book from a request's text in the background and attaches the book to the
 * request. Completion goes through the report hook, which does nothing here; PageTextReporter
 * overrides it to notify the listener.
 */
package app.document.task.text;

import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;

public class PageTextTask extends TextLoadTask {

    public interface PageTextListener {
        void onParsed(ReadRequest adapter);
    }

    PageTextListener listener;

    PageTextTask(ReadRequest document, ItemCallback callback, PageTextListener listener) {
        super(document, callback);
        this.listener = listener;
    }

    public void detach() {
        super.detach();
        listener = null;
    }

    @Override
    protected ReadRequest compute() {
        final Book book = new Book();
        book.addPage(Page.fromText(document.getText()));
        document.setBook( book );
        return document;
    }

    @Override
    protected void onPostExecute(ReadRequest result) {
        super.onPostExecute(result);
        report(result);
    }

    /**
     * Runs on the main thread, and only for tasks that were not cancelled.
     */
    void report(ReadRequest result){}
}
