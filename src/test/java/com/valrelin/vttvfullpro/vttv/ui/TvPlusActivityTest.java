/*
 * Robolectric tests drive TvPlusActivity by starting it with an intent that carries a document
 * path. They then work its lines and page bars, menus, pager, edit mode, search and save actions,
 * and check the text box, the single foreground-colour span that marks the line being read,
 * toasts, dialogs and files written under the external storage app folders. Each test writes its
 * document into a temporary folder, and `open` polls the main looper until the text is loaded and
 * highlighted. The `textBox` field is set by `start` and read by `highlighted`, so every highlight
 * check refers to the activity started last. `setUp` grants storage permissions and empties the
 * saved and voices folders so `onlyFileText` can expect a single file.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.pdf.view.PdfPageLoaderTest;
import app.speech.tts.ReadAloudTest;

import com.google.android.material.navigation.NavigationView;
import com.valrelin.vttvfullpro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The document reader TV+: a text book read line by line with its highlight, the lines and page
 * bars, search, the book pager, edit mode and "save as voice" (J-vttv-3, 8, 11, 12, 13, 21).
 */
@RunWith(RobolectricTestRunner.class)
public class TvPlusActivityTest {

    /**
     * Three newline-ended lines fit on one page, so the page bar reads 1 of 1 and the lines bar
     * has three positions, 0 to 2.
     */
    private static final String BOOK = "First line of the book.\nSecond line here.\nThird line at the end.\n";

