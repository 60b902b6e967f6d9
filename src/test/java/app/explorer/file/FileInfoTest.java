/*
 * Checks FileInfo's text helpers on a temporary folder: the header describeFile writes for a
 * folder, the size lines of describeSize, and the cutoff used by isSmallFile.
 */
package app.explorer.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The size rules of the info text: a folder adds up its files; small sizes stay in bytes. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFolderAddsUpItsFilesAndSmallSizesStayInBytes() throws Exception {
        File folder = tmp.newFolder("notes");
        Files.write(new File(folder, "a.txt").toPath(), new byte[1500]);
        Files.write(new File(folder, "b.txt").toPath(), new byte[548]);

        assertTrue(FileInfo.describeFile(folder).startsWith("FOLDER\n\nPATH:\n" + folder.getAbsolutePath()));
        // A folder's size is the sum of its files: 1500 + 548 = 2048 bytes, printed with a
        // thousands separator and followed by a "2 KB" line.
        assertEquals("\nSIZE:\n2,048 bytes\n2 KB\n", FileInfo.describeSize(folder));
        // At 548 bytes no KB line is added.
        assertEquals("\nSIZE:\n548 bytes\n", FileInfo.describeSize(new File(folder, "b.txt")));

        // Rewriting b.txt to 100001 bytes puts it over the small-file limit, while the 1500-byte
        // a.txt stays under it.
        Files.write(new File(folder, "b.txt").toPath(), new byte[100001]);
        assertTrue(FileInfo.isSmallFile(new File(folder, "a.txt")));
        assertFalse(FileInfo.isSmallFile(new File(folder, "b.txt")));
    }
}
