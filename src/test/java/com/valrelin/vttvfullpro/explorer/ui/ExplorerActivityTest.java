/*
 * Drives the explorer activity under Robolectric on a small tree under the storage root, checking
 * what the list rows, breadcrumbs, menus, dialogs, toasts, preferences and started intents show
 * after user actions. Each test opens the screen through start(), which launches it the way a host
 * activity would. After each action the main looper is idled, and AsyncTask work runs inline, so
 * loads and file operations have finished before the next assertion. rows() and row() read the
 * current tab's list after forcing a layout, and dialog-based steps are found through their
 * fragment tags or the latest shown dialog.
 */
package com.valrelin.vttvfullpro.explorer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.explorer.ExplorerFragment;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file explorer screen, started as the app starts it, on a folder tree under the storage root. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerActivityTest {

    /**
     * The "saved" folder that tab 0 lists; tests reach the other lists' folders as its siblings
     * through getParentFile().
     */
    private File saved;

    @Before
    public void makeTree() throws Exception {
        // Runs AsyncTask bodies on the calling thread, so idling the main looper is enough for
        // their results to be delivered.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        saved = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved");
        // mkdirs also creates "notes", giving the tree saved/notes/deep, saved/notes/inner.txt,
        // saved/b.txt and saved/a.txt.
        assertTrue(new File(saved, "notes/deep").mkdirs());
        assertTrue(new File(saved, "notes/inner.txt").createNewFile());
        assertTrue(new File(saved, "b.txt").createNewFile());
        assertTrue(new File(saved, "a.txt").createNewFile());
        // b.txt gets the later modification time; the default listing expected later puts b.txt
        // above a.txt, and the name-ascending sort test reverses the pair.
        assertTrue(new File(saved, "a.txt").setLastModified(1_000_000L));
        assertTrue(new File(saved, "b.txt").setLastModified(2_000_000L));
    }

    /**
     * Starts a plain host activity, lets ExplorerActivity.startExplorer build its launch intent
     * with the caller name and tab, then builds the explorer from that exact intent and idles the
     * looper so its first list is loaded.
     */
    public static ExplorerActivity start(int tab) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ExplorerActivity.startExplorer(host, "VttvActivity", tab);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ExplorerActivity activity = Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView list(ExplorerActivity activity) {
        // Finds the fragment of the tab the view pager shows by matching its TAB_INDEX_ARG
        // argument.
        int tab = ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewpager_gral)).getCurrentItem();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExplorerFragment && f.getArguments().getInt("TAB_INDEX_ARG") == tab) {
                RecyclerView rv = f.getView().findViewById(R.id.recycler_explorer);
                // Without an explicit measure and layout the RecyclerView has no child views, and
                // getChildCount would be 0; the 2000-pixel height leaves room for every row of
                // these small trees.
                rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 480, 2000);
                return rv;
            }
        }
        throw new AssertionError("no list for tab " + tab);
    }

    /**
     * Names of the rows in on-screen order; only rows laid out within the measured height are
     * seen.
     */
    private static List<String> rows(ExplorerActivity activity) {
        RecyclerView rv = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_my_item_name)).getText().toString());
        }
        return names;
    }

    public static View row(ExplorerActivity activity, String name) {
        RecyclerView rv = list(activity);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.tv_my_item_name)).getText().toString())) return child;
        }
        // The failure message lists the rows actually present, to show what the screen held
        // instead.
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    private List<String> crumbs(ExplorerActivity activity) {
        LinearLayout strip = activity.findViewById(R.id.linear_explorer_container_for_scroll);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Each breadcrumb's text has the "❯" separator removed and is trimmed, leaving only
            // the folder name.
            names.add(((TextView) strip.getChildAt(i)).getText().toString().replace("❯", "").trim());
        }
        return names;
    }

    /**
     * Idling after the click lets any work the click posted run before the caller checks the
     * screen.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails the test if no dialog has been shown; the cast assumes the AppCompat AlertDialog type.
     */
    private AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    @Test
    public void opensTheTabFolderFoldersFirstAndWalksDownUpBackAndHome() {
        // Folders come first, then files: "notes" leads, followed by b.txt and a.txt.
        ExplorerActivity activity = start(0);

        assertEquals(Arrays.asList("notes", "b.txt", "a.txt"), rows(activity));
        click(row(activity, "notes"));
        assertEquals(Arrays.asList("deep", "inner.txt"), rows(activity));
        click(row(activity, "deep"));
        // After going down twice the breadcrumb strip holds one entry per level below the root.
        assertEquals(Arrays.asList("notes", "deep"), crumbs(activity));

        // The crumb view found with id 0 is the first one, "notes"; tapping it shows that folder
        // and drops the later crumb.
        click(activity.findViewById(R.id.linear_explorer_container_for_scroll).findViewById(0));
        assertEquals(Arrays.asList("deep", "inner.txt"), rows(activity));
        assertEquals(Arrays.asList("notes"), crumbs(activity));

        // Up goes to the parent (the root), and back then returns to the folder shown before it
        // ("notes").
        shadowOf(activity).clickMenuItem(R.id.menu_item_file_up);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("notes", "b.txt", "a.txt"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_item_file_back);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("deep", "inner.txt"), rows(activity));

        // The home view returns to the root and clears the breadcrumbs.
        click(activity.findViewById(R.id.tv_home_explorer));
        assertEquals(Arrays.asList("notes", "b.txt", "a.txt"), rows(activity));
        assertTrue(crumbs(activity).isEmpty());
    }

    @Test
    public void backAfterABreadcrumbTapReturnsToTheFolderLeft() throws Exception {
        // Gives "deep" a file of its own, so its listing can be told apart from the others.
        assertTrue(new File(saved, "notes/deep/x.txt").createNewFile());
        ExplorerActivity activity = start(0);
        click(row(activity, "notes"));
        click(row(activity, "deep"));

        click(activity.findViewById(R.id.linear_explorer_container_for_scroll).findViewById(0));
        assertEquals(Arrays.asList("deep", "inner.txt"), rows(activity));
        // Back after the crumb tap returns to "deep", the folder left by the tap, recognised by
        // its single file x.txt.
        shadowOf(activity).clickMenuItem(R.id.menu_item_file_back);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("x.txt"), rows(activity));
    }

    @Test
    public void backPassesOverAFolderDeletedMeanwhile() {
        ExplorerActivity activity = start(0);
        click(row(activity, "notes"));
        click(row(activity, "deep"));
        shadowOf(activity).clickMenuItem(R.id.menu_item_file_up);
        ShadowLooper.idleMainLooper();
        assertTrue(new File(saved, "notes/deep").delete());

        // Three back presses end at the root listing, so the deleted folder in the history does
        // not stop the walk.
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_item_file_back);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("notes", "b.txt", "a.txt"), rows(activity));
    }

    @Test
    public void aTapOnATabListsThatListsFolder() throws Exception {
        // The "voices" folder next to "saved" is the folder of tab 1.
        File voices = new File(saved.getParentFile(), "voices");
        assertTrue(voices.mkdirs());
        assertTrue(new File(voices, "hello.mp3").createNewFile());
        ExplorerActivity activity = start(0);

        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_explorer)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("hello.mp3"), rows(activity));
    }

    /** Taps the row of a dialog fragment's action list whose text is the given string. */
    public static void chooseAction(ExplorerActivity activity, String tag, int textRes) {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, sheet);
        RecyclerView rv = sheet.getDialog().findViewById(R.id.recycler_view_alone);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        String text = activity.getString(textRes);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tv_alone);
            if (text.equals(tv.getText().toString())) {
                click(rv.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no action " + text);
    }

    private android.view.Menu menu(ExplorerActivity activity) {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private void longPress(View view) {
        view.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTapOpensDocumentsAndAudiosAndRefusesOtherFilesInTheTextsTab() throws Exception {
        // An audio file in the texts tab, which a tap must refuse.
        assertTrue(new File(saved, "song.mp3").createNewFile());
        ExplorerActivity texts = start(0);

        click(row(texts, "a.txt"));
        // A tap on a text file opens TvPlusActivity with the file's absolute path as an extra.
        Intent opened = shadowOf(texts).getNextStartedActivity();
        assertEquals(TvPlusActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(saved, "a.txt").getAbsolutePath(), opened.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED"));

        click(row(texts, "song.mp3"));
        // The refused file starts no activity and shows a dialog whose text includes the "not
        // allowed" title.
        assertEquals(null, shadowOf(texts).getNextStartedActivity());
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(texts.getString(R.string.file_not_allow_title)));

        File voices = new File(saved.getParentFile(), "voices");
        assertTrue(voices.mkdirs());
        assertTrue(new File(voices, "hello.mp3").createNewFile());
        // In the audio tab a tap opens GrabVttvActivity with the audio file's absolute path.
        ExplorerActivity audios = start(1);
        click(row(audios, "hello.mp3"));
        opened = shadowOf(audios).getNextStartedActivity();
        assertEquals(GrabVttvActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(voices, "hello.mp3").getAbsolutePath(), opened.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO"));
    }

    @Test
    public void aLongPressOffersTheItemsActionsAndDeleteRemovesTheFileAfterConfirm() {
        ExplorerActivity activity = start(0);

        // A long press on a folder opens the folder dialog; on a file it opens the actions sheet
        // instead.
        longPress(row(activity, "notes"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AppFoldersDialog_tag"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AppFoldersDialog_tag")).dismiss();
        ShadowLooper.idleMainLooper();

        longPress(row(activity, "a.txt"));
        chooseAction(activity, "ActionsSheet_tag", R.string.delete);
        // Delete takes effect only after the positive button of the confirmation dialog is
        // pressed.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(saved, "a.txt").exists());
        // The list is reloaded without the deleted file.
        assertEquals(Arrays.asList("notes", "b.txt"), rows(activity));
    }

    @Test
    public void theCheckMenuThenTapsAndBackDeleteTheCheckedItemsAfterConfirm() {
        ExplorerActivity activity = start(0);

        // With the check menu on, taps mark rows instead of opening them.
        shadowOf(activity).clickMenuItem(R.id.menu_item_check);
        ShadowLooper.idleMainLooper();
        click(row(activity, "notes"));
        click(row(activity, "a.txt"));
        assertTrue(((android.widget.CheckBox) row(activity, "notes").findViewById(R.id.checkbox_my_item)).isChecked());
        // No activity was started by the taps on a file or a folder.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // Back with checked items asks for confirmation, and confirming deletes both the folder
        // and the file.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(saved, "notes").exists());
        assertFalse(new File(saved, "a.txt").exists());
        assertEquals(Arrays.asList("b.txt"), rows(activity));
        // After the deletion the check boxes are hidden again.
        assertEquals(View.GONE, row(activity, "b.txt").findViewById(R.id.checkbox_my_item).getVisibility());
    }

    @Test
    public void theSearchItemListsMatchingFilesBelowTheFolderShown() {
        ExplorerActivity activity = start(0);
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                menu(activity).findItem(R.id.menu_item_search).getActionView();

        // Submitting the query lists the files matching it below the folder shown, here inner.txt
        // inside "notes".
        search.setQuery("inner", true);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("inner.txt"), rows(activity));

        // A query with no match shows the "no results" toast.
        search.setQuery("nothing-like-this", true);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_results), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSortDialogStoresNameAscendingAndReordersTheListAndTheNextOnes() throws Exception {
        // x.txt is older than y.txt, so ordering by name lists them differently from ordering by
        // time.
        assertTrue(new File(saved, "notes/x.txt").createNewFile() && new File(saved, "notes/x.txt").setLastModified(1_000_000L));
        assertTrue(new File(saved, "notes/y.txt").createNewFile() && new File(saved, "notes/y.txt").setLastModified(2_000_000L));
        ExplorerActivity activity = start(0);

        shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = latestDialog();
        ((android.widget.RadioButton) dialog.findViewById(R.id.radio_btn_name)).performClick();
        ((android.widget.RadioButton) dialog.findViewById(R.id.radio_btn_ascending)).performClick();
        // The positive button stores the choice and reorders the list: the folder stays first,
        // then a.txt before b.txt by name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("notes", "a.txt", "b.txt"), rows(activity));
        // The choice is stored in the preferences as the alphabetic sort type with ascending
        // order.
        app.preferences.AppPreferences prefs = new app.preferences.AppPreferences(activity, activity.getResources());
        assertEquals(activity.getString(R.string.sort_value_alphabetic_type), prefs.getSortTypePref());
        assertTrue(prefs.isSortAscending());

        // Lists opened afterwards use the stored order too: folder "deep" first, then files by
        // name.
        click(row(activity, "notes"));
        assertEquals(Arrays.asList("deep", "inner.txt", "x.txt", "y.txt"), rows(activity));
        click(activity.findViewById(R.id.tv_home_explorer));
        assertEquals(Arrays.asList("notes", "a.txt", "b.txt"), rows(activity));
    }

    /** The favorite folder item's dialog: select the folder shown as the list's favorite. */
    private void markFavorite(ExplorerActivity activity) {
        // Opens the favorite folder dialog from the menu and presses its select button, making the
        // folder shown the favorite.
        shadowOf(activity).clickMenuItem(R.id.menu_item_favorite_folder);
        ShadowLooper.idleMainLooper();
        click(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FavoriteFolderDialog_tag"))
                .getDialog().findViewById(R.id.btn_favorite_folder_select_favorite));
    }

    @Test
    public void theFavoriteFolderAndTheLastFolderOpenedAreReopened() throws Exception {
        assertTrue(new File(saved, "notes/deep/x.txt").createNewFile());
        ExplorerActivity activity = start(0);
        click(row(activity, "notes"));
        markFavorite(activity);
        // The confirmation toast ends with the chosen folder's name on its own line.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith("\nnotes"));

        // A new start opens "notes", the favorite, directly.
        activity = start(0);
        assertEquals(Arrays.asList("deep", "inner.txt"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_item_pref_open_last_path_opened_recycler);
        click(row(activity, "deep"));
        // After the menu item and a tap into "deep", the next start opens "deep", showing x.txt.
        activity = start(0);
        assertEquals(Arrays.asList("x.txt"), rows(activity));
    }

    @Test
    public void moveFromTheSheetThenATapOnAFolderMovesTheFileThere() {
        ExplorerActivity activity = start(0);

        longPress(row(activity, "b.txt"));
        chooseAction(activity, "ActionsSheet_tag", R.string.move);
        click(row(activity, "notes"));

        assertFalse(new File(saved, "b.txt").exists());
        // The moved copy's name ends with a digit, an underscore and the old name, and b.txt
        // leaves the list shown.
        assertTrue(Arrays.toString(new File(saved, "notes").list()).matches(".*\\d_b\\.txt.*"));
        assertEquals(Arrays.asList("notes", "a.txt"), rows(activity));
    }

    @Test
    public void createFolderFromTheMenuAddsItToTheFolderShown() {
        ExplorerActivity activity = start(0);
        click(row(activity, "notes"));

        shadowOf(activity).clickMenuItem(R.id.menu_item_create_folder);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_alert)).setText("fresh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(new File(saved, "notes/fresh").isDirectory());
        assertTrue(rows(activity).contains("fresh"));
    }

    @Test
    public void theMenuShowsTheOptionsOfEachPlace() {
        ExplorerActivity activity = start(0);
        android.view.Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_item_sort).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_create_folder).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_file_back).isVisible());

        click(row(activity, "notes"));
        // Inside a folder the favorite folder item shows, and the info item opens a dialog whose
        // message starts with the list description.
        assertTrue(menu.findItem(R.id.menu_item_favorite_folder).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_item_info_activity);
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith(activity.getString(R.string.this_is_the_list_for_the)));

        // In tab 2 creating a folder is hidden while the check item shows.
        ExplorerActivity shared = start(2);
        menu = menu(shared);
        assertFalse(menu.findItem(R.id.menu_item_create_folder).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_check).isVisible());
    }

    @Test
    public void deletingTheFavoriteFolderOfTheVoicesListClearsIt() {
        File memos = new File(saved.getParentFile(), "voices/memos");
        assertTrue(memos.mkdirs());
        ExplorerActivity activity = start(1);
        click(row(activity, "memos"));
        markFavorite(activity);
        app.preferences.AppPreferences prefs = new app.preferences.AppPreferences(activity, activity.getResources());
        // The favorite is stored as the path relative to the list's folder, here just "memos".
        assertEquals("memos", prefs.getFolderVoicesToSave());

        click(activity.findViewById(R.id.tv_home_explorer));
        longPress(row(activity, "memos"));
        // A folder in tab 1 gets the folder dialog; delete is chosen there and confirmed.
        chooseAction(activity, "AppFoldersDialog_tag", R.string.delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(memos.exists());
        assertEquals("", prefs.getFolderVoicesToSave());
    }

    @Test
    public void theFileStorageItemCopiesTheAppFolderIntoTheAppsOwnStorage() {
        ExplorerActivity activity = start(0);

        shadowOf(activity).clickMenuItem(R.id.menu_item_file_storage);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FileStorageDialog_tag");
        click(dialog.getDialog().findViewById(R.id.btn_copy_app_folder));

        // The copy keeps the folder layout below the app folder, down to notes/inner.txt.
        File copy = new File(activity.getExternalFilesDirs(null)[0], "VozTextoTextoVoz/saved");
        assertTrue(new File(copy, "a.txt").isFile());
        assertTrue(new File(copy, "notes/inner.txt").isFile());
        assertTrue(new File(saved, "a.txt").isFile());
    }

    @Test
    public void copyingTheAppFolderWhenItIsGoneShowsOneError() {
        ExplorerActivity activity = start(0);
        assertTrue(saved.getParentFile().renameTo(new File(saved.getParentFile().getParentFile(), "moved")));

        shadowOf(activity).clickMenuItem(R.id.menu_item_file_storage);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FileStorageDialog_tag");
        // The toast count before the click lets the test prove that exactly one toast, the "file
        // does not exist" error, follows.
        int shown = org.robolectric.shadows.ShadowToast.shownToastCount();
        click(dialog.getDialog().findViewById(R.id.btn_copy_app_folder));

        assertEquals(shown + 1, org.robolectric.shadows.ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_file_not_exits), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameFromTheSheetRenamesTheFileAndInfoDescribesIt() throws Exception {
        // 1,572,864 bytes is 1536 × 1024, so the info text shows 1,536 KB and 1.5 MB.
        java.nio.file.Files.write(new File(saved, "b.txt").toPath(), new byte[1572864]);
        ExplorerActivity activity = start(0);

        longPress(row(activity, "b.txt"));
        chooseAction(activity, "ActionsSheet_tag", R.string.info);
        String info = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        // The info text starts with the kind of item and its absolute path and ends with the size
        // in bytes, KB and MB.
        assertTrue(info, info.startsWith("FILE\n\nPATH:\n" + new File(saved, "b.txt").getAbsolutePath()));
        assertTrue(info, info.endsWith("SIZE:\n1,572,864 bytes\n1,536 KB\n1.5 MB\n"));
        latestDialog().dismiss();

        longPress(row(activity, "b.txt"));
        // Rename from the sheet keeps the extension and, on disk, prefixes the new name with eight
        // digits, an underscore and six digits, while the row reads "renamed.txt".
        chooseAction(activity, "ActionsSheet_tag", R.string.rename);
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_alert)).setText("renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(saved, "b.txt").exists());
        assertTrue(Arrays.toString(saved.list()).matches(".*\\d{8}_\\d{6}_renamed\\.txt.*"));
        assertTrue(rows(activity).contains("renamed.txt"));
    }

    @Test
    public void theShareActionsSendTheTextOrTheAudioFileThroughAChooser() throws Exception {
        ExplorerActivity texts = start(0);
        longPress(row(texts, "a.txt"));
        chooseAction(texts, "ActionsSheet_tag", R.string.share_file_text);
        Intent chooser = shadowOf(texts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/saved/a.txt"));

        File voices = new File(saved.getParentFile(), "voices");
        assertTrue(voices.mkdirs());
        assertTrue(new File(voices, "hello.mp3").createNewFile());
        // Registers an activity for audio SEND intents, so the package manager resolves one when
        // the audio share runs.
        android.content.pm.ResolveInfo player = new android.content.pm.ResolveInfo();
        player.activityInfo = new android.content.pm.ActivityInfo();
        player.activityInfo.packageName = "some.player";
        player.activityInfo.name = "some.player.Share";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/*"), player);
        ExplorerActivity audios = start(1);
        longPress(row(audios, "hello.mp3"));
        // An audio file in tab 1 gets the sheet tagged RootPathsDialog_tag.
        chooseAction(audios, "RootPathsDialog_tag", R.string.share_file_audio);
        send = shadowOf(audios).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/voices/hello.mp3"));
    }

    @Test
    public void copyFileCopiesTheSelectedFileIntoATappedFolderAndCopyContentCopiesAPickedDocument() throws Exception {
        ExplorerActivity activity = start(0);
        // The long press selects b.txt; the sheet is dismissed and the copy menu item then acts on
        // that selection, copying into the folder tapped next.
        longPress(row(activity, "b.txt"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ActionsSheet_tag")).dismiss();
        shadowOf(activity).clickMenuItem(R.id.menu_item_copy_file);
        click(row(activity, "notes"));
        // Copying leaves the source in place and puts a copy named with a digit and underscore
        // prefix into "notes".
        assertTrue(new File(saved, "b.txt").isFile());
        assertTrue(Arrays.toString(new File(saved, "notes").list()).matches(".*\\d_b\\.txt.*"));

        File picked = new File(Environment.getExternalStorageDirectory(), "Download/letter.txt");
        assertTrue(picked.getParentFile().mkdirs());
        java.nio.file.Files.write(picked.toPath(), "Dear Ana".getBytes());
        // The copy-content item asks for a document with request code 40 through a chooser
        // wrapping GET_CONTENT, and the result is fed back as a file Uri.
        shadowOf(activity).clickMenuItem(R.id.menu_item_copy_file_get_content);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(40, asked.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) asked.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();

        // Exactly one copy of the picked document lands in the folder shown, with its content
        // intact, and its row reads "letter.txt".
        File[] copies = saved.listFiles((dir, name) -> name.endsWith("_letter.txt"));
        assertEquals(1, copies.length);
        assertEquals("Dear Ana", new String(java.nio.file.Files.readAllBytes(copies[0].toPath())));
        assertTrue(rows(activity).contains("letter.txt"));

        // A name that carries a folder is copied into the folder shown, under its last part.
        File nested = new File(picked.getParentFile(), "mail/note.txt");
        assertTrue(nested.getParentFile().mkdirs());
        java.nio.file.Files.write(nested.toPath(), "Hi".getBytes());
        shadowOf(activity).clickMenuItem(R.id.menu_item_copy_file_get_content);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // The last path segment is "mail%2Fnote.txt", so the name taken from the Uri carries a
        // folder.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("file://" + picked.getParent() + "/mail%2Fnote.txt")));
        ShadowLooper.idleMainLooper();
        assertEquals(1, saved.listFiles((dir, name) -> name.endsWith("_note.txt")).length);
    }

    @Test
    public void theRecordingsSheetPlaysAnAudioOrSendsItToBeConvertedToText() throws Exception {
        File recordings = new File(saved.getParentFile(), "recorderAudio");
        assertTrue(recordings.mkdirs());
        File audio = new File(recordings, "memo.3gp");
        assertTrue(audio.createNewFile());
        ExplorerActivity activity = start(3);

        longPress(row(activity, "memo.3gp"));
        // Play opens GrabVttvActivity with the recording's absolute path.
        chooseAction(activity, "RootPathsDialog_tag", R.string.play);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrabVttvActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(audio.getAbsolutePath(), play.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO"));

        longPress(row(activity, "memo.3gp"));
        // Convert opens ExperimentalActivity with the path, the caller name given to startExplorer
        // and the tab index, so the list can be returned to.
        chooseAction(activity, "RootPathsDialog_tag", R.string.convert_to_text);
        Intent convert = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.valrelin.vttvfullpro.vttv.ui.ExperimentalActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(audio.getAbsolutePath(), convert.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO"));
        assertEquals("VttvActivity", convert.getStringExtra("PARAM_CLASS_FROM_MAIN"));
        assertEquals(3, convert.getIntExtra("PARAM_TAB_INDEX", -1));
    }

    @Test
    public void theFavoriteDialogShowsTheFavoriteAndPutsItOrAllListsBackToTheRoot() {
        ExplorerActivity activity = start(0);
        app.preferences.AppPreferences prefs = new app.preferences.AppPreferences(activity, activity.getResources());
        // Preferences are read when the screen starts, so a new activity is started after changing
        // them.
        prefs.setPathFolderTextToSave("notes");
        prefs.setPathFolderVoicesToSave("memos");
        activity = start(0);

        shadowOf(activity).clickMenuItem(R.id.menu_item_favorite_folder);
        ShadowLooper.idleMainLooper();
        Dialog paths = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FavoriteFolderDialog_tag")).getDialog();
        assertEquals(activity.getString(R.string.root) + "/notes",
                ((TextView) paths.findViewById(R.id.tv_favorite_folder_info)).getText().toString());
        click(paths.findViewById(R.id.btn_favorite_folder_set_to_root));
        assertEquals("", prefs.getFolderTextToSave());
        assertEquals("memos", prefs.getFolderVoicesToSave());

        shadowOf(activity).clickMenuItem(R.id.menu_item_favorite_folder);
        ShadowLooper.idleMainLooper();
        paths = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FavoriteFolderDialog_tag")).getDialog();
        click(paths.findViewById(R.id.btn_favorite_folder_set_all_to_root));
        assertEquals("", prefs.getFolderVoicesToSave());
    }

    @Test
    public void renameFromTheFolderSheetRenamesTheFolder() {
        ExplorerActivity activity = start(0);

        longPress(row(activity, "notes"));
        chooseAction(activity, "AppFoldersDialog_tag", R.string.rename);
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_alert)).setText("letters");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(new File(saved, "letters/inner.txt").isFile());
        assertFalse(new File(saved, "notes").exists());
        assertEquals(Arrays.asList("letters", "b.txt", "a.txt"), rows(activity));
    }

    @Test
    public void thePathsDialogOpensTheFavoriteFolderTheStorageRootOrAnotherList() {
        File voices = new File(saved.getParentFile(), "voices");
        assertTrue(new File(voices, "memos").mkdirs());
        // The text favorite is set before the first start, so the screen opens on "notes".
        new app.preferences.AppPreferences(org.robolectric.RuntimeEnvironment.getApplication(),
                org.robolectric.RuntimeEnvironment.getApplication().getResources()).setPathFolderTextToSave("notes");
        ExplorerActivity activity = start(0);
        // The home view lists the root even though the screen opened on the favorite.
        click(activity.findViewById(R.id.tv_home_explorer));
        assertEquals(Arrays.asList("notes", "b.txt", "a.txt"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_item_dialog_paths);
        ShadowLooper.idleMainLooper();
        // The paths dialog opens the favorite folder, the storage root (which holds the app
        // folder) or another list.
        chooseAction(activity, "ItemSelectionDialog_tag", R.string.path_favorite);
        assertEquals(Arrays.asList("deep", "inner.txt"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_item_dialog_paths);
        ShadowLooper.idleMainLooper();
        chooseAction(activity, "ItemSelectionDialog_tag", R.string.path_android);
        assertTrue(rows(activity).toString(), rows(activity).contains("VozTextoTextoVoz"));

        shadowOf(activity).clickMenuItem(R.id.menu_item_dialog_paths);
        ShadowLooper.idleMainLooper();
        chooseAction(activity, "ItemSelectionDialog_tag", R.string.list_voices);
        // Choosing the voices list switches the view pager to tab 1 and shows that list's folder.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewpager_gral)).getCurrentItem());
        assertEquals(Arrays.asList("memos"), rows(activity));
    }
}
