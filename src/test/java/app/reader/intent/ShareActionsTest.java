/*
 * Checks ShareActions through a callback that records each screen reaction as a tagged string,
 * with resource ids turned into their text. The cases are: how shared text is sorted into a web
 * page, a prompt or an error depending on content and connectivity; how text that is too long is
 * refused; and that printing first shows a dialog and then reports on the text box.
 */
package app.reader.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareActionsTest {

    /**
     * The one activity serves as both context arguments and supplies real resources, so messages
     * are compared by their text.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final MessageProvider messages = new MessageProvider(activity.getResources());
    private final List<String> calls = new ArrayList<>();

    private final ShareActions.ShareCallback screen = new ShareActions.ShareCallback() {
        @Override public void showMessageRes(int id) { calls.add("res " + activity.getString(id)); }
        @Override public void showTextTitled(int id, String text) { calls.add("titled " + activity.getString(id)); }
        @Override public void showFileName(String title) { calls.add("title " + title); }
        @Override public void onUrl(String url) { calls.add("url " + url); }
        @Override public void showMessage2(String text) { calls.add("message " + text); }
        @Override public void onShareContent(String title, String content) { calls.add("content " + title + ":" + content); }
    };

    private final ShareActions actions = new ShareActions(activity, activity, activity.getResources(), messages, screen);

    /**
     * Builds a string of the given number of 'a' characters, so a test can reach a chosen length.
     */
    private static String repeat(int times) {
        char[] text = new char[times];
        Arrays.fill(text, 'a');
        return new String(text);
    }

    @Test
    public void sharedTextIsReadAsAWebPageOnlyWhenItIsAnAddressAndTheDeviceIsOnline() {
        // The expected URL has no surrounding spaces, so the text is trimmed. The title
        // "example/news" is derived from the host and path.
        actions.handleSharedText("  https://www.example.com/news ");
        actions.handleSharedText("just words");
        actions.handleSharedText("   ");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only for the last call; the three earlier calls ran with the
        // shadow's default network.
        shadowOf(cm).setActiveNetworkInfo(null);
        actions.handleSharedText("http://example.org");

        assertEquals(Arrays.asList(
                "title example/news", "url https://www.example.com/news",
                "message " + messages.enterUrlPrompt(),
                "message " + messages.emptyTextMessage(),
                "res " + activity.getString(R.string.no_internet_connection)), calls);
    }

    @Test
    public void tooLongTextIsNotSharedButReportedByItsLength() {
        actions.shareContent("voice", "short");
        // The 3851-character voice content and the 15001-character text are each reported through
        // showTextTitled with their share title, instead of being shared.
        actions.shareContent("voice", repeat(3851));
        actions.shareText(repeat(15001));
        assertEquals(Arrays.asList("content voice:short", "titled " + activity.getString(R.string.share_voice),
                "titled " + activity.getString(R.string.share_text)), calls);
        // No chooser or share activity is started for any of the three calls, including the short
        // one, which goes only to onShareContent.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void printingAsksFirstThenPrintsTheTextBox() {
        actions.showPrintOptions(null, "<p>Page</p>");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the button click run before the assertion.
        ShadowLooper.idleMainLooper();

        // Printing from the text box gives a single message made of the print title and the
        // text-box notice, joined by a newline.
        assertEquals(Arrays.asList("message " + activity.getString(R.string.print_text) + "\n"
                + activity.getString(R.string.text_only_from_text_box)), calls);
    }
}
