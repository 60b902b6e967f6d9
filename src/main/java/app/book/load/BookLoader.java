/*
 * Starts reading and writing work for a book request and passes the outcomes to one BookCallbacks
 * listener. Reads go through loadBook, which builds a reader task from the request and runs it in
 * a ForegroundTask. Writes go through saveBookAsTxt, which runs a ConfiguredWriteTask in a
 * BackgroundTask, or saveEditedBook, which runs a PlainWriteTask in a DelayedTask. Each of the
 * three task fields holds at most one task, because starting a new one first destroys the one
 * already in that field. Write tasks report back through this object's WriteCallback methods,
 * which forward to the listener until onDestroy clears it.
 */
package app.book.load;

import static app.preferences.UiUtils.logDebug;

import android.content.Context;

import app.reader.ReaderFactory;
import app.reader.model.ReadRequest;
import app.task.BackgroundTask;
import app.task.DelayedTask;
import app.task.ForegroundTask;
import app.worker.read.AbstractReadTask;
import app.worker.write.AbstractWriteTask;
import app.worker.write.ConfiguredWriteTask;
import app.worker.write.PlainWriteTask;

import java.io.File;

public class BookLoader implements AbstractWriteTask.WriteCallback {
    private final String TAG = BookLoader.class.getSimpleName();

    /**
     * Every notification below is skipped while callbacks is null, which holds after onDestroy or
     * when null was passed to the constructor.
     */
    public interface BookCallbacks {

        void onFileChosen(File file);

        void onWriteError(ReadRequest request);

        void onWriteComplete(ReadRequest request);

        void onLoadStarted();

        void onAbort();

        void onLoadFailed();
    }

    private Context context;
    /**
     * Handed to each reader task built in loadBook; this class never calls it itself.
     */
    private AbstractReadTask.ReadCallback readCallback;
    /**
     * Set by saveBookAsTxt; the old task is destroyed and replaced on each call.
     */
    private BackgroundTask backgroundTask;
    /**
     * Set by saveEditedBook, independently of backgroundTask, so a text export and an edited save
     * can run at the same time.
     */
    private DelayedTask delayedTask;
    /**
     * Set by startReadThread, so at most one read is held at a time.
     */
    private ForegroundTask foregroundTask;
    private BookCallbacks callbacks;

    public BookLoader(Context context, AbstractReadTask.ReadCallback readCallback, BookCallbacks c) {
        this.context = context;
        this.readCallback = readCallback;
        this.callbacks = c;
    }

    /**
     * Builds a new factory on each call. loadBook treats a null result as "no reader for this
     * request" and reports onLoadFailed.
     */
    private AbstractReadTask createReader(ReadRequest request, AbstractReadTask.ReadCallback callback) {
        ReaderFactory factory = new ReaderFactory();
        return factory.createReader(context, request, callback);
    }

    /**
     * The earlier read is stopped before onLoadStarted fires, and the listener hears onLoadStarted
     * before the new thread starts.
     */
    private void startReadThread(AbstractReadTask task) {
        logDebug(TAG, "initGetBookThread");
        stopReadThread();
        if (null != callbacks) {
            callbacks.onLoadStarted();
        }
        foregroundTask = new ForegroundTask(task);
        foregroundTask.startThread();
    }

    private void notifyFile(File file) {
        if (null != callbacks) {
            callbacks.onFileChosen(file);
        }
    }

    private void stopDelayed() {
        if (null != delayedTask) {
            delayedTask.destroyThread();
        }
        delayedTask = null;
    }

    private void notifyNullRequest() {
        if (null != callbacks) {
            callbacks.onAbort();
        }
    }

    private void notifyNoReader() {
        if (null != callbacks) {
            callbacks.onLoadFailed();
        }
    }

    /**
     * Public so callers can cancel a running load. It can be called repeatedly: with no task it
     * only logs and leaves the field null.
     */
    public void stopReadThread() {
        if (null != foregroundTask) {
            logDebug(TAG, "destroyGetBookThread (not null) destroy...");
            foregroundTask.destroyThread();
        } else {
            logDebug(TAG, "mGetBookThread (already null)");
        }
        foregroundTask = null;
    }

    @Override
    public void onWritten(ReadRequest request) {
        if (null != callbacks) {
            callbacks.onWriteComplete(request);
        }
    }

    @Override
    public void onWriteFailed(ReadRequest reques) {
        if (null != callbacks) {
            callbacks.onWriteError(reques);
        }
    }

    public void stopBackground() {
        if (null != backgroundTask) {
            backgroundTask.destroyThread();
        }
        backgroundTask = null;
    }

    /**
     * Stops all three task fields, then clears the listener and the context. A later loadBook
     * would pass a null context to the reader factory.
     */
    public void onDestroy() {
        logDebug(TAG, "onDestroy");
        stopReadThread();
        stopBackground();
        stopDelayed();
        callbacks = null;
        readCallback = null;
        context = null;
    }

    /**
     * Outcomes: a null request gives onAbort; a request with no matching reader gives
     * onLoadFailed; otherwise onLoadStarted fires, the thread starts, and onFileChosen is called
     * with request.getFile().
     */
    public void loadBook(ReadRequest request) {
        if (null != request) {
            AbstractReadTask task = createReader(request, readCallback);
            File file = request.getFile();
            if (null != task) {
                startReadThread(task);
                notifyFile(file);
            } else {
                notifyNoReader();
            }
        } else {
            notifyNullRequest();
        }
    }

    /**
     * The request is not null-checked here. It goes to the write task, with this object as the
     * WriteCallback that receives onWritten or onWriteFailed.
     */
    public void saveBookAsTxt(ReadRequest request) {
        logDebug(TAG, "initSaveBookAsTxtThread");
        stopBackground();
        AbstractWriteTask task = new ConfiguredWriteTask(request, this);
        backgroundTask = new BackgroundTask(task);
        backgroundTask.startThread();
    }

    public void saveEditedBook(ReadRequest request) {
        logDebug(TAG, "initSaveBookEditedThread");
        stopDelayed();
        AbstractWriteTask task = new PlainWriteTask(request, this);
        delayedTask = new DelayedTask(task);
        delayedTask.startThread();
    }
}
