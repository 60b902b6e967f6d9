/*
 * Robolectric tests that drive the main reading screen through its real views and check the result
 * in the shadow speech engine's list of spoken texts, the box's highlight, the toolbar title,
 * toasts and whether the activity finishes. Most tests set preferences first, then call
 * startReadingScreen. That method builds the activity from a launcher intent, delivers the
 * engine's init callback by hand and types the text. It also stores the controller that the
 * pause-and-return test needs. runUntil then steps the main looper one task at a time until a
 * spoken count is reached. The last test builds the recorder screen instead, bound to a service
 * instance the test holds.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.speech.ui.DictationTest;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.services.grabadora.GrabadoraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Reading aloud from the main screen as the user does it: the megaphone, line after line, pause
 * and return, the countdown, repeated phrases, the low-volume warning, and recording on the
 * screen with the recorder. The engine's utterance callbacks come as Robolectric's engine posts
 * them, one looper task at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingAloudScreenTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a string preference under the key held by a string resource; commit writes
     * synchronously, so a screen started next already sees the value.
     */
    private void pref(int keyRes, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(keyRes), value).commit();
    }

    /**
     * Set by startReadingScreen; only the pause-and-return test uses it to pause and resume the
     * same activity.
     */
    private ActivityController<VttvActivity> controller;

    /** The main screen, its engine up, with TEXT typed in the box. */
    private VttvActivity startReadingScreen(String text) {
        // Registers the default locale as available in the shadow engine before the screen creates
        // its engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        controller = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the start-up tasks first, so the engine exists before its init listener is fetched.
        ShadowLooper.idleMainLooper();
        // Delivers SUCCESS to the init listener of the most recently created engine, so the rest
        // of the screen's start-up runs as on a device.
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        VttvActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_main)).setText(text);
        return activity;
    }

    private static TextToSpeech engine() {
        // The last engine created, so it is only meaningful once the screen has been built.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static List<String> spoken() {
        // Every text passed to the engine, in order and for the whole test; lines that were
        // stopped stay in it, which is why counts only grow.
        return shadowOf(engine()).getSpokenTextList();
    }

    /** Runs the main looper one task at a time, waiting for worker threads, until DONE holds. */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds: when the looper is idle it sleeps 10 ms to let worker threads post,
        // otherwise it runs a single task, so utterance callbacks interleave with the screen's own
        // tasks. The final assert fails the test if the condition never held.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !done.call(); i++) {
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
        }
        assertTrue(done.call());
    }

    private static void tapMegaphone(Activity activity) {
        activity.findViewById(R.id.fab_megaphone_bottom).performClick();
    }

    private static String box(Activity activity) {
        return ((EditText) activity.findViewById(R.id.et_main)).getText().toString();
    }

    private static String highlighted(Activity activity) {
        Editable text = ((EditText) activity.findViewById(R.id.et_main)).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Returns the text under the one foreground-colour span, or "" when there is none or
        // several; for example, a span over 4..9 of "One. Two. Three." gives " Two.".
        return spans.length == 1 ? text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString() : "";
    }

    @Test
    public void megaphoneReadsTheTypedTextAndATapWhileReadingStopsIt() throws Exception {
        VttvActivity activity = startReadingScreen("Good morning. See you later.");

        // The first tap reads only the first sentence; runUntil stops as soon as it is queued.
        tapMegaphone(activity);
        runUntil(() -> spoken().size() == 1);
        assertEquals("Good morning.", spoken().get(0));
        assertEquals("Good morning. See you later.", box(activity));

        tapMegaphone(activity); // while the line is being read: its end goes to no next line
        ShadowLooper.idleMainLooper();
        assertEquals(1, spoken().size());
        assertEquals("Good morning. See you later.", box(activity));

        // the next tap goes on from the line that was stopped, to the end
        tapMegaphone(activity);
        ShadowLooper.idleMainLooper();
        // The third tap queues the stopped line again and then the rest, so the list holds three
        // entries; the box is never rewritten by reading.
        assertEquals(Arrays.asList("Good morning.", "Good morning.", " See you later."), spoken());
        assertEquals("Good morning. See you later.", box(activity));
    }

    @Test
    public void aLongClickInTheBoxWithPlayOnLongClickReadsTheTextFromThere() throws Exception {
        // Turns on reading by long click in the box.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.play_on_long_click_key), true).commit();
        VttvActivity activity = startReadingScreen("One. Two. Three.");
        EditText box = activity.findViewById(R.id.et_main);

        box.performLongClick(); // no book yet: the typed text is read
        runUntil(() -> spoken().size() == 3);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("One.", " Two.", " Three."), spoken());

        // Offset 6 lies in " Two." (chars 4 to 8), so that line is read again and then " Three.",
        // giving entries 3 and 4.
        box.setSelection(6); // in "Two.": the reading starts again from that line
        box.performLongClick();
        runUntil(() -> spoken().size() == 5);
        assertEquals(Arrays.asList(" Two.", " Three."), spoken().subList(3, 5));
        assertEquals("One. Two. Three.", box(activity));
    }

    @Test
    public void linesAreReadOneAfterAnotherHighlightedUntilTheEnd() throws Exception {
        VttvActivity activity = startReadingScreen("One. Two. Three.");
        TextView title = activity.findViewById(R.id.tv_title_toolbar);
        String appTitle = title.getText().toString();
        List<String> seen = new ArrayList<>();

        tapMegaphone(activity);
        runUntil(() -> {
            // Each time a new line is queued, it records the highlighted text and the title; the
            // title stays the app's own for all three lines.
            if (spoken().size() > seen.size()) seen.add(highlighted(activity) + "|" + title.getText());
            return spoken().size() == 3;
        });
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("One.", " Two.", " Three."), spoken());
        assertEquals(Arrays.asList("One.|" + appTitle, " Two.|" + appTitle, " Three.|" + appTitle), seen);
        assertEquals(app.getString(R.string.end), ShadowToast.getTextOfLatestToast());
        // reading stopped there, so the next tap reads again rather than stopping
        tapMegaphone(activity);
        ShadowLooper.idleMainLooper();
        // Four means a fresh read began with the first line, not a stop.
        assertEquals(4, spoken().size());
    }

    /** Taps the play/stop button of the reading notification (294) as it is drawn. */
    private TextView tapNotificationButton() {
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // Inflates the notification's remote views into a throwaway FrameLayout and clicks that
        // copy. The label read back is as the notification drew it, not as changed by the click.
        TextView button = shadowOf(nm).getNotification(294).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.tv_play_stop_notification);
        button.performClick();
        return button;
    }

    @Test
    public void afterPauseAndReturnTheNotificationButtonPlaysAndStopsTheReading() throws Exception {
        VttvActivity activity = startReadingScreen("Hello there. Bye.");
        tapMegaphone(activity);
        // the reading ends while the screen is away: its notification offers to play again
        controller.pause();
        runUntil(() -> spoken().size() == 2);
        ShadowLooper.idleMainLooper();
        controller.resume();
        // The countdown preference is set only after returning, just before play is tapped.
        pref(R.string.cdt_tts_pref_key, app.getString(R.string._5_s));

        // "play" shows that the reading which finished while paused left the notification ready to
        // start again; the tap starts a third spoken entry.
        assertEquals(app.getString(R.string.play), tapNotificationButton().getText().toString());
        runUntil(() -> spoken().size() == 3);
        // back in the foreground the countdown can start with the reading
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cdt) + "\n" + app.getString(R.string.activated)));

        assertEquals(app.getString(R.string.stop), tapNotificationButton().getText().toString());
        ShadowLooper.idleMainLooper();
        // After the stop tap, no further line is queued.
        assertEquals(3, spoken().size());
    }

    @Test
    public void countdownStartsWithTheReadingAndAtZeroStopsItAndLeaves() throws Exception {
        // Five-second countdown for reading.
        pref(R.string.cdt_tts_pref_key, app.getString(R.string._5_s));
        VttvActivity activity = startReadingScreen("Long story. Goes on.");

        tapMegaphone(activity);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cdt) + "\n" + app.getString(R.string.activated)));
        runUntil(() -> spoken().size() == 1);
        assertFalse(activity.isFinishing());

        // the time runs out while the first line is being read
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        runUntil(activity::isFinishing);
        ShadowLooper.idleMainLooper();
        // Only the first line was queued; the countdown ended the reading before the second.
        assertEquals(1, spoken().size());
    }

    /** A device's engine: it reports speaking from the first line queued until it is stopped. */
    @Implements(TextToSpeech.class)
    public static class SpeakingEngine extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Reports speaking once anything has been queued and until stop is called, rather than
            // the default shadow's answer.
            return !isStopped() && !getSpokenTextList().isEmpty();
        }
    }

    @Test
    @Config(shadows = SpeakingEngine.class)
    public void aStopTapWhileReadingAlsoStopsTheCountdown() throws Exception {
        pref(R.string.cdt_tts_pref_key, app.getString(R.string._5_s));
        VttvActivity activity = startReadingScreen("Long story. Goes on.");

        tapMegaphone(activity);
        runUntil(() -> spoken().size() == 1);
        tapMegaphone(activity);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertEquals(1, spoken().size());
    }

    @Test
    public void eachPhraseIsRepeatedTheChosenNumberOfTimes() throws Exception {
        // Each sentence is to be spoken three times.
        pref(R.string.repetir_frase_tts_pref_key, "3");
        VttvActivity activity = startReadingScreen("Hi. Yo.");

        tapMegaphone(activity);
        runUntil(() -> spoken().size() == 6);
        ShadowLooper.idleMainLooper();

        // Two sentences at three times each gives six entries, with each sentence's repeats kept
        // together and in order.
        assertEquals(Arrays.asList("Hi.", "Hi.", "Hi.", " Yo.", " Yo.", " Yo."), spoken());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.repetir_frase_tts_pref_title)
                + " " + app.getString(R.string.on) + " 3"));
    }

    @Test
    public void lowVolumeIsWarnedAtTheEndOfListeningInTheMuteSoundModes() {
        DictationTest.allowDictation(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.mute_sound_key), true)
                .putBoolean(app.getString(R.string.mute_sound_extra_key), true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // Music stream set to volume 1 before the screen starts.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        VttvActivity activity = startReadingScreen("");

        activity.findViewById(R.id.fab_mic).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        // Delivers one recognition result, "hello", to the recognizer the mic tap created.
        shadowOf(recognizer).triggerOnResults(results);
        ShadowLooper.idleMainLooper();

        // The volume is left at 1, and the low-volume warning is the last toast.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(app.getString(R.string.volume_low), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordOnTheScreenWithTheRecorderRecordsWhenNothingIsRead() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The service is created directly, so the test holds the same instance the screen will
        // bind to.
        GrabadoraService service = Robolectric.buildService(GrabadoraService.class).create().get();
        // Binding to the service's intent returns this instance's binder, which links the screen's
        // bind to the service checked below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GrabadoraService.class),
                new ComponentName(app, GrabadoraService.class), service.onBind(null));
        // Recorder main-screen mode, read when the recorder screen starts.
        pref(R.string.main_screen113_key, "MAIN_SCREEN_PREF_VTTV_GRABADORA");
        GrabVttvActivity activity = Robolectric.buildActivity(GrabVttvActivity.class,
                new Intent(app, GrabVttvActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btn_grabar_micro).performClick();
        ShadowLooper.idleMainLooper();

        // The record tap reached this service instance, since nothing was being read.
        assertTrue(service.isRecording());
    }
}
