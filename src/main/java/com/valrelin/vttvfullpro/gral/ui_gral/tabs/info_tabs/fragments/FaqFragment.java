/*
 * Shows a help screen of buttons, each of which opens a titled explanation. loadStrings adds a
 * newline to the inherited voice/text labels and reads the topic labels. setupViews then builds
 * some button captions from those labels and registers this fragment as each button's click
 * listener. onClick maps the clicked view's id to a title and a message, mostly from string
 * resources, and hands them to the host through notifyInfo.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments;

import android.view.View;
import android.widget.Button;

import com.valrelin.vttvfullpro.R;

public class FaqFragment extends BaseInfoFragment {

    /**
     * Topic labels that are appended to the voice/text labels in button captions and dialog
     * titles; these defaults are kept only when resources is null.
     */
    private String notWorkingLabel = "Not working";
    private String bestResultsLabel = "Best results";
    private String languageLabel = "Language";
    private String maleFemaleLabel = "Male/Female";
    private String speedRateLabel = "Speed-Rate";
    private String synthesizeLabel = "Synthesize";
    private String timerLabel = "Timer";

    @Override
    void setupViews(View view) {
        // Every button follows the same pattern: find it by id, attach the click listener if it
        // exists, then pass it to notifyButtonBound. That last call happens even when findViewById
        // returned null.
        Button introButton = view.findViewById(R.id.btn_intro2);
        if (introButton != null) {
            introButton.setOnClickListener(this);
        }
        notifyButtonBound(introButton);
        Button screenExplanationButton = view.findViewById(R.id.btn_vttv_screen_explanation);
        if (screenExplanationButton != null) {
            screenExplanationButton.setOnClickListener(this);
        }
        notifyButtonBound(screenExplanationButton);
        Button voiceToTextNotWorkingButton = view.findViewById(R.id.btn_voice_to_text_not_working);
        if (voiceToTextNotWorkingButton != null) {
            // The caption is the prefix plus the topic. For example, if the loaded base label is
            // L, loadStrings makes it L plus a newline, so the button reads L on one line and the
            // not_working text on the next.
            voiceToTextNotWorkingButton.setText(voiceToTextLabel + notWorkingLabel);
            voiceToTextNotWorkingButton.setOnClickListener(this);
        }
        notifyButtonBound(voiceToTextNotWorkingButton);
        Button wayOfRecordingButton = view.findViewById(R.id.btn_way_of_recording_explanation);
        if (wayOfRecordingButton != null) {
            wayOfRecordingButton.setText(voiceToTextLabel + bestResultsLabel);
            wayOfRecordingButton.setOnClickListener(this);
        }
        notifyButtonBound(wayOfRecordingButton);
        Button voicesNotWorkingButton = view.findViewById(R.id.btn_voices_not_working);
        if (voicesNotWorkingButton != null) {
            voicesNotWorkingButton.setText(textToVoiceLabel + notWorkingLabel);
            voicesNotWorkingButton.setOnClickListener(this);
        }
        notifyButtonBound(voicesNotWorkingButton);
        Button voicesLanguageButton = view.findViewById(R.id.btn_voices_language_explanation);
        if (voicesLanguageButton != null) {
            voicesLanguageButton.setText(textToVoiceLabel + languageLabel);
            voicesLanguageButton.setOnClickListener(this);
        }
        notifyButtonBound(voicesLanguageButton);
        Button voicesMaleFemaleButton = view.findViewById(R.id.btn_voices_male_female_explanation);
        if (voicesMaleFemaleButton != null) {
            voicesMaleFemaleButton.setText(textToVoiceLabel + maleFemaleLabel);
            voicesMaleFemaleButton.setOnClickListener(this);
        }
        notifyButtonBound(voicesMaleFemaleButton);
        Button speedRateButton = view.findViewById(R.id.btn_how_to_show_bars_speed_rate);
        if (speedRateButton != null) {
            speedRateButton.setText(textToVoiceLabel + speedRateLabel);
            speedRateButton.setOnClickListener(this);
        }
        notifyButtonBound(speedRateButton);
        Button synthesizeButton = view.findViewById(R.id.btn_synthesize_explanation);
        if (synthesizeButton != null) {
            synthesizeButton.setText(textToVoiceLabel + synthesizeLabel);
            synthesizeButton.setOnClickListener(this);
        }
        notifyButtonBound(synthesizeButton);
        // Buttons that get no setText call keep whatever text the layout gives them.
        Button ttvPlusButton = view.findViewById(R.id.btn_ttv_plus_explanation);
        if (ttvPlusButton != null) {
            ttvPlusButton.setOnClickListener(this);
        }
        notifyButtonBound(ttvPlusButton);
        Button pdfInfoButton = view.findViewById(R.id.btn_pdf_info);
        if (pdfInfoButton != null) {
            pdfInfoButton.setOnClickListener(this);
        }
        notifyButtonBound(pdfInfoButton);
        Button cdtInfoButton = view.findViewById(R.id.btn_cdt_info);
        if (cdtInfoButton != null) {
            cdtInfoButton.setText(textToVoiceLabel + timerLabel);
            cdtInfoButton.setOnClickListener(this);
        }
        notifyButtonBound(cdtInfoButton);
        Button smallKeyboardButton = view.findViewById(R.id.btn_small_keyboard_info);
        if (smallKeyboardButton != null) {
            // Joins two string resources with a space. The English literal is used only when
            // resources is null.
            String label = resources != null
                    ? resources.getString(R.string.small_keyboard) + " "
                    + resources.getString(R.string.symbols_small_keyboard)
                    : "Small Keyboard";
            smallKeyboardButton.setText(label);
            smallKeyboardButton.setOnClickListener(this);
        }
        notifyButtonBound(smallKeyboardButton);
        Button infoEditButton = view.findViewById(R.id.btn_info_edit);
        if (infoEditButton != null) {
            infoEditButton.setOnClickListener(this);
        }
        notifyButtonBound(infoEditButton);
        Button typeFileButton = view.findViewById(R.id.btn_type_file_explanation);
        if (typeFileButton != null) {
            typeFileButton.setOnClickListener(this);
        }
        notifyButtonBound(typeFileButton);
        Button infoFolderButton = view.findViewById(R.id.btn_info_folder_explanation);
        if (infoFolderButton != null) {
            infoFolderButton.setOnClickListener(this);
        }
        notifyButtonBound(infoFolderButton);
        Button importOpenButton = view.findViewById(R.id.btn_import_open_explanation);
        if (importOpenButton != null) {
            importOpenButton.setOnClickListener(this);
        }
        notifyButtonBound(importOpenButton);
        Button grabadoraButton = view.findViewById(R.id.btn_vttv_grabadora_explanation);
        if (grabadoraButton != null) {
            grabadoraButton.setOnClickListener(this);
        }
        notifyButtonBound(grabadoraButton);
        Button audioToTextButton = view.findViewById(R.id.btn_audio_to_text_explanation);
        if (audioToTextButton != null) {
            audioToTextButton.setOnClickListener(this);
        }
        notifyButtonBound(audioToTextButton);
    }

    @Override
    public void onClick(View v) {
        // The null check comes before the switch because v.getId() would otherwise throw.
        if (v == null) {
            return;
        }
        String title;
        String message;
        // Each case sets both title and message. The default case returns early, so notifyInfo is
        // reached only for the listed ids.
        switch (v.getId()) {
            case R.id.btn_audio_to_text_explanation:
                title = resources.getString(R.string.audio_to_text_title);
                message = resources.getString(R.string.audio_to_text_explanation);
                break;
            case R.id.btn_cdt_info:
                // Titles for the captioned buttons repeat the expression used for their captions
                // in setupViews, so the dialog title matches the button text.
                title = textToVoiceLabel + timerLabel;
                message = resources.getString(R.string.cdt_info);
                break;
            case R.id.btn_how_to_show_bars_speed_rate:
                title = textToVoiceLabel + speedRateLabel;
                message = resources.getString(R.string.how_to_show_bars_speed_rate_explanation);
                break;
            case R.id.btn_import_open_explanation:
                title = resources.getString(R.string.open_import_file);
                // Two paragraphs, each a heading string plus a space and its explanation,
                // separated by a blank line.
                message = resources.getString(R.string.open_file) + " "
                        + resources.getString(R.string.open_file_explanation) + "\n\n"
                        + resources.getString(R.string.copy_file) + " "
                        + resources.getString(R.string.import_file_explanation);
                break;
            case R.id.btn_info_edit:
                title = resources.getString(R.string.info_edit);
                message = resources.getString(R.string.info_edit_explanation);
                break;
            case R.id.btn_info_folder_explanation:
                title = resources.getString(R.string.info_folder_title);
                message = resources.getString(R.string.info_folder_explanation);
                break;
            case R.id.btn_intro2:
                title = resources.getString(R.string.info_n_app_n_intro);
                message = resources.getString(R.string.info_app_intro_explanation);
                break;
            case R.id.btn_pdf_info:
                title = resources.getString(R.string.info_pdf);
                message = resources.getString(R.string.info_page_explanation);
                break;
            case R.id.btn_small_keyboard_info:
                title = resources.getString(R.string.small_keyboard) + " "
                        + resources.getString(R.string.symbols_small_keyboard);
                message = resources.getString(R.string.small_keyboard_explanation);
                break;
            case R.id.btn_synthesize_explanation:
                title = textToVoiceLabel + synthesizeLabel;
                message = resources.getString(R.string.save_voice_explanation);
                break;
            case R.id.btn_ttv_plus_explanation:
                title = resources.getString(R.string.tv_plus);
                // The message is built by the MessageProvider that initResources created, not by a
                // single string resource.
                message = speechHelper.pagerHelp();
                break;
            case R.id.btn_type_file_explanation:
                title = resources.getString(R.string.btn_file_type_title);
                message = resources.getString(R.string.tipos_archivos_explanation);
                break;
            case R.id.btn_voice_to_text_not_working:
                title = voiceToTextLabel + notWorkingLabel;
                message = resources.getString(R.string.record_voice_to_text_by_google)
                        + "\n" + resources.getString(R.string.google_micro_permission)
                        + "\n\n" + resources.getString(R.string.voice_to_text_talk_back_explanation)
                        + "\n\n" + resources.getString(R.string.voice_to_text_talk_back_explanation_2);
                break;
            case R.id.btn_way_of_recording_explanation:
                title = voiceToTextLabel + bestResultsLabel;
                message = resources.getString(R.string.way_of_recording_explanation)
                        + "\n" + resources.getString(R.string.color_status_fab_micro_explanation);
                break;
            case R.id.btn_vttv_screen_explanation:
                title = resources.getString(R.string.info_n_main_n_screen);
                message = resources.getString(R.string.info_main_screen_explanation);
                break;
            case R.id.btn_vttv_grabadora_explanation:
                title = resources.getString(R.string.info_tv_grabadora);
                message = resources.getString(R.string.info_tv_grabadora_explanation);
                break;
            case R.id.btn_voices_not_working:
                title = textToVoiceLabel + notWorkingLabel;
                // The voices_depends_on_the_engine_installed paragraph opens the messages of all
                // three text-to-voice engine buttons, followed by topic-specific paragraphs joined
                // by blank lines.
                message = resources.getString(R.string.voices_depends_on_the_engine_installed) + "\n\n"
                        + resources.getString(R.string.google_tts_or_samsung_explanation);
                break;
            case R.id.btn_voices_language_explanation:
                title = textToVoiceLabel + languageLabel;
                message = resources.getString(R.string.voices_depends_on_the_engine_installed)
                        + "\n\n" + resources.getString(R.string.how_change_language_of_voice)
                        + "\n\n" + resources.getString(R.string.you_must_modify_settings_on_the_engine)
                        + "\n\n" + resources.getString(R.string.texto_a_voz_settings_on_the_phone);
                break;
            case R.id.btn_voices_male_female_explanation:
                title = textToVoiceLabel + maleFemaleLabel;
                message = resources.getString(R.string.voices_depends_on_the_engine_installed)
                        + "\n\n" + resources.getString(R.string.how_change_male_female_of_voice)
                        + "\n\n" + resources.getString(R.string.you_must_modify_settings_on_the_engine)
                        + "\n\n" + resources.getString(R.string.texto_a_voz_settings_on_the_phone);
                break;
            default:
                return;
        }
        notifyInfo(title, message);
    }

    @Override
    int getLayoutResId() {
        return R.layout.info_faq_prefs_frag_layout;
    }

    @Override
    void loadStrings() {
        // super runs first so the base labels are freshly reloaded before the newline is appended.
        // Because of that order, repeated calls through initResources do not stack newlines.
        super.loadStrings();
        if (resources != null) {
            voiceToTextLabel = voiceToTextLabel + "\n";
            textToVoiceLabel = textToVoiceLabel + "\n";
            notWorkingLabel = resources.getString(R.string.not_working);
            bestResultsLabel = resources.getString(R.string.best_results);
            languageLabel = resources.getString(R.string.language);
            maleFemaleLabel = resources.getString(R.string.male_female);
            speedRateLabel = resources.getString(R.string.tono_velocidad);
            synthesizeLabel = resources.getString(R.string.synthesize);
            timerLabel = resources.getString(R.string.cdt);
        }
    }
}
