/*
 * Moves one colored span through a text box as consecutive pieces of text are appended, so each
 * piece is colored right after the previous one. Two offsets mark the range: appending extends the
 * end by the piece length, applies the span (or applies and selects it), then moves the start up
 * to the end. initFromPage places both offsets at a line's offset in a page, and subtractText
 * steps both back. The same span object is reused, so it is removed before each new range is set,
 * leaving one colored range at a time.
 */
package app.reader.span;

import android.text.style.ForegroundColorSpan;

import app.preferences.UiUtils;
import app.reader.model.Page;

import com.valrelin.vttvfullpro.vttv.ui.editor.TextBoxView;

public class SpanHighlighter {

    private final String logTag = SpanHighlighter.class.getSimpleName();

    private final ForegroundColorSpan spanColor;
    private final TextBoxView listener;
    private int startOffset;
    private int endOffset;
    private String currentText = "";

    public SpanHighlighter(ForegroundColorSpan spanColor, TextBoxView listener) {
        this.spanColor = spanColor;
        this.listener = listener;
        reset();
    }

    /**
     * Clearing first keeps a single range colored.
     */
    private void applySpanRange(int[] range) {
        if (spanColor != null) {
            clearSpan();
            if (listener != null) {
                listener.setSpan(spanColor, range);
            }
        } else {
            UiUtils.logError(logTag, "mSpanColor == null");
        }
    }

    private void updateSpanRange(int[] range) {
        clearSpan();
        if (listener != null) {
            listener.setSpanAndSelect(spanColor, range);
        }
    }

    private int lengthOf(String text) {
        if (text != null) {
            return text.length();
        }
        return 0;
    }

    public void clearSpan() {
        if (spanColor != null) {
            if (listener != null) {
                listener.removeSpan(spanColor);
            }
        } else {
            UiUtils.logError(logTag, "mSpanColor == null");
        }
    }

    /**
     * A null page leaves the offsets unchanged.
     */
    void initFromPage(Page page, int lineIndex) {
        if (page != null) {
            startOffset = Page.getLineOffset(page, lineIndex);
            endOffset = startOffset;
        } else {
            UiUtils.logDebug(logTag, "ko page null");
        }
    }

    /**
     * Example: after appending a 6-character piece from offset 40, both offsets are 46;
     * subtracting a 3-character text leaves both at 37.
     */
    void subtractText(String text) {
        // Moves both offsets back by the last and the given text lengths, never below zero
        startOffset -= lengthOf(currentText);
        startOffset -= lengthOf(text);
        if (startOffset < 0) {
            startOffset = 0;
        }
        endOffset -= lengthOf(currentText);
        endOffset -= lengthOf(text);
        if (endOffset < 0) {
            endOffset = 0;
        }
    }

    void reset() {
        startOffset = 0;
        endOffset = 0;
    }

    /**
     * Example: from offset 40, appending "Hello " colors [40, 46] and leaves both offsets at 46,
     * ready for the next piece; null is ignored and currentText is kept.
     */
    void appendAndApply(String text) {
        if (text == null) {
            return;
        }
        currentText = text;
        endOffset += lengthOf(currentText);
        applySpanRange(new int[]{startOffset, endOffset});
        startOffset = endOffset;
    }

    /**
     * Same arithmetic as appendAndApply, but the text box also selects the range.
     */
    void appendAndUpdate(String text) {
        if (text == null) {
            return;
        }
        currentText = text;
        endOffset += lengthOf(currentText);
        updateSpanRange(new int[]{startOffset, endOffset});
        startOffset = endOffset;
    }
}
