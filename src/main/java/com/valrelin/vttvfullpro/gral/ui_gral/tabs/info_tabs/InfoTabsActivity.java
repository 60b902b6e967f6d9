/*
 * Shows an information screen of four tabs about text-to-speech and voice recognition, filling
 * their labels from a TtsManager and a language-details broadcast. After the base class builds the
 * tabs, afterSetContentView starts the TTS engine and sends an ordered broadcast whose reply
 * updates the app tab. The engine's readiness arrives asynchronously in onTtsReady and is moved to
 * the UI thread to fill the fragments. Fragment callbacks each call into the TtsManager. onRestart
 * compares the engine's default language with the one stored at readiness, and onDestroy releases
 * the receiver and the engine.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import lib.shared.app.core.speech.ui.LanguageDetailsReceiver;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.tabbed.TabPagerAdapter;
import com.valrelin.vttvfullpro.gral.ui_gral.tabbed.TabbedActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments.BaseInfoFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments.FaqFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments.LanguagePrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments.TextToVoiceInfoFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments.VoiceToTextInfoFragment;

public class InfoTabsActivity extends TabbedActivity implements BaseInfoFragment.InfoTabCallbacks, TtsManager.TtsListener {

    /**
     * Set by createFragments, which runs inside super.afterSetContentView; later TTS and broadcast
     * callbacks write into these fragments and check each for null first.
     */
    private LanguagePrefsFragment appFragment;
    private VoiceToTextInfoFragment voiceFragment;
    private TextToVoiceInfoFragment ttsFragment;
    private FaqFragment faqFragment;

    /**
     * Exists from afterSetContentView until onDestroy; every callback checks it for null, so a
     * call after destroy does nothing.
     */
    private TtsManager ttsManager;

    public static void start(Activity activity) {
        ShareIntents.startActivityClass(activity, InfoTabsActivity.class);
    }

    @Override
    public void openVoiceSettings() {
        if (ttsManager != null) {
            ttsManager.checkTtsData(activity);
        }
    }

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        // The base call builds the tabs (createFragments, then addTabs), so the fragments exist
        // before the TTS or broadcast results can try to fill them.
        super.afterSetContentView(savedInstanceState);

        if (ttsManager != null) {
            ttsManager = null;
        }

        // The engine starts here but is not usable yet; readiness is reported later through
        // onTtsReady.
        ttsManager = new TtsManager(activity, this);
        ttsManager.init(appContext.getApplicationContext());

        queryLanguageDetails();
    }

    @Override
    protected void setupPager(ViewPager viewPager) {
        // With four tabs, a limit of 4 covers all three pages other than the current one, so no
        // tab is dropped while the user swipes.
        if (null != viewPager) viewPager.setOffscreenPageLimit(4);
    }

    @Override
    protected void addTabs(TabPagerAdapter adapter) {
        if (null != adapter) {
            // The order of these calls sets the tab order. The fragments are non-null because
            // TabbedActivity calls createFragments just before addTabs.
            adapter.addFragment(appFragment, resources.getString(R.string.app));
            adapter.addFragment(voiceFragment, resources.getString(R.string.voice_to_text));
            adapter.addFragment(ttsFragment, resources.getString(R.string.text_to_voice));
            adapter.addFragment(faqFragment, resources.getString(R.string.faq));
        }
    }

    @Override
    public void openTtsSettings() {
        if (ttsManager != null) {
            ttsManager.openTtsSettings(activity);
        }
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.info;
    }

    @Override
    public void openLanguageSettings() {
        if (ttsManager != null) {
            ttsManager.startVoiceRecognitionSettings(activity);
        }
    }

    private LanguageDetailsReceiver languageReceiver;

    /**
     * Forwards the recognizer's language text from the broadcast receiver to the app tab;
     * releaseReceiver clears it.
     */
    private LanguageDetailsReceiver.LanguageDetailsListener resultListener = new LanguageDetailsReceiver.LanguageDetailsListener() {
        @Override
        public void onLanguageDetails(String recognized) {
            updateRecognizedText(recognized);
        }
    };

    @Override
    public void openVoiceFaq() {
        if (ttsManager != null) {
            // Opens the same device language screen as openGeneralSettings.
            ttsManager.openLanguageSettings(activity);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; handleCheckResult acts only on the request code that
        // checkTtsData uses.
        if (activity != null && ttsManager != null) {
            ttsManager.handleCheckResult(activity, requestCode, resultCode);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver and engine are released before super.onDestroy so no callback reaches this
        // activity once it is gone.
        releaseReceiver();
        if (ttsManager != null) {
            ttsManager.release();
        }
        ttsManager = null;
        super.onDestroy();
    }

    private void updateRecognizedText(final String recognized) {
        // Posts to the UI thread so the fragment's view is touched there, whatever thread the
        // listener is called on.
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appFragment != null)
                    appFragment.setVoiceToTextValue(recognized);
            }
        });
    }

    @Override
    protected int getInitialTab() {
        return 0;
    }

    private void releaseReceiver() {
        if (null != languageReceiver) languageReceiver.release();
        resultListener = null;
        languageReceiver = null;
    }

    private void warnIfTtsNotReady() {
        // isReady is false when the engine has not finished init or its default language does not
        // match the locale; then the app tab shows its advice and a message appears.
        if (ttsManager != null && !ttsManager.isReady()) {
            if (null != appFragment) appFragment.showTtsAdvise();
            showMessageRes(R.string.error_tts_y_device_not_match);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs on return from any settings screen opened from the tabs, which is when the user may
        // have changed the TTS language.
        checkTtsLanguageChanged();
    }

    private void onTtsReadyOnUiThread() {
        if (ttsManager != null) {
            // Stores the language as the baseline that checkTtsLanguageChanged compares against on
            // each restart.
            currentLanguage = ttsManager.getDefaultLanguage();
            showTtsDetails();
        }
        warnIfTtsNotReady();
    }

    private void checkTtsLanguageChanged() {
        // Any difference from the value stored when TTS became ready counts as a change, and the
        // user is told to restart the app. Before TTS is ready there is no language to compare.
        String defaultLanguage = ttsManager != null ? ttsManager.getDefaultLanguage() : null;
        if (defaultLanguage != null && !defaultLanguage.equals(currentLanguage)) {
            showMessageRes(R.string.exit_app_and_enter_again);
            // The view's background turns amber as a lasting sign on screen, beside the short
            // message.
            TextView tvChivato = findViewById(R.id.tv_chivato_change_tts_language);
            if (tvChivato != null)
                tvChivato.setBackgroundColor(UiUtils.getColor(appContext, R.color.amber500));
        }
    }

    private void showTtsDetails() {
        // Offline TTS
        if (ttsManager != null && !ttsManager.isLanguageAvailable()) {
            TextView tvChivato = findViewById(R.id.tv_chivato_tts_not_available);
            if (tvChivato != null) {
                tvChivato.setText(resources.getString(R.string.offline_vtt_languages_downloaded)
                        + "\n" +
                        resources.getString(R.string.tts_needs_download_languages));

                // setBackground needs API 16; older devices use the deprecated
                // setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tvChivato.setBackground(UiUtils.getDrawable(appContext, R.drawable.bg_warning));
                } else {
                    tvChivato.setBackgroundDrawable(UiUtils.getDrawable(appContext, R.drawable.bg_warning));
                }
            }
        }

        // Each label starts as a space plus the error string and is replaced only when a manager
        // exists; a stored language L is shown as " L".
        String defLanguage = " " + getResources().getString(R.string.error);
        if (ttsManager != null) defLanguage = "" + " " + currentLanguage;
        if (appFragment != null){
            appFragment.setTtsValue(defLanguage);
        }

        String engineName =  " " + getResources().getString(R.string.error);
        if (ttsManager != null) engineName = " " + ttsManager.getEngineName();
        if (ttsFragment != null) ttsFragment.setTtsEngineText(engineName);

        String voiceName =  " " + getResources().getString(R.string.error);
        if (ttsManager != null) voiceName = " " + ttsManager.getVoiceName();
        if (ttsFragment != null) ttsFragment.setTtsEnginesList(voiceName);

    }

    private void queryLanguageDetails() {
        // Any failure while building or sending the broadcast is only logged, so the app tab
        // simply keeps its earlier text.
        try {
            languageReceiver = new LanguageDetailsReceiver();
            languageReceiver.setListener(resultListener);

            Intent languageDetailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            // Android 8.0 limits implicit broadcasts, so from that version the intent is aimed at
            // one fixed package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                languageDetailsIntent.setPackage("com.google.android.googlequicksearchbox");
            }
            // The receiver is the final result receiver of the ordered broadcast, starting from
            // RESULT_OK with no data or extras.
            if (null != appContext)
            appContext.sendOrderedBroadcast(
                    languageDetailsIntent, null, languageReceiver,
                    null, Activity.RESULT_OK, null, null);

        } catch (Exception ko) {
            logError("ko " + ko);
        }
    }

    /**
     * Filled on first use by openMicroPermission and then reused; null means not fetched yet.
     */
    private String availableLanguages = null;
    private String currentLanguage = "";

    @Override
    public void openMicroPermission() {
        if (availableLanguages == null && ttsManager != null) {
            availableLanguages = ttsManager.getAvailableLanguages();
        }
        // Both a null and an empty list show the same error instead of an empty dialog.
        if (availableLanguages == null || availableLanguages.length() <= 0) {
            showMessage2("Error getting languages available");
            return;
        }
        showTextTitled(R.string.list_languages_availables, availableLanguages);
    }

    @Override
    public void openGeneralSettings() {
        if (ttsManager != null) {
            ttsManager.openLanguageSettings(activity);
        }
    }

    @Override
    public void openListSettings() {
        if (ttsManager != null) {
            ttsManager.openLocaleSettings(activity);
        }
    }

    @Override
    public void onTtsReady() {
        // Called from the engine's init callback, so the work is posted to the UI thread before
        // any view is touched.
        if(null != activity) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onTtsReadyOnUiThread();
            }
        });
    }

    @Override
    public void openTtsFaq() {
        if (ttsManager != null) {
            ttsManager.openAppInfo(activity);
        }
    }

    @Override
    protected void createFragments() {
        // Fresh instances act as defaults; each one is replaced by a restored fragment of the same
        // type when the fragment manager has one.
        appFragment = new LanguagePrefsFragment();
        voiceFragment = new VoiceToTextInfoFragment();
        ttsFragment = new TextToVoiceInfoFragment();
        faqFragment = new FaqFragment();
        // After a recreation the pager reuses the restored fragments, so those are kept instead.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof LanguagePrefsFragment) appFragment = (LanguagePrefsFragment) restored;
            else if (restored instanceof VoiceToTextInfoFragment) voiceFragment = (VoiceToTextInfoFragment) restored;
            else if (restored instanceof TextToVoiceInfoFragment) ttsFragment = (TextToVoiceInfoFragment) restored;
            else if (restored instanceof FaqFragment) faqFragment = (FaqFragment) restored;
        }
    }
}
