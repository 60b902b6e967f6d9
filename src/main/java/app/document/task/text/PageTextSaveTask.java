/*
 * Wraps a request's whole text into a single-page book on a background thread, attaches the book
 * to the request, and passes the request to onSaved once done. detach clears this listener as well
 * as the base callback, so neither completion nor cancellation is reported after it.
 */
package app.document.task.text;

import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;

public class PageTextSaveTask extends TextLoadTask {

    public interface PageTextSaveListener {
        void onSaved(ReadRequest adapter);
    }

    private PageTextSaveListener listener;

    public PageTextSaveTask(ReadRequest document, ItemCallback callback, PageTextSaveListener listener) {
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
        if(listener != null)
            listener.onSaved(result);
    }
}
