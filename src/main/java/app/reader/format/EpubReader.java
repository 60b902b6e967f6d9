/*
 * Reads an EPUB book with epublib and streams its spine chapters, in order, to the listener as
 * text pages. loadBook opens the book and processSpine walks the spine. For each chapter,
 * readChapter turns the chapter's HTML into plain text with jsoup, via readStream and htmlToText.
 * Chapters longer than the chunk size are split by sendChunks, shorter ones go out whole, and
 * onDone follows the last chapter unless a stop is requested.
 */
package app.reader.format;

import app.preferences.UiUtils;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.worker.Worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class EpubReader extends BaseBookReader implements Worker {

	public EpubReader(ReadRequest request, ReadCallback callback) {
		super(request, callback);
	}

	@Override
	protected void execute() {
		if (this.params != null) {
			File file = this.params.getFile();
			if (file != null) {
				loadBook(file);
			} else if (this.listener != null) {
				this.listener.onFailed(0, "file not founded");
			}
		}
	}

	private void loadBook(File file) {

		Book book = null;

		// Out of memory while loading is reported and ends the read. An IOException in openEpub
		// instead yields null and the "empty book" failure below.
		try {
			book = openEpub(file);
		} catch (OutOfMemoryError e) {
			UiUtils.logError(tag, "ko " + e);
			if (this.listener != null) {
				this.listener.onFailed(0, "OutOfMemoryError");
			}
			return;
		}

		if (book == null) {
			UiUtils.logError(this.tag, "ko mBook null");
			if (this.listener != null) {
				this.listener.onFailed(0, "empty book");
			}
			return;
		}

		Spine spine = book.getSpine();
		// A book without a spine ends here with no failure and no onDone.
		if (spine != null) {

			// Last spine index; an empty spine is clamped to 0, and the loop below skips missing entries.
			int count = spine.size() - 1;
			processSpine(spine, (count >= 0 ? count : 0));
		}
	}

	private void processSpine(Spine spine, int count) {

		if (spine != null) {

			if (this.listener != null) {
				this.listener.onError(count);
			}

			final List<SpineReference> content = spine.getSpineReferences();

			Page page;
			int len;

			for (int i = 0; i <= count; i++) {

				// Indexes beyond the reference list are skipped, which is how a clamped empty
				// spine still reaches notifyDone.
				if (content != null && i < content.size()) {
					try {
						page = readChapter(i, content);

						// Length is counted in lines of the converted page and compared with the
						// inherited priority, which serves as the chunk size.
						len = textLength(page);
						if (len > this.priority)
							sendChunks(page, len);
						else notifyResult(page);

					} catch (Exception e) {
						// A failing chapter is logged and skipped, and the loop goes on to the
						// next one.
						UiUtils.logError(tag, "ko " + e);
					}
				}

				if (checkStop(i)) return;
			}
		}

		notifyDone();
	}

	private int textLength(Page page) {
		return page != null ? page.getLineCount() : 0;
	}

	private void sendChunks(Page page, int len) {

		int nextStep = this.priority;

		StringBuilder chunk = new StringBuilder();

		List<String> lines = page.getLines();

		for (int j = 0; j < len; j++) {

			chunk.append(lines.get(j))
					.append(strictMode ? " " : "\n");

			if (j == nextStep) {
				notifyResult(Page.fromText(chunk.toString()));
				chunk = new StringBuilder();
				nextStep += this.priority;
			}

			if (checkStop(j)) return;
		}

		String sentencesFinal = chunk.toString();

		// The remainder is sent even when empty. onDone is not sent here; processSpine sends it
		// once, after all chapters.
		notifyResult(Page.fromText(sentencesFinal));
	}

	private Page readChapter(int i, List<SpineReference> c) {

		InputStream stream = null;

		try {
			SpineReference resource = c.get(i);
			// On success this stream is closed by readStream through its reader. Only the failure
			// path closes it below, returning an empty Page so the caller can still measure it.
			stream = resource.getResource().getInputStream();
			return readStream(stream);
		} catch (IOException e) {
			UiUtils.logError(this.tag, "ko " + e);
			if (this.listener != null) {
				this.listener.onFailed(0, "IOException");
			}
		} catch (Exception ex) {
			UiUtils.logError(this.tag, "ko " + ex);
			if (this.listener != null) {
				this.listener.onFailed(0, "Exception");
			}
		}

		closeStream(stream);

		return new Page();
	}

	private Book openEpub(File file) {

		if (file != null) {
			try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
				return new nl.siegmann.epublib.epub.EpubReader().readEpub(in);
			} catch (IOException e) {
				UiUtils.logError(this.tag, "ko " + e);
			}
		} else UiUtils.logDebug(this.tag, "ko file null");

		return null;
	}

	/**
	 * Lines are rejoined with a space in strict mode or a newline otherwise before jsoup parses
	 * them. A null stream gives an empty page.
	 */
	private Page readStream(InputStream in) {

		StringBuilder result = new StringBuilder();

		BufferedReader bufReader = null;

		Page page = new Page();

		if (in != null) {

			bufReader = new BufferedReader(new InputStreamReader(in));

			try {
				String line;
				while ((line = bufReader.readLine()) != null) {
					try {
						result.append(line)
							.append(strictMode ? " " : "\n");
					} catch (Exception ex) {
						UiUtils.logError(this.tag, "ko " + ex);
					}
				}
			} catch (IOException e) {
				UiUtils.logError(this.tag, "ko " + e);
			}

			// whatever was read before a read error is still converted
			page = htmlToText(result);
		}

		closeReader(bufReader);

		return page != null ? page : new Page();
	}

	private Page htmlToText(StringBuilder html) {
		if (html != null) {
			Document doc = Jsoup.parse(html.toString());
			Element body = getBodyElement(doc);
			return Page.fromText(body != null ? body.text() : "");
		}
		return new Page();
	}

	private void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				UiUtils.logError(this.tag, "ko " + e);
			}
		}
	}

	private void closeReader(final BufferedReader bufReader) {
		if (bufReader != null) {
			try {
				bufReader.close();
			} catch (IOException e) {
				UiUtils.logError(this.tag, "ko " + e);
			}
		}
	}

	/**
	 * Chapters are delivered directly, so extractText is never called and this stays empty.
	 */
	@Override
	void handleText(String text) {
	}

}
