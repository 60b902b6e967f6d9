package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.valrelin.vttvfullpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The text and recorder screen: bracketed player notes and their removal (J-vttv-4).
 */
@RunWith(RobolectricTestRunner.class)
public class GrabVttvActivityTest {

    @Test
    public void removeBracketsDropsEveryPlayerNote() {
        // The screen stays open when it is the main screen (otherwise a start without a file
        // hands on to the preferred one).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.main_screen113_key),
                        "MAIN_SCREEN_PREF_VTTV_GRABADORA").commit();
        GrabVttvActivity activity = Robolectric.buildActivity(GrabVttvActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GrabVttvActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        EditText textBox = activity.findViewById(R.id.et_main);

        textBox.setText("Dictated words");
        activity.showMessage3("00:12");
        activity.showMessage3("00:30");
        assertEquals("Dictated words [00:12] [00:30]", textBox.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_remove_brackets);
        assertEquals("Dictated words", textBox.getText().toString());

        // A note at the very start goes too, and so do the ones after it.
        textBox.setText("[00:01] first [00:05] second");
        shadowOf(activity).clickMenuItem(R.id.menu_item_remove_brackets);
        assertEquals(" first second", textBox.getText().toString());
    }
}
