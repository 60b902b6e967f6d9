/*
 * Checks the storage-access panel of the main text screen end to end. A DocumentsProvider serving
 * the files of a temporary folder answers for the system picker, document() registers it and
 * creates the file, and startWithPanel() launches the activity with the panel switched on in
 * preferences. Each test taps a panel button, reads the intent the activity started for a result,
 * and feeds back the picked document URI with RESULT_OK. It then checks the file on disk and the
 * toast, idling the main looper after every tap and result so the screen's posted work runs.
 */
package app.saf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The SAF panel of the main text screen: save into, create, open and delete a picked document. */
@RunWith(RobolectricTestRunner.class)
public class SafPanelTest {

    /**
     * A fresh folder per test; its root is where the provider opens and deletes files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The documents of a picked folder, as the system picker's provider would serve them. */
    public static class Docs extends DocumentsProvider {
        /**
         * Static because Robolectric builds the provider from its class; document() points it at
         * the current test's folder before each registration.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[]{"root_id"}); }
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) { return null; }

        @Override public Cursor queryDocument(String documentId, String[] projection) { return null; }

        /**
         * The document ID is used as a file name inside dir, so the ID from document() opens the
         * file it created; the mode string becomes open flags, and a missing file in read mode
         * throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public void deleteDocument(String documentId) {
            new File(dir, documentId).delete();
        }
    }

    /**
     * Registers the provider under authority test.docs, creates an empty file NAME and returns the
     * document URI whose ID is NAME, so opening or deleting that URI reaches the same file.
     */
    private Uri document(String name) throws Exception {
        Docs.dir = tmp.getRoot();
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.docs";
        // DocumentsProvider refuses to attach unless it is exported, grants URI permissions and
        // requires MANAGE_DOCUMENTS for both reading and writing, so these four settings go
        // together.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
        // createNewFile returns false for an existing file, so this proves the test starts from a
        // new empty document.
        assertTrue(new File(tmp.getRoot(), name).createNewFile());
        return DocumentsContract.buildDocumentUri("test.docs", name);
    }

    private VttvActivity startWithPanel() {
        Application app = RuntimeEnvironment.getApplication();
        // The panel's visibility is stored before the activity is built, so the screen reads it
        // while it is created.
        new AppPreferences(app, app.getResources()).setSafVisibility(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Returns the next intent started for a result; reading it removes it from the queue, so a
     * later pick sees only later requests.
     */
    private ShadowActivity.IntentForResult pick(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Hands the URI back as the picker's successful result for the same intent, then runs what the
     * activity posts in response.
     */
    private void answer(Activity activity, ShadowActivity.IntentForResult asked, Uri picked) {
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saveWritesTheTextIntoThePickedDocument() throws Exception {
        Uri picked = document("notes.txt");
        VttvActivity activity = startWithPanel();
        ((EditText) activity.findViewById(R.id.et_main)).setText("hello from the panel");

        // Saving first asks for confirmation; the dialog's positive button goes on to the picker.
        activity.findViewById(R.id.tv_saf_save).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertEquals(44, asked.requestCode);
        answer(activity, asked, picked);

        // The file now holds exactly the editor text, read back as UTF-8.
        assertEquals("hello from the panel",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "notes.txt").toPath()), StandardCharsets.UTF_8));
        // The name line stays empty here: Robolectric queries a DocumentsProvider in the pre-O form, which it refuses.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.ok_file_saved) + "\n"));
    }

    @Test
    public void newAsksToCreateADocumentAndOpenThenDeleteRemovesThePickedOneAfterConfirm() throws Exception {
        Uri picked = document("old.txt");
        VttvActivity activity = startWithPanel();

        // The create request is left unanswered; only the open request below gets a result, which
        // makes old.txt the current document.
        ShadowActivity.IntentForResult asked = pick(activity, R.id.tv_saf_new_file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals(43, asked.requestCode);

        asked = pick(activity, R.id.tv_saf_open_file);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertEquals(42, asked.requestCode);
        answer(activity, asked, picked);

        // Delete acts on the document picked by the open request and asks for confirmation first.
        activity.findViewById(R.id.tv_saf_delete).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After the positive button the provider's deleteDocument has removed the file and the
        // success toast was shown.
        assertFalse(new File(tmp.getRoot(), "old.txt").exists());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.ok_delete)));
    }
}
