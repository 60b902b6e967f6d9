package com.valrelin.vttvfullpro.vttv.ui.navigation;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

/**
 * Controlador de la barra de paginación.
 * <p>
 * <ul>
 *   <li>Configura los botones de "página anterior" / "página siguiente" y el
 *       {@link SeekBar} de páginas (listeners incluidos).</li>
 *   <li>Muestra el indicador textual de página (p.ej. "Página 2 / 7").</li>
 *   <li>Muestra u oculta la barra y su SeekBar.</li>
 *   <li>Fija el máximo/progreso del SeekBar y libera los recursos.</li>
 * </ul>
 * <p>
 * Se comunica con la Activity mediante la interfaz {@link PageListener}:
 * <ul>
 *   <li>{@link PageListener#goToNextPage()} / {@link PageListener#goToPreviousPage()}
 *       — el usuario pulsó los botones.</li>
 *   <li>{@link PageListener#closePage(int)} — el usuario soltó el SeekBar, con
 *       la posición final.</li>
 * </ul>
 * <p>
 * Las vistas se buscan y cachean una sola vez en {@link #init()}.
 */
public class PageController implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    // =========================================================================
    // Callbacks
    // =========================================================================

    public interface PageListener {
        /** El usuario pulsó el botón de página anterior. */
        void goToPreviousPage();

        /** El usuario pulsó el botón de página siguiente. */
        void goToNextPage();

        /**
         * El usuario soltó el SeekBar en una posición concreta.
         *
         * @param page progreso final del SeekBar.
         */
        void closePage(int page);

        /** El usuario empezó a arrastrar el SeekBar. */
        void onSeekBarTouchStart();
    }

    // =========================================================================
    // Campos
    // =========================================================================

    private final String tag = PageController.class.getSimpleName();

    private Activity activity;
    private PageListener listener;

    // ── Vistas de la barra de paginación ─────────────────────────────────────
    private RelativeLayout pageBar;
    /**
     * Null until init(); every public setter checks its view, so calls made before init do
     * nothing.
     */
    private SeekBar seekBar;
    private TextView indexText;
    private TextView countText;

    private final String pageWord;

    // =========================================================================
    // ciclo de vida (public)
    // =========================================================================

    public PageController(Activity activity, PageListener listener) {

        this.activity = activity;
        this.listener = listener;
        // The Activity must be non-null here, where the page word is read once.
        pageWord = activity.getResources().getString(R.string.page);
    }

    // =========================================================================
    // vistas de la barra
    // =========================================================================

    /** Muestra u oculta el contenedor de botones y textos. */
    private void setBarVisible(boolean visible) {
        if (pageBar != null) {
            pageBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setSeekBarVisible(boolean visible) {
        if (seekBar != null) {
            seekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Cachea las vistas de la barra y asigna los listeners de botones y SeekBar. */
    private void bindViews() {
        // All lookups go through the Activity, so init() must run after its content view is set
        // and before release().
        pageBar = activity.findViewById(R.id.relative_page_btns_and_text);

        indexText = activity.findViewById(R.id.tv_page_index);
        countText = activity.findViewById(R.id.tv_page_count);

        ImageView ivBefore = activity.findViewById(R.id.iv_page_before);
        if (ivBefore != null) ivBefore.setOnClickListener(this);

        ImageView ivNext = activity.findViewById(R.id.iv_page_next);
        if (ivNext != null) ivNext.setOnClickListener(this);

        seekBar = activity.findViewById(R.id.seekbar_pages);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    // =========================================================================
    // API pública
    // =========================================================================

    /**
     * Busca las vistas de la barra en la Activity y asigna los listeners.
     */
    public void init() {
        bindViews();
    }

    /**
     * Muestra el total de páginas en el contador (" / N").
     */
    public void setPageCount(int pageCount) {
        if (countText != null) {
            // e.g. 7 gives " / 7"; the page word appears only in the index text.
            countText.setText(" / " + pageCount);
        }
    }

    /**
     * Muestra u oculta la barra y su SeekBar.
     */
    public void setVisible(boolean visible) {
        setBarVisible(visible);
        // Bar and SeekBar are toggled together; either may be missing and is then skipped.
        setSeekBarVisible(visible);
    }

    /**
     * Views are not cleared and still point here; with listener null, clicks and seeks are ignored
     * afterwards.
     */
    public void release() {
        listener = null;
        activity = null;
    }

    /** Página para el indicador: mostrada 1-based. */
    public void setCurrentPage(int currentPage) {
        if (indexText != null) {
            // currentPage is 0-based: 1 shows the page word followed by 2.
            indexText.setText(pageWord + " " + (currentPage + 1));
        }
    }

    /**
     * Muestra un marcador "..." en el indicador y en el contador mientras
     * no se conocen la página ni el total.
     */
    public void showLoading() {
        if (indexText != null) {
            indexText.setText(pageWord + " ...");
            // The count text changes only when the index text exists.
            if (countText != null) countText.setText(" / " + "...");
        }
    }

    /**
     * Fija el máximo del SeekBar (total de páginas - 1). Nunca negativo.
     */
    public void setMaxProgress(int max) {
        if (seekBar != null) {
            // Positions run 0..max-1, one per page; e.g. 7 pages give max 6, and 0 or 1 page both
            // give 0.
            int safeSeekMax = (max - 1) < 0 ? 0 : (max - 1);
            try {
                seekBar.setMax(safeSeekMax);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
    }

    /** Posiciona el SeekBar en la página actual (0-based). */
    public void setProgress(int progress) {
        if (seekBar != null) {
            try {
                // Expects a 0-based page, matching the range set by setMaxProgress.
                seekBar.setProgress(progress);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
    }

    // =========================================================================
    // Listeners de los botones
    // =========================================================================

    @Override
    public void onClick(View v) {
        // A null listener after release makes the buttons inert.
        if (v == null || listener == null) return;
        switch (v.getId()) {
            case R.id.iv_page_before:
                listener.goToPreviousPage();
                break;

            case R.id.iv_page_next:
                listener.goToNextPage();
                break;
        }

    }

    // =========================================================================
    // Listeners del SeekBar
    // =========================================================================

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Sin acciones durante el arrastre (se notifica solo al soltar)
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The start is reported immediately; the chosen page only when the drag ends, since
        // onProgressChanged does nothing.
        if (listener != null) listener.onSeekBarTouchStart();
    }

    /**
     * Al soltar, entrega la posición final al listener.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == null || listener == null) return;
        // The value is the 0-based progress, not the 1-based number shown by setCurrentPage.
        listener.closePage(seekBar.getProgress());
    }
}
