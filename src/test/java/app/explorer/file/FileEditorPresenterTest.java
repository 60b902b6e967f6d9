/*
 * Checks, under Robolectric, where FileEditorPresenter writes text and when it reuses a file. A
 * new text goes into the "saved" folder under external storage, below the folder name stored in
 * AppPreferences, with a time stamp before the name. When reuse is requested, the current file is
 * rewritten only if it already lies in that folder; a file from elsewhere gets a stamped copy
 * there and is left untouched. The test also checks where the temporary view file goes.
 */
package app.explorer.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import app.preferences.AppPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The save helpers the text screens call: where a text is written and which file is reused. */
@RunWith(RobolectricTestRunner.class)
public class FileEditorPresenterTest {

    /**
     * Decodes as UTF-8 so that content checks do not depend on the platform's default charset.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Saved names carry a time stamp before the name. */
    private static void assertSavedAs(File folder, String name, File file) {
        assertEquals(folder, file.getParentFile());
        // Matches eight digits, an underscore, six digits, an underscore, then the name with each
        // dot escaped so it stands only for a literal dot, e.g. "12345678_123456_Letter.txt".
        assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{6}_" + name.replace(".", "\\.")));
    }

    @Test
    public void aTextGoesIntoTheSavedFavoriteFolderAndOnlyASavedFileIsWrittenAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(activity, activity.getResources());
        prefs.setPathFolderTextToSave("notes");
        FileEditorPresenter presenter = new FileEditorPresenter(activity, activity.getResources(), prefs,
                new StoragePaths(activity), null);
        presenter.setFolderByName("0");
        File saved = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/saved/notes");

        File letter = presenter.saveTextNoTask("Letter", "hello", false);
        assertSavedAs(saved, "Letter.txt", letter);
        assertEquals("hello", read(letter));

        presenter.setCurrentFile(letter);
        // With the last argument true and a current file inside the saved folder, that same file
        // is rewritten and returned, and the new name "Other" is ignored.
        assertEquals(letter, presenter.saveTextNoTask("Other", "changed", true));
        assertEquals("changed", read(letter));
        assertEquals(letter, presenter.saveTextEdited("Other", "x", true));
        // With false, the current file is not reused and a fresh stamped file named after the
        // given name is made.
        assertSavedAs(saved, "Other.txt", presenter.saveTextEdited("Other", "x", false));

        File outside = new File(Environment.getExternalStorageDirectory(), "Download/outside.txt");
        // Both calls must succeed, which leaves the outside file empty; the check that it still
        // reads "" below relies on this.
        assertTrue(outside.getParentFile().mkdirs() && outside.createNewFile());
        presenter.setCurrentFile(outside);
        // The current file lies outside the saved folder, so reuse gives a new stamped copy that
        // keeps the outside file's name.
        File copy = presenter.saveTextNoTask("outside", "kept apart", true);
        assertNotEquals(outside, copy);
        assertSavedAs(saved, "outside.txt", copy);
        assertEquals("", read(outside));

        File temp = presenter.buildTempViewFile("html");
        // The temp file sits in the app's first external files dir under a fixed name, with the
        // given extension appended.
        assertEquals(new File(activity.getExternalFilesDirs(null)[0], "VozTextoTextoVoz/temp/vttv_view_temporal.html"), temp);
        assertTrue(temp.getParentFile().isDirectory());
    }
}
