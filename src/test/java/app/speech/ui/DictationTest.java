/*
 * Tests dictation into the main screen's editor with Robolectric's SpeechRecognizer shadow.
 * startEditor grants the mic permission, registers a recognition service, optionally commits one
 * preference, starts the activity and puts TEXT in the editor with the cursor at its end. Each
 * test then taps the mic button and plays the recognizer's callbacks through the latest
 * SpeechRecognizer, checking editor text, spans, toasts, dialogs, started activities and the
 * notification. One test instead resolves the speech-recognition dialog activity and answers it
 * through the activity-result path, checking the media volume around it.
 */
package app.speech.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.InfoOffLineActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Dictation into the editor of the main screen: the mic button, the recognizer's results and errors. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A recognizer service and the mic permission, as a device with dictation has them. */
    public static void allowDictation(Application app) {
        // A service resolving for RecognitionService.SERVICE_INTERFACE is what
        // SpeechRecognizer.isRecognitionAvailable looks for; the grant covers the mic.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "recognizer";
        service.serviceInfo.name = "recognizer.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    /** Starts the main screen as the launcher does, with a recognizer service, the mic permission and TEXT. */
    private VttvActivity startEditor(String text, int prefKey, Object prefValue) {
        allowDictation(app);
        // A prefKey of 0 sets no preference; a Boolean value is stored as a boolean, anything else
        // is cast to String.
        if (prefKey != 0) {
            android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
            if (prefValue instanceof Boolean) editor.putBoolean(app.getString(prefKey), (Boolean) prefValue);
            else editor.putString(app.getString(prefKey), (String) prefValue);
            // commit writes synchronously, so the activity sees the value when it is created.
            editor.commit();
        }
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        EditText editor = activity.findViewById(R.id.et_main);
        editor.setText(text);
        // With the cursor at the end, dictated text goes after TEXT.
        editor.setSelection(text.length());
        return activity;
    }

    /**
     * Delivers the candidates in order, best first, to the latest recognizer as its results.
     */
    private static void hear(String... results) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity) {
        return ((EditText) activity.findViewById(R.id.et_main)).getText().toString();
    }

    @Test
    public void dictatedTextGoesInAtTheCursorHighlighted() {
        VttvActivity activity = startEditor("Hello", 0, null);

        activity.findViewById(R.id.fab_mic).performClick();
        // Two candidates; only the first is inserted.
        hear("world", "word");

        Editable text = ((EditText) activity.findViewById(R.id.et_main)).getText();
        assertEquals("Hello world", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The highlight covers 5 to 11 of "Hello world", the space plus the word, so the
        // separating space belongs to the insertion.
        assertEquals(5, text.getSpanStart(spans[0]));
        assertEquals(11, text.getSpanEnd(spans[0]));
        // listening goes on after a result (start_after_results defaults to on)
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void aStopTapEndsListeningThoughTheLastResultComesAfterIt() {
        VttvActivity activity = startEditor("Hello", 0, null);
        activity.findViewById(R.id.fab_mic).performClick();
        // The intent of the first start is kept to compare with later.
        Intent started = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // A second tap stops listening.
        activity.findViewById(R.id.fab_mic).performClick();

        hear("world");
        assertEquals("Hello world", text(activity));
        // the recognizer is not started again after the stop
        assertSame(started, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void alternativesSpinnerReplacesTheLastInsertionAndTheDeleteButtonRemovesIt() {
        VttvActivity activity = startEditor("Hello", 0, null);
        activity.findViewById(R.id.fab_mic).performClick();
        hear("world", "word");

        Spinner spinner = activity.findViewById(R.id.spinner_results_new);
        assertTrue(spinner.isShown());
        // The spinner offers both candidates of the last result.
        assertEquals(2, spinner.getAdapter().getCount());
        // Choosing the second replaces the inserted "world" with "word" in place.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Hello word", text(activity));

        View delete = activity.findViewById(R.id.btn_delete_last_from_spinner);
        // A tap removes the last insertion; a long press hides the spinner row.
        delete.performClick();
        assertEquals("Hello", text(activity));
        delete.performLongClick();
        assertFalse(activity.findViewById(R.id.linear_container_spinner_results).isShown());
    }

    @Test
    public void spokenPunctuationAndCapitals() {
        VttvActivity activity = startEditor("Hello?", 0, null);
        activity.findViewById(R.id.fab_mic).performClick();

        // After "?" a new word is capitalised and set off by a space.
        hear("yes", "guess");
        assertEquals("Hello? Yes", text(activity));
        // A first candidate "Dot" becomes a period stuck to the text before it, and the next word
        // is capitalised.
        hear("Dot", "dog");
        assertEquals("Hello? Yes.", text(activity));
        hear("then");
        assertEquals("Hello? Yes. Then", text(activity));
        // This word and "coma" below each add a comma, so two in a row give ",,".
        hear("v\u00edrgula");
        assertEquals("Hello? Yes. Then,", text(activity));
        hear("coma");
        assertEquals("Hello? Yes. Then,,", text(activity));
        // A phrase that merely contains "point" is inserted as words, in lower case after the
        // comma.
        hear("a point");
        assertEquals("Hello? Yes. Then,, a point", text(activity));

        // with "new line after each dictation" every insertion starts a new sentence
        VttvActivity lines = startEditor("Hello", R.string.saltar_linea_key, true);
        lines.findViewById(R.id.fab_mic).performClick();
        hear("world");
        assertEquals("Hello.\nWorld", text(lines));
    }

    @Test
    public void recognizerErrorsBecomeMessages() {
        VttvActivity activity = startEditor("", 0, null);
        // Each row pairs a recognizer error code with the string resource its toast must show.
        int[][] cases = {
                {SpeechRecognizer.ERROR_NO_MATCH, R.string.no_results},
                {SpeechRecognizer.ERROR_RECOGNIZER_BUSY, R.string.error_recognition_busy},
                {SpeechRecognizer.ERROR_AUDIO, R.string.error_speech_audio},
                {SpeechRecognizer.ERROR_NETWORK, R.string.error_speech_network},
                {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, R.string.error_speech_permissions},
        };
        for (int[] c : cases) {
            // Listening is started again each round so there is a session for the error to end.
            activity.findViewById(R.id.fab_mic).performClick();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(c[0]);
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(c[1]), ShadowToast.getTextOfLatestToast());
        }
        // Errors never change the editor text.
        assertEquals("", text(activity));
    }

    @Test
    public void offlineLanguageErrorOffersTheLanguagesAndTheOfflineInfo() {
        VttvActivity activity = startEditor("", 0, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // The device has no active network while the unavailable-language error comes in.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowActivity screen = shadowOf(activity);

        // Button IDs are kept as strings to share the array with the expected class names, and are
        // parsed back when clicked.
        String[][] buttons = {
                {String.valueOf(DialogInterface.BUTTON_POSITIVE), "com.google.android.voicesearch.greco3.languagepack.InstallActivity"},
                {String.valueOf(DialogInterface.BUTTON_NEGATIVE), InfoOffLineActivity.class.getName()},
        };
        for (String[] button : buttons) {
            activity.findViewById(R.id.fab_mic).performClick();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                    .triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Earlier launches are cleared so the check below sees only what this button started.
            screen.clearNextStartedActivities();
            dialog.getButton(Integer.parseInt(button[0])).performClick();
            ShadowLooper.idleMainLooper();
            // Either button closes the dialog and starts one activity: positive the class in the
            // first row, negative InfoOffLineActivity.
            assertFalse(dialog.isShowing());
            assertEquals(button[1], screen.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void googleDialogMutesTheMediaAndInsertsItsResult() {
        ResolveInfo dialog = new ResolveInfo();
        dialog.activityInfo = new ActivityInfo();
        dialog.activityInfo.packageName = "recognizer";
        dialog.activityInfo.name = "recognizer.Dialog";
        // Something must resolve ACTION_RECOGNIZE_SPEECH for the dialog mode to have an activity
        // to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), dialog);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.mute_sound_key), true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // Music volume 7 with flags 0, so the test can see it muted and restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The "GOOGLE_OPTION" value of record_google_dialogo_key selects the dialog mode;
        // mute_sound_key above turns muting on.
        VttvActivity activity = startEditor("Hi", R.string.record_google_dialogo_key, "GOOGLE_OPTION");

        activity.findViewById(R.id.fab_mic).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // The dialog is started for a result with this request code, and the music stream sits at
        // 0 while it is open.
        assertEquals(495, started.requestCode);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("there")));
        // The answer comes back through the activity-result path: "there" goes in after "Hi" with
        // a space and the volume returns to 7.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();

        assertEquals("Hi there", text(activity));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // a cancelled dialog inserts nothing and says so
        activity.findViewById(R.id.fab_mic).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel carries no data: the text stays, the recording_incomplete toast shows and the
        // volume is 7 again.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Hi there", text(activity));
        assertEquals(app.getString(R.string.recording_incomplete), ShadowToast.getTextOfLatestToast());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The play/stop button of notification ID, as the user taps it. */
    static TextView notificationButton(int id) {
        // Inflates the current content view of notification ID into a new view tree on each call,
        // so its text reflects the latest posting; a tap on the returned button goes through the
        // click handling the remote views carry.
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id).contentView.apply(app, null).findViewById(R.id.tv_play_stop_notification);
    }

    @Test
    public void notificationButtonStopsAndRestartsRecognition() {
        // With the always-notify preference on, recognition posts notification 293.
        VttvActivity activity = startEditor("", R.string.is_notification_recognition_always_key, true);
        activity.findViewById(R.id.fab_mic).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Once ready for speech the button reads stop, on a low-importance channel.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.stop), notificationButton(293).getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("MY_CHANNEL_ID").getImportance());
        // its icon brings the screen back
        ((View) notificationButton(293).getParent()).findViewById(R.id.iv_icon_notification).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(VttvActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("PARAM_FROM_NOTIFICATION", false));

        // A tap stops recognition and shows record; a second tap starts it again and shows stop.
        notificationButton(293).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.record), notificationButton(293).getText().toString());

        notificationButton(293).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.stop), notificationButton(293).getText().toString());
        // The result goes to the recognizer started from the notification; even in an empty editor
        // it is inserted with a leading space.
        hear("hello");
        assertEquals(" hello", text(activity));
    }
}
