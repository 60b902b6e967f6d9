/*
 * Drives the real VttvActivity, launched like the home screen, and checks the dialogs it raises
 * when the edit box holds text. drawerItemWithText fills the box, runs a drawer item, drains the
 * main looper and returns the dialog now showing. press clicks a button and drains the looper
 * again. Screens the activity starts are read from its Robolectric shadow.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.AboutActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.PrefsTabsActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The editor's confirmation dialogs, raised by the main screen when there is text in the box. */
@RunWith(RobolectricTestRunner.class)
public class EditorDialogsTest {

    private VttvActivity activity;

    @Before
    public void startMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        // Runs the work posted during setup, so the dialogs found later belong to the test's own
        // actions.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog drawerItemWithText(int itemId, String text) {
        ((EditText) activity.findViewById(R.id.et_main)).setText(text);
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Runs the item's handler as a tap would, without opening the drawer.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        // The most recent dialog is taken to be the one the drawer item raised.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click's follow-up work, such as closing the dialog or starting a screen, runs before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void preferencesWithTextWrittenAskFirstThenOpen() {
        AlertDialog dialog = drawerItemWithText(R.id.nav_item_preferences, "some text");
        // No screen starts while the question is still open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.there_is_text_written),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The neutral button goes on to the preferences screen and closes the dialog.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(PrefsTabsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void textTooLongOffersTheChosenScreenInsteadOfOpeningIt() {
        // Ten characters at a time until the length exceeds 90000: the loop runs 9001 times and
        // stops at 90010 characters.
        StringBuilder text = new StringBuilder();
        while (text.length() <= 90000) text.append("word word ");
        AlertDialog dialog = drawerItemWithText(R.id.nav_item_about, text.toString());
        Button about = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // With text this long, the neutral button is labelled with the chosen screen, here About.
        assertEquals(activity.getString(R.string.about), about.getText().toString());

        press(dialog, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the chosen screen is started, the edit box is empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_main)).getText().toString());
    }

    @Test
    public void backWithTextWrittenAsksBeforeLeavingAndCancelKeepsTheText() {
        ((EditText) activity.findViewById(R.id.et_main)).setText("keep me");
        // Back with text in the box asks first, and the dialog's positive button saves and exits.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.save_and_exit),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        // The negative button closes the dialog and leaves the text in the box.
        assertEquals("keep me", ((EditText) activity.findViewById(R.id.et_main)).getText().toString());
    }
}
