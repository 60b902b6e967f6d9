/*
 * Robolectric tests for editing on the main screen, launched as the launcher activity. setUp makes
 * AsyncTask work run inline and turns off the exit alert. Each test calls start with a text and
 * cursor position and then drives views with press, which clicks and idles the main looper. The
 * other helpers find dialog fragments by tag, lay out recycler views so their rows exist, poll
 * with idleUntil for results that arrive later, and read back the single highlighted span that
 * search and the lines bar leave.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.preferences.AppPreferences;
import app.speech.ui.DictationTest;

import com.valrelin.vttvfullpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Editing on the main screen: insert dialog, status messages, keyboard keys, lines bar, search, results chooser. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenEditingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VttvActivity> controller;
    private VttvActivity activity;
    private EditText textBox;

    @Before
    public void setUp() {
        // Background AsyncTask work runs on the calling thread, so it finishes within the click or
        // idle that starts it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // With the exit alert off, leaving the screen raises no confirmation dialog; commit()
        // stores this before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.alert_exit_key), false).commit();
    }

    private void start(String text, int cursor) {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        textBox = activity.findViewById(R.id.et_main);
        // The text is set after setup and the idle, so it replaces anything the screen put into
        // the box on start.
        textBox.setText(text);
        // Inserts and keyboard keys act at this cursor position.
        textBox.setSelection(cursor);
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text() {
        return textBox.getText().toString();
    }

    /**
     * Up to 100 rounds of 20 ms (about 2 s). On timeout it returns quietly and the next assertion
     * reports the failure.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A RecyclerView only creates child rows once it is measured and laid out. Without this,
     * getChildCount() is 0 and no row can be clicked; the 480x2000 exact size gives the rows room.
     */
    private static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    @Test
    public void insertDialogPutsTheSnippetAndTheTimeAtTheCursor() {
        // "Write to  soon" has two spaces, and cursor 9 sits between them, so inserting "email"
        // there gives "Write to email soon".
        start("Write to  soon", 9);
        press(R.id.tv_ins_smallkeyboard);
        RecyclerView rows = laidOut(dialog("InsertFragment_tag").getDialog().findViewById(R.id.recycler_view_insert));
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if ("email".equals(((TextView) row.findViewById(R.id.tv_alone)).getText().toString())) row.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertEquals("Write to email soon", text());

        textBox.setSelection(0);
        press(R.id.btn_insert_in_et);
        AppPreferences prefs = new AppPreferences(app, app.getResources());
        // The time is formatted before and after the click, so the check still passes if the clock
        // ticks over between them. The time is expected directly in front of the old text, because
        // the cursor was moved to 0.
        String before = prefs.formatDateTimeMillis(System.currentTimeMillis()) + "Write to email soon";
        dialog("InsertFragment_tag").getDialog().findViewById(R.id.tv_today).performClick();
        ShadowLooper.idleMainLooper();
        String after = prefs.formatDateTimeMillis(System.currentTimeMillis()) + "Write to email soon";
        assertTrue(text(), text().equals(before) || text().equals(after));
    }

    @Test
    public void statusMessagesAreShownAndNeverTyped() {
        // The speech shadow then reports the default locale as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.show_fab_mic_bottom_key), true).commit();
        start("My words", 8);

        // A hint the speech controller sends by its string id is a message, not the lines bar's maximum.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        press(R.id.fab_tts_settings);
        SeekBar rate = activity.findViewById(R.id.seekbar_speech_rate);
        // setProgress() alone does not end a drag, so onStopTrackingTouch is called by hand to run
        // the screen's release handler.
        rate.setProgress(5);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.fab_mic_down_title), ShadowToast.getTextOfLatestToast());
        assertEquals("My words", text());
    }

    @Test
    public void keyboardKeysLeaveTheToolRowAndTheHistory() {
        start("hello world", 5);
        // The comma key at cursor 5, right after "hello", gives "hello, world"; the cursor key
        // then moves left.
        press(R.id.tv_keyboard_coma);
        press(R.id.iv_cursor_to_left);
        assertEquals("hello, world", text());

        int[] tools = {R.id.btn_delete_all_text, R.id.btn_copy_text, R.id.btn_paste_text, R.id.btn_undo, R.id.btn_redo};
        // All five tool buttons must still be visible after the keyboard keys have been used.
        for (int tool : tools) assertEquals(View.VISIBLE, activity.findViewById(tool).getVisibility());
        // A single undo brings back "hello world", so the cursor move did not take an undo step of
        // its own.
        press(R.id.btn_undo);
        assertEquals("hello world", text());
    }

    @Test
    public void keyboardMenuItemSelectsTheTextAndShowsTheSoftKeyboard() {
        start("hello", 0);
        shadowOf(activity).clickMenuItem(R.id.menu_item_keyboard);
        // Selection end 5 is the full length of "hello", so the whole text is selected.
        assertEquals(5, textBox.getSelectionEnd());
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void linesBarShowsOnStartAndWalksTheTypedTextWithoutReplacingIt() {
        // Stored before start so the bar is shown as the screen is created.
        new AppPreferences(app, app.getResources()).setShowSeekbarLines(true);
        start("One is here. Two is there.", 0);
        assertTrue(activity.findViewById(R.id.lines_staff_container).isShown());

        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Before reading starts, the next key must leave the text box unchanged.
        press(R.id.iv_lines_next);
        press(R.id.fab_megaphone_bottom);
        assertEquals("One is here. Two is there.", text());

        // Once reading has started, the bar walks through the typed text's lines.
        press(R.id.iv_lines_next);
        assertEquals("One is here. Two is there.", text());
        // Next after reading has started speaks the second sentence; trim() drops the separating
        // space.
        assertEquals("Two is there.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().trim());

        // After an edit the bar walks the text now in the box.
        textBox.setText("Red fox. Blue whale. Green frog. Grey owl. Pink pig.");
        press(R.id.iv_lines_next);
        press(R.id.iv_lines_before);
        assertEquals(app.getString(R.string.line) + " 4 / 5", ((TextView) activity.findViewById(R.id.tv_lines_chivato)).getText().toString());
        assertEquals("Grey owl.", highlighted().trim());
        assertEquals("Red fox. Blue whale. Green frog. Grey owl. Pink pig.", text());
    }

    private void search(String query) throws Exception {
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_search);
        // Fails here if the search item is hidden or disabled, rather than expanding an item the
        // user could not reach.
        assertTrue(item.isVisible() && item.isEnabled());
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        ShadowLooper.idleMainLooper();
    }

    private String highlighted() {
        Editable text = textBox.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one ForegroundColorSpan must exist, and the cursor must sit at its end; the
        // method returns the spanned text.
        assertEquals(1, spans.length);
        assertEquals(text.getSpanEnd(spans[0]), textBox.getSelectionStart());
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void searchSelectsTheFoundLineKeepsItsPlaceOnAMissAndSaysNoResultsAtTheEnd() throws Exception {
        String typed = "Apples are red. Pears are green. Plums are blue.";
        start(typed, 0);

        // A miss as the first search leaves the search at line 1.
        for (String query : new String[]{"Cherries", "Apples", "Pears", "Cherries", "Plums", "Cherries"}) {
            // Clearing the old toast makes idleUntil wait for this query's own toast.
            ShadowToast.reset();
            search(query);
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            if (query.equals("Apples")) assertEquals(app.getString(R.string.line) + " 1", ShadowToast.getTextOfLatestToast());
            if (query.equals("Pears")) assertEquals("Pears are green.", highlighted().trim());
        }
        assertEquals("Plums are blue.", highlighted().trim());
        assertEquals(app.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        // Searching only selects and highlights; it never changes the text.
        assertEquals(typed, text());
    }

    /** The results key, then the chooser's text-size button. */
    private AlertDialog textSizeChooser() {
        // The results key opens the chooser; its neutral button opens the text-size list.
        press(R.id.tv_results);
        ((AlertDialog) dialog("ChoiceDialog_tag").getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchAfterAnEditCoversTheTextNowInTheBox() throws Exception {
        start("The cat sat on the mat. The dog ran home. A bird sang.", 0);
        search("dog");
        // Waits until the search moves the cursor away from 0.
        idleUntil(() -> textBox.getSelectionStart() > 0);
        assertEquals("The dog ran home.", highlighted().trim());

        textBox.setText("Red fox. Blue whale. Green frog.");
        ShadowToast.reset();
        search("fox");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The second search starts over on the edited text and reports its first line.
        assertEquals(app.getString(R.string.line) + " 1", ShadowToast.getTextOfLatestToast());
        assertEquals("Red fox.", highlighted().trim());
    }

    @Test
    public void resultsKeyOpensTheChooserWhoseTextSizeIsStoredAndApplied() {
        DictationTest.allowDictation(app);
        AppPreferences prefs = new AppPreferences(app, app.getResources());
        // Index 3 is stored before the screen starts, so the chooser opens with it already
        // checked.
        prefs.setTextSizeResults(3);
        start("", 0);
        press(R.id.fab_mic);
        Bundle heard = new Bundle();
        // The two recognised phrases become the chooser's rows, "hello" first.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", "yellow")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        ShadowLooper.idleMainLooper();

        // OK with the list untouched keeps the size shown checked (20).
        AlertDialog sizes = textSizeChooser();
        assertEquals(3, sizes.getListView().getCheckedItemPosition());
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, prefs.getTextSizeResultsIndex());

        sizes = textSizeChooser();
        // Selects list position 2 (with id 2) before confirming, and that index is what gets
        // stored.
        sizes.getListView().performItemClick(null, 2, 2);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs.getTextSizeResultsIndex());

        press(R.id.tv_results);
        RecyclerView rows = laidOut(dialog("ChoiceDialog_tag").getDialog().findViewById(R.id.recycler_view_alone));
        TextView first = rows.getChildAt(0).findViewById(R.id.tv_alone);
        assertEquals("hello", first.getText().toString());
        // Index 2 shows as 18 sp. applyDimension turns this into pixels with the test display's
        // metrics, and 0.01 allows for float rounding.
        float size18 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics());
        assertEquals(size18, first.getTextSize(), 0.01);
    }
}
