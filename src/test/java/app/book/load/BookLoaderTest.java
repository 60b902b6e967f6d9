/*
 * Checks, under Robolectric, that BookLoader reads text, HTML, EPUB and PDF files into pages on a
 * separate read thread, reports failed loads for bad requests and content, and saves a book as a
 * text file on its own thread. Two callback objects turn each report into a short string in one
 * shared events list, so a whole load can be compared as a single ordered list. A one-count latch,
 * released by whichever callback ends a load or a save, lets the test thread wait for the
 * background work before comparing.
 */
package app.book.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.pdf.view.PdfPageLoaderTest;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;
import app.worker.read.AbstractReadTask;


import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BookLoaderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the read thread appends here while the test thread clears the list and
     * copies it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the name of each file the loader reports as chosen, or "none" for a null file; load
     * checks and removes the last entry.
     */
    private final List<String> chosen = new ArrayList<>();
    /**
     * Replaced with a fresh one-count latch before each load or save, so only the first ending
     * report of that run releases the waiting test.
     */
    private CountDownLatch finished;

    /** The reader thread reports here; onDone or a failure ends a load. */
    private final AbstractReadTask.ReadCallback reader = new AbstractReadTask.ReadCallback() {
        // onStart records "wrong password" and onFinish records "password required"; neither
        // string is in any expected list, so every load here must pass without reaching these two
        // callbacks.
        @Override public void onStart(ReadRequest r) { events.add("wrong password"); }
        // Each page's text is trimmed before it is recorded, which is why "Line one\nLine two\n"
        // is expected without its final newline.
        @Override public void onResult(Page part) { events.add(part.getText().trim()); }
        // EPUB and PDF loads expect "last 1" before their pages arrive.
        @Override public void onError(int last) { events.add("last " + last); }
        @Override public void onFailed(int code, String param) { events.add("failed " + param); finished.countDown(); }
        @Override public void onDone() { events.add("done"); finished.countDown(); }
        @Override public void onFinish(ReadRequest r) { events.add("password required"); finished.countDown(); }
    };

    private final BookLoader.BookCallbacks screen = new BookLoader.BookCallbacks() {
        @Override public void onFileChosen(File file) { chosen.add(file == null ? "none" : file.getName()); }
        @Override public void onWriteError(ReadRequest r) { events.add("write error"); finished.countDown(); }
        @Override public void onWriteComplete(ReadRequest r) { events.add("written " + r.getFile().getName()); finished.countDown(); }
        @Override public void onLoadStarted() { events.add("started"); }
        @Override public void onAbort() { events.add("abort"); }
        @Override public void onLoadFailed() { events.add("no reader"); }
    };

    private final BookLoader loader = new BookLoader(context, reader, screen);

    /**
     * Clears the events, arms a new latch, starts the load, waits up to 20 seconds for an ending
     * report, checks that the chosen file is this one, and returns a copy so a later clear can't
     * change the result.
     */
    private List<String> load(File file, FileType type) throws Exception {
        events.clear();
        finished = new CountDownLatch(1);
        loader.loadBook(new ReadRequest(file, type, 10, false, false));
        assertTrue(type + " load never ended", finished.await(20, TimeUnit.SECONDS));
        // remove throws when no file was reported as chosen, which fails the test as well.
        assertEquals(file.getName(), chosen.remove(chosen.size() - 1));
        return new ArrayList<>(events);
    }

    private File write(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Builds a two-section EPUB with epublib; each section's paragraph is expected back as its own
     * page, in order.
     */
    private File writeEpub() throws Exception {
        Book book = new Book();
        book.getMetadata().addTitle("Tale");
        book.addSection("One", new Resource("<html><body><p>First chapter.</p></body></html>".getBytes(StandardCharsets.UTF_8), "one.html"));
        book.addSection("Two", new Resource("<html><body><p>Second chapter.</p></body></html>".getBytes(StandardCharsets.UTF_8), "two.html"));
        File file = new File(tmp.getRoot(), "tale.epub");
        FileOutputStream out = new FileOutputStream(file);
        new EpubWriter().write(book, out);
        out.close();
        return file;
    }

    /**
     * A one-page PDF whose only text is expected back as a single page.
     */
    private File writePdf() throws Exception {
        return PdfPageLoaderTest.writePdf(context, new File(tmp.getRoot(), "doc.pdf"), null, "Portable page");
    }

    @Test
    public void loadsEachDocumentTypeIntoPagesOnItsReadThread() throws Exception {
        assertEquals("[started, Line one\nLine two, done]",
                load(write("a.txt", "Line one\nLine two\n"), FileType.TXT).toString());
        // The head's title is dropped, and the heading and paragraph come back as one page joined
        // by "\n ".
        assertEquals("[started, Hello there.\n Bye now., done]",
                load(write("a.html", "<html><head><title>T</title></head><body><h1>Hello there.</h1><p>Bye now.</p></body></html>"),
                        FileType.HTML).toString());
        assertEquals("[started, last 1, First chapter., Second chapter., done]",
                load(writeEpub(), FileType.EPUB).toString());
        assertEquals("[started, last 1, Portable page, done]",
                load(writePdf(), FileType.PDF).toString());
    }

    @Test
    public void aLoadWithoutRequestReaderOrContentFails() throws Exception {
        // A null request reports "abort" and a NOT_ALLOW type reports "no reader"; neither
        // releases a latch, so both are checked straight away with no wait.
        events.clear();
        loader.loadBook(null);
        loader.loadBook(new ReadRequest(tmp.newFile("a.mp3"), FileType.NOT_ALLOW, 10, false, false));
        assertEquals("[abort, no reader]", events.toString());

        // A body of only spaces fails with the parameter "empty text".
        assertEquals("[started, failed empty text]",
                load(write("empty.html", "<html><body>  </body></html>"), FileType.HTML).toString());
        // A web page is fetched with jsoup, which takes only http(s): a local file: address fails
        // before any connection is made.
        for (String url : new String[]{"", "file://" + write("page.html", "<p>Hi.</p>").getAbsolutePath()}) {
            events.clear();
            finished = new CountDownLatch(1);
            // An empty address fails with "url not found", while the file: address fails with
            // "IOException".
            loader.loadBook(new ReadRequest(url, FileType.URL, 10));
            assertTrue(finished.await(20, TimeUnit.SECONDS));
            assertEquals(url.isEmpty() ? "[started, failed url not found]" : "[started, failed IOException]", events.toString());
        }

        // Only the count and the "failed " prefix are checked, since the failure text comes from
        // the parser rejecting the content.
        List<String> doc = load(write("fake.doc", "not a word file"), FileType.DOC);
        assertEquals(2, doc.size());
        assertTrue(doc.toString(), doc.get(1).startsWith("failed "));
    }

    @Test
    public void aLoadedBookIsSavedAsTextOnItsOwnThread() throws Exception {
        // Fully qualified because epublib's Book is already imported.
        app.reader.model.Book book = new app.reader.model.Book();
        book.addPage(Page.fromText("Page one.\n"));
        book.addPage(Page.fromText("Page two.\n"));
        File target = new File(tmp.getRoot(), "book.txt");
        // The two-page book is saved first and an empty book second to the same target; the empty
        // one reports a write error, and afterwards the file holds the first book's full text.
        for (app.reader.model.Book saved : new app.reader.model.Book[]{book, new app.reader.model.Book()}) {
            // Events are never cleared in this test, so both save reports pile up in order.
            finished = new CountDownLatch(1);
            loader.saveBookAsTxt(new ReadRequest(target, saved));
            assertTrue(finished.await(20, TimeUnit.SECONDS));
        }
        assertEquals("[written book.txt, write error]", events.toString());
        assertEquals(book.getFullText(), new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertTrue(book.getFullText().contains("Page two."));
    }
}
