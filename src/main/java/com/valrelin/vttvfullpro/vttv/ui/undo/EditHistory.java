/*
 * Keeps edit entries in order with a cursor, position: entries before it can be undone, entries
 * from it onward can be redone.
 */
package com.valrelin.vttvfullpro.vttv.ui.undo;

import java.util.LinkedList;

final class EditHistory {

    private int position = 0;
    /**
     * A negative value means unlimited; with a limit of 0, every push is dropped at once.
     */
    private int limit = -1;
    private final LinkedList<EditEntry> entries;

    EditHistory() {
        entries = new LinkedList<>();
    }

    private void trimToLimit() {
        while (entries.size() > limit) {
            entries.removeFirst();
            // Dropping the oldest entry shifts the cursor down by one, e.g. four entries at
            // position 4 with limit 3 leave three entries at position 3.
            position--;
        }
        if (position < 0) position = 0;
    }

    void clear() {
        position = 0;
        entries.clear();
    }

    void setLimit(int limit) {
        this.limit = limit;
        if (this.limit >= 0) {
            trimToLimit();
        }
    }

    void push(EditEntry entry) {
        // una edición nueva descarta lo que se podía rehacer
        while (entries.size() > position) {
            entries.removeLast();
        }
        entries.add(entry);
        position++;
        if (limit >= 0) {
            trimToLimit();
        }
    }

    int getLimit() {
        return limit;
    }

    EditEntry redo() {
        if (position >= entries.size()) return null;
        EditEntry entry = entries.get(position);
        position++;
        return entry;
    }

    EditEntry undo() {
        if (position == 0) return null;
        position--;
        return entries.get(position);
    }
}
