/*
 * Robolectric tests drive VttvActivity, started as the launcher activity or with intents and
 * extras. They tap drawer items through the NavigationView menu and options items through the
 * toolbar menu or `clickMenuItem`, and run lifecycle steps through the ActivityController. They
 * check the next started intent, `isFinishing`, dialogs, toasts, stored preferences and files
 * under the app's external storage folders. The `controller` field holds the controller of the
 * activity started last, and both `start` and `startWith` replace it. `setUp` grants storage
 * permissions and turns `alert_exit_key` off, so leaving the screen starts the next one without a
 * confirmation dialog; tests that need the dialog turn it back on.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.AboutActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.GrabadoraActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.InfoOffLineActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.InfoTabsActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.PrefsTabsActivity;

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

import app.preferences.AppPreferences;
import app.ui.dialog.offline.OfflineInfoDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main screen (VTTV): launch intents, drawer, options menu, saving and sharing, dialogs, return from the
 * preferences (J-vttv-2, 6, 7, 14..20).
 */
@RunWith(RobolectricTestRunner.class)
public class VttvActivityJobsTest {

    private Application app;
    /**
     * Replaced by every `start` and `startWith`, so lifecycle calls always act on the activity
     * created last.
     */
    private ActivityController<VttvActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        // No "ask before leaving" page unless a test wants it.
        putBoolean(R.string.alert_exit_key, false);
    }

    private void putBoolean(int keyRes, boolean value) {
        // `commit` writes synchronously, so an activity started or resumed right after reads the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyRes), value).commit();
    }

    private AppPreferences prefs() {
        return new AppPreferences(app, app.getResources());
    }

    private VttvActivity start(String text) {
        controller = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Posted start-up work runs before the text is put in the box.
        ShadowLooper.idleMainLooper();
        VttvActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_main)).setText(text);
        return activity;
    }

    private static Intent nav(VttvActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        // `getNextStartedActivity` removes the intent it returns, so each call sees only what this
        // item started, or null when it started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        // Null for no intent and for implicit intents without a component, such as the exit case
        // in the drawer test.
        return intent != null && intent.getComponent() != null ? intent.getComponent().getClassName() : null;
    }

    @Test
    public void drawerOpensInfoAboutPreferencesAndOfflineScreens() {
        VttvActivity activity = start("");

        assertEquals(InfoTabsActivity.class.getName(), className(nav(activity, R.id.nav_item_info)));
        assertEquals(AboutActivity.class.getName(), className(nav(activity, R.id.nav_item_about)));
        assertEquals(PrefsTabsActivity.class.getName(), className(nav(activity, R.id.nav_item_preferences)));
        assertEquals(InfoOffLineActivity.class.getName(), className(nav(activity, R.id.nav_item_info_off_line)));
        // Versions opens a dialog instead of an activity, so no intent is expected and the
        // dialog's title is checked.
        assertNull(nav(activity, R.id.nav_item_versions));
        assertEquals(app.getString(R.string.versions), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerSwitchesScreensAndExits() {
        // Each row pairs a drawer item with the class it should start; null for exit means nothing
        // is started. Every item finishes the screen, so each row starts a new one.
        Object[][] switches = {
                {R.id.nav_item_tv_plus, TvPlusActivity.class.getName()},
                {R.id.nav_item_vttv_grabadora, GrabVttvActivity.class.getName()},
                {R.id.nav_item_vttv, VttvActivity.class.getName()},
                {R.id.nav_item_exit, null},
        };
        for (Object[] item : switches) {
            VttvActivity activity = start("");
            assertEquals(item[1], className(nav(activity, (Integer) item[0])));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void drawerAddsTheTextToTheCalendar() {
        VttvActivity activity = start("Dentist at five");

        Intent calendar = nav(activity, R.id.nav_item_add_to_calendar);

        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Dentist at five", calendar.getStringExtra("title"));
        long begin = calendar.getLongExtra("beginTime", 0);
        // The event lasts one hour: 60 × 60 × 1000 = 3,600,000 ms between beginTime and endTime.
        assertEquals(60 * 60 * 1000L, calendar.getLongExtra("endTime", 0) - begin);
    }

    @Test
    public void emptyTextBoxStopsTheTextActions() {
        VttvActivity activity = start("");
        // With an empty box, each of these three actions starts nothing and shows the
        // `text_box_is_empty` toast.
        int[] items = {R.id.nav_item_share_text, R.id.nav_item_share_voice, R.id.nav_item_save_voice};
        for (int item : items) {
            ShadowToast.reset();
            assertNull(nav(activity, item));
            assertEquals(app.getString(R.string.text_box_is_empty), ShadowToast.getTextOfLatestToast());
        }
    }

    private static File appFolder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/" + name);
    }

    private List<String> savedTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        // Reads every file in the saved folder; the list is empty when the folder does not exist.
        File[] files = appFolder("saved").listFiles();
        if (files != null) {
            for (File file : files) texts.add(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return texts;
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms, running main-looper tasks each time; a timeout is left to
        // the assertion that follows.
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static AlertDialog latestAlert() {
        // Running the looper first lets a dialog posted by the preceding click appear before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void saveTextMenuWritesTheTextBoxToAFile() throws Exception {
        VttvActivity activity = start("Words to keep");

        shadowOf(activity).clickMenuItem(R.id.menu_item_save_text);
        idleUntil(() -> savedTexts().contains("Words to keep"));

        // Exactly one saved file whose content is the box text.
        assertEquals(Collections.singletonList("Words to keep"), savedTexts());
    }

    @Test
    public void shareTextOpensTheChooserAndShareVoicePreparesTheAudioFile() throws Exception {
        VttvActivity activity = start("Read this aloud");

        Intent chooser = nav(activity, R.id.nav_item_share_text);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Read this aloud", send.getStringExtra(Intent.EXTRA_TEXT));

        // Share voice: the text goes to the speech engine to be written to an audio file in the
        // shared folder (the engine itself is the device's).
        nav(activity, R.id.nav_item_share_voice);
        // Share voice leaves exactly one .mp3 file in the shared folder.
        String[] shared = appFolder("shared").list();
        assertEquals(1, shared.length);
        assertTrue(shared[0], shared[0].endsWith(".mp3"));
    }

    /** The options menu as the toolbar shows it, after any rebuild the screen asked for. */
    private static Menu optionsMenu(VttvActivity activity) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void select(VttvActivity activity, int itemId) {
        optionsMenu(activity).performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openFileShowsTheFileListAndGetContentThePicker() {
        VttvActivity activity = start("");

        shadowOf(activity).clickMenuItem(R.id.menu_item_open_file);
        Intent explorer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity", className(explorer));
        // The extra names the screen the explorer was opened from.
        assertEquals("VttvActivity", explorer.getStringExtra("PARAM_CLASS_FROM_MAIN"));

        shadowOf(activity).clickMenuItem(R.id.menu_item_get_content);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
    }

    @Test
    public void openFileWithoutStoragePermissionExplainsItFirst() {
        // Overrides the grant from `setUp`. With storage denied, the open-file item shows an alert
        // and starts nothing.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        VttvActivity activity = start("");

        shadowOf(activity).clickMenuItem(R.id.menu_item_open_file);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(latestAlert());
    }

    @Test
    public void checkableMenuItemsStoreTheirPreferenceAndKeepTheirState() {
        VttvActivity activity = start("");
        Menu menu = optionsMenu(activity);
        // Defaults: the SAF item unchecked and play-on-change-position checked.
        assertFalse(menu.findItem(R.id.menu_item_saf).isChecked());
        assertTrue(menu.findItem(R.id.menu_item_play_on_change_position).isChecked());

        select(activity, R.id.menu_item_saf);
        select(activity, R.id.menu_item_play_on_change_position);
        select(activity, R.id.menu_item_save_in_same_file);

        assertTrue(prefs().isSafVisible());
        assertTrue(activity.findViewById(R.id._saf_view_container).isShown());
        assertFalse(prefs().isSpeakTtsOnChangePosition());
        assertTrue(prefs().isSaveInSameFile());
        // The menu is built again on every invalidate: it shows the stored state, and a second tap
        // turns the SAF panel off.
        menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.menu_item_saf).isChecked());
        assertFalse(menu.findItem(R.id.menu_item_play_on_change_position).isChecked());
        select(activity, R.id.menu_item_saf);
        assertFalse(prefs().isSafVisible());
        assertFalse(activity.findViewById(R.id._saf_view_container).isShown());
    }

    @Test
    public void recorderMenuOpensTheRecorderAndAsksFirstWhenTextWouldBeLeft() {
        VttvActivity activity = start("Unsaved words");

        // With `alert_exit_key` off, the recorder starts at once, with the origin extra, and the
        // main screen finishes.
        shadowOf(activity).clickMenuItem(R.id.menu_item_grabadora);
        Intent recorder = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrabadoraActivity.class.getName(), className(recorder));
        assertEquals("VttvActivity", recorder.getStringExtra("PARAM_CLASS_FROM_MAIN"));
        assertTrue(activity.isFinishing());

        // With the alert on and text in the box, leaving first shows a dialog; its neutral button
        // then starts the recorder.
        putBoolean(R.string.alert_exit_key, true);
        activity = start("Unsaved words");
        shadowOf(activity).clickMenuItem(R.id.menu_item_grabadora);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog ask = latestAlert();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(GrabadoraActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void tooLongTextOffersToMoveBeforeLeaving() {
        // A text of 90001 'a' characters makes leaving via About show a dialog instead of starting
        // About. The neutral button then starts About and empties the box.
        char[] words = new char[90001];
        Arrays.fill(words, 'a');
        VttvActivity activity = start(new String(words));

        assertNull(nav(activity, R.id.nav_item_about));
        AlertDialog tooLong = latestAlert();
        assertNotNull(tooLong);
        tooLong.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(AboutActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_main)).getText().toString());
    }

    @Test
    public void returnFromPreferencesFollowsTheChangedPreferences() {
        VttvActivity activity = start("");
        // Nothing changed: the same screen goes on.
        assertEquals(PrefsTabsActivity.class.getName(), className(nav(activity, R.id.nav_item_preferences)));
        // Simulates coming back from the preferences screen.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // A theme change needs the screen rebuilt.
        nav(activity, R.id.nav_item_preferences);
        putBoolean(R.string.is_theme_dark_pref_key, true);
        controller.pause().stop().restart().start().resume();
        // Runs only the tasks due within 10 ms. The assertion accepts any sign of a rebuild: the
        // activity destroyed, finishing, or replaced in the controller.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isDestroyed() || activity.isFinishing() || controller.get() != activity);

        // Another main screen: it is opened in place of this one.
        activity = start("");
        nav(activity, R.id.nav_item_preferences);
        // Choosing TV+ as the main screen makes `restart` alone start TvPlusActivity and finish
        // this screen, before `start` or `resume` run.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.main_screen113_key), "MAIN_SCREEN_PREF_TV_PLUS").commit();
        controller.pause().stop().restart();
        assertEquals(TvPlusActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineStartWarns() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline; start-up then adds an OfflineInfoDialog
        // fragment.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VttvActivity activity = start("");
        boolean warned = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            warned |= fragment instanceof OfflineInfoDialog;
        }
        assertTrue(warned);
    }

    private VttvActivity startWith(Intent intent) throws Exception {
        // `setClass` keeps the intent's action, data and extras while targeting VttvActivity.
        controller = Robolectric.buildActivity(VttvActivity.class, intent.setClass(app, VttvActivity.class)).setup();
        VttvActivity activity = controller.get();
        EditText textBox = activity.findViewById(R.id.et_main);
        // Handling the intent may finish the activity or load text asynchronously, so polling
        // stops at whichever comes first.
        idleUntil(() -> activity.isFinishing() || textBox == null || textBox.length() > 0);
        return activity;
    }

    @Test
    public void killFlagAndTileCloseAndADocumentIsHandedOnToTvPlus() throws Exception {
        // "Exit app" sends the kill flag: the screen closes at once.
        VttvActivity activity = startWith(new Intent().putExtra("PARAM_IS_KILL", true));
        assertTrue(activity.isFinishing());

        // A document other than a small text file is handed on to TV+ with its path.
        File pdf = new File(app.getFilesDir(), "manual.pdf");
        // A three-byte file named .pdf. It is not opened here but passed to TV+ with the same
        // path, and this screen finishes.
        Files.write(pdf.toPath(), new byte[]{1, 2, 3});
        activity = startWith(new Intent().putExtra("PARAM_ABSOLUTE_PATH_SELECTED", pdf.getAbsolutePath()));
        Intent tvPlus = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvPlusActivity.class.getName(), className(tvPlus));
        assertEquals(pdf.getAbsolutePath(), tvPlus.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED"));
        assertTrue(activity.isFinishing());

        // The quick-settings tile over a running app goes back to it; as the first screen it stays.
        for (boolean taskRoot : new boolean[]{false, true}) {
            controller = Robolectric.buildActivity(VttvActivity.class, new Intent(app, VttvActivity.class)
                    .putExtra("PARAM_FROM_MY_TILE_SERVICE", true));
            // Set before `setup` so creation sees it. When the screen is not the task root it
            // finishes; as the root it stays.
            shadowOf(controller.get()).setIsTaskRoot(taskRoot);
            controller.setup();
            assertEquals(!taskRoot, controller.get().isFinishing());
        }
    }

    @Test
    public void sharedTextAndTextFilesAreLoadedIntoTheTextBox() throws Exception {
        // Shared text lands in the text box; a viewed text file is opened into it.
        VttvActivity activity;
        // Text sent with ACTION_SEND lands in the box.
        activity = startWith(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words"));
        assertEquals("Shared words", ((EditText) activity.findViewById(R.id.et_main)).getText().toString());
        File txt = new File(app.getFilesDir(), "letter.txt");
        Files.write(txt.toPath(), "Dear reader".getBytes("UTF-8"));
        // A file Uri viewed as text/plain; the box is trimmed before comparing, so trailing
        // whitespace from loading does not matter.
        activity = startWith(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(txt), "text/plain"));
        assertFalse(activity.isFinishing());
        assertEquals("Dear reader", ((EditText) activity.findViewById(R.id.et_main)).getText().toString().trim());

        // A small text file chosen elsewhere opens here; so does the last file, from the notification.
        File note = new File(app.getFilesDir(), "note.txt");
        Files.write(note.toPath(), "Small note".getBytes("UTF-8"));
        activity = startWith(new Intent().putExtra("PARAM_ABSOLUTE_PATH_SELECTED", note.getAbsolutePath()));
        assertFalse(activity.isFinishing());
        assertEquals("Small note", ((EditText) activity.findViewById(R.id.et_main)).getText().toString().trim());
        // With open-last-file on and the last path set to letter.txt, a start from the
        // notification loads "Dear reader".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.open_last_file_on_create_key), true)
                .putString(app.getString(R.string.last_file_opened_path_key), txt.getAbsolutePath()).commit();
        activity = startWith(new Intent().putExtra("PARAM_FROM_NOTIFICATION", true));
        assertEquals("Dear reader", ((EditText) activity.findViewById(R.id.et_main)).getText().toString().trim());
    }
}
