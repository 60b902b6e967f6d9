/*
 * Builds the voice-to-text info screen in the same way as the text-to-voice fragment. loadStrings
 * swaps the English defaults for localized strings and adds a newline to voiceToTextLabel.
 * setupViews puts that label in front of the title and the three button labels and binds the
 * buttons to onClick. onClick then maps each button id to one callbacks method.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelin.vttvfullpro.R;

/**
 * Fragmento de información de voz a texto para las pestañas de información.
 */
public class VoiceToTextInfoFragment extends BaseInfoFragment {

    /**
     * English defaults, kept when resources is null because loadStrings then changes nothing.
     */
    private String redMicroTitle = "Red Micro";
    private String checkDownloadedLabel = "Check downloaded languages";
    private String oldPreferencesLabel = "Preferences old";

    @Override
    void loadStrings() {
        super.loadStrings();
        if (resources != null) {
            // The newline makes the prefix a line of its own: for example, prefix, newline, "Red
            // Micro". Each call appends one more unless super.loadStrings resets the field.
            voiceToTextLabel = voiceToTextLabel + "\n";
            redMicroTitle = resources.getString(R.string.red_micro);
            checkDownloadedLabel = resources.getString(R.string.check_languages_downloaded);
            oldPreferencesLabel = resources.getString(R.string.voice_to_text_settings_language_old);
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.info_voz_texto_prefs_frag_layout;
    }

    @Override
    void setupViews(View view) {
        TextView tvTitleFragVtt = view.findViewById(R.id.tv_title_frag_vtt);
        if (tvTitleFragVtt != null) tvTitleFragVtt.setText(voiceToTextLabel + redMicroTitle);

        Button btnVtSettingsGralOk = view.findViewById(R.id.btn_vt_settings_gral_ok);
        if (btnVtSettingsGralOk != null) {
            // preferencesLabel is not declared in this class and is not reassigned by this
            // loadStrings, so its text comes from the superclass.
            btnVtSettingsGralOk.setText(voiceToTextLabel + preferencesLabel);
            btnVtSettingsGralOk.setOnClickListener(this);
        }
        // This call is made with null too when the layout lacks the button.
        notifyButtonBound(btnVtSettingsGralOk);

        Button btnVtCheckLanuagesDownloaded = view.findViewById(R.id.btn_vt_check_languages_downloaded);
        if (btnVtCheckLanuagesDownloaded != null) {
            btnVtCheckLanuagesDownloaded.setText(voiceToTextLabel + checkDownloadedLabel);
            btnVtCheckLanuagesDownloaded.setOnClickListener(this);
        }
        notifyButtonBound(btnVtCheckLanuagesDownloaded);

        Button btnVtSettingsGralOld = view.findViewById(R.id.btn_vt_settings_gral_old);
        if (btnVtSettingsGralOld != null) {
            btnVtSettingsGralOld.setText(voiceToTextLabel + oldPreferencesLabel);
            btnVtSettingsGralOld.setOnClickListener(this);
        }
        notifyButtonBound(btnVtSettingsGralOld);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens when callbacks is null or the id is not listed. The downloaded-languages
        // button calls openTtsFaq, and the old-preferences button calls openVoiceFaq.
        switch (v.getId()) {
            case R.id.btn_vt_settings_gral_ok:
                if (callbacks != null) callbacks.openLanguageSettings();
                break;
            case R.id.btn_vt_check_languages_downloaded:
                if (callbacks != null) callbacks.openTtsFaq();
                break;
            case R.id.btn_vt_settings_gral_old:
                if (callbacks != null) callbacks.openVoiceFaq();
                break;
        }
    }
}
