/*
 * Switches single settings rows and checks their effect on the main screen, which one controller
 * keeps across a test. openSettings builds the settings screen from the intent the drawer records,
 * and rows are found in the tabs by key. backToMain finishes settings and drives the main screen
 * through pause, stop, restart, start and resume so it reads the preferences again. Work whose
 * result may show up later, like saving or loading text, is waited for with idleUntil, and storage
 * permissions are granted in setUp for it.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import app.preferences.AppPreferences;
import app.ui.dialog.offline.OfflineInfoDialog;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.AppPrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.OthersPrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.TextToVoicePrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.VoiceToTextPrefsFragment;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Rows of the settings tabs for preferences the main screen reads: each is switched in its tab, and the main
 * screen shows the effect when the user comes back to it (or starts it again).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    private Application app;
    /**
     * Main screen controller; startMain replaces it, and backToMain cycles whichever one is
     * current.
     */
    private ActivityController<VttvActivity> main;
    /**
     * Set by the latest openSettings; pref and click read its fragments, so openSettings must run
     * first.
     */
    private PrefsTabsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the main screen's file saving and reading are not held back by a
        // permission request.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        startMain();
    }

    private VttvActivity startMain() {
        main = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    /** Opens the settings from the main screen's drawer. */
    private void openSettings() {
        VttvActivity activity = main.get();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.nav_item_preferences, 0);
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsTabsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(PrefsTabsActivity.class, intent).setup().get();
    }

    private void click(Class<? extends PreferenceFragmentCompat> tabType, int keyRes) {
        pref(tabType, keyRes).performClick();
    }

    private Preference pref(Class<? extends PreferenceFragmentCompat> tabType, int keyRes) {
        // The first fragment of the tab type is used.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (tabType.isInstance(fragment)) {
                PreferenceFragmentCompat tab = (PreferenceFragmentCompat) fragment;
                return tab.findPreference(tab.getString(keyRes));
            }
        }
        throw new AssertionError("no " + tabType.getSimpleName());
    }

    /** Leaves the settings for the main screen, which restarts itself where a change needs it. */
    private VttvActivity backToMain() {
        // Finishing does not return to the main screen by itself; its controller is driven back
        // through resume by hand.
        settings.finish();
        main.pause().stop().restart().start().resume();
        // The first idle also runs tasks due within 10 ms, such as a delayed restart; the second
        // flushes what they posted.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    private static EditText textBox(VttvActivity activity) {
        return activity.findViewById(R.id.et_main);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Polls at most 200 times, idling the looper and sleeping 50 ms each time, about 10
        // seconds in all; on timeout it returns quietly and the next assertion reports the
        // failure.
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static String savedText() throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved").listFiles();
        // Null when the saved folder is missing or empty; otherwise the first listed file's
        // content, read as UTF-8.
        return files == null || files.length == 0 ? null : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    @Test
    public void keepScreenOnKeepsTheMainScreenOnAndThenSaveOnPauseSavesTheText() throws Exception {
        openSettings();
        click(AppPrefsFragment.class, R.string.keep_screen_on_key);
        VttvActivity activity = backToMain();
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is tested with a mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Save on pause goes with keep screen on.
        openSettings();
        click(AppPrefsFragment.class, R.string.save_on_pause_key);
        activity = backToMain();
        textBox(activity).setText("Kept on pause");
        // Pausing starts the save; the file may appear only later, hence the polling.
        main.pause();
        idleUntil(() -> savedText() != null);
        assertEquals("Kept on pause", savedText());
    }

    @Test
    public void audioManagerHelpTakesTheAudioFocus() {
        openSettings();
        click(AppPrefsFragment.class, R.string.audio_manager_help_key);
        backToMain();

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void openLastFileRowReopensTheLastFileOnTheNextLauncherStart() throws Exception {
        File last = new File(app.getFilesDir(), "last.txt");
        // The file and its stored path exist before the row is switched, so the next launcher
        // start has a file to open.
        Files.write(last.toPath(), "Yesterday's words".getBytes("UTF-8"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.last_file_opened_path_key), last.getAbsolutePath()).commit();
        openSettings();
        click(AppPrefsFragment.class, R.string.open_last_file_on_create_key);
        settings.finish();

        // A new main screen, not the old controller cycled, is the start that reopens the file.
        VttvActivity activity = startMain();
        idleUntil(() -> textBox(activity).length() > 0);
        // Compared trimmed, so whitespace added around the text on loading does not matter.
        assertEquals("Yesterday's words", textBox(activity).getText().toString().trim());
    }

    @Test
    public void offlineAlertRowSwitchesOffTheOfflineAlert() {
        openSettings();
        click(AppPrefsFragment.class, R.string.alert_off_line_key);
        backToMain();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline only for the start below, where the alert would appear had the row not turned it
        // off.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VttvActivity activity = startMain();
        // The alert is a dialog fragment here, so none of the fragments may be one.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof OfflineInfoDialog);
        }
    }

    @Test
    public void muteRowsRestartTheMainScreenWithTheVolumeObserver() {
        openSettings();
        click(VoiceToTextPrefsFragment.class, R.string.mute_sound_key);
        click(VoiceToTextPrefsFragment.class, R.string.mute_sound_extra_key);
        backToMain();

        // After the mute rows the main screen has a content observer on system settings, which
        // holds the volume values.
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void longClickAndKeyboardRowsApplyInPlace() {
        VttvActivity activity = main.get();
        // Defaults before the change: the keyboard opens on focus and the text box has no
        // long-click listener.
        assertTrue(textBox(activity).getShowSoftInputOnFocus());
        assertFalse(textBox(activity).hasOnLongClickListeners());
        textBox(activity).setText("My words");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.alert_exit_key), false).commit();

        openSettings();
        click(TextToVoicePrefsFragment.class, R.string.play_on_long_click_key);
        click(OthersPrefsFragment.class, R.string.open_keyboard_click_key);
        // The same instance comes back, so these two rows apply without restarting the main
        // screen.
        assertEquals(activity, backToMain());

        assertFalse(textBox(activity).getShowSoftInputOnFocus());
        assertTrue(textBox(activity).hasOnLongClickListeners());
        // the change is told in a message, which is never typed into the text box
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.modifying_preference_)));
        // The text typed before the trip to settings is left as it was.
        assertEquals("My words", textBox(activity).getText().toString());
    }

    @Test
    public void scrollListShowsWordsAndTotalPickedInItsDialogGivesTheScrollingTextBox() {
        openSettings();
        Preference scroll = pref(AppPrefsFragment.class, R.string.scroll_pref_key);
        // The summary shows the entry word, not the stored value.
        assertEquals("Partial", scroll.getSummary().toString());
        scroll.performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Total", list.getAdapter().getItem(1).toString());
        // Clicks item 1 of the dialog's list as a tap would, with position and id both 1, which
        // picks Total.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("Total", scroll.getSummary().toString());
        assertEquals("SCROLL_TOTAL", new AppPreferences(app, app.getResources()).getScroll());
        // With total scrolling the main screen holds the scrolling text box container.
        assertNotNull(backToMain().findViewById(R.id.container_scroll_edit_text_staff));
    }
}
