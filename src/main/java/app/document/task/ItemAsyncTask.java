package app.document.task;

import android.os.AsyncTask;

import app.reader.model.ReadRequest;

/**
 * Base for tasks that work on one ReadRequest. The callback hears only of cancellation; subclasses
 * report completion through their own listeners in onPostExecute.
 */
public abstract class ItemAsyncTask extends AsyncTask<Void, Void, ReadRequest> {

    public interface ItemCallback {
        void deliver(ReadRequest requestItem);
    }

    protected final String tag = this.getClass().getSimpleName();
    protected final ReadRequest document;
    private ItemCallback callback;

    protected ItemAsyncTask(ReadRequest document, ItemCallback callback) {
        this.document = document;
        this.callback = callback;
    }

    @Override
    protected ReadRequest doInBackground(Void... input) {
        // Without a document there is nothing to work on, so compute is skipped and null becomes
        // the result.
        if(document != null)
            return compute();
        return null;
    }

    /** Drop the listener so that later cancellations are not delivered. */
    public void detach() {
        callback = null;
    }

    @Override
    protected void onCancelled(ReadRequest result) {
        // The base class calls onCancelled(), which delivers the original request once.
        super.onCancelled(result);
    }

    /**
     * Does the task's work in the background and returns the request it filled in.
     */
    protected abstract ReadRequest compute();

    @Override
    protected void onPostExecute(ReadRequest result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Deliver the original request.
        if(callback != null)
            callback.deliver(document);
    }
}
