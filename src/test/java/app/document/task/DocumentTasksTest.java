/*
 * Exercises the search, page-reading and text-to-book tasks by starting them through TaskRunner,
 * the same way the reader does. Each task's background work runs at once on the test thread
 * through an inline executor, and its result is posted to the main looper; idling that looper
 * hands it to the listener. Listeners append to one shared results list, which the tests read in
 * the order the tasks were started.
 */
package app.document.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.book.load.TaskRunner;
import app.document.task.text.PageTextSaveTask;
import app.document.task.text.PageTextTask;
import app.document.task.text.ReadPagesTask;
import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The page-search and page-text tasks, started through the TaskRunner as the reader does. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTasksTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Object> results = new ArrayList<>();
    private final TaskRunner runner = new TaskRunner(null);

    @Before
    public void runTasksInline() {
        // With the inline executor, background work runs as soon as a task is started, leaving
        // only the result delivery to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /**
     * Removes the result it read, so each search starts with an empty list and gets only its own
     * result.
     */
    private int[] search(Book book, String query, int[] from) {
        runner.search(book, query, from, new PageSearchTask.SearchListener() {
            @Override public void onResult(int[] result) { results.add(result); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return (int[]) results.remove(0);
    }

    @Test
    public void searchFindsTheNextSentenceWithTheQueryFromTheSavedPosition() {
        Book book = new Book();
        book.addPage(Page.fromText("The cat sat.\nA dog ran.\n"));
        book.addPage(Page.fromText("No pets here.\nThe dog slept.\n"));

        // Searching from a null position finds the first sentence with the query, "A dog ran."
        int[] first = search(book, "dog", null);
        assertArrayEquals(new int[]{3, 1, 0}, first);
        // The saved position is searched again, so the caller moves one line on for the next hit.
        assertArrayEquals(first, search(book, "dog", new int[]{0, 1}));
        // Moving one line on from the saved position skips the first hit and finds "The dog
        // slept." on the second page.
        assertArrayEquals(new int[]{5, 1, 1}, search(book, "dog", new int[]{0, 2}));
        // The match is case sensitive: "Dog" finds nothing, and every field comes back as -1.
        assertArrayEquals(new int[]{-1, -1, -1}, search(book, "Dog", null));
    }

    @Test
    public void readPagesReadsTheFileInItsEncodingIntoOneBookPage() throws Exception {
        File file = tmp.newFile("page.txt");
        // The file is written in UTF-16 and holds a non-ASCII letter; the encoding name reaches
        // the task through the request's search text.
        Files.write(file.toPath(), "uno ñ\ndos\ntres".getBytes(Charset.forName("UTF-16")));
        ReadRequest request = new ReadRequest(file, FileType.TXT, 2, false);
        request.setSearchText("UTF-16");
        ReadPagesTask.PageListener listener = new ReadPagesTask.PageListener() {
            @Override public void onFailed(int reqCode, String text) { results.add("failed"); }
            @Override public void onLoaded(ReadRequest adapter) { results.add(adapter); }
        };

        runner.readPages(request, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // A file that doesn't exist produces two results, "failed" and then an onLoaded call with
        // null, which is why three results are expected.
        runner.readPages(new ReadRequest(new File(tmp.getRoot(), "none.txt")), listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, results.size());
        Book book = ((ReadRequest) results.get(0)).getBook();
        assertEquals(1, book.getPageCount());
        // The whole file becomes a single page, with a newline added after the last line.
        assertEquals("uno ñ\ndos\ntres\n", book.getPage(0).getText());
        assertEquals("failed", results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void pageTextAndSaveTextTurnTheRequestTextIntoAOnePageBook() {
        // Both tasks are started before the single idle, so their results arrive in the order they
        // were started.
        runner.readPageText(new ReadRequest("First line.\nSecond line.\n", 10, false), new PageTextTask.PageTextListener() {
            @Override public void onParsed(ReadRequest adapter) { results.add(adapter.getBook()); }
        });
        runner.saveText(new ReadRequest("Saved text.", 10, false), new PageTextSaveTask.PageTextSaveListener() {
            @Override public void onSaved(ReadRequest adapter) { results.add(adapter.getBook()); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        Book parsed = (Book) results.get(0);
        assertEquals(1, parsed.getPageCount());
        assertEquals("First line.\nSecond line.\n", parsed.getPage(0).getText());
        // The saved text comes back as the book's full text exactly as given, with no newline
        // added.
        assertEquals("Saved text.", ((Book) results.get(1)).getFullText());
    }
}