    /**
     * A new folder for each test, removed afterwards; documents written here reach the activity
     * only through their absolute path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Holds the `et_main` box of the activity that `start` built last; after a second `open` in
     * the same test, the box of the earlier activity is no longer checked.
     */
    private EditText textBox;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The grant goes to the shadow application, so loading the document and writing saved or
        // voice files do not stop at a permission request.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        // The saved and voices folders are the same for every test of the run: each test starts with them empty.
        for (String name : new String[]{"saved", "voices"}) {
            // `listFiles` returns null while the folder does not exist yet, for example in the
            // first test of a run, hence the null check on the next line.
            File[] files = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/" + name).listFiles();
            if (files != null) for (File file : files) file.delete();
        }
    }

    private TvPlusActivity open() throws Exception {
        // The default document is `BOOK`, written as `book.txt`.
        return open("book.txt", BOOK);
    }

    /** Opens a document the test writes, as the explorer hands a path to TV+. */
    private TvPlusActivity open(String name, String content) throws Exception {
        File book = new File(folder.getRoot(), name);
        // Written as UTF-8, so the activity reads the same characters the test compares against.
        Files.write(book.toPath(), content.getBytes("UTF-8"));
        return open(book);
    }

    private TvPlusActivity open(File book) throws Exception {
        TvPlusActivity activity = start(book);
        // Loading is asynchronous and the highlight is applied after the text appears. Waiting for
        // both conditions lets tests assert the first marked line at once.
        idleUntil(() -> textBox.length() > 0 && !highlighted().isEmpty());
        return activity;
    }

    private TvPlusActivity start(File book) {
        // `setup()` runs create, start and resume, so the views exist when `start` looks up the
        // text box.
        TvPlusActivity activity = Robolectric.buildActivity(TvPlusActivity.class,
                new Intent(app, TvPlusActivity.class).putExtra("PARAM_ABSOLUTE_PATH_SELECTED", book.getAbsolutePath()))
                .setup().get();
        textBox = activity.findViewById(R.id.et_main);
        return activity;
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms, roughly ten seconds. Each round runs the tasks posted to
        // the main looper and sleeps so background threads can progress. A timeout does not fail
        // the test by itself; the assertion that follows reports it.
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** The text under the reading highlight. */
    private String highlighted() {
        Editable text = textBox.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Zero spans, meaning not yet highlighted, or more than one span both give "". The text is
        // trimmed, so a span over "Second line here.\n" yields "Second line here.".
        return spans.length == 1 ? text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().trim() : "";
    }

    /** The options menu as the toolbar shows it, after any rebuild the screen asked for. */
    private static Menu toolbarMenu(TvPlusActivity activity) {
        // Running the looper first applies a menu rebuild that an earlier action posted, so item
        // visibility and check state are current.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void pick(TvPlusActivity activity, int itemId) {
        // `performIdentifierAction` with flags 0 runs the item's handler as a tap would; the
        // looper then runs whatever that handler posted.
        toolbarMenu(activity).performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private void allowEditing() {
        // Sets both join-lines keys, the same way the edit test does after its refusal case. With
        // the defaults, the edit item only shows an alert.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.juntando_lineas_pdf_html_epub_key), false)
                .putBoolean(app.getString(R.string.juntando_lineas_key), true).commit();
    }

    /** A 35-line text, four pages of ten lines at most. */
    private static String lines35() {
        StringBuilder text = new StringBuilder();
        // At ten lines per page, 35 lines make four pages: 1–10, 11–20, 21–30 and 31–35. The
        // page-bar, pager and search tests rely on this split.
        for (int line = 1; line <= 35; line++) text.append("Line number ").append(line).append(".\n");
        return text.toString();
    }

    private static String onlyFileText(File folder) throws Exception {
        File[] files = folder.listFiles();
        // Null when the folder is missing, empty or holds more than one file. Polling on this
        // value therefore waits for exactly one file with the expected text.
        return files != null && files.length == 1 ? new String(Files.readAllBytes(files[0].toPath()), "UTF-8") : null;
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an AlertDialog or has already been dismissed, so a
        // non-null result means an alert is showing now.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void openedBookIsShownWithTheFirstLineMarkedAndThePageBar() throws Exception {
        open();
        ShadowLooper.idleMainLooper();
        // No toast after opening means loading produced no message.
        assertNull(ShadowToast.getTextOfLatestToast());

        assertEquals(BOOK, textBox.getText().toString());
        assertEquals("First line of the book.", highlighted());
        TextView index = textBox.getRootView().findViewById(R.id.tv_page_index);
        TextView count = textBox.getRootView().findViewById(R.id.tv_page_count);
        assertTrue(index.isShown());
        // With a one-page book, both the index and the count contain 1.
        assertTrue(index.getText().toString().contains("1"));
        assertTrue(count.getText().toString().contains("1"));
    }

    @Test
    public void linesBarMovesTheHighlightAndTheLastPageSaysSo() throws Exception {
        // Stored before the activity is created so the lines bar, and its buttons used below, are
        // present from the start.
        new app.preferences.AppPreferences(app, app.getResources()).setShowSeekbarLines(true);
        TvPlusActivity activity = open();

        activity.findViewById(R.id.iv_lines_next).performClick();
        idleUntil(() -> highlighted().equals("Second line here."));
        assertEquals("Second line here.", highlighted());
        activity.findViewById(R.id.iv_lines_start).performClick();
        idleUntil(() -> highlighted().startsWith("First"));
        assertEquals("First line of the book.", highlighted());

        ShadowToast.reset();
        // The book is a single page, so asking for the next page gives the `end` toast instead of
        // turning.
        activity.findViewById(R.id.iv_page_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagerModeShowsTheBookInPagesAndBack() throws Exception {
        TvPlusActivity activity = open();

        // The same menu item toggles between pager and text box; the second pick below switches
        // back.
        pick(activity, R.id.menu_item_et_or_pager);
        View pager = activity.findViewById(R.id.view_pager);
        assertTrue(pager.isShown());
        assertFalse(textBox.isShown());
        // Pager pages carry the tag "tag_view_" plus their zero-based position, so position 0 is
        // the first page.
        View page = pager.findViewWithTag("tag_view_0");
        String pageText = ((EditText) page.findViewById(R.id.et_view_pager_item)).getText().toString();
        assertTrue(pageText, pageText.startsWith("First line of the book."));

        pick(activity, R.id.menu_item_et_or_pager);
        assertFalse(pager.isShown());
        assertTrue(textBox.isShown());
        assertEquals(BOOK, textBox.getText().toString());
    }

    @Test
    public void editModeFollowsTheJoinLinesSettingsAndSavesTheEditedText() throws Exception {
        // With the lines of documents joined (the default) editing is refused with a hint.
        TvPlusActivity activity = open();
        pick(activity, R.id.menu_item_edit);
        // With the default join-lines settings, the edit item shows an alert and does not enter
        // edit mode.
        assertNotNull(latestAlert());
        latestAlert().dismiss();

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.juntando_lineas_pdf_html_epub_key), false)
                .putBoolean(app.getString(R.string.juntando_lineas_key), true).commit();
        // A new activity is opened after the settings change, and `textBox` now refers to its box.
        activity = open();
        pick(activity, R.id.menu_item_edit);
        // The `edit` toast is what shows that edit mode was entered.
        assertEquals(app.getString(R.string.edit), ShadowToast.getTextOfLatestToast());

        textBox.setText("Edited book.");
        pick(activity, R.id.menu_item_save_text_edited);
        File saved = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved");
        // `setUp` emptied the saved folder, so the single file found is this save.
        idleUntil(() -> "Edited book.".equals(onlyFileText(saved)));
        assertEquals("Edited book.", onlyFileText(saved));
    }

    @Test
    public void saveVoiceWritesTheTextInViewOrTheFullTextAsAudio() throws Exception {
        String book = lines35();
        TvPlusActivity activity = open("lines.txt", book);
        // The shadow engine's init listener is called with SUCCESS by hand, so the speech engine
        // counts as ready before any voice save.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        File voices = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/voices");
        String page = textBox.getText().toString();
        // The box holds only the first page, shorter than the 35-line book. That lets the two
        // dialog buttons be told apart by what they write.
        assertTrue(page, page.startsWith("Line number 1.") && page.length() < book.length());

        // Per the expected value on the next lines, the positive button saves the text in view
        // (the page) and the negative button saves the whole book.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_item_save_voice, 0);
            latestAlert().getButton(button).performClick();
            String expected = (button == DialogInterface.BUTTON_POSITIVE ? page : book).trim();
            // `String.valueOf` turns a null result (no file yet) into "null", so `trim` never
            // throws while polling.
            idleUntil(() -> expected.equals(String.valueOf(onlyFileText(voices)).trim()));
            assertEquals(expected, String.valueOf(onlyFileText(voices)).trim());
            // Removing the file lets the next round's `onlyFileText` see a single file again.
            new File(voices, voices.list()[0]).delete();
        }
    }

    @Test
    public void linesBarStepsAndSeeksThroughTheLinesAndCloseIsRemembered() throws Exception {
        TvPlusActivity activity = open();
        // The "show elements" dialog: check the lines bar row, then OK.
        ReadAloudTest.toggleElement(activity, 3);
        // Row 3 of the show-elements dialog is the lines bar, whose container must now be visible.
        View bar = activity.findViewById(R.id.lines_staff_container);
        assertTrue(bar.isShown());
        TextView indicator = activity.findViewById(R.id.tv_lines_chivato);
        // The indicator counts lines from 1, so the first line shows " 1 / ".
        assertTrue(indicator.getText().toString(), indicator.getText().toString().contains(" 1 / "));

        activity.findViewById(R.id.iv_lines_next).performClick();
        idleUntil(() -> highlighted().startsWith("Second"));
        assertEquals("Second line here.", highlighted());
        assertTrue(indicator.getText().toString().contains(" 2 / "));

        SeekBar seek = activity.findViewById(R.id.seekbar_lines);
        // Progress is zero-based: 0 is the first line and 2 is the third. Setting progress from
        // code does not call `onStopTrackingTouch`, so the test calls it directly to make the
        // highlight move.
        seek.setProgress(2);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idleUntil(() -> highlighted().startsWith("Third"));
        assertEquals("Third line at the end.", highlighted());

        activity.findViewById(R.id.iv_lines_start).performClick();
        idleUntil(() -> highlighted().startsWith("First"));
        assertEquals("First line of the book.", highlighted());

        activity.findViewById(R.id.iv_close_lines).performClick();
        assertFalse(bar.isShown());
        // Closing the bar also stores false, so the bar stays hidden on later opens.
        assertFalse(new app.preferences.AppPreferences(app, app.getResources()).isShowSeekbarLines());
    }

    @Test
    public void pageBarTurnsThePagesOfALongerBook() throws Exception {
        StringBuilder longBook = new StringBuilder();
        // 25 lines make three pages (1–10, 11–20, 21–25), hence the expected count " / 3".
        for (int line = 1; line <= 25; line++) longBook.append("Line number ").append(line).append(".\n");
        File book = new File(folder.getRoot(), "long.txt");
        Files.write(book.toPath(), longBook.toString().getBytes("UTF-8"));
        // Started without `open` so the index and count views can be fetched before waiting on the
        // exact first line.
        TvPlusActivity activity = Robolectric.buildActivity(TvPlusActivity.class,
                new Intent(app, TvPlusActivity.class).putExtra("PARAM_ABSOLUTE_PATH_SELECTED", book.getAbsolutePath()))
                .setup().get();
        textBox = activity.findViewById(R.id.et_main);
        TextView index = activity.findViewById(R.id.tv_page_index);
        TextView count = activity.findViewById(R.id.tv_page_count);
        idleUntil(() -> highlighted().equals("Line number 1."));
        // The index ends with the page number, " 1" on the first page.
        assertTrue(index.getText().toString().endsWith(" 1"));
        assertEquals(" / 3", count.getText().toString());

        activity.findViewById(R.id.iv_page_next).performClick();
        idleUntil(() -> highlighted().equals("Line number 11."));
        assertTrue(textBox.getText().toString().startsWith("Line number 11."));
        assertTrue(index.getText().toString(), index.getText().toString().endsWith(" 2"));

        // Going back from page 2 returns to page 1 with its first line marked.
        activity.findViewById(R.id.iv_page_before).performClick();
        idleUntil(() -> highlighted().equals("Line number 1."));
        assertTrue(textBox.getText().toString().startsWith("Line number 1."));
        assertTrue(index.getText().toString().endsWith(" 1"));
    }

    @Test
    public void editKeepsTheScreenAndShowsTheEditMenuUntilBack() throws Exception {
        allowEditing();
        TvPlusActivity activity = open();
        // The search item is visible in normal reading mode.
        assertTrue(toolbarMenu(activity).findItem(R.id.menu_item_search).isVisible());

        String shown = textBox.getText().toString();
        pick(activity, R.id.menu_item_edit);
        // Entering edit mode neither finishes the activity nor reloads the box.
        assertFalse(activity.isFinishing());
        assertEquals(shown, textBox.getText().toString());
        Menu menu = toolbarMenu(activity);
        assertTrue(menu.findItem(R.id.menu_item_save_text_edited).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_save_in_same_file).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_edit).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_search).isVisible());

        // Back leaves edit mode and restores the normal menu instead of closing the screen.
        activity.onBackPressed();
        menu = toolbarMenu(activity);
        assertFalse(activity.isFinishing());
        assertTrue(menu.findItem(R.id.menu_item_edit).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_save_text_edited).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_search).isVisible());
    }

    @Test
    public void saveInSameFileOverwritesTheFileTheFirstSaveWrote() throws Exception {
        allowEditing();
        TvPlusActivity activity = open();
        pick(activity, R.id.menu_item_edit);
        // Turns on saving into the same file, so later saves overwrite one file; the single file
        // after the second save confirms it.
        pick(activity, R.id.menu_item_save_in_same_file);
        File saved = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved");

        String savedMessage = app.getString(R.string.ok_file_saved);
        ShadowToast.reset();
        textBox.setText("First edit.");
        pick(activity, R.id.menu_item_save_text_edited);
        // Polling is on the toast prefix, since the message may carry more text after
        // `ok_file_saved`.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(savedMessage));
        assertEquals("First edit.", onlyFileText(saved));
        textBox.setText("Second edit.");
        ShadowToast.reset();
        pick(activity, R.id.menu_item_save_text_edited);
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(savedMessage));
        assertEquals("Second edit.", onlyFileText(saved));
        // The book shown again when the save completes keeps the edit.
        assertEquals("Second edit.", textBox.getText().toString());
    }

    @Test
    public void saveTextEditedWritesTheWholeBookWithTheEditedPageAndKeepsThePageInTheBox() throws Exception {
        allowEditing();
        TvPlusActivity activity = open("lines.txt", lines35());
        // The book as loaded, with its lines joined.
        String book = lines35().replace('\n', ' ');
        activity.findViewById(R.id.iv_page_next).performClick();
        idleUntil(() -> highlighted().equals("Line number 11."));
        pick(activity, R.id.menu_item_edit);
        pick(activity, R.id.menu_item_save_in_same_file);
        File saved = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved");
        String page = textBox.getText().toString();
        String edited = "Line eleven, edited. Line twelve, edited.";
        textBox.setText(edited);
        TextView index = activity.findViewById(R.id.tv_page_index);

        // The first save and a second one without a change (a second later) write the same whole book to the same
        // file; the box and the bar stay on the saved page, short as it is.
        for (int save = 0; save < 2; save++) {
            // No wait on the first round and one second on the second, so the repeat save happens
            // at a later time; the folder must still hold just one file.
            Thread.sleep(save * 1000);
            ShadowToast.reset();
            pick(activity, R.id.menu_item_save_text_edited);
            idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.ok_file_saved)));
            // The file holds the whole book with the page replaced by the edit, while the box
            // keeps only the edited page.
            assertEquals(book.replace(page, edited), onlyFileText(saved));
            assertEquals(edited, textBox.getText().toString());
            assertTrue(index.getText().toString(), index.getText().toString().endsWith(" 2"));
        }
        // An emptied box leaves the rest of the book in the same file.
        textBox.setText("");
        ShadowToast.reset();
        pick(activity, R.id.menu_item_save_text_edited);
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.ok_file_saved)));
        // An empty page removes that page's text from the book, and the page bar stays on page 2.
        assertEquals(book.replace(page, ""), onlyFileText(saved));
        assertEquals("", textBox.getText().toString());
        assertTrue(index.getText().toString(), index.getText().toString().endsWith(" 2"));
    }

    @Test
    public void savePdfHtmlEpubAsTxtWritesTheDocumentsText() throws Exception {
        allowEditing();
        // An HTML document; the save-as-txt item writes its extracted paragraphs as a .txt file.
        TvPlusActivity activity = open("page.html",
                "<html><body><p>Web paragraph one.</p><p>Web paragraph two.</p></body></html>");
        File saved = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved");

        pick(activity, R.id.menu_item_save_pdf_as_txt);
        idleUntil(() -> String.valueOf(onlyFileText(saved)).contains("Web paragraph two."));
        assertTrue(saved.list()[0], saved.list()[0].endsWith(".txt"));
        String text = onlyFileText(saved);
        assertTrue(text, text.contains("Web paragraph one.") && text.contains("Web paragraph two."));
    }

    @Test
    public void pdfButtonShowsAndHidesThePageImage() throws Exception {
        File pdf = PdfPageLoaderTest.writePdf(app, new File(folder.getRoot(), "doc.pdf"), null,
                "Portable page 1.", "Portable page 2.", "Portable page 3.");
        // A three-page PDF produced by a helper from another test class, opened through the normal
        // wait for text and highlight.
        TvPlusActivity activity = open(pdf);
        // Robolectric has no PdfRenderer: with the file gone the renderer stops at opening it.
        assertTrue(pdf.delete());
        View button = activity.findViewById(R.id.fab_pdf_renderer);
        View image = activity.findViewById(R.id.relative_container_iv);
        assertTrue(button.isShown());
        assertFalse(image.isShown());

        // Each click toggles the page-image container, and the button stays visible in both
        // states.
        button.performClick();
        assertTrue(image.isShown());
        button.performClick();
        assertFalse(image.isShown());
        assertTrue(button.isShown());
    }

    @Test
    public void pagerOpensAtTheCurrentPageAndThePageBarFollowsSwipes() throws Exception {
        TvPlusActivity activity = open("lines.txt", lines35());
        TextView index = activity.findViewById(R.id.tv_page_index);
        activity.findViewById(R.id.iv_page_next).performClick();
        idleUntil(() -> highlighted().equals("Line number 11."));
        activity.findViewById(R.id.iv_page_next).performClick();
        // Two page turns reach page 3, whose first line is 21.
        idleUntil(() -> highlighted().equals("Line number 21."));
        assertTrue(index.getText().toString().endsWith(" 3"));

        pick(activity, R.id.menu_item_et_or_pager);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Pager positions are zero-based, so page 3 opens as item 2.
        assertEquals(2, pager.getCurrentItem());
        String pageText = ((EditText) pager.findViewWithTag("tag_view_2").findViewById(R.id.et_view_pager_item)).getText().toString();
        assertTrue(pageText, pageText.startsWith("Line number 21."));

        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        assertTrue(index.getText().toString(), index.getText().toString().endsWith(" 4"));
    }

    @Test
    public void aDocumentThatFailsToLoadLeavesItsFailureShown() throws Exception {
        File bad = new File(folder.getRoot(), "bad.pdf");
        // Plain text under a .pdf name, so loading fails. `start` is used instead of `open`
        // because no highlight ever appears.
        Files.write(bad.toPath(), "Not a portable document.".getBytes("UTF-8"));
        TvPlusActivity activity = start(bad);
        TextView status = activity.findViewById(R.id.tv_msg01);
        // The failure message names IOException; the test waits until `tv_msg01` shows it.
        idleUntil(() -> status != null && status.getText().toString().contains("IOException"));
        ShadowLooper.idleMainLooper();

        assertTrue(status.isShown());
        assertTrue(status.getText().toString(), status.getText().toString().contains("IOException"));
    }

    @Test
    public void searchItemShowsTheHitsPageHighlightedOrSaysNoResults() throws Exception {
        TvPlusActivity activity = open("lines.txt", lines35());
        TextView index = activity.findViewById(R.id.tv_page_index);
        MenuItem search = toolbarMenu(activity).findItem(R.id.menu_item_search);
        assertTrue(search.isVisible() && search.isEnabled());
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setQuery("number 27.", true);
        idleUntil(() -> highlighted().equals("Line number 27."));
        assertEquals("Line number 27.", highlighted());
        assertTrue(textBox.getText().toString().startsWith("Line number 21."));
        assertTrue(index.getText().toString(), index.getText().toString().endsWith(" 3"));

        ShadowToast.reset();
        searchView.setQuery("nowhere in the book", true);
        // A query with no match gives only the `no_results` toast.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
    }
}
