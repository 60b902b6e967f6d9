/*
 * Shows the device locale and titles for the device, voice-to-text and text-to-voice languages,
 * and offers two buttons that ask the host to open general or list settings. The views for the two
 * current-language values and the text-to-voice notice are kept after setupViews so the host can
 * later fill them through the public setters and showTtsAdvise.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelin.vttvfullpro.R;

import app.preferences.FileNames;

import java.util.Locale;

public class LanguagePrefsFragment extends BaseInfoFragment {

    /**
     * Kept as fields so that the public setters can update them after the view has been built;
     * they stay null until setupViews runs.
     */
    private TextView voiceToTextValueView;
    private TextView ttsValueView;
    private TextView ttsAdviseView;
    private String languageLabel = "Language";
    private String deviceLabel = "Device";
    private String listLabel = "List";

    @Override
    void setupViews(View view) {
        TextView actualDeviceView = view.findViewById(R.id.tv_language_actual_device);
        Locale locale = Locale.getDefault();
        // The device language is shown as the default locale's display name, or "not found" if no
        // locale is returned.
        String deviceName = locale != null ? locale.getDisplayName() : "not found";
        if (actualDeviceView != null) {
            actualDeviceView.setText(deviceName);
        }
        // Each title is this prefix followed by its own label, so the language label sits on a
        // line above the specific label.
        String prefixTitle = FileNames.toUpperCaseSafe(languageLabel) + "\n";
        TextView deviceTitleView = view.findViewById(R.id.language_device_title);
        if (deviceTitleView != null) {
            deviceTitleView.setText(prefixTitle + deviceLabel);
        }
        TextView vttTitleView = view.findViewById(R.id.language_vtt_title);
        if (vttTitleView != null) {
            vttTitleView.setText(prefixTitle + voiceToTextLabel);
        }
        TextView ttsTitleView = view.findViewById(R.id.language_tts_title);
        if (ttsTitleView != null) {
            ttsTitleView.setText(prefixTitle + textToVoiceLabel);
        }
        voiceToTextValueView = view.findViewById(R.id.tv_language_actual_voice_to_text);
        ttsValueView = view.findViewById(R.id.tv_language_actual_tts);
        ttsAdviseView = view.findViewById(R.id.tv_language_tts_advise);
        // Button captions are three lines. With the default labels, the first button reads
        // "Device", "Language", "Preferences".
        String prefixButton = deviceLabel + "\n" + languageLabel + "\n";
        Button deviceButton = view.findViewById(R.id.btn_device_language_gral_settings);
        if (deviceButton != null) {
            deviceButton.setText(prefixButton + preferencesLabel);
            deviceButton.setOnClickListener(this);
        }
        notifyButtonBound(deviceButton);
        Button listButton = view.findViewById(R.id.btn_device_language_list_settings);
        if (listButton != null) {
            listButton.setText(prefixButton + listLabel);
            listButton.setOnClickListener(this);
        }
        notifyButtonBound(listButton);
    }

    /**
     * This and the following setter, and showTtsAdvise, do nothing if called before setupViews or
     * if the layout lacks the view.
     */
    public void setVoiceToTextValue(String value) {
        if (voiceToTextValueView != null) {
            voiceToTextValueView.setText(value);
        }
    }

    public void setTtsValue(String value) {
        if (ttsValueView != null) {
            ttsValueView.setText(value);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case copies callbacks into a local before the null check; ids other than the two
        // buttons are ignored.
        switch (v.getId()) {
            case R.id.btn_device_language_gral_settings:
                // Reads the field once into a local, because onDetach() sets callbacks to null.
                InfoTabCallbacks callbacks = this.callbacks;
                if (callbacks != null) {
                    callbacks.openGeneralSettings();
                }
                break;
            case R.id.btn_device_language_list_settings:
                InfoTabCallbacks listCallbacks = this.callbacks;
                if (listCallbacks != null) {
                    listCallbacks.openListSettings();
                }
                break;
            default:
                break;
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.info_app_prefs_frag_layout;
    }

    @Override
    void loadStrings() {
        super.loadStrings();
        if (resources != null) {
            languageLabel = resources.getString(R.string.language);
            deviceLabel = resources.getString(R.string.device);
            listLabel = resources.getString(R.string.list);
        }
    }

    /**
     * Only makes the notice visible; nothing here hides it again.
     */
    public void showTtsAdvise() {
        if (ttsAdviseView != null) {
            ttsAdviseView.setVisibility(View.VISIBLE);
        }
    }
}
