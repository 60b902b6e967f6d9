/*
 * Holds one page's raw text and the lines it is split into, which the reader steps through.
 * fromText stores the text and splits it after each '.', '!' or '?'. Each mark stays on its
 * sentence and any following spaces start the next line, so the lines joined again equal the text.
 * That lets getLineOffset map a line number to a character offset.
 */
package app.reader.model;

import app.preferences.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class Page {

    private static final String TAG = Page.class.getSimpleName();

    private String text = "";

    private List<String> lines;

    public Page() {
        lines = new ArrayList<>();
    }

    public int getLineCount() {
        if (lines != null) return lines.size();
        return 0;
    }

    /**
     * An index outside the lines is caught and gives an empty string.
     */
    String getLine(int lineVisible) {
        if (lines != null) {
            try {
                return lines.get(lineVisible);
            } catch (Exception e) {
                UiUtils.logError(TAG, "ko getLine " + e);
            }
        }
        return "";
    }

    /**
     * Returns the page's own list, so changes made by a caller change the page.
     */
    public List<String> getLines() {
        if (lines != null) return lines;
        else return new ArrayList<>();
    }

    private void setLines(List<String> lines) {
        this.lines = lines;
    }

    public String getText() {
        if (text != null) return text;
        return "";
    }

    private void setText(String text) {
        this.text = text;
    }

    public static int getLineOffset(Page page, int currentLine) {
        int offset = 0;
        int line = 0;
        for (String s : page.getLines()) {
            if (line == currentLine) break;
            offset += s != null ? s.length() : 0;
            line++;
        }
        return offset;
    }

    public static Page fromText(String pageText) {
        Page page = new Page();
        page.setText(pageText);
        List<String> lines = splitSentences(pageText);
        page.setLines(lines);
        return page;
    }

    /**
     * Whitespace-only text is not blank here and still gets split.
     */
    private static boolean isBlank(String text) {
        return text == null || text.length() <= 0;
    }

    public static List<String> splitSentences(String text) {
        if (isBlank(text)) return new ArrayList<>();
        String[] chunks = null;
        try {
            chunks = text.split("(?<=[.!?])");
        } catch (PatternSyntaxException e) {
            chunks = new String[]{};
        }
        return toLineList(text, chunks);
    }

    /**
     * When the split yields no pieces, as "\n" does with splitLines, the whole text becomes one
     * line.
     */
    private static List<String> toLineList(String text, String[] chunks) {
        List<String> lineList = new ArrayList<>();
        if (chunks != null && chunks.length > 0) {
            Collections.addAll(lineList, chunks);
        } else {
            lineList.add(text);
        }
        if (!lineList.isEmpty()) {
            return lineList;
        } else {
            return new ArrayList<>();
        }
    }

    public static List<String> splitLines(String text) {
        if (isBlank(text)) return new ArrayList<>();
        String[] chunks = null;
        try {
            chunks = text.split("\\r?\\n");
        } catch (PatternSyntaxException e) {
            UiUtils.logError(TAG, "ko " + e);
            chunks = new String[]{};
        }
        return toLineList(text, chunks);
    }
}
