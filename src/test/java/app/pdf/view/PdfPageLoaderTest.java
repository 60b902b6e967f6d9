/*
 * Runs PdfPageLoader on this thread against PDFs that PDFBox writes into a temporary folder. Every
 * callback is logged as a string in events, so each test checks the whole order of callbacks with
 * one assertion. The password travels in the request's label, and one file can be loaded several
 * times so that the log gathers the outcome of each attempt.
 */
package app.pdf.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;
import app.worker.read.AbstractReadTask;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfPageLoaderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single log shared by every load within a test, so entries follow the exact order of the
     * callbacks.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The logged strings record what each callback means to this loader rather than the method
     * names: onStart marks a wrong password, onFinish a missing one, onError the page count and
     * onResult a page's trimmed text.
     */
    private final AbstractReadTask.ReadCallback callback = new AbstractReadTask.ReadCallback() {
        @Override public void onStart(ReadRequest r) { events.add("wrong password"); }
        @Override public void onResult(Page part) { events.add(part.getText().trim()); }
        @Override public void onError(int pageCount) { events.add("pages " + pageCount); }
        @Override public void onFailed(int code, String param) { events.add("failed " + param); }
        @Override public void onDone() { events.add("done"); }
        @Override public void onFinish(ReadRequest r) { events.add("password required"); }
    };

    /** A PDF at file with each text on a page of its own, locked with userPassword unless it is null. */
    public static File writePdf(Context context, File file, String userPassword, String... pageTexts) throws Exception {
        // PDFBox on Android needs its resource loader set up with a context before it can use the
        // built-in fonts.
        PDFBoxResourceLoader.init(context);
        PDDocument document = new PDDocument();
        for (String text : pageTexts) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            // Each page's text starts 72 points from the left edge and 700 points up from the
            // bottom of the default page.
            content.newLineAtOffset(72, 700);
            content.showText(text);
            content.endText();
            content.close();
        }
        if (userPassword != null) {
            // The owner password is fixed, and only the user password is what the loader must be
            // given to open the file.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
        }
        document.save(file);
        document.close();
        return file;
    }

    /** The reader passes a PDF's password in the request's label. */
    private void load(File file, String password) {
        ReadRequest request = new ReadRequest(file, FileType.PDF, 10, false, false);
        request.setLabel(password);
        // run is called directly rather than on a worker, so every callback has been logged by the
        // time load returns.
        new PdfPageLoader(context, request, callback).run();
    }

    @Test
    public void extractsTheTextOfEachPageAfterThePageCount() throws Exception {
        load(writePdf(context, new File(tmp.getRoot(), "two.pdf"), null, "First page text", "Second page text"), "");

        // The page count comes before any page text, and done comes last.
        assertEquals("[pages 2, First page text, Second page text, done]", events.toString());
    }

    @Test
    public void aProtectedPdfAsksForItsPasswordAndRejectsAWrongOne() throws Exception {
        File file = writePdf(context, new File(tmp.getRoot(), "locked.pdf"), "secret", "Hidden text");

        // The same locked file loaded three times: no password asks for one, a wrong one is
        // rejected, and only the right one yields the count, the text and done.
        load(file, "");
        load(file, "guess");
        load(file, "secret");

        assertEquals("[password required, wrong password, pages 1, Hidden text, done]", events.toString());
    }

    @Test
    public void aMissingFileFails() {
        load(new File(tmp.getRoot(), "none.pdf"), "");

        // A missing file produces only a failure carrying the exception's simple name, with no
        // page count and no done.
        assertEquals("[failed IOException]", events.toString());
    }
}
