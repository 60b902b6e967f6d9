package app.reader.intent.launch;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.preferences.UiUtils;

/**
 * Finds the mime type of a Uri that came without one.
 */
public class UriMimeResolver {

	private static final String TAG = UriMimeResolver.class.getSimpleName();

	/**
	 * The content resolver's type, else the type registered for the Uri's file extension. Returns
	 * null when neither is known.
	 */
	public static String getMimeType(Context context, Uri uri) {
		if (context == null || uri == null) return null;

		String mime = null;
		try {
			mime = context.getContentResolver().getType(uri);
		} catch (Exception e) {
			UiUtils.logError(TAG, "ko " + e);
		}

		if (mime == null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (extension != null && extension.length() > 0) {
				mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			}
		}
		return mime;
	}
}
