/*
 * Binds the miscellaneous preference screen. Most entries, including text size, line spacing,
 * history limit, padding and margin, file type and encoding, only show their new value in a toast
 * and accept it. The file storage entry opens FileStorageActivity, and switching on the
 * update-alert entry shows the update dialog. Each entry whose key is missing from the XML is
 * skipped on its own, and nothing is bound when resources is null.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import app.ui.dialog.choice.UpdateDialogFragment;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.FileStorageActivity;

public class OthersPrefsFragment extends PrefsBaseFragment {

    @Override
    int getPrefsXmlRes() {
        return R.xml.prefs_others_layout;
    }

    @Override
    protected void bindPreferences() {
        // resources is null when no activity was attached at creation; every key lookup below
        // depends on it.
        if (resources == null) return;

        Preference textBoxTextSize = findPreference(resources.getString(R.string.text_box_text_size_key));
        if (textBoxTextSize != null) {
            textBoxTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // OthersPrefsFragment.this names the enclosing fragment explicitly; it calls
                    // the same showToast that the other listeners call unqualified.
                    OthersPrefsFragment.this.showToast(newValue);
                    return true;
                }
            });
        }

        Preference textBoxLineSpacing = findPreference(resources.getString(R.string.text_box_line_spacing_key));
        if (textBoxLineSpacing != null) {
            textBoxLineSpacing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        // The key is looked up by its name as it stands; as with the other entries, its change is
        // echoed and accepted.
        Preference posIncreaseLinesPintar = findPreference(resources.getString(R.string.pos_increase_lines_pintar_key));
        if (posIncreaseLinesPintar != null) {
            posIncreaseLinesPintar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        // The toast shows newValue.toString(); for example, an entry set to 50 shows "50". The
        // listener accepts any value it receives.
        Preference maxNumberHistories = findPreference(resources.getString(R.string.max_number_histories_key));
        if (maxNumberHistories != null) {
            maxNumberHistories.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference paddingRightEt = findPreference(resources.getString(R.string.padding_right_et_key));
        if (paddingRightEt != null) {
            paddingRightEt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference marginRightScrollViewWithEt = findPreference(resources.getString(R.string.margin_right_scroll_view_with_et_key));
        if (marginRightScrollViewWithEt != null) {
            marginRightScrollViewWithEt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        // Esta preferencia se busca pero no recibe listener
        findPreference(resources.getString(R.string.juntando_lineas_pdf_html_epub_key));
        // The file-type and encoding entries follow the same echo-and-accept pattern.
        Preference typeOfFilePref = findPreference(resources.getString(R.string.tipo_archivo_key));
        if (typeOfFilePref != null) {
            typeOfFilePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }
        Preference encodingPre = findPreference(resources.getString(R.string.encoding_pref_key));
        if (encodingPre != null) {
            encodingPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference fileStorage = findPreference(resources.getString(R.string.file_storage_key));
        if (fileStorage != null) {
            fileStorage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Getting here means activity was non-null at bind time, because resources is
                    // set only when activity is set.
                    FileStorageActivity.start(activity);
                    return true;
                }
            });
        }

        Preference alertUpdateVersionAppUser = findPreference(resources.getString(R.string.alert_update_version_preference_app_user_key));
        if (alertUpdateVersionAppUser != null) {
            alertUpdateVersionAppUser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is unboxed from Boolean, so it needs a two-state value; a null
                    // would throw NullPointerException on unboxing, and any other type throws
                    // ClassCastException.
                    boolean isChecked = (Boolean) newValue;
                    // Only switching on shows the dialog. Switching off just stores the value, and
                    // the change is accepted either way.
                    if (isChecked) {
                        // activity is cast to AppCompatActivity, so a host of any other type
                        // throws ClassCastException here.
                        UpdateDialogFragment.showUpdateDialog((AppCompatActivity) activity);
                    }
                    return true;
                }
            });
        }
    }
}
