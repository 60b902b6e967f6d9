/*
 * Checks how IntentHandler routes launch intents to the screen callbacks. Each callback appends a
 * short tag to calls, so a test compares the exact sequence of callbacks as a list string. route
 * clears the list, starts a fresh handler with the VTTV main-screen preference and no saved state,
 * and returns a snapshot. Other tests call saveState with a restoring start, onNewIntent, and the
 * TV+ preference directly.
 */
package app.reader.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentHandlerTest {

    /**
     * Every handler in a test shares this one activity, so its queue of started activities and its
     * finishing flag are what the TV+ test inspects.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    /**
     * Only strings are recorded. showMessageRes turns the "file not allowed" title resource into
     * "not allowed", and showMessage2 drops its text, so no assertion depends on message wording
     * or other resource ids.
     */
    private final IntentHandler.IntentCallback screen = new IntentHandler.IntentCallback() {
        @Override public void onSendText(String text) { calls.add("text " + text); }
        @Override public void onUriSelected(Uri uri, String name, String ext) { calls.add("uri " + uri + " " + name + " " + ext); }
        @Override public void onAudioPath(String path) { calls.add("audio " + path); }
        @Override public void onOpenFile(String path) { calls.add("open " + path); }
        @Override public void onOpenFromNotification() { calls.add("notification"); }
        @Override public void onSourceReady() { calls.add("source ready"); }
        @Override public void onMainLauncher() { calls.add("launcher"); }
        @Override public void onLastFileChanged(boolean last) { calls.add("last " + last); }
        @Override public void showMessageRes(int id) { calls.add(id == R.string.file_not_allow_title ? "not allowed" : "res " + id); }
        @Override public void showMessage2(String message) { calls.add("message"); }
        @Override public void stopSession() { calls.add("stop session"); }
    };

    private IntentHandler handler(String mainScreenPref) {
        return new IntentHandler(activity, activity, new MessageProvider(activity.getResources()), mainScreenPref, screen);
    }

    private List<String> route(Intent intent) {
        calls.clear();
        // A null saved state makes the handler read the intent itself.
        handler("MAIN_SCREEN_PREF_VTTV").start(null, intent);
        // A copy is returned, so a later calls.clear() cannot empty a list that an assertion is
        // still comparing.
        return new ArrayList<>(calls);
    }

    @Test
    public void eachLaunchIntentReachesItsOwnCallback() {
        Uri pdf = Uri.parse("content://docs/item/report.pdf");
        assertEquals("[launcher]", route(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).toString());
        // A plain-text share produces a message before the text callback, in that order.
        assertEquals("[message, text Hello]", route(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello")).toString());
        // The name is the last segment of the URI. For the VIEW case below, the extension follows
        // the epub MIME type and not the .pdf name.
        assertEquals("[uri " + pdf + " report.pdf pdf]", route(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, pdf)).toString());
        assertEquals("[uri " + pdf + " report.pdf epub]", route(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(pdf, "application/epub+zip")).toString());
        assertEquals("[open /books/a.txt]", route(new Intent().putExtra("PARAM_ABSOLUTE_PATH_SELECTED", "/books/a.txt")).toString());
        assertEquals("[audio /rec/a.3gp]", route(new Intent().putExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO", "/rec/a.3gp")).toString());
        assertEquals("[notification]", route(new Intent().putExtra("PARAM_FROM_NOTIFICATION", true)).toString());
        // The last-file flag is reported twice before the open callback, as the expected string
        // records.
        assertEquals("[last true, last true, open /books/b.txt]", route(new Intent().putExtra("PARAM_IS_LAST_FILE", true)
                .putExtra("PARAM_ABSOLUTE_PATH_SELECTED", "/books/b.txt")).toString());
        // An intent with no action and none of the known extras ends at onSourceReady.
        assertEquals("[source ready]", route(new Intent()).toString());
    }

    @Test
    public void aShareWithoutTextFileOrKnownTypeOnlyShowsAnError() {
        // Three dead ends each give a single message and no other callback: a text share with no
        // text, a VIEW with no data, and a URI whose extension is unknown and which has no type.
        assertEquals("[message]", route(new Intent(Intent.ACTION_SEND).setType("text/plain")).toString());
        assertEquals("[message]", route(new Intent(Intent.ACTION_VIEW)).toString());
        assertEquals("[message]", route(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("content://docs/item/a.qqq9"))).toString());
    }

    @Test
    public void aUriWithoutTypeIsTypedByItsExtension() {
        Uri epub = Uri.parse("content://docs/item/tale.epub");
        // Without a MIME type, the extension is taken from the file name, so tale.epub is typed
        // "epub".
        assertEquals("[uri " + epub + " tale.epub epub]", route(new Intent(Intent.ACTION_VIEW).setData(epub)).toString());
    }

    @Test
    public void savedStateWinsOverTheIntentAndExtrasAreReadOnce() {
        IntentHandler first = handler("MAIN_SCREEN_PREF_VTTV");
        Intent intent = new Intent().putExtra("PARAM_ABSOLUTE_PATH_SELECTED", "/books/c.txt");
        first.start(null, intent);
        Bundle state = new Bundle();
        // The state of a handler that has opened c.txt is saved for the restoring start below.
        first.saveState(state);

        calls.clear();
        // Given the expected list, the restored handler reopens c.txt from the bundle instead of
        // taking the launcher route. The same intent, started again, no longer yields the path and
        // falls through to source ready.
        handler("MAIN_SCREEN_PREF_VTTV").start(state, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        handler("MAIN_SCREEN_PREF_VTTV").start(null, intent);
        assertEquals("[open /books/c.txt, source ready]", calls.toString());
    }

    @Test
    public void aNewIntentOpensOnlyWhitelistedTypes() {
        IntentHandler handler = handler("MAIN_SCREEN_PREF_VTTV");
        Uri doc = Uri.parse("content://docs/item/letter.doc");
        // A Word document with its MIME type is let through as a URI with the extension doc. The
        // PNG is refused with the "not allowed" message.
        handler.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "application/msword"));
        handler.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://docs/item/a.png"), "image/png"));
        assertEquals("[uri " + doc + " letter.doc doc, not allowed]", calls.toString());
    }

    @Test
    public void withTheTvPlusPreferenceAPlainStartMovesToTvPlus() {
        // With the TV+ preference, an empty intent only stops the session, starts TvPlusActivity
        // and finishes this activity.
        handler("MAIN_SCREEN_PREF_TV_PLUS").start(null, new Intent());
        assertEquals("[stop session]", calls.toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvPlusActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
