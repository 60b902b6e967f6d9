/*
 * Adds listener reporting to worker tasks that read. The constructor copies the part size and the
 * line joining from the request. checkStop turns a shutdown or an interrupt into an onFailed call,
 * and an out-of-memory error is reported as onFailed with index 0. Every notification is skipped
 * when the listener is null.
 */
package app.worker.read;

import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.worker.AbstractWorker;
import app.worker.Worker;

/**
 * Base read task that reports parts, failures and completion to a listener.
 */
public abstract class AbstractReadTask extends AbstractWorker implements Worker {


    public interface ReadCallback {

        void onStart(ReadRequest fileReaderPayload);

        void onResult(Page part);

        void onError(int code);
        void onFailed(int code, String param);
        void onDone();

        void onFinish(ReadRequest req);
    }
    /**
     * Lines per part; the default of 10 holds only when the request is null.
     */
    protected int priority = 10;
    /**
     * When true, lines are joined with a space instead of a newline.
     */
    boolean spaceSeparated = false;
    protected boolean strictMode = false;
    protected final ReadCallback listener;

    protected AbstractReadTask(ReadRequest params, ReadCallback listener) {
        super(params);

        if (params != null) {
            this.priority = params.getCount();
            this.spaceSeparated = params.isChosen();
            this.strictMode = params.isForced();
        }
        this.listener = listener;
    }


    protected void notifyResult(Page part) {
        if (this.listener != null) {
            this.listener.onResult(part);
        }
    }

    /**
     * Checks shutdown before the interrupt flag, so when both hold the listener gets only the
     * shutdown reason; a true result means the caller must stop.
     */
    protected boolean checkStop(int index) {

        if (shutdownRequested) {
            if (listener != null) {
                listener.onFailed(index, "shutdown");
            }
            return true;
        }

        if (isCurrentThreadInterrupted()) {
            if (listener != null) {
                listener.onFailed(index, "interrupted");
            }
            return true;
        }

        return false;
    }

    @Override
    protected void onOutOfMemory() {
        if (listener != null) {
            listener.onFailed(0, "OutOfMemory");
        }
    }

    protected void notifyDone() {
        if (listener != null) {
            listener.onDone();
        }
    }
}
