/*
 * Base class for the info-tab fragments. Each subclass supplies a layout id, binds its views in
 * setupViews and can override loadStrings to read more labels. onAttach requires the host context
 * to implement InfoTabCallbacks and keeps it as callbacks. onCreate, or onCreateView if the
 * activity reference has been cleared, loads Resources, builds a MessageProvider and then calls
 * loadStrings. Subclasses report bound buttons and info requests through notifyButtonBound and
 * notifyInfo; both do nothing once onDetach has cleared callbacks.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.valrelin.vttvfullpro.R;

import app.preferences.FileNames;
import app.voice.ui.MessageProvider;

public abstract class BaseInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so code outside the lifecycle methods must check it
     * for null.
     */
    InfoTabCallbacks callbacks;
    Resources resources;
    MessageProvider speechHelper;

    /**
     * These English defaults stay in use whenever resources is null, because loadStrings then
     * returns without changes.
     */
    String voiceToTextLabel = "VOICE TO TEXT";
    String textToVoiceLabel = "TEXT TO VOICE";
    String preferencesLabel = "Preferences";

    private Activity activity;

    /**
     * loadStrings runs last so that overrides can read resources, which is already set by then.
     */
    private void initResources() {
        activity = getActivity();
        if (activity != null) {
            resources = activity.getResources();
            if (resources != null) {
                speechHelper = new MessageProvider(resources);
            }
            loadStrings();
        }
    }

    @Override
    public void onDetach() {
        // Drops the references before super.onDetach(). Because activity becomes null, onCreateView
        // reloads resources for the next view.
        speechHelper = null;
        resources = null;
        activity = null;
        callbacks = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework, which adds the
        // returned view to the container itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        // Resources are loaded here as well when they have not been loaded yet
        if (activity == null) {
            initResources();
        }
        setupViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the interface fails here with a RuntimeException
        // instead of later at a callback.
        if (context instanceof InfoTabCallbacks) {
            callbacks = (InfoTabCallbacks) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + InfoTabCallbacks.class.getSimpleName());
        }
    }

    void notifyButtonBound(Button button) {
        // Uses a local copy so the field is read only once, even though onDetach() clears it.
        InfoTabCallbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.styleButton(button);
        }
    }

    void notifyInfo(String title, String message) {
        InfoTabCallbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.showInfo(title, message);
        }
    }

    /**
     * Empty default hook that receives the freshly inflated view before onCreateView returns it.
     */
    void setupViews(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initResources();
    }

    @Override
    public void onClick(View v) {
    }

    abstract int getLayoutResId();

    /**
     * Because it resets the two upper-cased labels from resources on every call, overrides that
     * append to them start from fresh values each time.
     */
    void loadStrings() {
        if (resources != null) {
            voiceToTextLabel = FileNames.toUpperCaseSafe(resources.getString(R.string.voice_to_text));
            textToVoiceLabel = FileNames.toUpperCaseSafe(resources.getString(R.string.text_to_voice));
            preferencesLabel = resources.getString(R.string.preferences);
        }
    }

    // Implemented by the context the fragment is attached to
    public interface InfoTabCallbacks {
        void openLanguageSettings();

        void openVoiceSettings();

        void openGeneralSettings();

        void styleButton(Button button);

        void showInfo(String title, String message);

        void openTtsSettings();

        void openVoiceFaq();

        void openTtsFaq();

        void openMicroPermission();

        void openListSettings();
    }
}
