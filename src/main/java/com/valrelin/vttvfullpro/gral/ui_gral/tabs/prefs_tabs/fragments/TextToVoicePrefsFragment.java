/*
 * Binds the text-to-voice preference screen. Each of its four entries (span colour, speech rate,
 * pitch and cdtTts) only shows its new value in a toast and accepts it. Entries whose key is
 * absent from the XML are skipped, and nothing is bound when resources is null.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments;

import androidx.preference.Preference;

import com.valrelin.vttvfullpro.R;

public class TextToVoicePrefsFragment extends PrefsBaseFragment {

    @Override
    int getPrefsXmlRes() {
        return R.xml.prefs_texto_voz_layout;
    }

    @Override
    protected void bindPreferences() {
        // resources is null when no activity was attached at creation, and then no key can be
        // resolved.
        if (resources == null) return;

        Preference spanColorTts = findPreference(resources.getString(R.string.span_color_tts_key));
        if (spanColorTts != null) {
            spanColorTts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Returning true accepts and stores the value; the toast only reports it. For
                // example, a rate set to 1.5 shows "1.5".
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference speechRate = findPreference(resources.getString(R.string.speech_rate_key));
        if (speechRate != null) {
            speechRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference pitchTts = findPreference(resources.getString(R.string.pitch_key));
        if (pitchTts != null) {
            pitchTts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        // Same echo-and-accept pattern; returning false here instead would reject the change.
        Preference cdtTts = findPreference(resources.getString(R.string.cdt_tts_pref_key));
        if (cdtTts != null) {
            cdtTts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }
    }
}
