/*
 * Each test starts the main screen fresh, opens a check-list dialog through its options-menu item,
 * and finds the dialog fragment by its class. It clicks rows by adapter position after forcing a
 * layout, then presses OK. The results are checked in AppPreferences and on the views' visibility.
 * In both lists the last row is a reset, which asks for confirmation in a further dialog.
 */
package app.keyboard.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.preferences.AppPreferences;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import common.base.app.core.features.keyboard.KeyboardOrderDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's two check-list dialogs: show/hide UI elements, and show/hide single keys of
 * the symbol keyboard; both opened from the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowElementsFragmentTest {

    /**
     * Replaced whenever startMainScreen runs, including the mid-test restart.
     */
    private VttvActivity activity;

    @Before
    public void startMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private DialogFragment open(int menuItemId, Class<? extends DialogFragment> type) {
        shadowOf(activity).clickMenuItem(menuItemId);
        ShadowLooper.idleMainLooper();
        // The first fragment of the requested class is used; if there is none, an error names the
        // type.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (DialogFragment) fragment;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(DialogFragment dialog) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view_alone);
        // The very tall size lets all rows, up to 30, be laid out, so that the last row also has a
        // view holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    private static void clickRow(DialogFragment dialog, int row) {
        list(dialog).findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void uncheckingTheSymbolKeyboardHidesItOnOk() {
        assertTrue(activity.findViewById(R.id.linear_keyboard_container).isShown());
        DialogFragment dialog = open(R.id.menu_item_show_elements_in_ui, ShowElementsFragment.class);
        // 18 rows, where row 0 toggles the symbol keyboard and row 17 is the reset.
        assertEquals(18, list(dialog).getAdapter().getItemCount());

        // Row 0 starts checked because the keyboard is shown; the click unchecks it.
        clickRow(dialog, 0);
        press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);

        assertFalse(new AppPreferences(activity, activity.getResources()).isShowMyKeyboard());
        // On OK the choice is saved and the keyboard row is hidden at once, with no restart.
        assertFalse(activity.findViewById(R.id.linear_keyboard_container).isShown());
    }

    @Test
    public void resetShowsTheHiddenSymbolKeyboardAgainAfterARestart() {
        DialogFragment dialog = open(R.id.menu_item_show_elements_in_ui, ShowElementsFragment.class);
        clickRow(dialog, 0);
        press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);

        // Clicking the reset row opens a confirmation dialog, which is the latest dialog and is
        // accepted with its positive button.
        clickRow(open(R.id.menu_item_show_elements_in_ui, ShowElementsFragment.class), 17);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The test checks the keyboard row only after a fresh start of the screen.
        startMainScreen();

        assertTrue(activity.findViewById(R.id.linear_keyboard_container).isShown());
    }

    @Test
    public void uncheckingAKeyHidesItAndResetShowsItAgain() {
        DialogFragment dialog = open(R.id.menu_item_show_elements_in_keyboard, KeyboardOrderDialog.class);
        // 30 rows; row 2 is the comma key and row 29 is the reset.
        assertEquals(30, list(dialog).getAdapter().getItemCount());

        clickRow(dialog, 2);
        press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // A hidden key is set to GONE, so it takes no space in the row.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_keyboard_coma).getVisibility());

        clickRow(open(R.id.menu_item_show_elements_in_keyboard, KeyboardOrderDialog.class), 29);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_keyboard_coma).getVisibility());
        // Confirming the reset also shows a toast with the reset-positions text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.reset_positions_keyboard)));
    }
}
