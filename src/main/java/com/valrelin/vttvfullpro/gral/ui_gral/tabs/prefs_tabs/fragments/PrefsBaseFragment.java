/*
 * Shared base for the preference tabs. onCreatePreferences inflates the subclass's XML, captures
 * the host activity and its resources, and then asks the subclass to bind listeners. This order
 * matters because bindPreferences needs both the inflated entries and resources. The base class
 * also gives subclasses a toast helper and a dialog helper that use the captured activity.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.valrelin.vttvfullpro.explorer.ui.d.grid.GridListFragment;

abstract class PrefsBaseFragment extends PreferenceFragmentCompat {
    /**
     * Simple class name of the runtime subclass, used as the log tag; for example,
     * "AppPrefsFragment".
     */
    final String tag = this.getClass().getSimpleName();
    Activity activity;
    Resources resources;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(getPrefsXmlRes());
        attachActivity();
        bindPreferences();
    }

    abstract int getPrefsXmlRes();

    protected abstract void bindPreferences();

    /**
     * getActivity can return null, and then both fields stay null; subclasses check resources
     * before binding.
     */
    private void attachActivity() {
        activity = getActivity();
        if (activity != null) {
            resources = activity.getResources();
        }
    }

    /**
     * Turns null into an empty string, so a null value shows an empty toast instead of throwing.
     */
    private String toStringSafe(Object newValue) {
        String str = "";
        if (newValue != null) str = newValue.toString();
        return str;
    }

    void showToast(Object newValue) {
        String msg = toStringSafe(newValue);
        if (activity != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    void openExplorerDialog() {
        // Casts activity to AppCompatActivity, so the host must be of that type.
        GridListFragment.show((AppCompatActivity) activity);
    }
}
