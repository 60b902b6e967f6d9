/*
 * Wraps a TextToSpeech engine and the system screens around it for a host activity, reporting
 * results through TtsListener. init creates the engine; its asynchronous init result sets the
 * ready flag and calls onTtsReady, and the query methods hand the engine to TtsHelper.
 * checkTtsData starts the voice-data check, whose result the host must pass back to
 * handleCheckResult, which may offer an install dialog. The open methods launch settings screens
 * and report a string resource when none can start, while release shuts the engine down and drops
 * the activity and listener so later notifications go nowhere.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import app.preferences.UiUtils;
import app.speech.tts.TtsHelper;
import lib.shared.app.core.speech.ui.LanguageInstaller;

import com.valrelin.vttvfullpro.R;

public class TtsManager {

    private final String tag = TtsManager.class.getSimpleName();

    /**
     * Implemented by the host activity; onTtsReady may arrive on the engine's init thread, so the
     * host must move UI work to the UI thread itself.
     */
    public interface TtsListener {
        void onTtsReady();
        void showMessage2(String message);
        void showMessageRes(int messageRes);
    }

    private TextToSpeech tts;

    /**
     * True only after handleInit sees SUCCESS; init and shutdown reset it to false.
     */
    private boolean ready;

    private Activity activity;
    private TtsListener listener;

    public TtsManager(Activity act, TtsListener ttsListener) {
        this.activity = act;
        this.listener = ttsListener;
    }

    private TextToSpeech.OnInitListener initListener;

    /**
     * Chooses the bad-data message in handleCheckResult: on API 18 and above the status is
     * compared with SUCCESS, below it with CHECK_VOICE_DATA_BAD_DATA.
     */
    private boolean isAvailableStatus(int status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return isOkStatus(status);
        } else {
            return status == TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA;
        }
    }

    /**
     * Chooses the missing-data message in handleCheckResult, with the same API split as
     * isAvailableStatus but comparing with CHECK_VOICE_DATA_MISSING_DATA below API 18.
     */
    private boolean isMissingDataStatus(int status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return isOkStatus(status);
        } else {
            return status == TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA;
        }
    }

    private boolean isOkStatus(int status) {
        return status == TextToSpeech.SUCCESS;
    }

    public void openAppInfo(Activity activity) {
        LanguageInstaller.open(activity);
    }


    /**
     * Candidate voice settings screens in the order they are tried; the first one that starts is
     * used.
     */
    private ComponentName[] voiceSearchComponents() {
        return new ComponentName[]{
                new ComponentName(
                        "com.google.android.googlequicksearchbox",
                        "com.google.android.apps.gsa.settingsui.VoiceSearchPreferences"),
                new ComponentName(
                        "com.google.android.googlequicksearchbox",
                        "com.google.android.apps.gsa.velvet.ui.settings.VoiceSearchPreferences"),
                new ComponentName(
                        "com.google.android.voicesearch",
                        "com.google.android.voicesearch.VoiceSearchPreferences"),
                new ComponentName(
                        "com.google.android.googlequicksearchbox",
                        "com.google.android.voicesearch.VoiceSearchPreferences"),
                new ComponentName(
                        "com.google.android.googlequicksearchbox",
                        "com.google.android.voicesearch.VoiceSearchPreferences"),
                new ComponentName(
                        "com.android.settings",
                        "com.android.settings.VoiceInputOutputSettings")
        };
    }

    /**
     * One intent is reused and only its component changes between tries; a failed start is logged
     * and the next candidate is tried. The result is false only when every candidate threw.
     */
    private boolean startVoiceSettings(Activity activity) {
        final Intent intent = buildMainIntent();
        boolean activityShown = false;
        for (ComponentName componentName : voiceSearchComponents()) {
            try {
                intent.setComponent(componentName);
                activity.startActivity(intent);
                activityShown = true;
                break;
            } catch (Exception ko) {
                UiUtils.logError(tag, "ko " + ko);
            }
        }
        return activityShown;
    }

    public void startVoiceRecognitionSettings(Activity activity) {
        try {
            // A false result and an unexpected exception both end in the same user message.
            if (!startVoiceSettings(activity)) {
                notifyError("Opps! Voice Recognition settings not founded");
            }
        } catch (Exception ko) {
            UiUtils.logError(tag, "ko2 " + ko);
            notifyError("Opps! Voice Recognition settings not founded");
        }
    }

    public void release() {
        // Shutting down first stops the engine before the references it reports through are
        // dropped.
        shutdown();
        listener = null;
        activity = null;
    }

    private void shutdown() {
        initListener = null;
        TtsHelper.shutdownTts(tts);
        tts = null;
        ready = false;
    }

    private Intent buildMainIntent() {
        // NEW_TASK lets the settings screen start as a task of its own apart from the app's.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void notifyError(String message) {
        if (this.listener != null) {
            this.listener.showMessage2(message);
        }
    }

    private void notifyErrorRes(int messageRes) {
        if (this.listener != null) {
            this.listener.showMessageRes(messageRes);
        }
    }

    /**
     * After release the engine is null and each of these helpers receives null.
     */
    String getAvailableLanguages() {
        return TtsHelper.listLocaleNames(tts);
    }

    String getDefaultLanguage() {
        // Returns null until init has succeeded; InfoTabsActivity relies on this to skip its
        // language comparison.
        if (tts == null || !ready) {
            return null;
        }
        return TtsHelper.getDefaultLanguageName(tts);
    }

    String getVoiceName() {
        return TtsHelper.listEngineNames(tts);
    }

    String getEngineName() {
        return TtsHelper.getDefaultEngineName(tts);
    }

    boolean isLanguageAvailable() {
        return TtsHelper.isDefaultLanguageAvailable(tts);
    }

    boolean isReady() {
        // Stricter than the ready flag: the engine's default language must also match the locale.
        return tts != null && ready
                && TtsHelper.isDefaultLanguageMatchingLocale(tts);
    }

    void init(Context context) {
        ready = false;
        initListener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                handleInit(status);
            }
        };
        if (null != tts) tts = null;

        // The application context keeps the engine from holding the activity. Creation returns at
        // once, and the init status arrives later through handleInit.
        tts = new TextToSpeech(context.getApplicationContext(), initListener);
    }

    void handleCheckResult(Activity activity, int requestCode, int resultCode) {
        // 3456 is the request code that checkTtsData passes to startActivityForResult, so other
        // activity results are ignored.
        if (requestCode == 3456) {
            int messageRes;
            // Trace: PASS shows the "already installed" message; FAIL and any code no status check
            // accepts show "not installed" and offer the install dialog. Below API 18, a BAD_DATA
            // code shows the bad-data message and a MISSING_DATA code the missing-data one.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
                    notifyErrorRes(R.string.error_tts_not_installed);
                    offerInstallTts(activity);
                    return;
                }
                if (isAvailableStatus(resultCode)) {
                    messageRes = R.string.error_tts_bad_data;
                } else if (isMissingDataStatus(resultCode)) {
                    messageRes = R.string.error_tts_missing_data;
                } else {
                    notifyErrorRes(R.string.error_tts_not_installed);
                    offerInstallTts(activity);
                    return;
                }
            } else {
                messageRes = R.string.ok_tts_already_installed;
            }
            // The success message also goes through notifyErrorRes, since the listener has a
            // single message channel.
            notifyErrorRes(messageRes);
        }
    }

    /**
     * Asks the engine to install voice data, with the same resolve and error handling as the
     * settings screens.
     */
    private void launchInstallData(final Activity context) {
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivityOrError(context, installIntent);
    }

    /**
     * OK closes the dialog after starting the install screen; Cancel only closes it.
     */
    private void showInstallDialog(final Activity activity, String title, String message) {
        final androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        ).setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchInstallData(activity);
                        dialog.dismiss();
                    }
                }
        );

        dialog.create().show();
    }

    private void offerInstallTts(final Activity activity) {

        // No dialog is shown when the activity gives no resources; the "not installed" message has
        // already been sent by then.
        final Resources resources = activity.getResources();
        if (null != resources) {
            showInstallDialog(
                    activity,
                    resources.getString(R.string.install_tts),
                    resources.getString(R.string.would_you_like_install_tts)
            );
        }
    }

    /**
     * If nothing resolves the intent, error_sending_intent is reported. If an activity resolves
     * but starting it throws ActivityNotFoundException, error_opening_activity is reported
     * instead. Other exceptions are not caught here.
     */
    private void startActivityOrError(final Activity currentActivity, final Intent intent) {
        int errorRes;
        if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
            errorRes = R.string.error_opening_activity;
            try {
                currentActivity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ko) {
                // DO NOTHING
            }
        } else {
            errorRes = R.string.error_sending_intent;
        }
        notifyErrorRes(errorRes);
    }

    void checkTtsData(final Activity activity) {
        final Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The check result comes back through the host's onActivityResult into handleCheckResult;
        // when no activity can handle the check, the error is reported at once.
        if (checkIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(checkIntent, 3456);
                return;
            } catch (ActivityNotFoundException ko) {
                // DO NOTHING
            }
        }
        notifyErrorRes(R.string.error_opening_activity);
    }

    void openTtsSettings(Activity activity) {
        Intent intent = new Intent();
        // The action is a plain string with no constant in the framework, so whether it resolves
        // depends on the device.
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityOrError(activity, intent);
    }

    void openLocaleSettings(Activity activity) {
        startActivityOrError(activity, new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }

    public void openLanguageSettings(Activity activity) {
        // Aims at one fixed settings class, so a device without it gets the error message from
        // startActivityOrError.
        UiUtils.logDebug(tag, "goDeviceLanguageSettingsGral");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.android.settings",  "com.android.settings.LanguageSettings");
        startActivityOrError(activity, intent);

    }

    /**
     * Any status other than SUCCESS leaves ready false and shows TtsHelper's not-available notice
     * in place of calling the listener.
     */
    private void handleInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            UiUtils.logDebug(tag, "onInit ok");
            ready = true;
            if (listener != null) listener.onTtsReady();
        } else {
            UiUtils.logDebug(tag, "onInit ko");
            ready = false;
            TtsHelper.showTtsNotAvailable(activity);
        }
    }

}
