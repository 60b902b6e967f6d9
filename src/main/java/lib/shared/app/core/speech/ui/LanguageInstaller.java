package lib.shared.app.core.speech.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.valrelin.vttvfullpro.R;

/**
 * Opens the speech recognizer's screen for downloading offline recognition languages. Like the
 * voice settings list of TtsManager, it tries the known screens in order until one starts; the
 * device's voice input settings are the last one.
 */
public class LanguageInstaller {

    private LanguageInstaller() {}

    public static void open(Activity activity) {
        install(activity);
    }

    public static void install(Activity activity) {
        if (activity == null) return;
        for (Intent intent : candidates()) {
            try {
                activity.startActivity(intent);
                return;
            } catch (Exception ko) {
                // not on this device: try the next one
            }
        }
        Toast.makeText(activity, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
    }

    private static Intent[] candidates() {
        Intent download = new Intent(Intent.ACTION_MAIN);
        download.setComponent(new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.greco3.languagepack.InstallActivity"));
        download.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent voiceInput = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
        voiceInput.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new Intent[]{download, voiceInput};
    }
}
