/*
 * Robolectric tests for moving between screens: drawer items, the launcher start, Back, the
 * ask-before-leaving dialog and the update notice. setUp prepares the application, storage
 * permissions and shared preferences for each test. Screens are built from intents and the looper
 * is idled; follow then takes the intent the previous screen started and builds the target from
 * it. It checks that the target neither finishes nor starts another screen. Saving is checked by
 * reading the files in the app's external save folder. The update notice is found by its fragment
 * tag.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.GrabadoraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Switching between the main screens (drawer, recorder), leaving them (Back, "ask before leaving")
 * and the update notice shown on the first start after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSwitchingTest {

    private Application app;
    private SharedPreferences shared;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before each test, so saving the box's text can write
        // files.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        shared = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void mainScreen(String pref) {
        shared.edit().putString(app.getString(R.string.main_screen113_key), pref).commit();
    }

    /**
     * Starts from a launcher intent, so the start may hand over to the preferred main screen.
     */
    private VttvActivity launcherStart(String text) {
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.et_main)).setText(text);
        return activity;
    }

    /** Starts the screen that {@code from} asked for, with its intent, and checks that it stays. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Takes the intent the source screen started and rebuilds the target from exactly that
        // intent, so extras such as where the screen was opened from are kept.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.getSimpleName() + " stays", opened.isFinishing());
        assertNull(shadowOf(opened).getNextStartedActivity());
        return opened;
    }

    private static void pick(VttvActivity from, int item) {
        ((NavigationView) from.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    private <T extends Activity> T drawer(VttvActivity from, int item, Class<T> screen) {
        pick(from, item);
        ShadowLooper.idleMainLooper();
        // Each drawer switch finishes the current screen rather than stacking a new one on it.
        assertTrue(from.isFinishing());
        return follow(from, screen);
    }

    @Test
    public void drawerSwitchesOpenTheChosenScreenAndItStays() {
        mainScreen("MAIN_SCREEN_PREF_VTTV");
        drawer(launcherStart(""), R.id.nav_item_vttv_grabadora, GrabVttvActivity.class);
        // With VTTV preferred, a launcher start stays on the main screen, so the drawer switch can
        // be tested from it.
        drawer(launcherStart(""), R.id.nav_item_tv_plus, TvPlusActivity.class);

        mainScreen("MAIN_SCREEN_PREF_TV_PLUS");
        VttvActivity launcher = launcherStart("");
        // With TV_PLUS preferred, the launcher start itself hands over to TvPlusActivity.
        TvPlusActivity tvPlus = follow(launcher, TvPlusActivity.class);
        drawer(tvPlus, R.id.nav_item_vttv, VttvActivity.class);
    }

    @Test
    public void recorderGoesBackToTheScreenItWasOpenedFrom() {
        TvPlusActivity tvPlus = drawer(launcherStart(""), R.id.nav_item_tv_plus, TvPlusActivity.class);
        pick(tvPlus, R.id.nav_item_grabadora);
        Intent toRecorder = shadowOf(tvPlus).getNextStartedActivity();
        // The recorder is built from the intent TvPlus started, which is how it knows where to
        // return.
        GrabadoraActivity recorder = Robolectric.buildActivity(GrabadoraActivity.class, toRecorder).setup().get();

        recorder.onBackPressed();

        assertTrue(recorder.isFinishing());
        follow(recorder, TvPlusActivity.class);
    }

    @Test
    public void backWithAnEmptyBoxLeaves() {
        mainScreen("MAIN_SCREEN_PREF_VTTV_GRABADORA");
        // Not from the launcher, so the start itself does not switch to the preferred screen.
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, VttvActivity.class)).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // With nothing typed, Back asks nothing; it finishes and starts the preferred screen.
        assertEquals(GrabVttvActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private AlertDialog askBeforeLeaving(VttvActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // With text in the box, Back keeps the screen and shows the dialog instead.
        assertFalse(activity.isFinishing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> savedTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        // Reads every saved file as UTF-8; a missing folder gives null and so an empty list.
        File[] files = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved").listFiles();
        if (files != null) {
            for (File file : files) texts.add(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return texts;
    }

    @Test
    public void askBeforeLeavingExitLeavesWithoutSaving() throws Exception {
        VttvActivity activity = launcherStart("Unsaved words");

        // The neutral button leaves without saving anything.
        askBeforeLeaving(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(Collections.emptyList(), savedTexts());
    }

    @Test
    public void askBeforeLeavingSaveAndExitSavesThenLeaves() throws Exception {
        VttvActivity activity = launcherStart("Last words");

        askBeforeLeaving(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving finishes off the main thread, so this waits up to 200 rounds of 50 ms for a file
        // to appear.
        for (int i = 0; i < 200 && savedTexts().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(Collections.singletonList("Last words"), savedTexts());
        assertTrue(activity.isFinishing());
    }

    private void afterAnUpdate() {
        // Stored version 143 with the update-alert preference on; the screen compares these at
        // start.
        shared.edit().putInt("lastUpdate", 143)
                .putBoolean(app.getString(R.string.alert_update_version_preference_app_user_key), true).commit();
    }

    private static Dialog updateNotice(VttvActivity activity) {
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UpdateDialogFragment_tag");
        // Gives null when the fragment was never added, so the second start can be checked for no
        // notice.
        return notice == null ? null : notice.getDialog();
    }

    @Test
    public void updateNoticeShowsOnceOnTheFirstStartAfterAnUpdate() {
        afterAnUpdate();

        Dialog notice = updateNotice(launcherStart(""));

        assertNotNull(notice);
        assertTrue(notice.isShowing());
        // Showing the notice stores 144, so the next start shows none.
        assertEquals(144, shared.getInt("lastUpdate", 0));
        assertNull(updateNotice(launcherStart("")));
    }

    @Test
    public void updateNoticeIgnoresBackAndItsCancelLeavesTheScreen() {
        afterAnUpdate();
        VttvActivity activity = launcherStart("");
        AlertDialog notice = (AlertDialog) updateNotice(activity);

        // Back leaves the notice open.
        notice.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(notice.isShowing());

        // The positive button closes the notice and also finishes the screen.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(notice.isShowing());
        assertTrue(activity.isFinishing());
    }
}
