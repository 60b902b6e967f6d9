/*
 * Runs document jobs as async tasks: copying a URI, reading pages, writing a file, searching
 * pages, reading page text and saving page text. Each kind has its own field. Each start method
 * first releases the earlier task of that kind (it cancels the task if it is not already
 * cancelled, detaches it and clears the field), then builds and executes a new one. So at most one
 * task of each kind is held. Tasks built with this object as their ItemCallback hand a ReadRequest
 * to deliver, which forwards it to the ResultListener. destroy releases tasks through releaseAll
 * and clears the listener, so any later deliver is dropped.
 */
package app.book.load;

import android.content.ContentResolver;

import app.document.task.CopyUriTask;
import app.document.task.ItemAsyncTask;
import app.document.task.PageSearchTask;
import app.document.task.WriteFileTask;
import app.document.task.text.PageTextReporter;
import app.document.task.text.PageTextSaveTask;
import app.document.task.text.PageTextTask;
import app.document.task.text.ReadPagesTask;
import app.reader.model.Book;
import app.reader.model.ReadRequest;

public class TaskRunner implements ItemAsyncTask.ItemCallback {

    /**
     * Receives each ReadRequest that a task passes back through deliver.
     */
    public interface ResultListener {
        void onResult(ReadRequest request);
    }

    private ResultListener resultListener;
    private CopyUriTask copyUriTask;
    private ReadPagesTask readPagesTask;
    private WriteFileTask writeFileTask;
    private PageSearchTask searchTask;
    private PageTextSaveTask saveTextTask;
    private PageTextReporter pageTextReporter;

    public TaskRunner(ResultListener list) {
        this.resultListener = list;
    }

    /**
     * cancel(true) is called only when a task exists and is not yet cancelled, so repeated calls
     * add nothing. The cancel helpers below follow the same rule.
     */
    private void cancelCopy() {
        if (null != copyUriTask && !copyUriTask.isCancelled()) {
            copyUriTask.cancel(true);
        }
    }

    private void cancelReadPages() {
        if (null != readPagesTask && !readPagesTask.isCancelled()) {
            readPagesTask.cancel(true);
        }
    }

    private void cancelPageText() {
        if (null != pageTextReporter && !pageTextReporter.isCancelled()) {
            pageTextReporter.cancel(true);
        }
    }

    private void cancelSave() {
        if (null != saveTextTask && !saveTextTask.isCancelled()) {
            saveTextTask.cancel(true);
        }
    }

    private void cancelWrite() {
        if (null != writeFileTask && !writeFileTask.isCancelled()) {
            writeFileTask.cancel(true);
        }
    }

    private void cancelSearch() {
        if (null != searchTask && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
    }

    /**
     * Releasing means cancel, then detach, then clear the field, so the next start begins with an
     * empty field. The release helpers below repeat this for their own task kind.
     */
    private void releaseCopy() {
        cancelCopy();
        if (null != copyUriTask) {
            copyUriTask.detach();
        }
        copyUriTask = null;
    }

    private void releaseReadPages() {
        cancelReadPages();
        if (null != readPagesTask) {
            readPagesTask.detach();
        }
        readPagesTask = null;
    }


    private void releasePageText() {
        cancelPageText();
        if (null != pageTextReporter) {
            pageTextReporter.detach();
        }
        pageTextReporter = null;
    }


    private void releaseSave() {
        cancelSave();
        if (null != saveTextTask) {
            saveTextTask.detach();
        }
        saveTextTask = null;
    }

    private void releaseWrite() {
        cancelWrite();
        if (null != writeFileTask) {
            writeFileTask.detach();
        }
        writeFileTask = null;
    }

    private void releaseSearch() {
        cancelSearch();
        if (null != searchTask) {
            searchTask.detach();
        }
        searchTask = null;
    }

    /**
     * Releases the copy, read-pages, search, page-text and save tasks in that order.
     */
    public void releaseAll() {
        releaseCopy();
        releaseReadPages();
        releaseSearch();
        releasePageText();
        releaseSave();
    }

    /**
     * Any earlier copy is cancelled and detached before the new task starts. This runner is passed
     * as the task's ItemCallback.
     */
    public void copyUri(ContentResolver contentResolver, ReadRequest request, CopyUriTask.CopyListener listener) {
        releaseCopy();
        copyUriTask = new CopyUriTask(contentResolver, request, this, listener);
        copyUriTask.execute();
    }

    /**
     * The search task receives only the listener and no reference to this runner, so its results
     * do not pass through deliver.
     */
    public void search(Book book, String query, int[] pageIndexes, PageSearchTask.SearchListener listener) {
        releaseSearch();
        searchTask = new PageSearchTask(book, query, pageIndexes, listener);
        searchTask.execute();
    }

    /**
     * Once destroy has cleared the listener, a request delivered here is ignored.
     */
    @Override
    public void deliver(ReadRequest request) {
        if (resultListener != null) {
            resultListener.onResult(request);
        }
    }

    /**
     * Replaces any earlier write task, with this runner as its ItemCallback.
     */
    public void writeFile(ReadRequest request, WriteFileTask.WriteListener listener) {
        releaseWrite();
        writeFileTask = new WriteFileTask(request, this, listener);
        writeFileTask.execute();
    }

    /**
     * Replaces any earlier page read, with this runner as its ItemCallback.
     */
    public void readPages(ReadRequest request, ReadPagesTask.PageListener listener) {
        releaseReadPages();
        readPagesTask = new ReadPagesTask(request, this, listener);
        readPagesTask.execute();
    }

    /**
     * Uses the pageTextReporter field, so a second call cancels and detaches the first reporter.
     */
    public void readPageText(ReadRequest request, PageTextTask.PageTextListener listener) {
        releasePageText();
        pageTextReporter = new PageTextReporter(request, this, listener);
        pageTextReporter.execute();
    }

    /**
     * Replaces any earlier text save, with this runner as its ItemCallback.
     */
    public void saveText(ReadRequest request, PageTextSaveTask.PageTextSaveListener listener) {
        releaseSave();
        saveTextTask = new PageTextSaveTask(request, this, listener);
        saveTextTask.execute();
    }

    /**
     * Releases tasks first, then drops the listener, so deliver does nothing afterwards.
     */
    public void destroy() {
        releaseAll();
        resultListener = null;
    }
}
