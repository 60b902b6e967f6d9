/*
 * Checks that the lines bar moves the reading cursor one sentence at a time, starting from a
 * search hit. The seek-bar lines preference is turned on before the screen is built. Shared text
 * becomes a one-page book, a search for "two" sets the start, and the next and before buttons move
 * the highlight.
 */
package app.reader.span;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.preferences.AppPreferences;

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
        // Polls up to 400 times at 25 ms each and returns quietly on timeout, so the assertion
        // that follows reports any failure.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns the text under the first ForegroundColorSpan, or "" when nothing is highlighted.
     */
    private static String highlighted(EditText box) {
        ForegroundColorSpan[] spans = box.getText().getSpans(0, box.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? "" : box.getText().subSequence(box.getText().getSpanStart(spans[0]), box.getText().getSpanEnd(spans[0])).toString();
    }

    /** A button of the lines bar, as the user taps it. */
    private static void press(VttvActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets the posted highlight update land before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theReadingCursorStepsLineByLineFromASearchHit() throws Exception {
        // Written before the activity is built, so the preference is in place when the screen is
        // created.
        new AppPreferences(app, app.getResources()).setShowSeekbarLines(true);
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, VttvActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "A one. B two. C three. D four.")).setup().get();
        final EditText box = (EditText) activity.findViewById(R.id.et_main);
        ShadowLooper.idleMainLooper();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_search);
        assertTrue(search.isVisible() && search.isEnabled());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("two", true);
        // The text first becomes a one-page book, then the search hit is highlighted.
        idleUntil(() -> " B two.".equals(highlighted(box)));
        assertEquals(" B two.", highlighted(box));

        // From " B two.", next moves to " C three."; a second next moves to " D four.", and before
        // then moves back to " C three.".
        press(activity, R.id.iv_lines_next);
        assertEquals(" C three.", highlighted(box));
        press(activity, R.id.iv_lines_next);
        press(activity, R.id.iv_lines_before);
        assertEquals(" C three.", highlighted(box));
        // Four steps back from " C three." reach "A one." after two steps. The last two stay
        // there, so the first sentence is a floor and the selection ends at 6, the length of "A
        // one.".
        for (int i = 0; i < 4; i++) press(activity, R.id.iv_lines_before);
        assertEquals("A one.", highlighted(box));
        assertEquals("A one.".length(), box.getSelectionEnd());
    }
}
