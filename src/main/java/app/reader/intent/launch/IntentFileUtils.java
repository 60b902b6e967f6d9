/*
 * Pulls a document's URI and MIME type out of an incoming intent and maps MIME types to file
 * extensions. getDataUri tries the intent data, then EXTRA_STREAM, then the first clip item.
 * getMimeType uses that URI only when the intent declares no type. extensionFromMime maps to one
 * of five extensions and falls back to txt.
 */
package app.reader.intent.launch;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.preferences.UiUtils;

public class IntentFileUtils {

	private static final String TAG = IntentFileUtils.class.getSimpleName();

	private static ClipData getClipData(Intent intent) {
		if (intent == null) return null;
		// ClipData is read only on API 16+; earlier levels yield null, so getDataUri skips the
		// clip step.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                ? intent.getClipData()  : null;
	}

	public static String getFileExtension(Context context, Intent intent ) {
		return MimeTypeResolver.resolveExtension(context, intent);
	}

	public static String extensionFromMime(String mime) {
		// A missing MIME type is treated as plain text.
		if (mime == null) return "txt";

		switch (mime) {
			case "application/pdf":
				return "pdf";

			case "text/html":
			case "text/htm":
				return "html";

			case "application/epub+zip":
				return "epub";

			case "application/msword":
				return "doc";

			case "text/plain":
			case "text/*":
			case "application/txt":
			// Any unlisted type falls back to "txt" as well, for example "image/png" gives "txt".
			default:
				return "txt";
		}
	}

	/**
	 * A new array is built on each call, so callers may modify it freely.
	 */
	public static String[] getMimeTypes() {
		return new String[]{
                "text/plain",
                "application/txt",
                "application/pdf",
                "text/html",
                "application/epub+zip",
                "application/msword"
        };
	}

	private static Uri getUriFromClip(Intent intent) {
		if(intent == null) return null;

		ClipData clipBoardData = getClipData(intent);
		if(clipBoardData!=null ) {
			ClipData.Item item = null;
			try {
				// getItemAt(0) throws on an empty clip; the error is logged and null is returned.
				item = clipBoardData.getItemAt(0);
			} catch (Exception e) {
				UiUtils.logError(TAG, "ko "+e);
			}
			if (item != null) {
				return item.getUri();
			}
		}
		return null;
	}


    public static String getMimeType(Context context, Intent intent ) {
		if(context == null || intent == null) return null;

		String mime = intent.getType();

		if(mime == null) {
			// The type is resolved from the first URI getDataUri finds, which may be null.
			mime = UriMimeResolver.getMimeType(context, getDataUri(intent));
		}

		return mime;
	}

	public static Uri getDataUri(Intent intent) {
		if(intent == null) return null;
		Uri uri = intent.getData();
		if(uri != null) return uri;

		uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null) return uri;

		uri = getUriFromClip(intent);
		if(uri != null) return uri;

		return null;
	}

}
