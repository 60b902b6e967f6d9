/*
 * Turns each change to a watched text field into an edit entry in the shared history, pairing the
 * text captured before the change with the text inserted by it, and tells the callback after every
 * change. Nothing is recorded while disabled or while ignoreChanges is set.
 */
package com.valrelin.vttvfullpro.vttv.ui.undo;

import android.text.Editable;
import android.text.TextWatcher;

import app.preferences.UiUtils;

final class UndoWatcher implements TextWatcher {

    private final String tag = UndoWatcher.class.getSimpleName();

    // texto eliminado y texto insertado en el último cambio
    private CharSequence removed;
    private CharSequence inserted;

    // Activo mientras se aplica un deshacer o rehacer, para que
    // ese cambio no se registre en el historial
    private boolean ignoreChanges = false;

    private EditHistory history;
    private UndoManager.UndoCallback listener;
    private boolean enabled;

    UndoWatcher(EditHistory history, UndoManager.UndoCallback listener) {
        this.history = history;
        this.listener = listener;
        this.enabled = true;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    void release() {
        this.listener = null;
        this.history = null;
    }

    void setIgnoreChanges(boolean ignoreChanges) {
        this.ignoreChanges = ignoreChanges;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs even when disabled or ignoring changes, so the callback also hears about undo and
        // redo replacements.
        UndoManager.UndoCallback listener = this.listener;
        if (listener != null) {
            listener.onTextEdited();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
        if (!enabled) return;
        if (ignoreChanges) return;
        try {
            // The count characters at start are about to be replaced; they are kept until
            // onTextChanged pairs them with the new text.
            removed = s.subSequence(start, start + count);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        if (!enabled) return;
        if (ignoreChanges) return;
        try {
            // After the change, the count new characters sit at start, e.g. typing "x" over a
            // one-character selection at offset 5 records one removed and one inserted character
            // at 5.
            inserted = s.subSequence(start, start + count);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
        EditHistory history = this.history;
        if (history != null) {
            history.push(new EditEntry(start, removed, inserted));
        }
    }
}
