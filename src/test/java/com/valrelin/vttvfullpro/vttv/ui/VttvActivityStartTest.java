/*
 * Starts the main activity the way the home-screen launcher does, under Robolectric, and checks
 * what the first screen does. With the main-screen preference left unset, the activity stays open
 * with its text box, keyboard, mic and megaphone buttons, and starts nothing else. With the
 * preference set to either listed value, it starts that screen's activity and finishes itself.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrelin.vttvfullpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VttvActivityStartTest {

    /**
     * setup() runs the activity through create, start and resume; idling the main looper
     * afterwards runs whatever those steps posted before the checks look at the screen.
     */
    private VttvActivity startFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launcherStartShowsTextBoxKeyboardMicAndMegaphone() {
        VttvActivity activity = startFromLauncher();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.et_main) instanceof EditText);
        assertTrue(activity.findViewById(R.id.linear_keyboard_container).isShown());
        assertTrue(activity.findViewById(R.id.tv_keyboard_punto).isShown());
        assertTrue(activity.findViewById(R.id.fab_mic) instanceof FloatingActionButton);
        assertTrue(activity.findViewById(R.id.fab_megaphone_bottom) instanceof FloatingActionButton);
        // No started activity means the launcher start did not send the user on to another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launcherStartRoutesToTheMainScreenPreference() {
        Application app = RuntimeEnvironment.getApplication();
        String key = app.getString(R.string.main_screen113_key);
        // Each row pairs a stored preference value with the class name of the activity that value
        // must open.
        String[][] routes = {
                {"MAIN_SCREEN_PREF_TV_PLUS", TvPlusActivity.class.getName()},
                {"MAIN_SCREEN_PREF_VTTV_GRABADORA", GrabVttvActivity.class.getName()},
        };
        for (String[] route : routes) {
            // commit() writes synchronously, so the value is stored before the next launch reads
            // it; each pass overwrites the previous pass's value.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, route[0]).commit();

            VttvActivity activity = startFromLauncher();

            Intent next = shadowOf(activity).getNextStartedActivity();
            // The preference value is the assertion message, so a failure names the route that
            // broke.
            assertNotNull(route[0], next);
            assertEquals(route[1], next.getComponent().getClassName());
            assertTrue(route[0], activity.isFinishing());
        }
    }
}
