/*
 * Provides the run sequence shared by worker tasks. run lowers the thread to background priority,
 * skips the work if shutdown was already requested, and otherwise calls execute. An
 * OutOfMemoryError thrown from execute becomes an onOutOfMemory call. Subclasses poll
 * shutdownRequested and the thread's interrupt flag to stop early.
 */
package app.worker;

import android.os.Process;

import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

/**
 * Base worker that runs its task at background priority and can be asked to stop.
 */
public abstract class AbstractWorker implements Worker {
    protected final String tag = this.getClass().getSimpleName();
    protected final ReadRequest params;
    /**
     * Volatile so that a shutdown set from another thread is seen by the worker thread.
     */
    protected volatile boolean shutdownRequested;

    private void configureThreadPriority() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        } catch (IllegalArgumentException | SecurityException e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    protected abstract  void execute();
    protected boolean isCurrentThreadInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    protected abstract void onOutOfMemory();

    protected AbstractWorker(ReadRequest params) {
        this.params = params;
        this.shutdownRequested = false;
    }

    public void run() {
        configureThreadPriority();

        // A shutdown requested before the thread reaches this point skips execute entirely.
        if (shutdownRequested) {
            return;
        }


        try {
            execute();
        } catch (OutOfMemoryError e) {
            UiUtils.logError(tag, "ko " + e);
            onOutOfMemory();
        }
    }


    @Override
    public void destroy() {

    }

    /**
     * make a request to stop a task in progress.
     */
    @Override
    public void shutdown() {
        shutdownRequested = true;
    }


}
