/*
 * Computes the text offset the cursor would reach by moving one visual line down or up in an
 * EditText, keeping its column where the target line is long enough. Both public methods first
 * move a missing selection to offset 0. They then find the cursor's line from the EditText's
 * Layout and add the cursor's distance from that line's start to the start of the neighbouring
 * line. They return -1 when the EditText is null or the cursor's line cannot be found.
 */
package app.keyboard.order;

import android.text.Layout;
import android.text.Selection;
import android.widget.EditText;

class LineNavigator {

    /**
     * Gives -1 when there is no selection or the text has not been laid out yet.
     */
    private static int getCursorLine(EditText editText) {
        int lineCursor = -1;
        int cursorCurrentPosition = getSelectionStart(editText);
        Layout layout = editText.getLayout();
        if (cursorCurrentPosition != -1 && layout != null) {
            lineCursor = layout.getLineForOffset(cursorCurrentPosition);
        }
        return lineCursor;
    }

    static int getNextLineOffset(EditText editText) {
        if (editText == null) {
            return -1;
        }

        int cursorCurrentPosition = getCursorOffsetOrReset(editText);
        int currentLine = getCursorLine(editText);
        if (currentLine < 0) {
            return -1;
        }

        int beginningOfCurrentLine = -1;
        int beginningOfNextline = -1;
        int endOfNextLine = -1;
        Layout layout = editText.getLayout();
        if (layout != null) {
            beginningOfCurrentLine = layout.getLineStart(currentLine);
            currentLine++;
            if (currentLine < layout.getLineCount()) {
                beginningOfNextline = layout.getLineStart(currentLine);
                endOfNextLine = layout.getLineEnd(currentLine);
            }
        }

        // Example: the current line starts at 10 and the cursor is at 14, which is column 4; a
        // next line spanning 20 to 30 gives 24.
        int nextLineOffsetIndex = beginningOfNextline +
                (cursorCurrentPosition - beginningOfCurrentLine);

        // On a shorter line the result is pulled back to the offset just before that line's end,
        // or to the end of the text when that line is the last one.
        if (nextLineOffsetIndex >= endOfNextLine) {
            nextLineOffsetIndex = endOfNextLine == editText.length() ? endOfNextLine
                    : endOfNextLine - 1;
        }

        return nextLineOffsetIndex;
    }

    static int getPreviousLineOffset(EditText editText) {
        if (editText == null) {
            return -1;
        }

        int cursorCurrentPosition = getCursorOffsetOrReset(editText);
        int currentLine = getCursorLine(editText);
        if (currentLine < 0) {
            return -1;
        }

        int beginningOfCurrentLine = -1;
        int beginningOfPreviousline = -1;
        int endOfPreviousLine = -1;
        Layout layout = editText.getLayout();
        if (layout != null) {
            beginningOfCurrentLine = layout.getLineStart(currentLine);
            currentLine--;
            if (currentLine >= 0) {
                beginningOfPreviousline = layout.getLineStart(currentLine);
                endOfPreviousLine = layout.getLineEnd(currentLine);
            }
        }

        // Same column rule: with the cursor at 14 on a line starting at 10, and a previous line
        // spanning 0 to 8, the result is 4.
        int nextLineOffsetIndex = beginningOfPreviousline +
                (cursorCurrentPosition - beginningOfCurrentLine);

        // A shorter previous line clamps to one before its end offset; for a line spanning 0 to 3,
        // a result of 4 becomes 2.
        if (nextLineOffsetIndex >= endOfPreviousLine) {
            nextLineOffsetIndex = endOfPreviousLine - 1;
        }

        return nextLineOffsetIndex;
    }

    private static int getSelectionStart(EditText editText) {
        return Selection.getSelectionStart(editText.getText());
    }

    /**
     * With no selection, the cursor is placed at offset 0 and the view requests focus, so the move
     * starts from the top of the text.
     */
    private static int getCursorOffsetOrReset(EditText editText) {
        int cursorCurrentPosition = getSelectionStart(editText);
        if (cursorCurrentPosition < 0) {
            cursorCurrentPosition = 0;
            editText.setSelection(cursorCurrentPosition);
            editText.requestFocus();
        }
        return cursorCurrentPosition;
    }

}
