/*
 * Parses a local HTML file with jsoup and streams its sentences to the listener in chunks.
 * parseFile builds the document, and the base class's extractText pulls the body text and calls
 * handleText. handleText splits that text with Page.splitSentences and hands the list to
 * sendParagraphs.
 */
package app.reader.format;

import app.preferences.UiUtils;
import app.reader.model.Page;
import app.reader.model.ReadRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlReader extends BaseBookReader {

	public HtmlReader(ReadRequest request, ReadCallback callback) {
		super(request, callback);
	}

	@Override
	protected void execute() {
		if (this.params != null) {
			File file = this.params.getFile();
			if (file != null) {
				parseFile(file);
			} else if (this.listener != null) {
				this.listener.onFailed(0, "file not founded");
			}
		}
	}

	private void parseFile(File file) {

		Document doc = null;

		try {
			// A null charset lets jsoup detect the encoding from the file itself.
			doc = Jsoup.parse(file, null);
		} catch (IOException e) {
			UiUtils.logError(tag, "ko " + e);
			if (this.listener != null) {
				this.listener.onFailed(0, "IOException");
			}
			return;
		} catch (Exception ex) {
			UiUtils.logError(tag, "ko " + ex);
			if (this.listener != null) {
				this.listener.onFailed(0, "Exception");
			}
			return;
		}

		extractText(doc);
	}

	private void sendParagraphs(final List<String> paragraphs) {

		StringBuilder chunk = new StringBuilder();
		int nextStep = this.priority;
		// i counts successful appends. With priority 5 and 12 sentences, pages of 5, 5 and a final
		// 2 are sent, then onDone.
		int i = 0;

		for (int j = 0; j < paragraphs.size(); j++) {

			try {
				chunk.append(paragraphs.get(j))
					.append(strictMode ? " " : "\n");
				i++;
			} catch (Exception e) {
				UiUtils.logError(this.tag, "ko " + e);
			}

			// once the chunk holds enough paragraphs, send it
			if (i == nextStep) {

				notifyResult(Page.fromText(chunk.toString()));
				nextStep += this.priority;
				chunk = new StringBuilder();
			}

			// A stop request returns before the remainder and onDone are sent.
			if (checkStop(i)) return;
		}

		String text = chunk.toString();

		if (text != null && text.length() > 0) {
			notifyResult(Page.fromText(text));
		}

		notifyDone();
	}

	@Override
	void handleText(String text) {

		String error = null;

		// An empty split, or an exception or OutOfMemoryError while sending, ends in a single
		// onFailed through reportError.
		List<String> list = Page.splitSentences(text);
		if (list != null && list.size() > 0) {
			try {
				sendParagraphs(list);
				return;
			} catch (Exception e) {
				UiUtils.logError(tag, "ko " + e.getMessage());
				error = "Exception OutOfMemory";
			} catch (OutOfMemoryError e) {
				UiUtils.logError(tag, "ko" + e);
				error = "OutOfMemoryError";
			}
		} else error = "empty";

		reportError(error);
	}

}
