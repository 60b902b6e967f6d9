/*
 * Runs the reader screens end to end: a shared PDF stream is copied and passed to TV+, repeated
 * searches highlight successive sentences, the copy button first loads text as a book and later
 * opens a file picker, and recorder audio paths are checked before playback. Results arrive from
 * worker threads through the main looper, so tests poll by sleeping 25 ms and idling the looper,
 * for at most 400 rounds, about 10 seconds, before asserting.
 */
package app.reader.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReaderPresenterTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the component is set, so the intent keeps the action, type and extras each test gives
     * it.
     */
    private VttvActivity start(Intent intent) {
        intent.setClass(app, VttvActivity.class);
        return Robolectric.buildActivity(VttvActivity.class, intent).setup().get();
    }

    /**
     * Returns the text under the first ForegroundColorSpan, or "" when there is none; the tests
     * treat that span as the current sentence.
     */
    private static String highlighted(EditText box) {
        ForegroundColorSpan[] spans = box.getText().getSpans(0, box.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? "" : box.getText().subSequence(box.getText().getSpanStart(spans[0]), box.getText().getSpanEnd(spans[0])).toString();
    }

    @Test
    public void aDocumentSentByAnotherAppIsCopiedThenHandedToTheReader() throws Exception {
        Uri pdf = Uri.parse("content://docs/shared/paper.pdf");
        // Registering a stream lets the content resolver serve the shared URI, so the copy has
        // bytes to read; only a PDF header is supplied.
        shadowOf(app.getContentResolver()).registerInputStream(pdf,
                new ByteArrayInputStream("%PDF-1.4".getBytes(StandardCharsets.UTF_8)));
        VttvActivity activity = start(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf));
        Intent next = null;
        // The loop stops as soon as an activity has been started. If none starts within the limit,
        // next stays null and the assertion below throws.
        for (int i = 0; i < 400 && next == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(TvPlusActivity.class.getName(), next.getComponent().getClassName());
        // The copy is expected in a temp folder under a fixed name with the pdf extension.
        assertTrue(next.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED").endsWith("temp/vttv_view_temporal.pdf"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSearchBoxHighlightsEachSentenceWithTheQueryInTurn() throws Exception {
        VttvActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Apples are red. Buy milk today. Bread is warm. More milk here."));
        ShadowLooper.idleMainLooper();
        EditText box = (EditText) activity.findViewById(R.id.et_main);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setQuery("milk", true);
        // loading the text as a book highlights its first line before the search result comes
        for (int i = 0; i < 400 && !highlighted(box).contains("milk"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The span starts at the space after the previous sentence's period, so the hit is " Buy
        // milk today." with its leading space.
        assertEquals(" Buy milk today.", highlighted(box));

        // Submitting the same query again moves to the next hit, and the loop waits while the old
        // "today" sentence is still highlighted.
        searchView.setQuery("milk", true);
        for (int i = 0; i < 400 && highlighted(box).contains("today"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(" More milk here.", highlighted(box));
        // After the second hit, the selection end is expected at the end of the box.
        assertEquals(box.length(), box.getSelectionEnd());
    }

    @Test
    public void copyingFreshTextLoadsItAsABookReadyToPlayAndLaterCopiesOfferAFile() throws Exception {
        VttvActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "A one. B two. C three."));
        ShadowLooper.idleMainLooper();
        EditText box = (EditText) activity.findViewById(R.id.et_main);

        // With fresh text, the first copy loads it as a book with its first sentence highlighted,
        // and starts no activity.
        activity.findViewById(R.id.btn_copy_text).performClick();
        for (int i = 0; i < 400 && highlighted(box).isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("A one.", highlighted(box));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second copy of the same text opens a chooser that wraps a GET_CONTENT intent.
        activity.findViewById(R.id.btn_copy_text).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void anAudioPathFromTheRecorderIsCheckedBeforeItReachesThePlayer() throws Exception {
        // One path is a real file and the other is never created. Each is sent to a new
        // GrabVttvActivity.
        String[] paths = {tmp.newFile("memo.mp3").getAbsolutePath(), new File(tmp.getRoot(), "gone.mp3").getAbsolutePath()};
        for (String path : paths) {
            Robolectric.buildActivity(GrabVttvActivity.class, new Intent(app, GrabVttvActivity.class)
                    .putExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO", path)).setup();
            ShadowLooper.idleMainLooper();
        }
        // Only one toast is shown, the "file not exists" text, so the existing file passes without
        // a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_file_not_exits), ShadowToast.getTextOfLatestToast());
    }
}
