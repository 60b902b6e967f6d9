/*
 * Exercises UndoManager on a bare EditText. Edits to the text are recorded, undo and redo replay
 * them, the history limit keeps only the newest entries, and disabling stops recording. The
 * callback built in setUp stores every onExhausted limit in exhausted and counts onBusy calls in
 * busy, which the tests compare at the end.
 */
package com.valrelin.vttvfullpro.vttv.ui.undo;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UndoManagerTest {

    private final List<Integer> exhausted = new ArrayList<>();
    private int busy;
    private EditText editText;
    private UndoManager undo;

    @Before
    public void setUp() {
        editText = new EditText(RuntimeEnvironment.getApplication());
        undo = new UndoManager(editText, new UndoManager.UndoCallback() {
            @Override public void onTextEdited() { }
            @Override public void onExhausted(int historyLimit) { exhausted.add(historyLimit); }
            @Override public void onBusy() { busy++; }
        });
    }

    private String text() {
        return editText.getText().toString();
    }

    @Test
    public void undoAndRedoWalkTheEditsAndANewEditDropsWhatCouldBeRedone() {
        editText.append("hello");
        editText.getText().replace(0, 5, "bye");

        // Two edits are recorded: "" to "hello", then "hello" to "bye". The first undo restores
        // "hello" with the cursor at its end, 5, and the third undo finds nothing left.
        undo.undo();
        assertEquals("hello", text());
        assertEquals(5, editText.getSelectionStart());
        undo.undo();
        undo.undo();
        assertEquals("", text());

        undo.redo();
        undo.redo();
        assertEquals("bye", text());
        assertEquals(3, editText.getSelectionStart());
        undo.redo();

        undo.undo();
        // This edit, made after undoing "bye", discards that redo, so the last redo reports 0 and
        // the text stays "hello!".
        editText.append("!");
        undo.redo();
        assertEquals("hello!", text());
        // unbounded history reports -1 when undo runs out; redo always reports 0
        assertEquals(Arrays.asList(-1, 0, 0), exhausted);
    }

    @Test
    public void theHistoryKeepsOnlyTheNewestEditsUpToItsLimit() {
        undo.setLimit(2);
        // Three edits under a limit of 2 keep only the "b" and "c" edits, so undo stops at "a" and
        // reports 2.
        editText.append("a");
        editText.append("b");
        editText.append("c");
        undo.undo();
        undo.undo();
        undo.undo();
        assertEquals("a", text());

        undo.redo();
        undo.redo();
        // After redoing back to "abc", lowering the limit to 1 keeps only the "c" edit: one undo
        // gives "ab", and the next reports 1.
        undo.setLimit(1);
        undo.undo();
        undo.undo();
        assertEquals("ab", text());
        assertEquals(Arrays.asList(2, 1), exhausted);
    }

    @Test
    public void editsMadeWhileDisabledAreNotRecordedAndAFailedUndoLeavesRecordingOn() {
        editText.append("abc");
        undo.setEnabled(false);
        editText.getText().clear();
        // Undo while disabled calls onBusy instead of undoing, and the clear was never recorded.
        undo.undo();
        assertEquals(1, busy);

        undo.setEnabled(true);
        // the history still holds "abc" at 0..3, so this undo fails and changes nothing
        undo.undo();
        assertEquals("", text());
        editText.append("x");
        // Undoing "x" back to "" shows that recording stayed on after the failed undo.
        undo.undo();
        assertEquals("", text());
    }
}
