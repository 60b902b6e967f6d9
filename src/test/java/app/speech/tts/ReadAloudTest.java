/*
 * Tests reading aloud on the main screen with Robolectric's TextToSpeech shadow. startEditor
 * launches the activity after marking the default locale available, and engineReady then completes
 * the engine's start-up by calling its init listener with SUCCESS, so it must follow startEditor.
 * Tests tap or long-press the megaphone and settings buttons, call the seek bars' and utterance
 * listeners directly, and check views and the preferences, read back through a new AppPreferences.
 * toggleElement flips rows of the show-elements dialog for the visibility test.
 */
package app.speech.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.keyboard.elements.ShowElementsFragment;

import app.preferences.AppPreferences;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** Reading aloud from the main screen: an engine error, the pitch and rate bars, the megaphone's visibility. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the main screen as the launcher does and lets its speech engine come up. */
    private VttvActivity startEditor() {
        // Marked available before the activity creates its engine, so a language check on the
        // default locale succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static TextToSpeech engineReady() {
        // The last TextToSpeech created, which is the one the activity made while starting.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        // The shadow does not finish start-up by itself; calling the init listener plays a
        // successful engine start.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        return tts;
    }

    @Test
    public void anEngineErrorOnALineIsToldInTheStatusLine() {
        VttvActivity activity = startEditor();
        TextToSpeech tts = engineReady();
        ((EditText) activity.findViewById(R.id.et_main)).setText("First line");

        activity.findViewById(R.id.fab_megaphone_bottom).performClick();
        // An ERROR_NETWORK failure for utterance "1", through the progress listener the activity
        // registered.
        shadowOf(tts).getUtteranceProgressListener().onError("1", TextToSpeech.ERROR_NETWORK);
        ShadowLooper.idleMainLooper();

        String status = ((TextView) activity.findViewById(R.id.tv_msg01)).getText().toString();
        // The status text doubles as the failure message so a mismatch shows what was written.
        assertTrue(status, status.startsWith("Text to Voice, error network"));
    }

    @Test
    public void pitchAndRateBarsStoreTheirStepsAndShowLabels() {
        VttvActivity activity = startEditor();
        engineReady();
        activity.findViewById(R.id.fab_megaphone_bottom).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.ll_container_seek_bar_pitch_rate_staff).isShown());

        SeekBar pitch = activity.findViewById(R.id.seekbar_pitch);
        SeekBar rate = activity.findViewById(R.id.seekbar_speech_rate);
        // The bars work in steps: pitch has five positions, 0 to 4, and rate nine, 0 to 8.
        assertEquals(4, pitch.getMax());
        assertEquals(8, rate.getMax());
        pitch.setProgress(3);
        // setProgress from code ends no drag, so the stop callback is called directly; the step is
        // stored there, and 3 and 6 come back from the preferences below.
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        rate.setProgress(6);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        ShadowLooper.idleMainLooper();

        AppPreferences prefs = new AppPreferences(app, app.getResources());
        assertEquals(3, prefs.getPitchIndex());
        assertEquals(6, prefs.getSpeechRateIndex());
        assertFalse(((TextView) activity.findViewById(R.id.tv_pitch_chivato)).getText().toString().isEmpty());
        assertFalse(((TextView) activity.findViewById(R.id.tv_speech_rate_chivato)).getText().toString().isEmpty());

        // the settings button's long press offers to hide it for good
        activity.findViewById(R.id.fab_tts_settings).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming stores that the bars are no longer to be shown.
        assertFalse(new AppPreferences(app, app.getResources()).isShowSeekbarPitchRate());
    }

    @Test
    public void afterTheSettingsButtonIsHiddenOneLongPressOpensTheBarsAgain() {
        VttvActivity activity = startEditor();
        engineReady();
        View megaphone = activity.findViewById(R.id.fab_megaphone_bottom);
        megaphone.performLongClick();
        activity.findViewById(R.id.fab_tts_settings).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Hiding the settings button also closes the bars.
        assertFalse(activity.findViewById(R.id.ll_container_seek_bar_pitch_rate_staff).isShown());

        // One long press on the megaphone shows them again.
        megaphone.performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.ll_container_seek_bar_pitch_rate_staff).isShown());
    }

    /** Toggles a row of the "show elements" dialog, opened from the options menu, and presses OK. */
    public static void toggleElement(VttvActivity activity, int row) {
        ShadowLooper.idleMainLooper();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_show_elements_in_ui, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment elements = null;
        // The dialog is found among the activity's fragments; if several matched, the last would
        // be used.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShowElementsFragment) elements = (DialogFragment) fragment;
        }
        RecyclerView rows = elements.getDialog().findViewById(R.id.recycler_view_alone);
        // Measured and laid out at 1000 by 20000 pixels so rows up to the one asked for get view
        // holders; findViewHolderForAdapterPosition finds only laid-out rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 20000);
        // Tapping a row flips that element's setting; the positive button then applies the dialog.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        ((AlertDialog) elements.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void megaphoneFollowsItsPreferenceExceptInMicDownMode() {
        VttvActivity activity = startEditor();
        View megaphone = activity.findViewById(R.id.fab_megaphone_bottom);
        // Positions in the show-elements list of the megaphone and mic-down settings.
        int megaphoneRow = 14, micDownRow = 15;

        // Turning the megaphone off hides it and the settings button and stores false.
        toggleElement(activity, megaphoneRow);
        assertEquals(View.INVISIBLE, megaphone.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_tts_settings).getVisibility());
        assertFalse(new AppPreferences(app, app.getResources()).isShowFabMegaphone());

        // Mic-down mode shows the megaphone though its own preference is still off.
        toggleElement(activity, micDownRow);
        assertEquals(View.VISIBLE, megaphone.getVisibility());
        assertTrue(new AppPreferences(app, app.getResources()).isShowFabMicBottom());
        // in mic-down mode a long press does not open the pitch and rate bars
        megaphone.performLongClick();
        // The bars' container was never inflated in this activity, so the lookup finds nothing.
        assertEquals(null, activity.findViewById(R.id.ll_container_seek_bar_pitch_rate_staff));

        toggleElement(activity, micDownRow);
        // Leaving mic-down mode lets the megaphone follow its off preference again.
        assertEquals(View.INVISIBLE, megaphone.getVisibility());
    }
}
