package app.reader.intent.launch;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.preferences.UiUtils;

/**
 * Reads the real name, extension included, of the document an intent shares.
 */
public class MimeTypeResolver {

	private static final String TAG = MimeTypeResolver.class.getSimpleName();

	/**
	 * The content resolver's display name of the intent's Uri; when it has none (a file Uri, a
	 * failing query) the Uri's last path segment. Returns "" when there is no Uri.
	 */
	public static String resolveExtension(Context context, Intent intent) {
		Uri uri = IntentFileUtils.getDataUri(intent);
		if (context == null || uri == null) return "";

		String name = null;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (column >= 0) name = cursor.getString(column);
			}
		} catch (Exception e) {
			UiUtils.logError(TAG, "ko " + e);
		} finally {
			if (cursor != null) cursor.close();
		}

		if (name == null || name.length() == 0) {
			name = uri.getLastPathSegment();
		}
		return name != null ? name : "";
	}
}
