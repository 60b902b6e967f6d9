/*
 * Stores the application context and the fragment's resources and builds an AppPreferences helper
 * from them, on the plain configurable dialog. This runs once the base onCreate has found the
 * activity; without one, all three fields stay null.
 */
package app.ui.dialog.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.preferences.AppPreferences;

/**
 * Convenient Dialog which offers access to a preferences helper
 * and a resources container
 */

abstract public class ResourceDialogFragment extends ConfigurableDialogFragment {
    protected Context appContext;
    protected Resources resources;
    protected AppPreferences helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity != null) {
            appContext = activity.getApplicationContext();
            resources = getResources();
            helper = new AppPreferences(appContext, resources);
        }
    }

}
