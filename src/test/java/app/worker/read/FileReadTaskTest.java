/*
 * Tests FileReadTask on text files: read builds a TXT ReadRequest, passes the encoding through
 * setSearchText and runs the task synchronously, while the callback turns each report into a
 * string in events. The asserted lists hold only pages, done and failures, so run reports neither
 * onStart nor onFinish in these cases.
 */
package app.worker.read;

import static org.junit.Assert.assertEquals;

import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileReadTaskTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    private final AbstractReadTask.ReadCallback callback = new AbstractReadTask.ReadCallback() {
        @Override public void onStart(ReadRequest r) { events.add("start"); }
        @Override public void onResult(Page part) { events.add(part.getText()); }
        @Override public void onError(int code) { events.add("error " + code); }
        @Override public void onFailed(int code, String param) { events.add("failed " + param); }
        @Override public void onDone() { events.add("done"); }
        @Override public void onFinish(ReadRequest r) { events.add("finish"); }
    };

    /** The request as the reader builds it for a text file: lines per page, joined or not, encoding. */
    private void read(File file, int linesPerPage, boolean joinWithSpace, String encoding) {
        ReadRequest request = new ReadRequest(file, FileType.TXT, linesPerPage, joinWithSpace, false);
        // The encoding name travels in the request's search-text field.
        request.setSearchText(encoding);
        new FileReadTask(request, callback).run();
    }

    @Test
    public void readsTheFileInItsEncodingIntoPagesOfTheGivenLineCount() throws Exception {
        File file = tmp.newFile("latin1.txt");
        // Latin-1 bytes, so the accented letters come out as written only when read as ISO-8859-1.
        Files.write(file.toPath(), "año 1\nniño 2\nción 3\nfin 4\nolé 5".getBytes(Charset.forName("ISO-8859-1")));

        read(file, 2, false, "ISO-8859-1");
        // Two lines per page: each line keeps its line break, and the fifth line forms a last page
        // of its own.
        assertEquals("[año 1\nniño 2\n, ción 3\nfin 4\n, olé 5\n, done]", events.toString());

        events.clear();
        read(file, 3, true, "ISO-8859-1");
        // Joined with spaces, three lines per page: each line ends in a space instead, giving a
        // page of three lines and one of two.
        assertEquals("[año 1 niño 2 ción 3 , fin 4 olé 5 , done]", events.toString());
    }

    @Test
    public void aMissingFileOrAnUnknownEncodingFails() throws Exception {
        read(new File(tmp.getRoot(), "none.txt"), 10, false, "");
        read(tmp.newFile("a.txt"), 10, false, "no-such-charset");
        new FileReadTask(new ReadRequest((File) null), callback).run();

        // Each failure reports its own parameter and no done follows: a missing file, an unknown
        // charset name, and a request with no file.
        assertEquals("[failed fis null, failed isr null, failed file not found]", events.toString());
    }
}
