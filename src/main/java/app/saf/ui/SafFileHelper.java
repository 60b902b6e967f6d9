/*
 * Launches Storage Access Framework pickers and handles their results, using request code 42 for
 * open, 43 for create and 44 for open-text. On every RESULT_OK result the returned document Uri is
 * stored in uri, which getUri, readNameAndSize and deleteDocument then use. Depending on the
 * request code, the helper passes the Intent, the Uri or a write result to the callback. Metadata
 * queries need API 16 and report errors through the same callback. Every notification checks the
 * callback for null, so clearCallback stops further reports.
 */
package app.saf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import app.preferences.UiUtils;
import app.reader.intent.launch.IntentFileUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper for SAF (Storage Access Framework)
 * operations: open, create, delete documents.
 */
@SuppressLint("InlinedApi")
class SafFileHelper {

    /**
     * Implemented by SafController, which forwards each event to its view.
     */
    public interface SafCallback {
        void onIntentResult(Intent intent);
        void onUriResult(Uri uri);
        void onSaveResult(boolean success, String displayName);
        void onError(String message);
    }

    private final String TAG = SafFileHelper.class.getSimpleName();

    private SafCallback callback;

    /**
     * Document from the latest accepted picker result. It is replaced on every RESULT_OK result,
     * even by null, and cleared after a successful delete.
     */
    private Uri uri;

    SafFileHelper(SafCallback cb) {
        this.callback = cb;
    }

    void clearCallback() {
        callback = null;
    }

    Uri getUri() {
        return uri;
    }

    /**
     * Cancelled or failed pickers return early and keep the previous uri; unknown request codes
     * are ignored.
     */
    void handleActivityResult(
            int requestCode, int resultCode,
            Intent data,
            String pendingMimeType,
            ContentResolver resolver) {

        if (resultCode != Activity.RESULT_OK) {
            UiUtils.logDebug(TAG, "onActivityResult result code KO");
            return;
        }

        switch (requestCode) {
            // Result of launchOpenDocument: the whole Intent is handed to the callback.
            case 42:
                Uri openUri = extractUri(data);
                notifyIntent(data);
                onSaveComplete(resolver, openUri, "OPEN");
                break;

            // Result of createDocument: the new document's Uri, or null when the picker returned
            // none, is reported.
            case 43:
                Uri createUri = extractUri(data);
                notifyUri(createUri);
                onSaveComplete(resolver, createUri, "CREATE NEW FILE");
                break;

            // Result of launchOpenTextDocument: the pending MIME type string is written into the
            // chosen document, then success and the display name are reported.
            case 44:
                Uri saveUri = extractUri(data);
                saveAndNotify(resolver, saveUri, pendingMimeType);
                onSaveComplete(resolver, saveUri, "EDIT-SAVE");
                break;
        }
    }

    /**
     * The uri is stored even when it is null, so an empty result replaces a previously opened
     * document.
     */
    private Uri extractUri(Intent data) {
        Uri u = readDataUri(data);
        setUri(u);
        return u;
    }

    private void setUri(Uri u) {
        UiUtils.logDebug(TAG, "setUri " + u);
        uri = u;
    }

    /**
     * The name is queried after the write, so the callback receives both; the name is "" when the
     * query gives nothing.
     */
    private void saveAndNotify(ContentResolver resolver, Uri u, String key) {
        boolean saved = writeToUri(resolver, u, key);
        String name = queryDisplayName(resolver, u);
        notifyResult(saved, name);
    }

    private Uri readDataUri(Intent data) {
        if (data == null) {
            UiUtils.logDebug(TAG, "onActivityResult intent null");
            return null;
        }
        Uri u = data.getData();
        if (u == null) {
            UiUtils.logDebug(TAG, "onActivityResult uri null");
        }
        return u;
    }

