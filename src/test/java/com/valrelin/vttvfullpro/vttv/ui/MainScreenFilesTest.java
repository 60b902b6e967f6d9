/*
 * Robolectric tests for saving, opening, sharing, printing, speech files and audio focus on the
 * main screen, each started from the control a user would touch. setUp grants storage permissions
 * and turns the exit alert off; start launches the screen and puts text in its box. Results are
 * checked on disk under the external storage app folder through names, saved and savedTexts.
 * Writes that finish later are awaited with idleUntil, and dialogs are found with latestAlert and
 * answered with press. Two shadow classes stand in for WebView and PrintManager, only in the print
 * test through its @Config.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrelin.vttvfullpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import app.preferences.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Saving, opening and sharing from the main screen (VTTV), each started the user's way.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenFilesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted so saving and opening need no request. One test
        // denies them again to cover the other path.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        putBoolean(R.string.alert_exit_key, false);
    }

    private void putBoolean(int keyRes, boolean value) {
        // commit() stores the value synchronously, before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyRes), value).commit();
    }

    private VttvActivity start(String text) {
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        // The text is set after setup and the idle, so it replaces anything the screen loaded on
        // start.
        textBox(activity).setText(text);
        return activity;
    }

    private static EditText textBox(Activity activity) {
        return activity.findViewById(R.id.et_main);
    }

    private static String text(Activity activity) {
        return textBox(activity).getText().toString();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title_toolbar)).getText().toString();
    }

    private static File appFolder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/" + name);
    }

    /**
     * list() returns null for a missing folder, which becomes an empty list. Sorting makes the
     * order follow the file names, and savedTexts keeps that order.
     */
    private static List<String> names(String folder) {
        String[] names = appFolder(folder).list();
        List<String> list = names != null ? new ArrayList<>(Arrays.asList(names)) : new ArrayList<>();
        Collections.sort(list);
        return list;
    }

    /**
     * Returns the first name in sorted order that ends with nameEnd. If none does, it fails with
     * the folder's listing as the message.
     */
    private static File saved(String nameEnd) {
        for (String name : names("saved")) {
            if (name.endsWith(nameEnd)) return new File(appFolder("saved"), name);
        }
        throw new AssertionError(names("saved").toString());
    }

    private static List<String> savedTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        for (String name : names("saved")) texts.add(read(new File(appFolder("saved"), name)));
        return texts;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Up to 200 rounds of 50 ms (about 10 s). On timeout it returns quietly, leaving the failure
     * to the assertions that follow.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Idles first so a dialog posted to the main looper is already shown. It returns null unless
     * the latest dialog is an AlertDialog still showing, so assertNull(latestAlert()) means no
     * alert is open.
     */
    private static AlertDialog latestAlert() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the drawer item's action directly, without opening the drawer, and returns the next
     * started activity's intent, or null if none was started.
     */
    private static Intent nav(VttvActivity activity, int itemId) {
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String tooLong() {
        // A 90001-character single word, used as text long enough to bring up the too-long dialog.
        char[] words = new char[90001];
        Arrays.fill(words, 'a');
        return new String(words);
    }

    /** Taps the toolbar title, then the row of the details sheet with the given text. */
    private static void detailsEntry(VttvActivity activity, int textRes) {
        activity.findViewById(R.id.tv_title_toolbar).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = null;
        // Picks the showing DialogFragment as the sheet; if several are showing, the last one in
        // the list wins.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                sheet = (DialogFragment) fragment;
            }
        }
        assertNotNull("details sheet", sheet);
        RecyclerView rows = sheet.getDialog().findViewById(R.id.recycler_view_alone);
        // Rows exist only after measure and layout, so without this the loop below finds no
        // children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        String wanted = activity.getString(textRes);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.tv_alone);
            if (wanted.equals(label.getText().toString())) {
                rows.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails when no row carries the wanted label.
        throw new AssertionError("no entry " + wanted);
    }

    @Test
    public void titleOpensTheFileDetailsSheetWhoseEntriesShareSaveAsAndSaveAndExit() throws Exception {
        VttvActivity activity = start("Words to keep");
        shadowOf(activity).clickMenuItem(R.id.menu_item_save_text);
        // The title switches to the saved name, which starts with the text's first word, once the
        // save has finished. At that point the folder holds just that one file.
        idleUntil(() -> title(activity).startsWith("Words"));
        String first = names("saved").get(0);

        // Share file: the saved file goes to the share chooser.
        detailsEntry(activity, R.string.share_file_text);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose stream extra refers to the saved file.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Save as: the name dialog, then a new file under the new name.
        detailsEntry(activity, R.string.save_text_as_);
        AlertDialog named = latestAlert();
        ((EditText) named.findViewById(R.id.et_alert)).setText("Other");
        press(named, DialogInterface.BUTTON_POSITIVE);
        // Save As writes a second file with the same text; the wait ends when both files are
        // there.
        idleUntil(() -> savedTexts().equals(Arrays.asList("Words to keep", "Words to keep")));
        File other = saved("_Other.txt");
        assertEquals("Words to keep", read(other));

        // Export: the text box goes to one more new file (saved names carry their second).
        Thread.sleep(1000);
        textBox(activity).setText("Exported words");
        detailsEntry(activity, R.string.export);
        idleUntil(() -> savedTexts().contains("Exported words"));
        // Sorted by name, the files read in the order they were written: the two copies, then the
        // export.
        assertEquals(Arrays.asList("Words to keep", "Words to keep", "Exported words"), savedTexts());

        // Save and exit: the text is written and the screen closes.
        textBox(activity).setText("Last version");
        detailsEntry(activity, R.string.save_and_exit);
        // The screen is finishing at once, while the write lands later, hence the wait below.
        assertTrue(activity.isFinishing());
        idleUntil(() -> savedTexts().contains("Last version"));
        assertTrue(savedTexts().contains("Last version"));
        // The first file still holds its original text, so the last version went to a new file.
        assertEquals("Words to keep", read(new File(appFolder("saved"), first)));
    }

    @Test
    public void tooLongTextShowsItsDialogBeforeOpenFileAndGetContent() {
        // Each row gives a menu item and the activity class it must start; null means a share
        // chooser is expected.
        Object[][] items = {
                {R.id.menu_item_open_file, "com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity"},
                {R.id.menu_item_get_content, null},
        };
        for (Object[] item : items) {
            // A fresh screen for each item, so the dialog from the previous round does not
            // interfere.
            VttvActivity activity = start(tooLong());
            shadowOf(activity).clickMenuItem((Integer) item[0]);
            // Nothing may start until the too-long dialog has been answered.
            assertNull(shadowOf(activity).getNextStartedActivity());
            AlertDialog tooLong = latestAlert();
            assertNotNull(tooLong);

            // The dialog's move button clears the text and goes on with the chosen action.
            press(tooLong, DialogInterface.BUTTON_NEUTRAL);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Worked: for open file the started component's class name must be ExplorerActivity;
            // for get content the started intent's action must be ACTION_CHOOSER.
            assertEquals(item[1] != null ? item[1] : Intent.ACTION_CHOOSER,
                    item[1] != null ? next.getComponent().getClassName() : next.getAction());
            assertEquals("", text(activity));
        }
    }

    @Test
    public void withoutPermissionTheAppFolderIsSavedToWithoutAsking() throws Exception {
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        new AppPreferences(app, app.getResources()).setFileStorageIndex(1);
        // Index 1 is stored before start, so the screen's very first save already uses it.
        VttvActivity activity = start("Kept in the app folder");

        shadowOf(activity).clickMenuItem(R.id.menu_item_save_text);
        ShadowLooper.idleMainLooper();

        // No alert, meaning no permission prompt, even though both permissions were denied.
        assertNull(latestAlert());
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The saved name is built from the text with spaces turned into hyphens: "Kept in the app
        // folder" becomes "Kept-in-the-app-folder.txt".
        assertEquals(app.getString(R.string.ok_file_saved) + "\nKept-in-the-app-folder.txt", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_item_open_file);
        assertNull(latestAlert());
        assertEquals("com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private File pickedFile(String name, String content) throws Exception {
        // The file sits in the app's private files folder and is handed over as a file Uri.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void getContentTitlesTheTextWithThePickedName() throws Exception {
        File picked = pickedFile("holiday.txt", "Sea and sun");
        VttvActivity activity = start("");

        shadowOf(activity).clickMenuItem(R.id.menu_item_get_content);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult delivers the picked Uri to the screen's activity result handling as a
        // successful result.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> text(activity).length() > 0);

        assertEquals("Sea and sun", text(activity).trim());
        // The title shows the picked file's name without ".txt".
        assertEquals("holiday", title(activity));
    }

    @Test
    public void pauseAndSaveAndExitNameTheOpenedFileWithOneTimestampAndOneTxt() throws Exception {
        putBoolean(R.string.keep_screen_on_key, true);
        // With save-on-pause on, the pause below writes a file of its own.
        putBoolean(R.string.save_on_pause_key, true);
        // The opened name already carries a timestamp prefix and ".txt". The check at the end
        // requires new names to have exactly one of each, not a second prefix or extension.
        File opened = new File(appFolder("saved"), "20260101_120000_shopping.txt");
        opened.getParentFile().mkdirs();
        Files.write(opened.toPath(), "Milk".getBytes("UTF-8"));
        ActivityController<VttvActivity> screen = Robolectric.buildActivity(VttvActivity.class,
                new Intent(app, VttvActivity.class).putExtra("PARAM_ABSOLUTE_PATH_SELECTED", opened.getAbsolutePath())).setup();
        VttvActivity activity = screen.get();
        idleUntil(() -> text(activity).contains("Milk"));

        textBox(activity).setText("Milk and eggs");
        // This pause saves "Milk and eggs" as the second file.
        screen.pause().resume();
        // Names carry the second, so waiting one second keeps the save-and-exit file from taking
        // the same name as the pause's file.
        Thread.sleep(1000);
        textBox(activity).setText("Milk, eggs and bread");
        detailsEntry(activity, R.string.save_and_exit);
        idleUntil(() -> savedTexts().size() == 3);

        List<String> texts = savedTexts();
        // Sorting the contents makes the check independent of the order of the timestamped names.
        Collections.sort(texts);
        assertEquals(Arrays.asList("Milk", "Milk and eggs", "Milk, eggs and bread"), texts);
        for (String name : names("saved")) assertTrue(name, name.matches("\\d{8}_\\d{6}_shopping\\.txt"));
    }

    @Test
    public void safOpenShowsThePickedDocument() throws Exception {
        File picked = pickedFile("minutes.txt", "Meeting notes");
        // This preference makes the open-document control available on the screen.
        new AppPreferences(app, app.getResources()).setSafVisibility(true);
        VttvActivity activity = start("");

        activity.findViewById(R.id.tv_saf_open_file).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> text(activity).length() > 0);

        assertEquals("Meeting notes", text(activity).trim());
    }

    /** The device's WebView: it renders the page at once and gives a print adapter. */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            // Fires the successful page-load callbacks as soon as a client is set, so the screen's
            // page-finished handling runs without loading anything.
            performSuccessfulPageLoadClientCallbacks();
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // An adapter whose layout and write callbacks do nothing; it is only needed for the
            // print call to go through.
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal signal, WriteResultCallback callback) {
                }
            };
        }
    }

    /** Android's print service: it records the job it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the test can read the job name after the print call. It is reset at the start
         * of each test because it outlives a single test.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Records the name and returns no job object.
            jobName = printJobName;
            return null;
        }
    }

    @Test
    @Config(shadows = {RenderingWebView.class, RecordingPrintManager.class})
    public void printOffersThePrintOptionsAndHandsTheTextToThePrintService() {
        // Clears any job name left over from another test.
        RecordingPrintManager.jobName = null;
        VttvActivity activity = start("Print me");

        nav(activity, R.id.nav_item_print);
        AlertDialog options = latestAlert();
        assertNotNull(options);
        // Confirming the options dialog is what hands the job to the print service.
        press(options, DialogInterface.BUTTON_POSITIVE);

        assertEquals("VTTV Document", RecordingPrintManager.jobName);
        assertEquals("Print me", text(activity));
    }

    @Test
    public void openWebWithTextThatIsNotAnAddressKeepsTheText() throws Exception {
        VttvActivity activity = start("just some words");

        // Text that is not an address only brings up the enter-URL toast and leaves the box as it
        // was.
        nav(activity, R.id.nav_item_open_web);

        assertEquals("just some words", text(activity));
        assertEquals(app.getString(R.string.enter_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioFocusIsHeldWithThePreferenceAndItsLossSavesTheText() throws Exception {
        // With this preference on, the screen requests audio focus on start, so there is a focus
        // request to read below.
        putBoolean(R.string.audio_manager_help_key, true);
        VttvActivity activity = start("Said before the call");
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

        ShadowAudioManager.AudioFocusRequest held = audio.getLastAudioFocusRequest();
        assertNotNull(held);
        // Calls the screen's own focus listener with a permanent loss.
        held.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowLooper.idleMainLooper();

        // The loss writes the text to exactly one saved file.
        assertEquals(1, names("saved").size());
        assertEquals("Said before the call", read(new File(appFolder("saved"), names("saved").get(0))));
    }

    private static ShadowTextToSpeech tts() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns null while no speech engine has been created yet.
        return engine != null ? shadowOf(engine) : null;
    }

    @Test
    public void saveVoiceSynthesisesTheTextToTheVoicesFolderInPartsPastTheLimit() throws Exception {
        VttvActivity activity = start("Hello voice");
        // The device's speech engine reports that it is ready.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();

        nav(activity, R.id.nav_item_save_voice);
        // A short text makes one file in the voices folder, synthesised from the box's text.
        assertEquals(1, names("voices").size());
        assertEquals("Hello voice", tts().getLastSynthesizeToFileText());

        // 3851 characters of 'b' is past the limit, so the screen first shows a count dialog that
        // estimates 2 files.
        char[] words = new char[3851];
        Arrays.fill(words, 'b');
        textBox(activity).setText(new String(words));
        nav(activity, R.id.nav_item_save_voice);
        AlertDialog count = latestAlert();
        assertNotNull(count);
        assertTrue(((TextView) count.findViewById(android.R.id.message)).getText().toString()
                .endsWith(app.getString(R.string.approximate_number_of_files_will_generate) + ": 2"));
        press(count, DialogInterface.BUTTON_POSITIVE);
        // After confirming, the folder holds 3 files: the earlier one plus two parts.
        idleUntil(() -> names("voices").size() == 3);

        List<String> voices = names("voices");
        assertEquals(3, voices.size());
        // Sorted, index 0 is the first save and indexes 1 and 2 are the parts numbered _01 and
        // _02.
        assertTrue(voices.toString(), voices.get(1).contains("_01.") && voices.get(2).contains("_02."));
        // Only audio parts are written; no text file is left beside them.
        assertFalse(voices.toString(), voices.stream().anyMatch(n -> n.endsWith(".txt")));
    }
}
