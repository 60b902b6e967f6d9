/*
 * Checks that a screen opened after the colour index and dark flag are written to the app's
 * preferences takes its theme primary colour from that index, and gives the OK button a state-list
 * background only when dark is on. openWith writes both preferences and then builds the activity,
 * and themeColour reads the resolved theme attribute back so it can be compared with a colour
 * resource.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import androidx.preference.PreferenceManager;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.InfoOffLineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The theme a screen opens with follows the colour and dark choices of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    /**
     * Both writes have to be in place before buildActivity(...).setup() creates the screen,
     * because the theme is chosen at creation.
     */
    private Activity openWith(boolean dark, int colour) {
        Context app = RuntimeEnvironment.getApplication();
        new AppPreferences(app, app.getResources()).setColorPrimaryIndex(colour);
        // commit() writes synchronously, so the dark flag is stored before the activity below is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.is_theme_dark_pref_key), dark).commit();
        return Robolectric.buildActivity(InfoOffLineActivity.class).setup().get();
    }

    private static int themeColour(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so data holds the final colour
        // int rather than a resource reference.
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void colourIndexAndDarkPickTheThemeAndDarkButtonsGetThePillBackground() {
        // The assertions pair index 6 with indigo500 and index 2 with red500; the dark case
        // expects the StateListDrawable background and the light case does not.
        Activity indigoDark = openWith(true, 6);
        assertEquals(indigoDark.getColor(R.color.indigo500), themeColour(indigoDark, androidx.appcompat.R.attr.colorPrimary));
        assertTrue(indigoDark.findViewById(R.id.btn_vt_settings_gral_ok).getBackground() instanceof StateListDrawable);

        Activity redLight = openWith(false, 2);
        assertEquals(redLight.getColor(R.color.red500), themeColour(redLight, androidx.appcompat.R.attr.colorPrimary));
        assertFalse(redLight.findViewById(R.id.btn_vt_settings_gral_ok).getBackground() instanceof StateListDrawable);
    }
}
