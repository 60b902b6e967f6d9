/*
 * Checks the two write tasks by calling run() directly and reading the target files afterwards.
 * Each task takes a ReadRequest holding a file and its content, writes it, and reports to the
 * shared callback. The callback appends one entry per run to events, so each test can compare the
 * outcome and order of all runs with a single list. The expected lists show a success reported
 * with a fresh flag of true and a failure with false, even for a request set fresh before it ran.
 */
package app.worker.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteTasksTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the callback in the order the tasks report, and fresh for each test because JUnit
     * builds a new instance per test method.
     */
    private final List<String> events = new ArrayList<>();

    private final AbstractWriteTask.WriteCallback callback = new AbstractWriteTask.WriteCallback() {
        // Records the request's fresh flag as it stands when the task reports, not as the test set
        // it.
        @Override public void onWritten(ReadRequest request) { events.add("written " + request.isFresh()); }
        @Override public void onWriteFailed(ReadRequest request) { events.add("failed " + request.isFresh()); }
    };

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void plainWriteReplacesTheFileWithTheTextAndOnlyNullTextFails() throws Exception {
        File file = tmp.newFile("notes.txt");
        // The old content (18 characters) is longer than the new text (8), so reading back exactly
        // "new text" proves the file is replaced rather than partly overwritten.
        Files.write(file.toPath(), "old longer content".getBytes());

        new PlainWriteTask(new ReadRequest(file, "new text"), callback).run();
        assertEquals("new text", read(file));

        // The cast selects the Book constructor, giving a request with no content at all.
        ReadRequest nullText = new ReadRequest(file, (Book) null);
        nullText.setFresh(true);
        new PlainWriteTask(nullText, callback).run();
        // A folder as the target is a second way to fail.
        new PlainWriteTask(new ReadRequest(tmp.getRoot(), "into a folder"), callback).run();

        assertEquals("[written true, failed false, failed false]", events.toString());
        // Neither failed run touched the file written by the first one.
        assertEquals("new text", read(file));
    }

    @Test
    public void configuredWriteStoresTheWholeBookAndAnEmptyBookFails() throws Exception {
        Book book = new Book();
        book.addPage(Page.fromText("Page one.\n"));
        book.addPage(Page.fromText("Page two.\n"));
        // The file is not created beforehand, so the task must create it.
        File file = new File(tmp.getRoot(), "book.txt");

        new ConfiguredWriteTask(new ReadRequest(file, book), callback).run();
        File empty = new File(tmp.getRoot(), "empty.txt");
        new ConfiguredWriteTask(new ReadRequest(empty, new Book()), callback).run();

        assertEquals("[written true, failed false]", events.toString());
        assertEquals("Page one.\nPage two.\n", read(file));
        // A failed write of an empty book leaves no file behind.
        assertFalse(empty.exists());
    }
}
