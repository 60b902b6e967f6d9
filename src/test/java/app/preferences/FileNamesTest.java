/*
 * Checks the static FileNames helpers that the file screens use: the timestamp prefix, unique
 * names built against a real temporary folder, relative paths, base names and the document types
 * accepted.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** File-name rules the file screens rest on: timestamp prefix, unique names, relative paths, types. */
@RunWith(RobolectricTestRunner.class)
public class FileNamesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void timestampPrefixIsAddedOnceAndHiddenFromVoiceFileNames() {
        String stamped = FileNames.addTimestampToFileName("notes.txt");
        // The prefix is eight digits, an underscore, six digits and an underscore, and stamping an
        // already stamped name adds no second prefix.
        assertTrue(stamped, stamped.matches("\\d{8}_\\d{6}_notes\\.txt"));
        assertTrue(FileNames.addTimestampToFileName(stamped).matches("\\d{8}_\\d{6}_notes\\.txt"));

        // The clean name drops both the prefix and the extension.
        assertEquals("notes", FileNames.getCleanName(stamped));
        assertEquals("notes.txt", FileNames.getDisplayName(new File("/sdcard/VozTextoTextoVoz/" + stamped)));
        // The prefix is hidden only for files in the VozTextoTextoVoz folder; in any other folder
        // the stored name is shown as it is.
        assertEquals(stamped, FileNames.getDisplayName(new File("/sdcard/Other/" + stamped)));
        // A name with underscores and digits that does not match the prefix pattern is left alone.
        assertEquals("my_notes_2024.txt", FileNames.removeTimestampIfPresent("my_notes_2024.txt"));
    }

    @Test
    public void uniqueNameCountsPastTheCopiesThatExist() throws Exception {
        String dir = folder.getRoot().getAbsolutePath();
        // With no clash the name is returned unchanged.
        assertEquals("a.txt", FileNames.uniqueFileName("a.txt", dir));
        folder.newFile("a.txt");
        folder.newFile("a(1).txt");
        // With a.txt and a(1).txt present, the count goes on to 2.
        assertEquals("a(2).txt", FileNames.uniqueFileName("a.txt", dir));
        folder.newFile("b(5).txt");
        // A name that already carries a number counts on from it: b(5) becomes b(6).
        assertEquals("b(6).txt", FileNames.uniqueFileName("b(5).txt", dir));
        folder.newFile("notes");
        // Without an extension the counter goes at the end of the name.
        assertEquals("notes(1)", FileNames.uniqueFileName("notes", dir));
    }

    @Test
    public void relativePathBaseNameAndSupportedDocuments() {
        // The part of the path below the base folder is returned with its leading slash.
        assertEquals("/aaa/bb/Risas.txt",
                FileNames.getRelativePath(new File("/sdcard/Docs/aaa/bb/Risas.txt"), "/sdcard/Docs"));
        assertEquals("Risas", FileNames.getBaseName(new File("/sdcard/Docs/Risas.txt")));
        // A name without an extension is its own base name.
        assertEquals("README", FileNames.getBaseName(new File("/sdcard/Docs/README")));
        // The extension check ignores case, as a.PDF passes.
        for (String name : new String[]{"a.txt", "a.PDF", "a.htm", "a.epub", "a.doc"}) {
            assertTrue(name, FileNames.isSupportedDocument(name));
        }
        assertFalse(FileNames.isSupportedDocument("a.mp3"));
    }
}
