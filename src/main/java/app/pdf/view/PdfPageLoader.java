/*
 * Extracts the text of a PDF page by page as a worker task and reports each non-empty page to the
 * read callback. execute chooses the password or plain open path from the request and loads the
 * document with PDFBox. handleDocument then checks for a stop request, and processDocument runs
 * extractPages and closes the document afterwards. Each page goes through loadPage, which runs a
 * PDFTextStripper limited to that one page and passes the text to cleanText. Failures at each
 * stage are logged and reported through listener.onFailed with a short reason string instead of
 * being thrown.
 */
package app.pdf.view;

import android.content.Context;

import static app.preferences.UiUtils.logDebug;
import static app.preferences.UiUtils.logError;

import app.worker.Worker;
import app.worker.read.AbstractReadTask;
import app.reader.model.Page;
import app.reader.model.ReadRequest;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

public class PdfPageLoader extends AbstractReadTask implements Worker {
    /**
     * Used only to initialise the PDFBox resource loader before a load; destroy clears it.
     */
    private Context context;

    public PdfPageLoader(Context ctx, ReadRequest task, ReadCallback listener) {
        super(task, listener);
        this.context = ctx;
    }

    /**
     * A failed extraction reports onFailed with that page number and then falls through to an
     * empty Page. A null document also gets an empty Page. extractPages never notifies a page with
     * empty text, so these pages are skipped rather than ending the run.
     */
    private Page loadPage(PDDocument pdfDocument, int page) {
        try {
            PDFTextStripper mr = new PDFTextStripper();
            // Start and end are set to the same number so getText returns the text of that single
            // page only.
            mr.setStartPage(page);
            mr.setEndPage(page);
            if (pdfDocument != null) {
                final String text = mr.getText(pdfDocument);
                return cleanText(text);
            }
        } catch (Exception e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFailed(page, "Exception");
            }
        } catch (OutOfMemoryError e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFailed(page, "OutOfMemoryError");
            }
        }
        try {
            return Page.fromText("");
        } catch (Exception e) {
            logError(tag, "ko " + e);
            return null;
        }
    }

    /**
     * When the inherited strictMode flag is on, every line break becomes one space. The
     * alternation tries \r\n first, so "a\r\nb" becomes "a b", not "a  b". With strictMode off, or
     * with null text, the text is passed through unchanged.
     */
    private Page cleanText(String text) {
        if (strictMode && text != null) {
            try {
                text = text.replaceAll("\\r\\n|\\r|\\n", " ");
            } catch (Exception e) {
                logError(tag, "ko " + e);
            }
        }
        return Page.fromText(text);
    }

    /**
     * Null-safe, and swallows close errors so that callers can always call it as the last step.
     */
    private void closeDocument(PDDocument document) {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException | OutOfMemoryError e) {
            logError(tag, "ko " + e);
        }
    }

    /**
     * PDFBoxResourceLoader.init runs before every load. A file that needs a password reports
     * listener.onFinish with the request and extracts nothing. I/O and memory failures report
     * onFailed for page 0.
     */
    private void openDocument(File file) {
        PDFBoxResourceLoader.init(context);
        PDDocument pdfDocument;
        try {
            pdfDocument = PDDocument.load(file);
        } catch (InvalidPasswordException e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFinish(params);
            }
            return;
        } catch (IOException e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFailed(0, "IOException");
            }
            return;
        } catch (OutOfMemoryError e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFailed(0, "OutOfMemoryError");
            }
            return;
        }
        handleDocument(pdfDocument);
    }

    /**
     * Same flow as the plain open, except that a rejected password reports listener.onStart with
     * the request.
     */
    private void openDocument(File file, String password) {
        PDFBoxResourceLoader.init(context);
        PDDocument pdfDocument;
        try {
            pdfDocument = PDDocument.load(file, password);
        } catch (InvalidPasswordException e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onStart(params);
            }
            return;
        } catch (IOException e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFailed(0, "IOException");
            }
            return;
        } catch (OutOfMemoryError e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFailed(0, "OutOfMemoryError");
            }
            return;
        }
        handleDocument(pdfDocument);
    }

    private void extractPages(PDDocument pdfDocument) {
        Page page;
        // The page count is sent to the listener through onError before any page is loaded.
        int numberOfPages = pdfDocument.getNumberOfPages();
        logDebug(tag, "getAllPages, pageCount " + numberOfPages);
        if (listener != null) {
            listener.onError(numberOfPages);
        }
        // Indices run from 0 through numberOfPages inclusive, and each index goes through
        // loadPage.
        for (int i = 0; i <= numberOfPages; i++) {
            page = loadPage(pdfDocument, i);
            if (page != null) {
                final String txt = page.getText();
                if (txt != null && txt.length() > 0) {
                    notifyResult(page);
                }
            }
            // Stop requests are checked after every page. A stop returns early and skips
            // notifyDone.
            if (checkStop(i)) return;

        }
        notifyDone();
    }


    /**
     * Any exception escaping the page loop is reported for page 0, and the document is closed
     * afterwards either way.
     */
    private void processDocument(PDDocument pdfDocument) {
        try {
            extractPages(pdfDocument);
        } catch (Exception e) {
            logError(tag, "ko " + e);
            if (listener != null) {
                listener.onFailed(0, "Exception");
            }
        }
        closeDocument(pdfDocument);
    }

    private void handleDocument(PDDocument pdfDocument) {
        // The stop check runs before any page work, and this path closes the document itself
        // because processDocument, which would close it, is skipped.
        if (checkStop(0)) {
            closeDocument(pdfDocument);
            return;
        }
        if (pdfDocument != null) {
            processDocument(pdfDocument);
        } else {
            if (listener != null) listener.onFailed(0, "pdDocument not found");
        }
    }

    /**
     * The request's label doubles as the password, so a non-empty label selects the password path.
     * With null params nothing is reported at all.
     */
    @Override
    protected void execute() {
        if (params != null) {
            final File file = params.getFile();
            if (file != null) {
                final String password = params.getLabel();
                if (password != null && password.length() > 0) {
                    openDocument(file, password);
                } else {
                    openDocument(file);
                }
            } else {
                if (listener != null) listener.onFailed(0, "file not found");
            }
        }
    }

    /**
     * Clears only the context; documents are closed by the extraction path, not here.
     */
    @Override
    public void destroy() {
        context = null;
    }
}
