/*
 * Records one text change: its start offset, the text it replaced and the text it inserted.
 */
package com.valrelin.vttvfullpro.vttv.ui.undo;

final class EditEntry {
    final int start;
    final CharSequence before;
    final CharSequence after;

    EditEntry(int start, CharSequence before, CharSequence after) {
        this.start = start;
        this.before = before;
        this.after = after;
    }
}
