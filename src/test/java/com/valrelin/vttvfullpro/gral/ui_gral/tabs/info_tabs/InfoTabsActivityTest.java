/*
 * Opens the info screen as a user does, through the main screen's drawer, and checks each tab's
 * content and buttons under Robolectric. The package manager shadow is given resolve entries,
 * services and activities so that intents either resolve or fail. The TTS shadow's init listener
 * is fired by hand, and the private language receiver is reached by reflection and fed result
 * extras. Each assertion reads the started intent, the latest toast or the latest dialog, so every
 * click is followed by idling the main looper.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import lib.shared.app.core.speech.ui.LanguageDetailsReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** The info screen, opened from the main screen's drawer, with its four tabs and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class InfoTabsActivityTest {

    /**
     * Screen under test, built fresh by openFromDrawer before each test; a test may replace it
     * with a recreated instance.
     */
    private InfoTabsActivity activity;

    @Before
    public void openFromDrawer() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        VttvActivity main = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Runs the drawer item's action as a menu selection would, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.nav_item_info, 0);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoTabsActivity.class.getName(), next.getComponent().getClassName());
        // The intent recorded from the main screen builds the info screen, so it starts with the
        // same extras a real launch would carry.
        activity = Robolectric.buildActivity(InfoTabsActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void click(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // A click may post its result; idling makes toasts, dialogs and started intents visible to
        // the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Registers one activity for an intent with this action alone, so a lookup for that action
     * finds a match and the screen's resolve check passes.
     */
    private void resolvable(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.engine";
        info.activityInfo.name = "com.example.engine.Screen";
        // The entry stays for the rest of the test, so later clicks needing the same action also
        // resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void fourTabsShowDeviceTtsAndRecognizerLanguagesAndTheEngine() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tab_layout_gral);
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.faq), tabs.getTabAt(3).getText().toString());
        // The device tab shows the default locale's display name.
        assertEquals(Locale.getDefault().getDisplayName(), text(R.id.tv_language_actual_device));

        // The engine comes up: its name and the installed engines are shown; its language does not
        // match the device's, which the app tab advises about.
        ComponentName engine = new ComponentName("com.example.tts", "com.example.tts.Engine");
        IntentFilter ttsService = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        ttsService.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(engine);
        // Registers the package as a service answering the TTS service action, so the screen's
        // engine list can find it.
        shadowOf(activity.getPackageManager()).addIntentFilterForService(engine, ttsService);
        // Makes this package the default synthesizer, which the screen shows as the current
        // engine.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "com.example.tts");
        // Robolectric does not call the init listener itself; firing it with SUCCESS is what makes
        // the screen read the engine and its language.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        // The expected texts keep the screen's formatting: a leading space before the engine name,
        // and in the list a space, a tab and a dash before each engine with a newline after it.
        assertEquals(" com.example.tts", text(R.id.tv_tts_engine));
        assertEquals(" \t-com.example.tts\n", text(R.id.tv_list_tts_engines));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_language_tts_advise).getVisibility());
        // The mismatch between engine language and device locale is also reported in a toast.
        assertEquals(activity.getString(R.string.error_tts_y_device_not_match), ShadowToast.getTextOfLatestToast());

        // The receiver is a private field of the screen, so reflection is how the test hands it
        // recognizer results.
        Field field = InfoTabsActivity.class.getDeclaredField("languageReceiver");
        field.setAccessible(true);
        LanguageDetailsReceiver receiver = (LanguageDetailsReceiver) field.get(activity);
        // The preferred language goes into the receiver's result extras, which onReceive reads
        // rather than the intent's extras.
        receiver.getResultExtras(true).putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
        receiver.onReceive(activity, new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        ShadowLooper.idleMainLooper();
        assertEquals("en-US", text(R.id.tv_language_actual_voice_to_text));
        // Without a preferred language the recognizer's supported ones are shown.
        receiver.getResultExtras(true).remove(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
        receiver.getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                new ArrayList<>(Arrays.asList("en-US", "fr-FR")));
        receiver.onReceive(activity, new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        ShadowLooper.idleMainLooper();
        // Supported languages are joined in list order with a comma and a space: en-US and fr-FR
        // give "en-US, fr-FR".
        assertEquals("en-US, fr-FR", text(R.id.tv_language_actual_voice_to_text));
    }

    @Test
    public void aRecreatedScreenStillShowsWhatTheEngineReportsInItsTabs() {
        // a rotation recreates the screen, and its pager shows the restored tabs
        activity = Robolectric.buildActivity(InfoTabsActivity.class, activity.getIntent()).setup().recreate().get();
        // The recreated screen creates its own engine instance, so the listener of the latest
        // instance is fired again.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_language_tts_advise).getVisibility());
    }

    @Test
    public void ttsDataCheckReportsEachResultAndOffersTheInstall() {
        // With nothing resolving the check-data action, the click only shows the error toast.
        click(R.id.btn_settings_tts_installed);
        assertEquals(activity.getString(R.string.error_opening_activity), ShadowToast.getTextOfLatestToast());

        resolvable(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        click(R.id.btn_settings_tts_installed);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The check is started for a result with request code 3456, which the screen's result
        // handling matches.
        assertEquals(3456, started.requestCode);
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

        // receiveResult delivers the code to the result callback of the request that started this
        // intent; PASS gives the already-installed toast.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertEquals(activity.getString(R.string.ok_tts_already_installed), ShadowToast.getTextOfLatestToast());

        // The install action is made resolvable before the failure is delivered, so the install
        // offered afterwards can start.
        resolvable(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(activity.getString(R.string.error_tts_not_installed), ShadowToast.getTextOfLatestToast());
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsButtonsOpenTheSystemScreensOrSayWhyNot() {
        // No activity resolves the TTS settings action yet, so this button shows an error toast
        // and starts nothing.
        click(R.id.btn_settings_tts_gral);
        assertEquals(activity.getString(R.string.error_sending_intent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once this action resolves, the second TTS settings button starts it.
        resolvable("com.android.settings.TTS_SETTINGS");
        click(R.id.btn_settings_tts_gral_repe2);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        resolvable(Settings.ACTION_LOCALE_SETTINGS);
        click(R.id.btn_device_language_list_settings);
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // These voice buttons start explicit components; without checkActivities the shadow
        // records them even though nothing installed handles them.
        click(R.id.btn_vt_settings_gral_ok);
        assertEquals("com.google.android.apps.gsa.settingsui.VoiceSearchPreferences",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.btn_vt_check_languages_downloaded);
        assertEquals("com.google.android.voicesearch.greco3.languagepack.InstallActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Adds a locale to those the TTS shadow reports as available, so the languages dialog has
        // an entry to list.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("fr", "FR", "X"));
        click(R.id.btn_show_alert_languages_available);
        Dialog languages = ShadowDialog.getLatestDialog();
        assertTrue(languages.isShowing());
        assertTrue(((TextView) languages.findViewById(android.R.id.message)).getText().toString()
                .contains(Locale.FRANCE.getDisplayName()));
    }

    @Test
    public void voiceScreensFallBackToTheNextOneThatExistsOrSayNoneDoes() throws Exception {
        // With checkActivities on, starting an intent that no registered activity handles fails
        // instead of being recorded, which drives the fallbacks below.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.btn_vt_settings_gral_ok);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Every screen this button tries is missing, so it ends with this toast and starts
        // nothing.
        assertEquals("Opps! Voice Recognition settings not founded", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_vt_check_languages_downloaded);
        assertEquals(activity.getString(R.string.error_activity_not_found), ShadowToast.getTextOfLatestToast());

        ComponentName voiceInput = new ComponentName("com.android.settings", "com.android.settings.VoiceInputOutputSettings");
        // Registers the settings activity with a MAIN filter so it can be started; the button then
        // falls back to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(voiceInput);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(voiceInput, new IntentFilter(Intent.ACTION_MAIN));
        click(R.id.btn_vt_settings_gral_ok);
        assertEquals("com.android.settings.VoiceInputOutputSettings",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once the voice input settings action resolves, the second button falls back to it.
        resolvable(Settings.ACTION_VOICE_INPUT_SETTINGS);
        click(R.id.btn_vt_check_languages_downloaded);
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void faqButtonsOpenTheirExplanation() {
        // Each FAQ button opens an alert whose message is its explanation string.
        click(R.id.btn_intro2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.info_app_intro_explanation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