    /**
     * A query exception is logged and sent to onError, then falls through with a null cursor and
     * returns ""; the cursor is closed in the finally block whenever one was opened.
     */
    private String queryDisplayName(ContentResolver resolver, Uri u) {
        if (resolver == null || u == null) return "";
        if (isUnsupportedSdk()) return "";
        Cursor cursor = null;
        try {
            cursor = resolver.query(u, null, null, null, null, null);
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
            if (callback != null) callback.onError("Error " + e);
        }
        try {
            String name = "";
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            }
            return name;
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
            return "";
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void notifyIntent(Intent data) {
        if (callback != null) callback.onIntentResult(data);
    }

    private void notifyUri(Uri u) {
        if (callback != null) callback.onUriResult(u);
    }

    private void notifyResult(boolean success, String displayName) {
        if (callback != null) callback.onSaveResult(success, displayName);
    }

    // Intentionally does nothing with the result
    private void onSaveComplete(ContentResolver resolver, Uri uri, String hintKey) {
    }

    /**
     * Opens the document in "w" mode and closes the stream before its descriptor.
     * FileNotFoundException from the provider and IOException from the write or close both return
     * false. String.getBytes uses the platform default charset, which is UTF-8 on Android.
     */
    private boolean writeToUri(ContentResolver resolver, Uri uri, String key) {
        if (resolver == null || uri == null) return false;
        try {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = null;
            try {
                if (pfd != null) {
                    fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    fileOutputStream.write(key.getBytes());
                }
            } finally {
                if (fileOutputStream != null) fileOutputStream.close();
                if (pfd != null) pfd.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            UiUtils.logError(TAG, "ko " + e);
            return false;
        } catch (IOException e) {
            UiUtils.logError(TAG, "ko " + e);
            return false;
        }
    }

    /**
     * Offers every type but narrows the choice with the list from IntentFileUtils; the result
     * arrives with code 42.
     */
    void launchOpenDocument(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, IntentFileUtils.getMimeTypes());
        activity.startActivityForResult(intent, 42);
    }

    /**
     * Lists only text/plain documents; the result arrives with code 44.
     */
    void launchOpenTextDocument(Activity activity) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/plain");
        activity.startActivityForResult(i, 44);
    }

    /**
     * EXTRA_TITLE only suggests the new file's name; the result arrives with code 43.
     */
    void createDocument(Activity activity, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        activity.startActivityForResult(intent, 43);
    }

    /**
     * DocumentsContract.deleteDocument needs API 19, which the caller checks first. Every
     * exception is logged and yields false, and only a successful delete clears uri so that getUri
     * reports nothing open.
     */
    @SuppressLint("NewApi")
    boolean deleteDocument(ContentResolver resolver, Uri fileUri) {
        boolean deleted = false;
        try {
            deleted = DocumentsContract.deleteDocument(resolver, fileUri);
        } catch (FileNotFoundException e) {
            UiUtils.logError(TAG, "ko deleteDocumentSAF " + e);
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko deleteDocumentSAF " + e);
        }
        if (deleted) setUri(null);
        return deleted;
    }

    /**
     * Returns {name, size}. Both are null when the resolver or uri is missing, the SDK is too old,
     * the query fails or there is no row. Size is the byte count as text, so a 1024-byte document
     * gives "1024", or "Unknown" when the provider leaves COLUMN_SIZE null.
     */
    private String[] readNameAndSize(ContentResolver resolver, Uri u) {
        String[] nameAndSize = new String[2];
        if (resolver == null || u == null) return nameAndSize;
        if (isUnsupportedSdk()) return nameAndSize;

        String name = null;
        String size = null;

        Cursor cursor = null;
        try {
            cursor = resolver.query(u, null, null, null, null, null);
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko cursor.query" + e);
            if (callback != null) callback.onError("Error " + e);
        }
        try {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                boolean hasSize = !cursor.isNull(sizeIndex);
                size = hasSize ? cursor.getString(sizeIndex) : "Unknown";
            }
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
        nameAndSize[0] = name;
        nameAndSize[1] = size;
        return nameAndSize;
    }

    /**
     * Uses the stored uri, so it describes the document from the latest accepted picker result.
     */
    String[] readNameAndSize(ContentResolver resolver) {
        return readNameAndSize(resolver, uri);
    }

    /**
     * Jelly Bean is API 16; every call on an older device also sends an error through the
     * callback.
     */
    private boolean isUnsupportedSdk() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (callback != null) callback.onError("Error, required Android >= 16 (JELLY_BEAN)");
            return true;
        }
        return false;
    }
}
