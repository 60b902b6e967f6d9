package com.valrelin.vttvfullpro.vttv.ui.navigation;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

/**
 * Controller de la barra de líneas (primera / anterior / siguiente y SeekBar).
 * <p>
 * <b>Lazy inflation</b>: el layout de Lines está en un {@code ViewStub}
 * (R.id.view_stub_lines) y este controller lo infla y configura la primera vez
 * que se muestra. La visibilidad guardada por el usuario se lee de
 * {@link AppPreferences}.
 * <p>
 * La acción de navegar a una línea NO vive aquí: este controller solo comunica
 * las intenciones del usuario mediante {@link LinesListener}.
 */
public class LinesController implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    // =========================================================================
    // callbacks
    // =========================================================================

    public interface LinesListener {
        /** El usuario pulsó el botón de línea anterior. */
        void onPreviousLine();

        /** El usuario pulsó el botón de ir a la primera línea. */
        void onFirstLine();

        /** El usuario pulsó el botón de línea siguiente. */
        void onNextLine();

        /**
         * El usuario soltó el SeekBar tras arrastrarlo.
         *
         * @param progress posición final en que se soltó
         */
        void onSeekStopped(int progress);

        /** El usuario empezó a arrastrar el SeekBar. */
        void onSeekBarTouchStart();
    }

    // =========================================================================
    // Campos
    // =========================================================================

    private final String tag = LinesController.class.getSimpleName();

    /** Referencia para poder inflar el ViewStub. */
    private Activity activity;

    /**
     * Cleared by release; every notification checks it, so clicks after release are ignored.
     */
    private LinesListener listener;

    /** Lee y guarda la preferencia de mostrar la barra de líneas. */
    private AppPreferences model;

    /** true una vez inflado el layout (para inflarlo solo la primera vez). */
    private boolean inflated = false;

    // ── Estado recibido (se aplica cuando el layout ya exista) ──
    private int maxLines;
    /**
     * Stored even before inflation; inflateStub pushes them into the views on the first inflate.
     */
    private int progress;
    private CharSequence text;

    // ── Vistas del layout (null hasta inflar) ────────────────────────────────
    private LinearLayout container;
    private TextView indicator;
    private SeekBar seekBar;

    /**
     * Nothing is looked up or inflated here; views stay null until the bar is first shown.
     */
    public LinesController(Activity activity,
                           AppPreferences model,
                           LinesListener listener) {
        this.activity = activity;
        this.model    = model;
        this.listener = listener;
    }

    // =========================================================================
    // Lazy inflation
    // =========================================================================

    /** Asegura que el layout de Lines está inflado (solo la primera vez). */
    private void ensureInflated() {
        // The flag is set only after a successful inflate, so a failed or skipped attempt is
        // retried the next time the bar is shown.
        if (inflated) return;
        inflateStub();
    }

    /** Infla el ViewStub e inicializa las vistas y listeners. */
    private void inflateStub() {
        if (activity == null) return;
        // After a successful inflate the stub is removed from the hierarchy, so this lookup would
        // then return null; the inflated flag keeps this path from being reached again.
        ViewStub stub = activity.findViewById(R.id.view_stub_lines);
        if (stub == null) return;
        final View inflatedView;
        try {
            inflatedView = stub.inflate();
            inflated = true;
            UiUtils.logDebug(tag, "OK inflate stub Lines");
        } catch (Exception e) {
            UiUtils.logError(tag, "error inflate stub Lines " + e);
            UiUtils.showToast(activity, "error inflate stub Lines");
            return;
        }
        if (inflatedView == null) return;

        // Views are bound before applyMax and refresh, which only act on non-null views.
        bindViews(inflatedView);
        applyMax();
        refresh();
    }

    /** Busca las vistas dentro del contenedor inflado y asigna listeners. */
    private void bindViews(View v) {
        // Any id missing from the layout leaves its view null; later code checks each one before
        // use.
        container = v.findViewById(R.id.lines_staff_container);
        indicator = v.findViewById(R.id.tv_lines_chivato);

        ImageView ivStart = v.findViewById(R.id.iv_lines_start);
        if (ivStart != null) ivStart.setOnClickListener(this); // primera línea

        ImageView ivBefore = v.findViewById(R.id.iv_lines_before);
        if (ivBefore != null) ivBefore.setOnClickListener(this); // línea anterior

        ImageView ivNext = v.findViewById(R.id.iv_lines_next);
        if (ivNext != null) ivNext.setOnClickListener(this); // línea siguiente

        seekBar = v.findViewById(R.id.seekbar_lines);
        if (seekBar != null) seekBar.setOnSeekBarChangeListener(this);

        ImageView ivClose = v.findViewById(R.id.iv_close_lines);
        if (ivClose != null) ivClose.setOnClickListener(this); // cerrar la barra de Lines
    }

    /** Aplica la visibilidad al contenedor si ya está inflado. */
    private void setContainerVisible(boolean visible) {
        // Before inflation there is no container, so visibility calls are ignored rather than
        // queued; syncVisibility or setVisible(true) inflates first.
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Actualiza el indicador y el SeekBar con el estado actual (si ya hay vistas). */
    private void refresh() {
        updateIndicator();
        if (seekBar != null) applyProgressToSeekBar();
    }

    // =========================================================================
    // acciones seguras (solo si el listener sigue vivo)
    // =========================================================================

    private void firePrevious()  { if (listener != null) listener.onPreviousLine(); }
    private void fireNext()      { if (listener != null) listener.onNextLine(); }
    private void fireStart()     { if (listener != null) listener.onFirstLine(); }

    // =========================================================================
    // helpers seekbar / indicador
    // =========================================================================

    /** Aplica el máximo de líneas a la barra (solo si ya hay vistas). */
    private void applyMax() { if (seekBar != null) applyMaxToSeekBar(); }

    // setMax con try/catch
    private void applyMaxToSeekBar() {
        UiUtils.logDebug(tag, "setMaxInSeekBarLinesTryCatch");
        try {
            seekBar.setMax(maxLines);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    // setProgress con try/catch
    private void applyProgressToSeekBar() {
        UiUtils.logDebug(tag, "setProgressInBarLinesTryCatch");
        try {
            seekBar.setProgress(progress);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    /** Actualiza el indicador con el valor guardado (solo si ya hay vista). */
    private void updateIndicator() {
        // Blank text leaves the previous indicator text in place.
        if (!FileNames.isBlank(text) && indicator != null) {
            indicator.setText(text);
        }
    }

    // =========================================================================
    // ciclo de vida
    // =========================================================================

    /** Libera las referencias a la Activity, al modelo y al listener. */
    public void release() {
        // Views keep their listeners pointing here; with listener null, button presses and seeks
        // are then ignored, while close still hides the container.
        listener = null;
        model    = null;
        activity = null;
    }

    // =========================================================================
    // API pública
    // =========================================================================

    /**
     * Fija el máximo de la SeekBar.
     * Si el layout aún no está inflado, queda guardado y se aplica al inflar.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        // The value is always stored but pushed to the bar now only if it is visible; otherwise
        // only the first inflation applies it.
        if (seekBar != null && seekBar.getVisibility() == View.VISIBLE) {
            applyMaxToSeekBar();
        }
    }

    /**
     * Guarda el texto del indicador y la posición de la SeekBar; los aplica ya
     * si las vistas existen, si no al inflar.
     */
    public void setContent(String text, int progress) {
        this.text = text;
        this.progress = progress;
        // The indicator updates whenever its view exists, but progress only reaches a visible bar;
        // a hidden bar keeps its old position.
        updateIndicator();
        if (seekBar != null && seekBar.getVisibility() == View.VISIBLE) {
            applyProgressToSeekBar();
        }
    }

    /**
     * Muestra u oculta la barra de líneas de forma programática.
     * Al mostrar, infla el layout si hace falta; al ocultar solo hace GONE.
     */
    public void setVisible(boolean visible) {
        // Hiding never inflates; before inflation the container is null and hiding does nothing.
        if (visible) ensureInflated();
        setContainerVisible(visible);
    }

    /**
     * Muestra u oculta la barra de líneas según la preferencia del usuario,
     * inflándola si hace falta.
     */
    public void syncVisibility() {
        // Null after release, so syncing then changes nothing.
        if (model == null) return;
        boolean visible = model.isShowSeekbarLines();
        if (visible) ensureInflated();
        setContainerVisible(visible);
    }

    /** Oculta el contenedor. */
    public void hide() {
        setContainerVisible(false);
    }

    // =========================================================================
    // Implementación de View.OnClickListener
    // =========================================================================

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {

            case R.id.iv_lines_before:
                firePrevious();
                break;

            case R.id.iv_lines_next:
                fireNext();
                break;

            case R.id.iv_lines_start:
                fireStart();
                break;

            case R.id.iv_close_lines:
                // Oculta la barra y guarda la preferencia de no mostrarla
                if (model != null) model.setShowSeekbarLines(false);
                setContainerVisible(false);
                break;
        }
    }

    // =========================================================================
    // Implementación de OnSeekBarChangeListener
    // =========================================================================

    /** Progreso durante el arrastre — no se usa. */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // intencionalmente vacío: solo se notifica en onStopTrackingTouch
    }

    /** El usuario empezó a arrastrar: notifica al listener. */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The start of a drag is reported at once; the final position only in onStopTrackingTouch.
        if (listener != null) listener.onSeekBarTouchStart();
    }

    /**
     * El usuario soltó el SeekBar tras arrastrarlo.
     * Entrega la posición final al listener.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == null || listener == null) return;
        // Reports the bar's own progress, in 0..maxLines once the max was applied.
        listener.onSeekStopped(seekBar.getProgress());
    }
}
