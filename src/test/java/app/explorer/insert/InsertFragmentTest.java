/*
 * Drives the insert dialog the way a user does. Each test starts the main screen as a launcher
 * would, presses INS, and taps rows and buttons. AsyncTask work runs inline, and the main looper
 * is idled after each action so that file work and callbacks finish before anything is asserted.
 * TextScreen records every text handed to onTextPicked, and last() reads the newest one; this is
 * how the tests see what a tap sent to the screen. The first test covers the seeded snippets and
 * adding a new one; the second covers today's date and the date-picker styles.
 */
package app.explorer.insert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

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
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The insert snippets dialog, opened from the text screen's keyboard INS key. */
@RunWith(RobolectricTestRunner.class)
public class InsertFragmentTest {

    /** The main text screen; records the texts handed to its FileActivity text hook. */
    public static class TextScreen extends VttvActivity {
        /**
         * Texts in the order they arrived.
         */
        final List<String> received = new ArrayList<>();

        @Override
        protected void onTextPicked(String displayText) {
            received.add(displayText);
        }
    }

    @Before
    public void runTasksInline() {
        // Without the inline executor, the tasks' file reads and writes would stay queued and no
        // snippet rows or texts would appear.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private RecyclerView list(DialogFragment insert) {
        RecyclerView rv = insert.getDialog().findViewById(R.id.recycler_view_insert);
        // A RecyclerView makes child rows only after measure and layout, so a fixed 480 by 2000
        // size is forced to get the rows built.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    private TextScreen start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TextScreen screen = Robolectric.buildActivity(TextScreen.class, launcher).setup().get();
        // Runs work posted during setup before the test continues.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private DialogFragment pressIns(TextScreen screen) {
        screen.findViewById(R.id.tv_ins_smallkeyboard).performClick();
        ShadowLooper.idleMainLooper();
        // Looked up by its tag; this gives null if the dialog was not added.
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("InsertFragment_tag");
    }

    /**
     * Only rows that have been laid out are searched. Each row's tv_alone text is collected so
     * that a failure lists the names it saw.
     */
    private View row(DialogFragment insert, String name) {
        RecyclerView rv = list(insert);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_alone)).getText().toString());
            if (name.equals(names.get(i))) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names);
    }

    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private String last(TextScreen screen) {
        return screen.received.get(screen.received.size() - 1);
    }

    @Test
    public void theInsKeyShowsTheSeededSnippetsAndATapOrANewSnippetGoesToTheScreen() throws Exception {
        TextScreen screen = start();
        DialogFragment insert = pressIns(screen);
        File dir = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/insert");
        // Opening the dialog once has seeded three snippet files into the insert folder.
        assertEquals(3, dir.list().length);

        click(row(insert, "email"));
        assertEquals("email", last(screen));
        // Tapping a row closes the dialog or removes it.
        assertTrue(insert.getDialog() == null || !insert.getDialog().isShowing());

        // Opened again because the tap closed it.
        insert = pressIns(screen);
        click(insert.getDialog().findViewById(R.id.btn_add_file_insert));
        // The add dialog is the newest dialog shown.
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_ins_name)).setText("sign");
        ((EditText) add.findViewById(R.id.et_ins_description)).setText("Best regards,\nAna");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The file name ends in "_sign.txt", while the row below is matched by the bare name
        // "sign".
        assertTrue(Arrays.toString(dir.list()).contains("_sign.txt"));

        click(row(insert, "sign"));
        // Tapping the new row hands over the saved description, line break included, and not its
        // name.
        assertEquals("Best regards,\nAna", last(screen));
    }

    @Test
    public void todayAndTheDatePickerHandADateInTheChosenStyleToTheScreen() {
        TextScreen screen = start();
        AppPreferences prefs = new AppPreferences(screen, screen.getResources());
        DialogFragment insert = pressIns(screen);

        // The formatted time is taken before and after the tap, so a clock tick during the tap
        // still matches one of the two.
        String before = prefs.formatDateTimeMillis(System.currentTimeMillis());
        click(insert.getDialog().findViewById(R.id.tv_today));
        String after = prefs.formatDateTimeMillis(System.currentTimeMillis());
        assertTrue(last(screen), last(screen).equals(before) || last(screen).equals(after));

        insert = pressIns(screen);
        // A long press opens the style list rather than the picker.
        insert.getDialog().findViewById(R.id.iv_date_picker).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView styles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking row 2 stores the style "2" in preferences.
        styles.performItemClick(styles.getAdapter().getView(2, null, styles), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("2", prefs.getDatePickerDisplayPref());

        click(insert.getDialog().findViewById(R.id.iv_date_picker));
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("DatePickerFragment_tag")).getDialog();
        // DatePicker months count from 0, so 0 is the first month.
        picker.updateDate(2024, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field first, so the expected Calendar holds only the picked day
        // with no time of day.
        day.clear();
        day.set(2024, 0, 31);
        // Style "2" is expected to give the locale's LONG date format.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(day.getTime()), last(screen));
    }
}
