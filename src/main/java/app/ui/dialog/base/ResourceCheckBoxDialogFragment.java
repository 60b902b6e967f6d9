/*
 * Once the base onCreate has cached the activity, stores the application context and the
 * fragment's resources and builds an AppPreferences helper from them; with no activity all three
 * fields stay null, so subclasses check them before use.
 */
package app.ui.dialog.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.preferences.AppPreferences;

abstract public class ResourceCheckBoxDialogFragment extends CheckBoxDialogFragment {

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
