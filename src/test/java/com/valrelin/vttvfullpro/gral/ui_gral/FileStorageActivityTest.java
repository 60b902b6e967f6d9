/*
 * Drives the storage chooser: the screen is started through FileStorageActivity.start from a bare
 * host activity, then a radio choice, a confirm and a cancel are clicked. An AppPreferences built
 * on the activity reads the stored choice after each step, and the confirmation row, the
 * current-choice label and the latest toast are checked. Picking a button only shows the
 * confirmation row; only OK writes the value, and Cancel puts the checked button back to the
 * stored one.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.preferences.AppPreferences;

import com.valrelin.vttvfullpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The storage chooser screen, started as the settings start it. */
@RunWith(RobolectricTestRunner.class)
public class FileStorageActivityTest {

    @Test
    public void aChosenStorageIsStoredOnlyAfterConfirmAndCancelPutsTheChoiceBack() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileStorageActivity.start(host);
        // Uses the exact intent start() sent, so any extras it sets reach the screen.
        Intent intent = shadowOf(host).getNextStartedActivity();
        FileStorageActivity activity = Robolectric.buildActivity(FileStorageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        AppPreferences prefs = new AppPreferences(activity, activity.getResources());
        RadioGroup choices = activity.findViewById(R.id.radio_group_file_storage);
        View confirmRow = activity.findViewById(R.id.linear_container_confirmation_btns);
        TextView current = activity.findViewById(R.id.tv_file_storage_actual_pref);

        // At least two buttons are needed, since indices 0 and 1 are clicked.
        assertTrue(choices.getChildCount() >= 2);
        // Button id 0 starts checked, in step with the stored value "0" read below.
        assertEquals(0, choices.getCheckedRadioButtonId());
        // The second button's label, which the current-choice label must show after confirming.
        String primary = ((RadioButton) choices.getChildAt(1)).getText().toString();

        ((RadioButton) choices.getChildAt(1)).performClick();
        assertEquals(View.VISIBLE, confirmRow.getVisibility());
        // Still "0": clicking a button alone stores nothing.
        assertEquals("0", prefs.getFileStoragePref());
        activity.findViewById(R.id.btn_ok_confirmation_change_file_storage_pref).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", prefs.getFileStoragePref());
        assertEquals(primary, current.getText().toString());
        assertEquals(activity.getString(R.string.exit_app_and_enter_again), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirmRow.getVisibility());

        ((RadioButton) choices.getChildAt(0)).performClick();
        activity.findViewById(R.id.btn_cancel_confirmation_change_file_storage_pref).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel checks button id 1 again, the stored choice, instead of the clicked first button.
        assertEquals(1, choices.getCheckedRadioButtonId());
        assertEquals("1", prefs.getFileStoragePref());
        assertEquals(activity.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
    }
}
