/*
 * Checks TvPlusActivity reading documents from files. HTML is turned into text with lines joined
 * by default. Saving a joined document asks first and restarts the screen unjoined on the same
 * path, and saving that writes a .txt into the external saved folder. open writes the file, starts
 * the activity and polls until its text is loaded, and saveAsTxt fires the toolbar menu action.
 */
package app.reader.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TxtReaderPresenterTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the screen for open, saveAsTxt and the test; it is replaced when the test restarts the
     * screen.
     */
    private TvPlusActivity activity;

    /** TV+ started with a file, as the explorer and the VTTV screen start it; the book is read on a worker thread. */
    private String open(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvPlusActivity.class)
                .putExtra("PARAM_ABSOLUTE_PATH_SELECTED", file.getAbsolutePath());
        activity = Robolectric.buildActivity(TvPlusActivity.class, intent).setup().get();
        // Empty text means the worker thread has not delivered the book yet, so the loop sleeps
        // and idles the looper for up to 400 rounds.
        for (int i = 0; i < 400 && activity.getText().isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return activity.getText();
    }

    /** The menu item "save pdf/html/epub as .txt", picked in the toolbar's menu. */
    private void saveAsTxt() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save_pdf_as_txt, 0);
        // Idling lets work posted by the menu action, such as the dialog, appear before the test
        // looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anHtmlFileIsReadIntoTheBookShownOnScreen() throws Exception {
        // HTML, PDF and EPUB lines are joined by default (the "join lines" preference).
        assertEquals("Breaking news.  Rain today. ",
                open("news.html", "<html><body><h1>Breaking news.</h1><p>Rain today.</p></body></html>"));
    }

    @Test
    public void savingAJoinedDocumentOffersToUnjoinItAndAnUnjoinedOneIsSavedAsText() throws Exception {
        // Granting write permission lets the save reach external storage instead of stopping at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open("news.html", "<html><body><h1>Breaking news.</h1><p>Rain today.</p></body></html>");
        String path = new File(tmp.getRoot(), "news.html").getAbsolutePath();

        saveAsTxt();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog unjoins the lines: the screen starts itself again with the same
        // path and finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals(path, reopen.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED"));
        assertTrue(activity.isFinishing());

        // The reopen intent is started as a new activity, as the system would start it.
        activity = Robolectric.buildActivity(TvPlusActivity.class, reopen).setup().get();
        for (int i = 0; i < 400 && activity.getText().isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Unjoined, each block ends with a newline and the next one starts with a space.
        assertEquals("Breaking news.\n Rain today.\n", activity.getText());
        saveAsTxt();
        File saved = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved");
        String text = "";
        // Polls until the file content ends with a newline, so a partly written file is not
        // compared.
        for (int i = 0; i < 400 && !text.endsWith("\n"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            File[] files = saved.listFiles();
            // The name is compared only when exactly one file exists, after removing a prefix of 8
            // digits, underscore, 6 digits and underscore, so it can be compared with a fixed
            // name.
            if (files != null && files.length == 1) text = files[0].getName().replaceFirst("^\\d{8}_\\d{6}_", "") + "=" + new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        }
        assertEquals("news.txt=Breaking news.\n Rain today.\n", text);
    }
}
