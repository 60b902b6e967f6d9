package app.reader.span;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPresenterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Books are read on worker threads that report through the main looper. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String highlighted(EditText box) {
        ForegroundColorSpan[] spans = box.getText().getSpans(0, box.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? "" : box.getText().subSequence(box.getText().getSpanStart(spans[0]), box.getText().getSpanEnd(spans[0])).toString();
    }

    @Test
    public void theReadingCursorStepsLineByLineFromASearchHit() throws Exception {
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, VttvActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "A one. B two. C three. D four.")).setup().get();
        final EditText box = (EditText) activity.findViewById(R.id.et_main);
        // Fresh text in the box puts the screen in selection mode; a step then has no book to move in.
        activity.onNextLine();
        assertEquals("", highlighted(box));

        activity.onQuerySubmitted("two");
        // The text first becomes a one-page book, then the search hit is highlighted.
        idleUntil(() -> " B two.".equals(highlighted(box)));
        assertEquals(" B two.", highlighted(box));

        activity.onNextLine();
        assertEquals(" C three.", highlighted(box));
        activity.onNextLine();
        activity.onPreviousLine();
        assertEquals(" C three.", highlighted(box));
        for (int i = 0; i < 4; i++) activity.onPreviousLine();
        assertEquals("A one.", highlighted(box));
        assertEquals("A one.".length(), box.getSelectionEnd());
    }
}
