/*
 * Shared base for these readers. It takes a parsed document's body text, optionally flattens its
 * line breaks, and passes it to the subclass's handleText, reporting failures through the
 * listener's onFailed with code 0.
 */
package app.reader.format;

import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;
import app.worker.Worker;
import app.worker.read.AbstractReadTask;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

abstract class BaseBookReader extends AbstractReadTask implements Worker {

	BaseBookReader(ReadRequest req, ReadCallback callback) {
		super(req, callback);
	}

	void extractText(Document doc) {

		UiUtils.logDebug(this.tag, "createBookFromDoc");

		Element body = getBodyElement(doc);
		String text = body != null ? body.text() : "";

		// Blank or missing body text is reported as "empty text". A null document therefore yields
		// two failures, "doc null" and then this one.
		if (!FileNames.isBlank(text)) {

			if (checkStop(0)) return;

			if (strictMode) {
				try {
					// CRLF is matched first, so a Windows line ending turns into one space, not
					// two.
					text = text.replaceAll("\\r\\n|\\r|\\n", " ");
				} catch (Exception e) {
					UiUtils.logError(tag, "ko " + e);
				}
			}

			handleText(text);

		} else reportError("empty text");

	}

	abstract void handleText(String text);

	Element getBodyElement(Document doc) {

		UiUtils.logDebug(tag, "getBodyElementFromDoc");

		if (doc != null) return doc.body();
		else reportError("doc null");

		return null;
	}

	void reportError(String error) {
		if (this.listener != null) {
			this.listener.onFailed(0, error);
		}
	}
}
