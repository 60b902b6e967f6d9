/*
 * Downloads a web page with jsoup, using the request's prefix as the URL, and delivers the page
 * body's text as one Page followed by onDone. Network or parse failures are reported through
 * onFailed before any text is read.
 */
package app.reader.format;

import app.preferences.UiUtils;
import app.reader.model.Page;
import app.reader.model.ReadRequest;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UrlReader extends BaseBookReader {

	public UrlReader(ReadRequest request, ReadCallback callback) {
		super(request, callback);
	}

	@Override
	protected void execute() {
		if (this.params != null) {
			String url = this.params.getPrefix();
			// A null or empty URL is reported; null params report nothing.
			if (url != null && url.length() > 0) {
				fetchUrl(url);
			} else if (this.listener != null) {
				this.listener.onFailed(0, "url not found");
			}
		}
	}

	private void fetchUrl(String url) {

		Document doc;

		try {
			Connection conn = Jsoup.connect(url);
			conn.userAgent("Mozilla");
			doc = conn.get();
		} catch (IOException e) {
			UiUtils.logError(this.tag, "ko " + e);
			if (this.listener != null) {
				this.listener.onFailed(0, "IOException");
			}
			return;
		} catch (Exception ex) {
			UiUtils.logError(this.tag, "ko " + ex);
			if (this.listener != null) {
				this.listener.onFailed(0, "Exception");
			}
			return;
		}

		if (doc != null) {
			extractText(doc);
		} else if (this.listener != null) {
			this.listener.onFailed(0, "doc null");
		}
	}

	@Override
	void handleText(String text) {
		// No chunking happens here: the whole body text becomes a single page.
		Page page = Page.fromText(text);
		if (this.listener != null) {
			this.listener.onResult(page);
			this.listener.onDone();
		} else {
			UiUtils.logError(this.tag, "createBook ERROR mCb null");
		}
	}

}
