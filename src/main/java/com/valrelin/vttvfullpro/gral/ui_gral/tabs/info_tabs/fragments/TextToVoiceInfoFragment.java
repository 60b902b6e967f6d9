/*
 * Builds the text-to-voice info screen. loadStrings replaces the English default labels with
 * localized resource strings. setupViews then finds the layout's views, prefixes the title and
 * each of the four button labels with textToVoiceLabel, and sends button clicks to onClick, which
 * maps each view id to one callbacks action. The two engine TextViews are kept as fields, so
 * setTtsEngineText and setTtsEnginesList can update them once setupViews has found them. The label
 * text comes from whatever loadStrings left in the fields.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelin.vttvfullpro.R;

/**
 * Fragmento de información de texto a voz (megáfono) para las pestañas de información.
 */
public class TextToVoiceInfoFragment extends BaseInfoFragment {

    private TextView ttsEngineText;
    private TextView ttsEnginesList;

    /**
     * English defaults that stay in place when resources is null, because loadStrings then skips
     * every reassignment.
     */
    private String megaphoneTitle = "Megaphone";
    private String preferencesLabel2 = "Preferences";
    private String checkInstalledLabel = "Check installed";
    private String languagesListLabel = "List of available languages";

    @Override
    void loadStrings() {
        super.loadStrings();
        if (resources != null) {
            // The appended newline puts the prefix on its own line above each specific text: for
            // example, prefix, newline, then "Megaphone". Because it appends to the current value,
            // each call to this method adds one more newline unless super.loadStrings resets the
            // field first.
            textToVoiceLabel = textToVoiceLabel + "\n";
            megaphoneTitle = resources.getString(R.string.megaphone);
            preferencesLabel2 = resources.getString(R.string.preferences);
            checkInstalledLabel = resources.getString(R.string.check_installed);
            languagesListLabel = resources.getString(R.string.list_languages_availables);
        }
    }

    /**
     * Joins four resource strings in this order: the limit label, a space, the save text, a slash,
     * the share text, a colon and a space, then the limit value. It reads resources with no null
     * check, so it needs resources to be set before it is called.
     */
    private String maxChartsText() {
        String textFreeVersionChartsMax = resources.getString(R.string.max_number_of_charts_allow_to)
                + " " + resources.getString(R.string.save_voice) + "/" + resources.getString(R.string.share_voice) + ": "
                + resources.getString(R.string._3_850);
        return textFreeVersionChartsMax;
    }

    @Override
    int getLayoutResId() {
        return R.layout.info_texto_voz_prefs_frag_layout;
    }

    @Override
    void setupViews(View view) {
        ttsEngineText = view.findViewById(R.id.tv_tts_engine);
        ttsEnginesList = view.findViewById(R.id.tv_list_tts_engines);

        TextView tvTitleFragTts = view.findViewById(R.id.tv_title_frag_tts);
        // Every lookup here is null-checked, so a layout without one of these ids skips only that
        // view and the rest of the setup still runs.
        if (tvTitleFragTts != null) tvTitleFragTts.setText(textToVoiceLabel + megaphoneTitle);

        Button btnSettingsTtsInstalled = view.findViewById(R.id.btn_settings_tts_installed);
        if (btnSettingsTtsInstalled != null) {
            btnSettingsTtsInstalled.setText(textToVoiceLabel + checkInstalledLabel);
            btnSettingsTtsInstalled.setOnClickListener(this);
        }
        // This call is made even when the button is null, so the callee receives null for a view
        // the layout does not have.
        notifyButtonBound(btnSettingsTtsInstalled);

        Button btnSettingsTtsGral = view.findViewById(R.id.btn_settings_tts_gral);
        if (btnSettingsTtsGral != null) {
            btnSettingsTtsGral.setText(textToVoiceLabel + preferencesLabel2);
            btnSettingsTtsGral.setOnClickListener(this);
        }
        notifyButtonBound(btnSettingsTtsGral);

        Button btnLanuagesAvailables = view.findViewById(R.id.btn_show_alert_languages_available);
        if (btnLanuagesAvailables != null) {
            btnLanuagesAvailables.setText(textToVoiceLabel + languagesListLabel);
            btnLanuagesAvailables.setOnClickListener(this);
        }
        notifyButtonBound(btnLanuagesAvailables);

        // A second button bound to the same preferences label; onClick gives both the same action.
        Button btnSettingsTtsGral2 = view.findViewById(R.id.btn_settings_tts_gral_repe2);
        if (btnSettingsTtsGral2 != null) {
            btnSettingsTtsGral2.setText(textToVoiceLabel + preferencesLabel2);
            btnSettingsTtsGral2.setOnClickListener(this);
        }
        notifyButtonBound(btnSettingsTtsGral2);

        TextView tvMaxChartsAllowGrabarVoz = view.findViewById(R.id.tv_max_charts_allow_grabar_voz);
        if (tvMaxChartsAllowGrabarVoz != null) {
            // Unlike the labels above, this text has no English fallback: it always comes from
            // resources.
            tvMaxChartsAllowGrabarVoz.setText(maxChartsText());
        }
    }

    /**
     * Has no effect until setupViews has stored the view, and the text is not kept to apply later.
     */
    public void setTtsEngineText(String text) {
        if (ttsEngineText != null) ttsEngineText.setText(text);
    }

    public void setTtsEnginesList(String list) {
        if (ttsEnginesList != null) ttsEnginesList.setText(list);
    }

    @Override
    public void onClick(View v) {
        // Every action is skipped when callbacks is null, and ids that are not listed do nothing.
        // Both preferences buttons share one case. The languages-list button calls
        // openMicroPermission.
        switch (v.getId()) {
            case R.id.btn_settings_tts_installed:
                if (callbacks != null) callbacks.openVoiceSettings();
                break;
            case R.id.btn_settings_tts_gral:
            case R.id.btn_settings_tts_gral_repe2:
                if (callbacks != null) callbacks.openTtsSettings();
                break;
            case R.id.btn_show_alert_languages_available:
                if (callbacks != null) callbacks.openMicroPermission();
                break;
        }
    }
}
