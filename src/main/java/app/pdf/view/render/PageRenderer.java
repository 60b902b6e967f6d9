/*
 * Binds one ImageView to a PdfRendererWrapper and a TouchZoomListener, and passes rendered bitmaps
 * and error messages from the wrapper on to a PageListener. The constructor creates both helpers
 * at once, so the PDF file is opened as soon as this object exists. destroy releases both helpers
 * and drops every reference, after which renderPage and the callbacks do nothing.
 */
package app.pdf.view.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import static app.preferences.UiUtils.logDebug;

import app.reader.model.ReadRequest;

class PageRenderer implements PdfRendererWrapper.RenderListener {
    private final String TAG = PageRenderer.class.getSimpleName();
    private PdfRendererWrapper renderer;
    /**
     * True from construction until destroy; renderPage checks it before using the wrapper.
     */
    private boolean active;
    private ImageView imageView;
    private TouchZoomListener touchListener;
    private PageListener listener;
    private Context context;

    PageRenderer(Context ctx, ImageView imageView, ReadRequest source, PageListener listener) {
        this.context = ctx;
        this.imageView = imageView;
        this.listener = listener;
        // Creating the touch listener also registers it on the image view, so dragging and
        // pinching work before any page is drawn.
        touchListener = new TouchZoomListener(context, imageView);
        active = true;
        // The wrapper opens the file in its constructor and reports open failures to this object's
        // onError, so they reach the listener at once.
        renderer = new PdfRendererWrapper(source, this);
    }

    /**
     * The touch listener is released first, and then the wrapper is closed. Closing also clears
     * the wrapper's own listener, so no bitmap or error arrives after this call.
     */
    void destroy() {
        logDebug(TAG, "destroy");
        if (touchListener != null) {
            touchListener.release();
        }
        touchListener = null;
        if (renderer != null) {
            renderer.close();
        }
        renderer = null;
        active = false;
        listener = null;
        imageView = null;
        context = null;
    }

    void renderPage(int pageNumber) {
        if (active && renderer != null)
            renderer.renderPage(pageNumber);
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        if (listener != null)
            listener.onBitmap(bitmap);
    }

    @Override
    public void onError(String msg) {
        if (listener != null)
            listener.onError(msg);
    }


    /**
     * Implemented by PdfViewController, which puts bitmaps into the image view and shows errors as
     * snack messages.
     */
    public interface PageListener {
        void onBitmap(Bitmap bitmap);

        void onError(String msg);
    }
}
