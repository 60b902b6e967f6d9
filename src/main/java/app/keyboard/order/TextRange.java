package app.keyboard.order;

/**
 * Text ranges for the keyboard keys that work on a word or a selection: a range is {start, end}
 * with start inclusive and end exclusive, clamped to the text.
 */
class TextRange {

    private TextRange() {}

    /**
     * The word around the cursor: from the whitespace before it to the whitespace after it. The
     * range is empty when the cursor stands between two whitespace characters. Null for null text.
     */
    static int[] getRange(String text, int cursor) {
        if (text == null) return null;
        int start = clamp(cursor, text.length());
        int end = start;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
        return new int[]{start, end};
    }

    /**
     * The selection from start to end, in either order; with no selection (start equal to end),
     * the word around the cursor.
     */
    static int[] getRange(String text, int start, int end) {
        if (text == null) return null;
        if (start == end) return getRange(text, start);
        int from = clamp(Math.min(start, end), text.length());
        int to = clamp(Math.max(start, end), text.length());
        return new int[]{from, to};
    }

    static String getRangeText(String text, int[] range) {
        if (range == null) return "";
        return getRangeText(text, range[0], range[1]);
    }

    static String getRangeText(String text, int start, int end) {
        if (text == null) return "";
        int from = clamp(Math.min(start, end), text.length());
        int to = clamp(Math.max(start, end), text.length());
        return text.substring(from, to);
    }

    /**
     * Each word gets an upper-case first letter and lower-case letters after it; whitespace is
     * kept as it is.
     */
    static String capitalizeText(String text) {
        if (text == null) return "";
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else {
                builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }
        return builder.toString();
    }

    private static int clamp(int position, int length) {
        return Math.max(0, Math.min(position, length));
    }
}
