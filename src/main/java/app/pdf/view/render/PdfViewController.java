/*
 * Drives a floating button that shows or hides an overlay image of the current PDF page inside the
 * host Activity's layout. Each tap switches between expanding, which creates the PageRenderer if
 * needed, asks the callback for the page number, renders it and shows the container, and
 * collapsing, which hides the views. pause discards the renderer, and resume rebuilds it and
 * renders again while the overlay is shown. Bitmaps arrive through onBitmap, and errors appear
 * through callback.showSnack. destroy tears down the renderer and views and drops the activity and
 * callback references.
 */
package app.pdf.view.render;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import static app.preferences.UiUtils.logDebug;

import app.reader.model.ReadRequest;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrelin.vttvfullpro.R;

public class PdfViewController implements PageRenderer.PageListener {
    public interface ViewCallback {
        void onToggled(boolean expanded);

        int getPageNumber();

        void setControlsVisible(boolean visible);

        void showSnack(String message);
    }

    private final String TAG = PdfViewController.class.getSimpleName();
    private final int inactiveTint;
    private final int activeTint;
    private int pageNumber = 0;
    /**
     * True means the overlay is hidden and the next tap will show it; toggle flips the value only
     * after acting on it.
     */
    private boolean expanded = true;
    /**
     * Set by the first tap; pause and resume do nothing before then.
     */
    private boolean active = false;
    private final ReadRequest pdfSource;
    private ViewCallback callback;
    private Activity activity;
    private Context appContext;
    private PageRenderer renderer;
    private RelativeLayout container;
    private ImageView imageView;
    private FloatingActionButton fab;

    public PdfViewController(Activity act, Context cxt, int activeTint,
                             int inactiveTint, ReadRequest source, ViewCallback callback)
    {
        this.activity = act;
        // The application context is kept rather than the activity itself and is passed to the
        // renderer and the touch detector.
        this.appContext = cxt.getApplicationContext();
        this.activeTint = activeTint;
        this.inactiveTint = inactiveTint;
        this.pdfSource = source;
        this.callback = callback;
        initViews();
    }

    private void setTint(int color) {
        if (fab != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * The renderer is created lazily. After pause nulls it, the next toggle or resume creates a
     * new one, which reopens the file.
     */
    private void ensureRenderer() {
        if (renderer == null) {
            renderer = new PageRenderer(appContext, imageView, pdfSource, this);
        }
    }

    private void initViews() {
        container = activity.findViewById(R.id.relative_container_iv);
        imageView = activity.findViewById(R.id.iv_main);
        fab = activity.findViewById(R.id.fab_pdf_renderer);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }
        showFab();
    }

    /**
     * Trace from the start, with expanded true: the first tap renders the page, shows the views,
     * calls onToggled(true) and sets expanded to false. The second tap collapses, calls
     * onToggled(false) and sets expanded back to true. So the callback always receives true when
     * the overlay has just been shown.
     */
    private void toggle() {
        active = true;
        if (expanded) {
            ensureRenderer();
            if (callback != null)
                pageNumber = callback.getPageNumber();
            renderPage(pageNumber);
            expand();
        } else {
            collapse();
        }
        if (callback != null)
            callback.onToggled(expanded);
        expanded = !expanded;
    }


    /**
     * Looks up the button again instead of using the field, and returns quietly once destroy has
     * cleared the activity.
     */
    private void hideFab() {
        if (activity == null) return;
        final FloatingActionButton fab = activity.findViewById(R.id.fab_pdf_renderer);
        if (fab != null) fab.setVisibility(View.INVISIBLE);
    }

    private void showFab() {
        if (activity == null) return;
        final FloatingActionButton fab = activity.findViewById(R.id.fab_pdf_renderer);
        if (fab != null) fab.setVisibility(View.VISIBLE);
    }

    private void hideViews() {
        if (container != null)
            container.setVisibility(View.GONE);
        if (imageView != null)
            imageView.setVisibility(View.GONE);
    }


    private void collapse() {
        setTint(inactiveTint);
        hideViews();
    }

    private void expand() {
        setTint(activeTint);
        if (container != null)
            container.setVisibility(View.VISIBLE);
        if (imageView != null)
            imageView.setVisibility(View.VISIBLE);
    }

    /**
     * onToggled(false) tells the host that the overlay is gone before the callback reference is
     * dropped.
     */
    public void destroy() {
        logDebug(TAG, "destroy");
        if (renderer != null) {
            renderer.destroy();
        }
        renderer = null;
        if (callback != null)
            callback.onToggled(false);
        hideFab();
        hideViews();
        active = false;
        callback = null;
        appContext = null;
        activity = null;
    }

    /**
     * Does nothing before the first tap or after pause, because no renderer exists then.
     */
    public void renderPage(int pageNumber) {
        if (renderer != null)
            renderer.renderPage(pageNumber);
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        if (imageView != null)
            imageView.setImageBitmap(bitmap);
    }

    /**
     * Acts only while the overlay is shown, which is when expanded is false after a tap. It
     * re-reads the page number because the host may have moved on during the pause.
     */
    public void resume() {
        if (active && !expanded) {
            ensureRenderer();
            if (callback != null)
                pageNumber = callback.getPageNumber();
            renderPage(pageNumber);
        }
    }

    /**
     * Leaves expanded unchanged so that resume knows whether to redraw.
     */
    public void pause() {
        if (active) {
            if (renderer != null) {
                renderer.destroy();
            }
            renderer = null;
        }
    }

    @Override
    public void onError(String msg) {
        if (callback != null)
            callback.showSnack(msg);
    }


    /**
     * Restores the button without hiding the overlay or changing expanded.
     */
    public void reset() {
        showFab();
        setTint(inactiveTint);
    }

    /**
     * Hides the button and overlay and asks the host to show its own controls again.
     */
    public void disable() {
        hideFab();
        hideViews();
        if (callback != null) {
            callback.setControlsVisible(true);
        }
    }
}
