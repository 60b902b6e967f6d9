/*
 * Runs FileSaveTask, FileReadTask, FileContentTask and LinesPairWriteTask on temporary files, with
 * AsyncTask work executed inline and the main looper idled after each task. Each listener callback
 * is written into events as one string, so that a test can compare the exact order and content of
 * the callbacks.
 */
package app.file.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.reader.model.ReadRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The insert screen's file tasks: save a snippet, read it back, seed the default snippets. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    private final FileTask.FileTaskListener listener = new FileTask.FileTaskListener() {
        @Override public void onTaskFailed(ReadRequest r) { events.add("failed " + r.getQuery()); }
        // A null request is logged as "text null", which the missing-file test relies on.
        @Override public void onTextRead(ReadRequest r) { events.add("text " + (r == null ? null : r.getText())); }
        @Override public void onFileSaved(ReadRequest r) { events.add("saved " + r.isFresh()); }
        @Override public void onFileRead(ReadRequest r) { events.add("read " + r.getText()); }
        @Override public void onPairsWritten(ReadRequest r) { events.add("pairs " + (r == null ? null : r.isFresh())); }
    };

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private void run(FileTask task) {
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSavedSnippetIsReadBackWithoutItsLastLineBreak() throws Exception {
        File file = new File(tmp.getRoot(), "email.txt");

        // The text ends in two line breaks, and the file does not exist yet; this save reports
        // isFresh true.
        run(new FileSaveTask(new ReadRequest(file, "me@example.com\nsecond line\n\n"), null, listener));
        run(new FileReadTask(new ReadRequest(file), null, listener));
        run(new FileContentTask(new ReadRequest(file), null, listener));
        // The target here is the folder itself, not a file; this save reports isFresh false.
        run(new FileSaveTask(new ReadRequest(tmp.getRoot(), "x"), null, listener));

        // Both read tasks drop only the final line break: "...second line\n\n" comes back as
        // "...second line\n".
        assertEquals(Arrays.asList("saved true", "read me@example.com\nsecond line\n",
                "text me@example.com\nsecond line\n", "saved false"), events);
    }

    @Test
    public void readingAMissingFileReportsTheFailureAndNoText() {
        run(new FileContentTask(new ReadRequest(new File(tmp.getRoot(), "none.txt")), null, listener));

        // A missing file gives onTaskFailed with the message the task put in the query, then
        // onTextRead with a null request.
        assertEquals(Arrays.asList("failed Opps fis null", "text null"), events);
    }

    @Test
    public void pairsWriteEachTextToThePathAtTheSameIndex() throws Exception {
        File a = new File(tmp.getRoot(), "a.txt");
        File b = new File(tmp.getRoot(), "b.txt");
        List<String> paths = Arrays.asList(a.getPath(), b.getPath());

        // Text i goes to path i; the third text has no path and is not written.
        run(new LinesPairWriteTask(new ReadRequest(paths, new String[]{"text a", "text b", "no path"}), null, listener));
        // Null texts give onPairsWritten with a null request, logged as "pairs null".
        run(new LinesPairWriteTask(new ReadRequest(paths, (String[]) null), null, listener));

        assertEquals("text a", new String(Files.readAllBytes(a.toPath())));
        assertEquals("text b", new String(Files.readAllBytes(b.toPath())));
        assertEquals(Arrays.asList("pairs true", "pairs null"), events);
    }
}
