/*
 * Copies the content behind a request's Uri into the request's local file on a background thread
 * and reports the outcome. compute reads the Uri and the file from the request. copyUriToFile
 * opens the ContentResolver input and the file output, and copyStream moves the bytes; its result
 * becomes the request's cached flag. Open and read failures call the error listener from the
 * worker thread, while onComplete runs later on the main thread. detach clears the resolver and
 * both listeners, so a running copy stops reporting.
 */
package app.document.task;

import android.content.ContentResolver;
import android.net.Uri;

import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyUriTask extends ItemAsyncTask {

    public interface CopyListener {
        void onError();
        void onComplete(ReadRequest requestItem);
    }

    private ContentResolver resolver;
    private CopyListener listener;

    public CopyUriTask(ContentResolver resolver, ReadRequest document, ItemCallback callback, CopyListener listener) {
        super(document, callback);
        this.resolver = resolver;
        this.listener = listener;
    }

    /**
     * Returns the same request object in every case. Its cached flag is set only when both streams
     * opened, so a failed open leaves the flag as it was. The output stream is closed before the
     * input.
     */
    private ReadRequest copyUriToFile(final Uri uri, File destFile) {
        UiUtils.logDebug(tag, "copyUriToFile");
        final InputStream dataIn = openInput(uri);
        if(dataIn != null) {
            final FileOutputStream fileOut = openOutput(destFile);
            if(fileOut != null) {
                document.setCached(copyStream(dataIn, fileOut));
                closeQuietly(fileOut);
            }
            closeQuietly(dataIn);
        }
        return document;
    }

    private FileOutputStream openOutput(File destFile) {
        try {
            return new FileOutputStream(destFile);
        } catch(FileNotFoundException fntEx) {
            UiUtils.logError(tag, "Error, e " + fntEx);
            reportError();
            return null;
        }
    }

    private InputStream openInput(Uri uri) {
        try {
            // Once detach has cleared the resolver, this yields null, and the copy is skipped
            // without calling the error listener.
            return resolver != null ? resolver.openInputStream(uri) : null;
        } catch(final FileNotFoundException fntEx) {
            UiUtils.logError(tag, "ko " + fntEx);
            reportError();
            return null;
        } catch(SecurityException se) {
            UiUtils.logError(tag, "ko " + se);
            reportError();
            return null;
        }
    }

    /** Reads the listener once, as detach() on the main thread can clear it at any time. */
    private void reportError() {
        final CopyListener current = listener;
        if(current != null)
            current.onError();
    }

    private void closeQuietly(FileOutputStream out) {
        if (out != null) {
            try{
                out.close();
            } catch(IOException exio) {
                UiUtils.logError(tag, "ko " + exio);
            }
        }
    }

    private void closeQuietly(InputStream dataIn) {
        if(dataIn != null) {
            try {
                dataIn.close();
            } catch(IOException exio) {
                UiUtils.logError(tag, "ko " + exio);
            }
        }
    }

    /**
     * Copies in 1024-byte chunks, so a 3000-byte source takes three writes of 1024, 1024 and 952
     * bytes. Cancellation is noticed only after a chunk is written, so false can be returned with
     * the file partly written.
     */
    private boolean copyStream(final InputStream dataIn, final FileOutputStream fileOut) {
        final byte[] buffer = new byte[1024];
        int length = 0;
        try {
            while((length = dataIn.read(buffer)) != -1) {
                fileOut.write(buffer, 0, length);
                // Stop copying once the task is cancelled.
                if ( isCancelled())
                    return false;
            }
            return true;
        } catch(OutOfMemoryError omme) {
            UiUtils.logError(tag, "ko " + omme);
            reportError();
            return false;
        } catch(IOException exio) {
            UiUtils.logError(tag, "ko " + exio);
            reportError();
            return false;
        }
    }

    @Override
    public void detach() {
        super.detach();
        resolver = null;
        listener = null;
    }

    @Override
    protected ReadRequest compute() {
        File destFile = document.getFile();
        Uri uri = document.getUri();
        // Without a Uri or without a destination file, nothing is copied and null is passed on to
        // onComplete.
        if(uri != null && destFile != null)
            return copyUriToFile(uri, destFile);
        return null;
    }

    @Override
    protected void onPostExecute(ReadRequest result) {
        super.onPostExecute(result);
        // Runs only when the task was not cancelled. The listener gets the request whether or not
        // the copy succeeded, and only the cached flag tells the two apart.
        if(listener != null)
            listener.onComplete(result);
    }
}
