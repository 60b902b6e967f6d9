/*
 * Reads a Word .doc file through Apache POI and streams its paragraphs to the listener in chunks.
 * execute takes the file from the request, and readFile opens a stream and then an HWPFDocument.
 * sendChunks groups the paragraphs, sending one Page per group and onDone at the end. Each open
 * step reports its own failure and returns null, so readFile just stops. Once a document is built,
 * the stream is closed whether extraction succeeds or throws an Exception.
 */
package app.reader.format;

import app.preferences.UiUtils;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.worker.Worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;

public class DocReader extends BaseBookReader implements Worker {

	public DocReader(ReadRequest request, ReadCallback callback) {
		super(request, callback);
	}

	@Override
	protected void execute() {
		// With null params nothing is reported and no callback fires.
		if (this.params != null) {
			File file = this.params.getFile();
			if (file != null) {
				readFile(file.getAbsolutePath());
			} else if (this.listener != null) {
				this.listener.onFailed(0, "file not founded");
			}
		}
	}

	private void readFile(String path) {

		FileInputStream stream = openStream(path);

		if (stream == null) return;

		HWPFDocument document = openDocument(stream);

		if (document == null) {
			closeStream(stream);
			return;
		}

		try {
			extractParagraphs(document);
		} catch (Exception e) {
			UiUtils.logError(tag, "ko " + e);
			if (this.listener != null) {
				this.listener.onFailed(0, "Exception " + e);
			}
		}

		closeStream(stream);
	}

	private FileInputStream openStream(String path) {
		try {
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			UiUtils.logError(tag, "ko " + e);
			if (this.listener != null) {
				this.listener.onFailed(0, "Error File Not Found");
			}
		} catch (Exception ex) {
			if (this.listener != null) {
				this.listener.onFailed(0, "Error " + ex);
			}
		}
		return null;
	}


	private void extractParagraphs(HWPFDocument doc) {

		WordExtractor extractor = new WordExtractor(doc);

		String[] paragraphs = extractor.getParagraphText();

		if (paragraphs != null && paragraphs.length > 0) {
			sendChunks(paragraphs);
		} else if (this.listener != null) {
			this.listener.onFailed(0, "file is empty");
		}
	}

	private void sendChunks(String[] paragraphs) {

		// The inherited priority value is the chunk size, counted in non-null paragraphs. With
		// priority 3 and 7 paragraphs, pages of 3, 3 and a last 1 are sent. A priority of zero or
		// less never equals count, so everything goes out as one final page.
		int nextStep = this.priority;
		int count = 0;

		String text;
		StringBuilder chunk = new StringBuilder();

		for (String p : paragraphs) {

			if (p == null) continue;

			if (strictMode) {
				p = p.replaceAll("\\r\\n|\\r|\\n", " ");
			}

			chunk.append(p);

			count += 1;

			if (count == nextStep) {
				text = chunk.toString();
				if (this.listener != null) {
					this.listener.onResult(Page.fromText(text));
				}
				nextStep += this.priority;
				chunk = new StringBuilder();
			}

			// A stop request returns before the remainder and onDone are sent.
			if (checkStop(0)) return;
		}

		text = chunk.toString();
		if (text != null && text.length() > 0) {
			if (this.listener != null) {
				this.listener.onResult(Page.fromText(text));
			}
		}
		if (this.listener != null) {
			this.listener.onDone();
		}
	}

	private HWPFDocument openDocument(FileInputStream stream) {
		HWPFDocument doc = null;

		try {
			doc = new HWPFDocument(stream);
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onFailed(0, "IOException " + e);
			}
		} catch (Exception e) {
			if (this.listener != null) {
				this.listener.onFailed(0, "Exception " + e);
			}
		}
		return doc;
	}

	private void closeStream(FileInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				UiUtils.logError(this.tag, "ko " + e);
			}
		}
	}

	/**
	 * This reader sends its pages itself and never calls extractText, so nothing reaches this
	 * empty body.
	 */
	@Override
	void handleText(String text) {
	}
}
