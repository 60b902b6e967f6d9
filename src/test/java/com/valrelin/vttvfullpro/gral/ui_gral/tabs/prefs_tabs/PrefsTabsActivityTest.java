/*
 * Opens the settings screen from the main screen's drawer and works its four preference tabs. Tabs
 * and dialog fragments are found among the fragment manager's fragments by type, and rows are
 * found by their key strings. List rows are changed through pick, which follows the list dialog's
 * order of asking the listener and then storing, and expects the value echoed in a toast. Effects
 * are read back through AppPreferences, the shadow's started intents and the finishing flag, since
 * theme and colour changes restart the screen.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.preferences.AppPreferences;
import app.ui.dialog.choice.UpdateDialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.d.grid.GridListFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.FileStorageActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.AppPrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.OthersPrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.TextToVoicePrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.VoiceToTextPrefsFragment;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's drawer as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTabsActivityTest {

    /**
     * Starts the main screen and selects the preferences drawer item, returning the intent it
     * recorded, so each test opens settings with a real launch intent.
     */
    private Intent intentFromDrawer() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        VttvActivity main = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_item_preferences, 0);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsTabsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Fragment> T tab(PrefsTabsActivity activity, Class<T> type) {
        // Searches the activity's top-level fragments, which hold the pager's tabs and any shown
        // dialog fragments; the first of the type wins, and none fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Preference pref(PreferenceFragmentCompat tab, int keyRes) {
        // Keys are string resources, resolved through the fragment's own resources.
        return tab.findPreference(tab.getString(keyRes));
    }

    /** What the list dialog does with the picked entry: ask the listener, then store. */
    private static void pick(Preference list, int entry) {
        ListPreference listPreference = (ListPreference) list;
        // entry indexes the stored values, not the shown words: index 1 of the scroll list is
        // stored as SCROLL_TOTAL.
        String value = listPreference.getEntryValues()[entry].toString();
        // setValue is skipped when the listener refuses the value, as the dialog would skip it.
        if (listPreference.callChangeListener(value)) listPreference.setValue(value);
        ShadowLooper.idleMainLooper();
        // Each list row handled this way echoes its new value in a toast.
        assertEquals(value, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fourTabsOpenAndTheLastTabIsReopened() {
        Intent intent = intentFromDrawer();
        ActivityController<PrefsTabsActivity> controller = Robolectric.buildActivity(PrefsTabsActivity.class, intent).setup();
        PrefsTabsActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout_gral);
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.app), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.others), tabs.getTabAt(3).getText().toString());
        assertNotNull(pref(tab(activity, OthersPrefsFragment.class), R.string.tipo_archivo_key));

        // Selecting a tab moves the pager to it.
        tabs.getTabAt(2).select();
        controller.pause().stop().destroy();
        // After the teardown the stored tab position is 2, the tab selected above.
        assertEquals(2, new AppPreferences(activity, activity.getResources()).getTapPosition());

        PrefsTabsActivity again = Robolectric.buildActivity(PrefsTabsActivity.class, intent).setup().get();
        // A new screen reads the stored position and opens its pager on that tab.
        assertEquals(2, ((ViewPager) again.findViewById(R.id.viewpager_gral)).getCurrentItem());
    }

    @Test
    public void appTabThemeColourEchoesAndAppInfo() {
        PrefsTabsActivity activity = Robolectric.buildActivity(PrefsTabsActivity.class, intentFromDrawer()).setup().get();
        AppPrefsFragment app = tab(activity, AppPrefsFragment.class);
        AppPreferences prefs = new AppPreferences(activity, activity.getResources());

        // Entry 1 of the main-screen list stores MAIN_SCREEN_PREF_TV_PLUS.
        pick(pref(app, R.string.main_screen113_key), 1);
        assertEquals("MAIN_SCREEN_PREF_TV_PLUS", prefs.getMainScreenPref());
        pick(pref(app, R.string.scroll_pref_key), 1);
        assertEquals("SCROLL_TOTAL", prefs.getScroll());

        pref(app, R.string.app_info_on_device_key).performClick();
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        // The app-info row opens the system details screen for this package through a package:
        // URI.
        assertEquals("package:" + activity.getPackageName(), appInfo.getDataString());

        // Clicking the switch row turns dark theme on, which restarts the screen.
        pref(app, R.string.is_theme_dark_pref_key).performClick();
        assertTrue(prefs.isThemeDark());
        assertRestarted(activity);
    }

    @Test
    public void colourPickedInTheGridIsSavedAndTheScreenRestarts() {
        PrefsTabsActivity activity = Robolectric.buildActivity(PrefsTabsActivity.class, intentFromDrawer()).setup().get();
        pref(tab(activity, AppPrefsFragment.class), R.string.color_primary_index_pref_key).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment grid = tab(activity, GridListFragment.class);
        RecyclerView recycler = grid.getDialog().findViewById(R.id.recycler_view_alone);
        // Dialog views get no layout here on their own; measuring and laying out at 1000 by 4000
        // pixels lets the recycler bind enough rows for child 5 to exist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 4000);

        // Child 5 is the sixth colour, and its index is stored as the string "5".
        recycler.getChildAt(5).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("5", new AppPreferences(activity, activity.getResources()).getColorPrimaryIndexPref());
        assertRestarted(activity);
    }

    @Test
    public void voiceSpeechAndOthersTabsStoreEchoStorageAndUpdateAlert() {
        PrefsTabsActivity activity = Robolectric.buildActivity(PrefsTabsActivity.class, intentFromDrawer()).setup().get();
        AppPreferences prefs = new AppPreferences(activity, activity.getResources());

        // Entry 2 of the results text size list stores 18.
        pick(pref(tab(activity, VoiceToTextPrefsFragment.class), R.string.text_size_results_pref_key), 2);
        assertEquals(18, prefs.getTextSizeResults());
        // Entry 3 of the speech rate list stores index 3.
        pick(pref(tab(activity, TextToVoicePrefsFragment.class), R.string.speech_rate_key), 3);
        assertEquals(3, prefs.getSpeechRateIndex());
        OthersPrefsFragment others = tab(activity, OthersPrefsFragment.class);
        // Entry 0 of the text box size list stores 12.
        pick(pref(others, R.string.text_box_text_size_key), 0);
        assertEquals(12f, prefs.getTextBoxTextSize(), 0f);

        pref(others, R.string.file_storage_key).performClick();
        assertEquals(FileStorageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The update alert row switches the alert on and shows the update dialog as a dialog
        // fragment.
        pref(others, R.string.alert_update_version_preference_app_user_key).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.isAlertUpdateVersion());
        assertTrue(tab(activity, UpdateDialogFragment.class).getDialog().isShowing());
    }

    /**
     * A restart both starts a new settings screen and finishes this one.
     */
    private static void assertRestarted(PrefsTabsActivity activity) {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsTabsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
