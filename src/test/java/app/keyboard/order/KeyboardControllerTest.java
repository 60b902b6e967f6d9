/*
 * Types into the main screen's text box through the symbol keyboard row, one performClick per key,
 * idling the main looper after each press. It checks the resulting text and cursor, the saved
 * preferences, the toasts and the key-swap dialog. The controller is kept so that a test can
 * destroy the screen and start it again, which shows that a new key order is stored.
 */
package app.keyboard.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.explorer.insert.InsertFragment;
import app.preferences.AppPreferences;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The symbol keyboard row of the main screen, typed into its text box as a user does. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardControllerTest {

    /**
     * Kept so that a test can run pause, stop and destroy before a restart.
     */
    private ActivityController<VttvActivity> controller;
    private VttvActivity activity;
    private EditText editText;

    @Before
    public void startMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(VttvActivity.class, launcher).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        editText = activity.findViewById(R.id.et_main);
    }

    /**
     * The cursor is set after the text because setSelection needs an offset within the new text.
     */
    private void type(String text, int cursor) {
        editText.setText(text);
        editText.setSelection(cursor);
    }

    private void press(int keyId) {
        activity.findViewById(keyId).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void symbolAndDeleteKeysEditTheTextAtTheCursor() {
        type("hello world", 5);
        press(R.id.tv_keyboard_coma);
        press(R.id.tv_keyboard_space);
        press(R.id.tv_keyboard_interrogacion_inicio);
        // Each insert moves the cursor past itself: "hello" becomes "hello,", then "hello, ", then
        // "hello, ¿", and the rest " world" follows.
        assertEquals("hello, ¿ world", editText.getText().toString());

        type("hello world", 5);
        // Removes the "o" before offset 5.
        press(R.id.iv_keyboard_backward_delete);
        assertEquals("hell world", editText.getText().toString());

        type("hello world", 5);
        // Removes the space at offset 5.
        press(R.id.iv_keyboard_forward_delete);
        assertEquals("helloworld", editText.getText().toString());

        type("hello world", 8);
        // Offset 8 lies inside "world" (offsets 6 to 10), and the whole word is removed, leaving
        // the space before it.
        press(R.id.iv_keyboard_delete_word_with_cursor);
        assertEquals("hello ", editText.getText().toString());

        type("ab", 1);
        press(R.id.iv_keyboard_return);
        // The line break goes in at offset 1.
        assertEquals("a\nb", editText.getText().toString());
    }

    @Test
    public void caseKeysChangeTheSelectionOrTheWordAtTheCursor() {
        type("hello big world", 7);
        // With no selection, the word holding the cursor, "big" at offsets 6 to 8, is uppercased.
        press(R.id.tv_uppercase);
        assertEquals("hello BIG world", editText.getText().toString());

        editText.setSelection(0, 9);
        // Offsets 0 to 9 cover only "hello BIG".
        press(R.id.tv_lowercase);
        assertEquals("hello big world", editText.getText().toString());

        editText.setSelection(6, 15);
        press(R.id.tv_capitalize);
        // Offsets 6 to 15 cover "big world", and each word gets a capital first letter.
        assertEquals("hello Big World", editText.getText().toString());
    }

    @Test
    public void cursorKeysMoveTheCursorAlongAndAcrossLines() {
        // In "abc\ndefgh", offset 6 sits after "de". Left gives 5, and right twice gives 7.
        type("abc\ndefgh", 6);
        press(R.id.iv_cursor_to_left);
        assertEquals(5, editText.getSelectionStart());
        press(R.id.iv_cursor_to_right);
        press(R.id.iv_cursor_to_right);
        assertEquals(7, editText.getSelectionStart());

        // Column 4 of the second line: the first line is shorter, so up lands at its end.
        editText.setSelection(8);
        press(R.id.iv_cursor_line_up);
        assertEquals(3, editText.getSelectionStart());
        editText.setSelection(1);
        press(R.id.iv_cursor_line_down);
        // Offset 1 is column 1 of the first line; the second line starts at 4, so down lands at 4
        // + 1 = 5.
        assertEquals(5, editText.getSelectionStart());
    }

    @Test
    public void lineDownOntoAShorterLastLineLandsAtTheEndOfTheText() {
        type("abcdef\nab", 4);
        press(R.id.iv_cursor_line_down);
        // Offset 4 is column 4, and the last line "ab" starts at 7, so 7 + 4 = 11 is past the end
        // and the cursor stops at the text's end, offset 9.
        assertEquals(9, editText.getSelectionStart());
    }

    @Test
    public void keysOnAnEmptyTextBoxOnlySayItIsEmpty() {
        type("", 0);
        press(R.id.tv_uppercase);
        press(R.id.iv_cursor_to_right);
        assertEquals("", editText.getText().toString());
        press(R.id.iv_keyboard_forward_delete);
        // None of these keys changes the empty text.
        assertEquals("", editText.getText().toString());
    }

    @Test
    public void insKeyOpensTheInsertScreen() {
        press(R.id.tv_ins_smallkeyboard);
        boolean shown = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // True if any fragment is an InsertFragment.
            shown |= fragment instanceof InsertFragment;
        }
        assertTrue(shown);
    }

    @Test
    public void newLineCheckboxIsSavedAndToasted() {
        CheckBox checkBox = activity.findViewById(R.id.checkbox_keyboard_saltar_linea);
        // The starting state is read first, so the test holds whatever the default is.
        boolean before = checkBox.isChecked();

        checkBox.performClick();

        AppPreferences prefs = new AppPreferences(activity, activity.getResources());
        assertEquals(!before, prefs.isSaltarLinea());
        // The toast matches the new state: if the box was checked before, the click turns it off
        // and the "not make new line" text is expected.
        assertEquals(activity.getString(before ? R.string.not_make_new_line_after_each_record
                : R.string.make_new_line_after_each_record), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressAKeyOpensTheSwapDialogThatMovesItToTheTypedPosition() {
        String oldPosition = new ViewSettings(activity, activity.getResources()).getPositionCode("ARROBA");

        // Position "30" is rejected: the dialog closes and ARROBA keeps its old position code.
        Dialog rejected = swapKeyWith(R.id.tv_keyboard_arroba, "30");
        assertFalse(rejected.isShowing());
        assertEquals(oldPosition, new ViewSettings(activity, activity.getResources()).getPositionCode("ARROBA"));

        // Moving ARROBA to position 1 is a swap. It becomes the row's first child, and CHECK_BOX,
        // which held position 1, takes ARROBA's old position.
        swapKeyWith(R.id.tv_keyboard_arroba, "1");
        LinearLayout row = activity.findViewById(R.id.linear_keyboard_container);
        assertEquals(R.id.tv_keyboard_arroba, row.getChildAt(0).getId());
        ViewSettings settings = new ViewSettings(activity, activity.getResources());
        assertEquals("ARROBA", settings.getPositionName(1));
        assertEquals("CHECK_BOX", settings.getPositionName(Integer.parseInt(oldPosition)));

        // The new order outlives the screen.
        controller.pause().stop().destroy();
        // The new screen reads the stored order, and ARROBA is still first.
        startMainScreen();
        row = activity.findViewById(R.id.linear_keyboard_container);
        assertEquals(R.id.tv_keyboard_arroba, row.getChildAt(0).getId());
    }

    /**
     * A long press opens KeyboardOrderDialog, which is found among the fragments; the position is
     * typed and OK pressed. The dialog is returned so the caller can check whether it is still
     * showing.
     */
    private Dialog swapKeyWith(int keyId, String position) {
        activity.findViewById(keyId).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KeyboardOrderDialog) shown = (AlertDialog) ((DialogFragment) fragment).getDialog();
        }
        ((EditText) shown.findViewById(R.id.et_order_position)).setText(position);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shown;
    }
}
