/*
 * Picks the reading task for a request from its file type. PDF gets a page loader, the only one
 * that also takes the Context. TXT gets a plain file read task, and URL, EPUB, HTML and DOC each
 * get their own reader. The task is only built here; the caller must run it.
 */
package app.reader;

import android.content.Context;

import app.pdf.view.PdfPageLoader;
import app.reader.format.DocReader;
import app.reader.format.EpubReader;
import app.reader.format.HtmlReader;
import app.reader.format.UrlReader;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;
import app.worker.read.AbstractReadTask;
import app.worker.read.FileReadTask;

public class ReaderFactory {

	/**
	 * Returns null for any type without a case, so callers must check the result. A null type
	 * makes the enum switch throw NullPointerException.
	 */
	public AbstractReadTask createReader(Context context, ReadRequest params, AbstractReadTask.ReadCallback cb) {
		
		AbstractReadTask reader = null;
		
		FileType fileType = params.getType();
		
        switch (fileType) {
            case PDF:
                reader = new PdfPageLoader(context, params, cb);
                break;
            case TXT:
                reader = new FileReadTask(params, cb);
                break;
            case URL:
                reader = new UrlReader(params, cb);
                break;
            case EPUB:
                reader = new EpubReader(params, cb);
                break;
            case HTML:
                reader = new HtmlReader(params, cb);
                break;
            case DOC:
                reader = new DocReader(params, cb);
                break;
            default:
                break;
        }

		return reader;
	}
	
}
