/*
 * Builds a folder tree in a TemporaryFolder, with set modification times, and runs ListFilesTask,
 * SortTask, SearchTask and DeleteTask with AsyncTask work executed inline. Idling the main looper
 * delivers each result to the listener, which writes it into events as "list [...]" or "search
 * [...]". Each helper clears events first, so every returned string holds one run. The expected
 * orders show how sort key, the reversed flag and folders-first interact.
 */
package app.explorer.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.reader.model.ReadRequest;

import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The explorer's list, sort, search and delete tasks on a temp folder tree. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTasksTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cleared by list() and search() before each run.
     */
    private final List<String> events = new ArrayList<>();

    private final ListFilesTask.ListListener listener = new ListFilesTask.ListListener() {
        @Override public void onListReady(List<FileItem> items) { events.add("list " + names(items)); }
        @Override public void onSearchResult(List<FileItem> items) { events.add("search " + names(items)); }
    };

    private static String names(List<FileItem> items) {
        // A null list prints as "null", so "[list null]" means the task handed over null rather
        // than an empty list.
        if (items == null) return "null";
        List<String> names = new ArrayList<>();
        for (FileItem item : items) names.add(item.getFile().getName());
        return names.toString();
    }

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private File make(String path, long modified, boolean dir) throws Exception {
        File file = new File(tmp.getRoot(), path);
        // Parents are made first so that nested paths such as "notes/deep/..." work.
        file.getParentFile().mkdirs();
        assertTrue(dir ? file.mkdir() : file.createNewFile());
        // The set times in milliseconds decide the date order below.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private String list(String sortKey, boolean reversed) {
        events.clear();
        ReadRequest request = new ReadRequest(tmp.getRoot());
        request.setSortKey(sortKey);
        request.setReversed(reversed);
        new ListFilesTask(request, listener).execute();
        // Results are posted to the main looper, and idling delivers onListReady before events is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void aListingPutsFoldersFirstThenSortsByDateOrByNameWithoutTheTimestamp() throws Exception {
        make("zeta", 1_000_000L, true);
        make("Alpha", 2_000_000L, true);
        make("b.txt", 3_000_000L, false);
        make("A.txt", 2_000_000L, false);
        make("20240101_101010_c.txt", 1_000_000L, false);
        String date = "sort_value_last_modified_type";
        String name = "sort_value_alphabetic_type";

        // By date with reversed true, folders come first and each group is newest first: Alpha
        // (2,000,000) before zeta (1,000,000), then b.txt (3M), A.txt (2M) and the stamped file
        // (1M).
        assertEquals("[list [Alpha, zeta, b.txt, A.txt, 20240101_101010_c.txt]]", list(date, true));
        // With reversed false, both groups flip to oldest first, and folders still lead.
        assertEquals("[list [zeta, Alpha, 20240101_101010_c.txt, A.txt, b.txt]]", list(date, false));
        // By name with reversed true, the order is A to Z. The stamped file sorts as "c.txt" and
        // ends up after b.txt, although its leading digits alone would put it first.
        assertEquals("[list [Alpha, zeta, A.txt, b.txt, 20240101_101010_c.txt]]", list(name, true));
        // With reversed false, both groups run Z to A.
        assertEquals("[list [zeta, Alpha, 20240101_101010_c.txt, b.txt, A.txt]]", list(name, false));

        events.clear();
        // Built from an item list, so SortTask orders only these three items and lists no folder.
        ReadRequest request = new ReadRequest(Arrays.asList(
                item(new File(tmp.getRoot(), "b.txt")), item(new File(tmp.getRoot(), "zeta")), item(new File(tmp.getRoot(), "A.txt"))));
        request.setSortKey(name);
        request.setReversed(true);
        final ReadRequest[] sorted = new ReadRequest[1];
        new SortTask(request, new SortTask.SortListener() {
            @Override public void onSortFinished(ReadRequest result) { sorted[0] = result; }
        }).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // The folder zeta leads, then the files by name.
        assertEquals("[zeta, A.txt, b.txt]", names(sorted[0].getItems()));
    }

    private static FileItem item(File file) {
        FileItem item = new FileItem();
        item.setFile(file);
        return item;
    }

    @Test
    public void anEmptyFolderGivesNoList() {
        // An empty folder gives null, not an empty list.
        assertEquals("[list null]", list("sort_value_last_modified_type", true));
    }

    @Test
    public void aSearchFindsFilesByNameAtAnyDepthButNoFolders() throws Exception {
        make("notes/deep/old-report.txt", 1_000_000L, false);
        make("notes/report.txt", 2_000_000L, false);
        make("report", 3_000_000L, true);
        make("top.txt", 4_000_000L, false);

        // The name match reaches into subfolders and skips the folder "report" and the unmatched
        // top.txt. The results run newest first: report.txt (2M) before old-report.txt (1M).
        assertEquals("[search [report.txt, old-report.txt]]", search("report"));
        // Matching is case-sensitive: "Report" finds nothing and gives null.
        assertEquals("[search null]", search("Report"));
    }

    private String search(String text) {
        events.clear();
        ReadRequest request = new ReadRequest(tmp.getRoot());
        request.setSortKey("sort_value_last_modified_type");
        request.setReversed(true);
        request.setText(text);
        new SearchTask(request, listener).execute();
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void deleteRemovesFoldersWithTheirContentCountsTopLevelItemsAndFlagsTheFavoriteFolder() throws Exception {
        File folder = make("fav", 1_000_000L, true);
        make("fav/one.txt", 1_000_000L, false);
        make("fav/inner/two.txt", 1_000_000L, false);
        File file = make("loose.txt", 1_000_000L, false);
        File missing = new File(tmp.getRoot(), "gone.txt");
        final ReadRequest[] finished = new ReadRequest[1];

        // The request carries the files to delete plus a path, here the folder being deleted
        // itself.
        new DeleteTask(new ReadRequest(Arrays.asList(folder, file, missing), folder.getAbsolutePath()),
                new DeleteTask.DeleteListener() {
                    @Override public void onDeleteStarted() { }
                    @Override public void onDeleteFinished(ReadRequest state) { finished[0] = state; }
                    @Override public void onDeleteCancelled() { }
                }).execute();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(folder.exists());
        assertFalse(file.exists());
        // getTimestamp holds the count of 2: the folder and loose.txt. The files inside the folder
        // and the file that never existed are not counted.
        assertEquals(2, finished[0].getTimestamp());
        // isVisible is true because one of the deleted items matched the path passed in the
        // request.
        assertTrue(finished[0].isVisible());
    }
}
