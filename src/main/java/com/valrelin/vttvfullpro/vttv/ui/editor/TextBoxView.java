package com.valrelin.vttvfullpro.vttv.ui.editor;

import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

/**
 * Contract for the editor's text box: text access, selection, foreground-color spans, cursor
 * position, edit state and messages.
 */
public interface TextBoxView {

    // METHODS FOR THE TEXT BOX DEL VIEW

    void setEditEnabled(boolean value);

    /**
     * The selection array holds a start and an end offset.
     */
    void setSpan(ForegroundColorSpan span, int[] selection);

    void removeSpan(ForegroundColorSpan span);

    void setSpanAndSelect(ForegroundColorSpan span, int[] range);

    String getText();

    EditText getEditText();

    int getSelectionStart();

    int getSelectionEnd();

    void clearText();

    void resetState();

    void setCursorPosition(int position);

    void showMessage4(String message);

    void setSelectionRange(int start, int length);

    Editable getEditable();
}
