/*
 * Binds the voice-to-text preference screen. The record dialog, span results and result text size
 * entries each show their new value through showToast and accept it. Each missing key is skipped
 * on its own, and binding stops at once when resources is null.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments;

import androidx.preference.Preference;

import com.valrelin.vttvfullpro.R;

public class VoiceToTextPrefsFragment extends PrefsBaseFragment {

    @Override
    int getPrefsXmlRes() {
        return R.xml.prefs_voz_texto_layout;
    }

    @Override
    protected void bindPreferences() {
        // resources stays null when the fragment had no activity at onCreatePreferences, and every
        // lookup below needs it.
        if (resources == null) return;

        Preference recordsDialog = findPreference(resources.getString(R.string.record_google_dialogo_key));
        if (recordsDialog != null) {
            // Echoes the value in a toast and then returns true so the framework saves it. A null
            // newValue shows an empty toast.
            recordsDialog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference spanResultsPref = findPreference(resources.getString(R.string.span_results_key));
        if (spanResultsPref != null) {
            spanResultsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference textSizeResultsPref = findPreference(resources.getString(R.string.text_size_results_pref_key));
        if (textSizeResultsPref != null) {
            textSizeResultsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }
    }
}
