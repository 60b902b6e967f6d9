/*
 * Binds the app preference screen. bindPreferences finds each entry by its string key and attaches
 * one listener to it. Changing the dark-theme entry relaunches the preferences activity, and the
 * colour entry opens the explorer grid dialog. The main-screen, scroll and resize-panel entries
 * show their new value in a toast. The app-info entry opens the system details page for this
 * package. An entry whose key is not in the XML is skipped, and nothing is bound when resources is
 * null.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.preference.Preference;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.PrefsTabsActivity;

public class AppPrefsFragment extends PrefsBaseFragment {

    @Override
    int getPrefsXmlRes() {
        return R.xml.prefs_app_layout;
    }

    @Override
    protected void bindPreferences() {
        // resources is set in attachActivity only when an activity is present. Without it no key
        // can be resolved, so no listener is attached.
        if (resources == null) return;

        Preference isThemeDark = findPreference(resources.getString(R.string.is_theme_dark_pref_key));
        if (isThemeDark != null) {
            // Relaunches the preferences screen and returns true, which still accepts the new
            // theme value instead of rejecting it.
            isThemeDark.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (activity != null) {
                        PrefsTabsActivity.start(activity);
                        activity.finish();
                    }
                    return true;
                }
            });
        }

        Preference colorPrimaryIndex = findPreference(resources.getString(R.string.color_primary_index_pref_key));
        if (colorPrimaryIndex != null) {
            // Uses a click listener rather than a change listener, so the value is chosen in the
            // dialog that openExplorerDialog shows, not in the preference itself.
            colorPrimaryIndex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openExplorerDialog();
                    return true;
                }
            });
        }

        Preference isMainScreen = findPreference(resources.getString(R.string.main_screen113_key));
        if (isMainScreen != null) {
            isMainScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value is only echoed in a toast; returning true lets the framework store
                    // it.
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference scroll = findPreference(resources.getString(R.string.scroll_pref_key));
        if (scroll != null) {
            scroll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference resizePanel = findPreference(resources.getString(R.string.resize_panel_key));
        if (resizePanel != null) {
            resizePanel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(newValue);
                    return true;
                }
            });
        }

        Preference appInifoOnDevice = findPreference(resources.getString(R.string.app_info_on_device_key));
        if (appInifoOnDevice != null) {
            appInifoOnDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning false when there is no activity leaves the click unhandled, so
                    // openAppSettings never runs with a null activity.
                    if (activity != null) {
                       openAppSettings();
                       return true;
                    }
                    return false;
                }
            });
        }
        onPreferencesBound();
    }

    private void onPreferencesBound() {

    }

    /**
     * Builds an application-details settings intent whose data is a "package" URI with this app's
     * package name. Any exception, such as an ActivityNotFoundException from startActivity, is
     * logged under tag and reported in a short toast instead of ending the app.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
            Toast.makeText(activity, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
