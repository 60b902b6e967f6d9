/*
 * Drives the text box's tool buttons through a launcher start of the main activity under
 * Robolectric and checks their effect on the text, the clipboard and the dialogs. Each test calls
 * start first, which fills the activity and textBox fields the other helpers use. tap, latestAlert
 * and press then click views or dialog buttons and idle the main looper, so that handlers and
 * dialogs posted to it have run before the assertions.
 */
package com.valrelin.vttvfullpro.vttv.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The text box's tool row on the main screen: copy, paste, delete all with its recovery, cursor
 * to end, delete word, and the long-press help that can hide a button (J-vttv-9).
 */
@RunWith(RobolectricTestRunner.class)
public class EditTextPanelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VttvActivity activity;
    private EditText textBox;

    /**
     * Replaces the whole text after the launch, so each test begins from exactly the string it
     * passes, including the empty one.
     */
    private void start(String text) {
        activity = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        textBox = activity.findViewById(R.id.et_main);
        textBox.setText(text);
    }

    private void tap(int buttonId) {
        activity.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so that a dialog shown from a posted task exists; returns null unless the newest
     * dialog is a showing AlertDialog, so a dismissed or other dialog counts as none.
     */
    private static AlertDialog latestAlert() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEUTRAL.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void copyAndPasteGoThroughTheClipboard() throws Exception {
        start("Copied words");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        tap(R.id.btn_copy_text);
        assertEquals("Copied words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copied text is also read as a book on a worker thread, which marks its first line.
        for (int i = 0; i < 400 && textBox.getText().getSpans(0, textBox.length(), ForegroundColorSpan.class).length == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }

        clipboard.setPrimaryClip(ClipData.newPlainText("text", " and more"));
        // Putting the cursor at the end makes the pasted " and more" land after "Copied words",
        // giving "Copied words and more".
        textBox.setSelection(textBox.length());
        ShadowLooper.idleMainLooper();
        tap(R.id.btn_paste_text);
        assertEquals("Copied words and more", textBox.getText().toString());
    }

    @Test
    public void deleteAllAsksFirstAndTheTextCanBeRecovered() {
        start("Words to delete");

        tap(R.id.btn_delete_all_text);
        AlertDialog confirm = latestAlert();
        assertNotNull(confirm);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", textBox.getText().toString());

        // The long-press help of the same button offers the last deleted text back.
        activity.findViewById(R.id.btn_delete_all_text).performLongClick();
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Words to delete", textBox.getText().toString());
    }

    @Test
    public void cursorToEndAndDeleteWord() {
        start("one two three");
        // From position 0, moving to the end must give 13, the length of "one two three".
        textBox.setSelection(0);

        tap(R.id.btn_cursor_to_end);
        assertEquals(textBox.length(), textBox.getSelectionStart());

        // Deleting the word before the cursor removes "three" but keeps the space before it,
        // leaving "one two ".
        tap(R.id.btn_delete_word_with_cursor);
        assertEquals("one two ", textBox.getText().toString());
    }

    @Test
    public void longPressExplainsTheButtonAndCanHideIt() {
        start("");
        View copy = activity.findViewById(R.id.btn_copy_text);

        copy.performLongClick();
        AlertDialog help = latestAlert();
        assertNotNull(help);
        // The positive button of the help dialog is the one that hides the long-pressed button.
        press(help, DialogInterface.BUTTON_POSITIVE);

        // Only the long-pressed button is hidden; its neighbour, paste, stays visible.
        assertFalse(copy.isShown());
        assertTrue(activity.findViewById(R.id.btn_paste_text).isShown());
    }
}
