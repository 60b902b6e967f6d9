/*
 * Renders single PDF pages to bitmaps with the platform PdfRenderer, which needs API 21. The
 * constructor resolves the file path from the request and opens a read-only descriptor and the
 * renderer right away. renderPage then opens the requested page, closing the one opened before,
 * draws it into an ARGB_8888 bitmap of the page's size and hands the bitmap to the listener.
 * Errors are logged and passed to listener.onError as text. close releases the page, then the
 * renderer, then the descriptor, and drops the listener.
 */
package app.pdf.view.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import static app.preferences.UiUtils.logDebug;
import static app.preferences.UiUtils.logError;

import app.reader.model.ReadRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@TargetApi(21)
class PdfRendererWrapper {
    public interface RenderListener {
        void onBitmap(Bitmap bitmap);

        void onError(String msg);
    }

    private final String TAG = PdfRendererWrapper.class.getSimpleName();
    private RenderListener listener;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    /**
     * At most one page is open at a time; it stays open after drawing until the next openPage or
     * close.
     */
    private PdfRenderer.Page page;
    private final String filePath;

    PdfRendererWrapper(ReadRequest source, RenderListener listener) {
        this.listener = listener;
        filePath = resolvePath(source);
        openRenderer();
    }

    /**
     * A missing request or file is reported to the listener, and the method falls back to an empty
     * path.
     */
    private String resolvePath(ReadRequest source) {
        if (source != null) {
            final File file = source.getFile();
            if (file != null) {
                return file.getAbsolutePath();
            }
            if (listener != null)
                listener.onError("Opps! file null");
        } else if (listener != null) {
            listener.onError("Opps! task data null");
        }
        return "";
    }

    private void closePage() {
        try {
            if (page != null) {
                page.close();
            }
        } catch (Exception e) {
            logError(TAG, "ko " + e);
        }
    }

    private void openPage(int pageNumber) {
        // A null renderer means opening failed earlier, and that failure was already reported, so
        // the call is ignored.
        if (renderer == null) return;
        //The open page must be closed before opening a new one to render.
        closePage();
        try {
            // An out-of-range index throws here. The exception is logged, nothing is drawn and the
            // listener is not told, although the previous page has already been closed.
            page = renderer.openPage(pageNumber);
        } catch (Exception e) {
            logError(TAG, "ko " + e);
            return;
        }
        if (page != null) {
            drawPage();
        }
    }

    private void drawPage() {
        // The bitmap matches the page size in points, so a 612 x 792 page gives a 612 x 792 bitmap
        // using 612*792*4 = 1,938,816 bytes.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            try {
                // Null clip and null transform render the whole page scaled to fill the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                if (listener != null)
                    listener.onBitmap(bitmap);
            } catch (Exception e) {
                logError(TAG, "ko " + e);
            }
        }
    }

    /**
     * If the descriptor cannot be opened, the renderer stays null and every later renderPage
     * returns early.
     */
    private void openRenderer() {
        logDebug(TAG, "openParcelFileDescriptorAndInitNewPdfRendererWithFile");
        File file = new File(filePath);
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            logError(TAG, "ko " + e);
            if (listener != null)
                listener.onError("Error (file not founded)");
        }
        if (descriptor != null) {
            try {
                // PdfRenderer throws SecurityException for a document that needs a password, which
                // this path reports as an error.
                renderer = new PdfRenderer(descriptor);
            } catch (IOException e) {
                logError(TAG, "ko " + e);
                if (listener != null)
                    listener.onError("Error (PdfRenderer IOException)");
            } catch (SecurityException e) {
                logError(TAG, "ko " + e);
                if (listener != null)
                    listener.onError("Error (PdfRenderer SecurityException)");
            }
        }
    }

    /**
     * The page is closed first because PdfRenderer refuses to close while a page is open. The
     * renderer is closed before its descriptor. The references are nulled afterwards even if a
     * close threw.
     */
    void close() {
        logDebug(TAG, "destroy");
        closePage();
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            logError(TAG, "ko " + e);
        } catch (Exception e) {
            logError(TAG, "ko " + e);
        }
        renderer = null;
        descriptor = null;
        listener = null;
    }

    void renderPage(int pageNumber) {
        openPage(pageNumber);
    }
}
