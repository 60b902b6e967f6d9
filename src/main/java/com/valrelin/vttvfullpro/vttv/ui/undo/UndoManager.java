package com.valrelin.vttvfullpro.vttv.ui.undo;

import android.text.Editable;
import android.text.Selection;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import app.preferences.UiUtils;

/**
 * Undo and redo for one EditText. The watcher and this manager share one history, so the edits the
 * watcher records are the ones undo and redo walk through.
 */
public class UndoManager {

    private final String tag = UndoManager.class.getSimpleName();

    // -------------------------------------------------------------------------
    // Interfaz de callbacks
    // -------------------------------------------------------------------------
    public interface UndoCallback {
        /** Se produjo una nueva edición en el campo de texto. */
        void onTextEdited();
        /** No quedan ediciones que deshacer o rehacer. */
        void onExhausted(int historyLimit);
        /** La operación se ignoró porque el watcher está desactivado. */
        void onBusy();
    }


    // ── Campos ───────────────────────────────────────────────────────────────
    private EditText editText;
    private UndoCallback listener;

    private EditHistory history;

    private UndoWatcher watcher;


    public UndoManager(EditText editText, UndoCallback listener) {
        this.editText = editText;
        this.listener = listener;

        history = new EditHistory();
        watcher = new UndoWatcher(history, this.listener);

        if (this.editText != null) {
            this.editText.addTextChangedListener(watcher);
        }

    }

    /**
     * Elimina todos los UnderlineSpan del texto.
     */
    private void removeUnderlines(Editable editable) {
        int len = editable.length();
        // Covers the whole text, not only the replaced range.
        UnderlineSpan[] spans = editable.getSpans(0, len, UnderlineSpan.class);
        for (UnderlineSpan span : spans) {
            try {
                editable.removeSpan(span);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
    }

    /**
     * Coloca el cursor justo al final del texto recién reemplazado.
     * <p>
     * @param insertedText texto que se acaba de insertar; se usa su longitud para
     *                     situar el cursor al final de lo insertado
     */
    private void placeCursor(Editable editable, int start, CharSequence insertedText) {
        // e.g. start 4 and inserted "ab" put the cursor at 6; a null inserted text leaves it at
        // start.
        int cursorPos = insertedText != null ? start + insertedText.length() : start;
        try {
            Selection.setSelection(editable, cursorPos);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    /**
     * Aplica el deshacer o rehacer desactivando el watcher temporalmente para
     * evitar que el cambio de texto se re-registre en el historial.
     * <p>
     * @return {@code true} si ocurrió un error y la operación debe abortarse.
     */
    private boolean replaceSilently(Editable editable, int start, int end,
                                    CharSequence insertedText) {
        try {
            // Set before replace so the watcher's before and on callbacks skip this change;
            // otherwise undoing would push a new entry and discard everything that could be
            // redone.
            watcher.setIgnoreChanges(true);
            editable.replace(start, end, insertedText);
            return false;
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
            return true;
        } finally {
            watcher.setIgnoreChanges(false);
        }
    }

    /**
     * Comprueba si el watcher está desactivado y, en ese caso, notifica al
     * listener y devuelve {@code true} para que el llamador aborte.
     */
    private boolean skipIfDisabled() {
        // While the watcher is disabled, undo and redo do nothing but call onBusy.
        if (watcher != null && !watcher.isEnabled()) {
            if (listener != null) listener.onBusy();
            return true;
        }
        return false;
    }

    /** Desconecta el TextWatcher del EditText sin liberar el resto de recursos. */
    private void detachWatcher() {
        if (editText != null && watcher != null) {
            editText.removeTextChangedListener(watcher);
        }
    }

    // =========================================================================
    // notificaciones de agotado
    // =========================================================================

    private void notifyRedoExhausted() {
        // Redo exhaustion always reports 0; undo exhaustion reports the history limit, which is -1
        // when unbounded.
        if (listener != null) listener.onExhausted(0);
    }

    private void notifyUndoExhausted() {
        if (history != null) {
            int limit = history.getLimit();
            if (listener != null) listener.onExhausted(limit);
        }
    }

    // =========================================================================
    // API pública
    // =========================================================================

    /** Borra todo el historial. */
    public void clear() {
        if (history != null) history.clear();
    }

    /** Activa o desactiva el watcher. */
    public void setEnabled(boolean enabled) {
        if (watcher != null) watcher.setEnabled(enabled);
    }

    /** Establece el tamaño máximo del historial (negativo = ilimitado). */
    public void setLimit(int limit) {
        // Negative means unbounded; zero or more trims the oldest entries at once.
        history.setLimit(limit);
    }

    /**
     * Libera todos los recursos del watcher y del historial.
     */
    public void release() {
        // Detach first: removing the listener needs the watcher reference that is nulled below.
        detachWatcher();
        if (watcher != null) {
            watcher.release();
        }
        watcher = null;
        history = null;
        listener = null;
        editText = null;
    }

    /**
     * Rehace la última edición deshecha en el campo de texto gestionado por este manager.
     */
    public void redo() {
        if (skipIfDisabled()) return;
        EditEntry redoEntry = history.redo();
        if (redoEntry == null) {
            notifyRedoExhausted();
            return;
        }
        Editable editable = editText.getEditableText();
        if (editable == null) return;

        // redoEntry.before → lo que hay ahora  (se elimina)
        // redoEntry.after  → lo que insertó la edición (se vuelve a poner)
        int start = redoEntry.start;
        // The text now holds before at start; e.g. start 4, before "ab", after "xyz": range 4..6
        // becomes "xyz" and the cursor ends at 7.
        int end   = start + (redoEntry.before != null ? redoEntry.before.length() : 0);
        // A true result means the replace threw; underlines and cursor are then left untouched.
        if (replaceSilently(editable, start, end, redoEntry.after)) return;
        removeUnderlines(editable);
        placeCursor(editable, start, redoEntry.after);
    }

    /**
     * Deshace la última edición.
     */
    public void undo() {
        if (skipIfDisabled()) return;
        EditEntry undoEntry = history.undo();
        if (undoEntry == null) {
            notifyUndoExhausted();
            return;
        }
        Editable editable = editText.getEditableText();
        if (editable == null) return;

        // undoEntry.after  → lo que hay ahora  (se elimina)
        // undoEntry.before → lo que había antes (se restaura)
        int start = undoEntry.start;
        // Mirror of redo: with start 4, after "xyz", before "ab", range 4..7 becomes "ab" and the
        // cursor ends at 6. A null side counts as empty.
        int end   = start + (undoEntry.after != null ? undoEntry.after.length() : 0);
        if (replaceSilently(editable, start, end, undoEntry.before)) return;
        removeUnderlines(editable);
        placeCursor(editable, start, undoEntry.before);
    }
}
