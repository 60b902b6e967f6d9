/*
 * Connects the Activity's speech-input views to a SpeechInputPresenter, which holds the
 * recognition logic. The constructor loads icons and colours, finds the views, then builds the
 * presenter, giving it this object as its SpeechView and the idle colour. The Activity's lifecycle
 * and menu actions are passed to the presenter. The presenter's view calls restyle the mic button
 * and are then forwarded to MicCallback. The spinner of alternative results is inflated from a
 * ViewStub the first time it is shown, and choosing an entry sends that text back to the presenter
 * as a partial result.
 */
package app.speech.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import app.preferences.AppPreferences;
import app.preferences.PermissionHelper;
import app.preferences.UiUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.editor.TextBoxView;
import lib.shared.app.core.speech.ui.LanguageInstaller;

/**
 * Manages speech input UI (mic button, spinner, progress) and forwards speech events.
 * Depends on SpeechInputPresenter for logic.
 */
public class MicController implements
        View.OnClickListener,
        View.OnLongClickListener,
        SpeechInputPresenter.SpeechView {

    /**
     * Host listener; each state call arrives after the mic button has been restyled, including
     * when the button is hidden and left unstyled.
     */
    public interface MicCallback {
        void onReady();
        void onIdle();
        void onRecording();
        void onPaused();
        void onPartial(String text);
        void onRange(int start, int end);
        void onFinal(String text);
        void onStatus(int messageResId);
    }

    private final String TAG = MicController.class.getSimpleName();

    private Activity activity;
    private Context appContext;

    /**
     * Null after release; every delegating method checks it, so later calls do nothing.
     */
    private SpeechInputPresenter presenter;
    private MicCallback callback;

    private FloatingActionButton micButton;
    private ProgressBar progressBar;
    private RelativeLayout keyboardLayout;

    //  spinner
    private Spinner spinnerResults;
    private LinearLayout spinnerContainer;
    /**
     * Set only after a successful inflate, because a ViewStub can inflate once and then leaves the
     * hierarchy; a failed inflate leaves it false, so a later show tries again.
     */
    private boolean spinnerInflated;

    // recursos
    private Drawable micIconOn;
    private Drawable micIconOff;
    /**
     * Read once in loadResources; colorIdle is also handed to the presenter at construction.
     */
    private int colorRecording, colorPaused, colorIdle, colorAccent;

    // listener spinner
    private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            Object selected = spinnerResults.getSelectedItem();
            String newText = String.valueOf(selected);
            onSpinnerSelected(newText);
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    /**
     * Order matters: loadResources must run before the presenter is built, or colorIdle would
     * still be 0, and findViews registers this object as the mic button's click listener.
     */
    public MicController(Activity activity,
                         Context context,
                         AppPreferences appPreferences,
                         Resources resources,
                         PermissionHelper permissionHelper,
                         TextBoxView textBoxView,
                         MicCallback callback) {
        this.activity = activity;
        this.appContext = context.getApplicationContext();
        this.callback = callback;

        loadResources();
        findViews();

        presenter = new SpeechInputPresenter(
                activity,
                context,
                appPreferences,
                colorIdle,
                resources,
                permissionHelper,
                textBoxView,
                this
        );
    }

    /**
     * Any of these views may be absent from the layout; every later use checks for null.
     */
    private void findViews() {
        keyboardLayout = activity.findViewById(R.id.relative_keyboard_and_mic_top);
        progressBar   = activity.findViewById(R.id.progress_bar_mic_recording);
        micButton     = activity.findViewById(R.id.fab_mic);

        if (micButton != null) micButton.setOnClickListener(this);
    }

    private void loadResources() {
        micIconOn  = UiUtils.getDrawable(appContext, R.drawable.ic_mic_black_36dp);
        micIconOff = UiUtils.getDrawable(appContext, R.drawable.ic_mic_off_black_36dp);

        colorRecording = UiUtils.getColor(appContext, R.color.red500);
        colorPaused    = UiUtils.getColor(appContext, R.color.amber500);
        colorIdle      = UiUtils.getColor(appContext, R.color.green300);
        colorAccent    = UiUtils.getColor(appContext, R.color.green600);
    }

    /**
     * Despite the name, this toggles the keyboard-and-mic layout, using GONE so that it takes no
     * space when hidden.
     */
    public void setProgressVisible(boolean visible) {
        if (keyboardLayout != null) {
            keyboardLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void onPresenterStart() {
        if (presenter != null) presenter.resumeIfNeeded();
    }

    public void onPresenterResume() {
        if (presenter != null) presenter.onResume();
    }

    public void onPresenterPause() {
        if (presenter != null) presenter.pauseListening();
    }

    public void unregisterObserver() {
        if (presenter != null) presenter.unregisterObserver();
    }

    public void reloadPreferences() {
        if (presenter != null) presenter.refreshPreferences();
    }

    /**
     * Drops the presenter and Activity; the view fields are kept, but the presenter calls are
     * skipped from then on.
     */
    public void release() {
        if (presenter != null) presenter.release();
        presenter = null;
        callback = null;
        appContext = null;
        activity = null;
    }

    public void onToggleMic(boolean fromSpeech) {
        if (presenter != null) presenter.onToggleMic(fromSpeech);
    }

    public void setObserverEnabled(boolean enabled) {
        if (presenter != null) presenter.setObserverEnabled(enabled);
    }

    /**
     * Enabling inflates the spinner on first use, while disabling only hides its container.
     */
    public void setAlternativesEnabled(boolean enabled) {
        if (presenter != null) presenter.setAlternativesEnabled(enabled);
        setSpinnerVisible(enabled);
    }

    public void configure(boolean muteSound, boolean muteSoundExtra) {
        if (presenter != null) presenter.configure(muteSound, muteSoundExtra);
    }

    public void onPartialFailure(int reasonCode, String errorMessage) {
        if (presenter != null) presenter.onPartialFailure(reasonCode, errorMessage);
    }

    public void setNewLineAfterRecord(boolean enabled) {
        if (presenter != null) presenter.setNewLineAfterRecord(enabled);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (presenter != null) presenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showPartial(String text) {
        if (callback != null) callback.onPartial(text);
    }

    @Override
    public void showFinal(String text) {
        if (callback != null) callback.onFinal(text);
    }

    @Override
    public void showStatus(int messageResId) {
        if (callback != null) callback.onStatus(messageResId);
    }

    @Override
    public void showRange(int start, int end) {
        if (callback != null) callback.onRange(start, end);
    }

    /**
     * Restyles the button as recording and hides the progress bar.
     */
    @Override
    public void onRecordingReset() {
        onRecording();
        hideProgress();
    }

    @Override
    public void showProgress() { if (progressBar != null) progressBar.setVisibility(View.VISIBLE); }

    /**
     * INVISIBLE keeps the bar's layout space, unlike GONE.
     */
    @Override
    public void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The button is tinted only while visible, but the callback fires either way.
     */
    @Override
    public void onIdle() {
        if (isMicVisible()) setIdleTint(micButton);
        if (callback != null) callback.onIdle();
    }

    @Override
    public void onReady() {
        if (isMicVisible()) setAccentTint(micButton);
        if (callback != null) callback.onReady();
    }

    @Override
    public void onRecording() {
        if (isMicVisible()) setRecordingStyle(micButton);
        if (callback != null) callback.onRecording();
    }

    @Override
    public void onPaused() {
        if (isMicVisible()) setPausedStyle(micButton);
        if (callback != null) callback.onPaused();
    }

    // --- Spinner
    private void inflateSpinnerStub() {
        // Any inflate exception, including a missing stub, is logged and shown through
        // showPartial, and the flag stays false.
        if (activity == null) return;
        ViewStub stub = activity.findViewById(R.id.view_stub_spinner_results);
        View inflated = null;
        try {
            inflated = stub.inflate();
            spinnerInflated = true;
            UiUtils.logDebug(TAG, "OK inflate stub SpinnerResults");
        } catch (Exception e) {
            UiUtils.logError(TAG, "error inflate stub SpinnerResults " + e);
            showPartial("error inflate stub SpinnerResults");
            return;
        }
        if (inflated == null) return;

        // The delete button shares this controller's click and long-click handlers with the mic
        // button.
        spinnerContainer = inflated.findViewById(R.id.linear_container_spinner_results);
        ImageButton deleteBtn = inflated.findViewById(R.id.btn_delete_last_from_spinner);
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(this);
            deleteBtn.setOnLongClickListener(this);
        }
        spinnerResults = inflated.findViewById(R.id.spinner_results_new);
    }

    public void onSpinnerSelected(String text) {
        if (presenter != null) presenter.onPartialResult(text);
    }

    private void ensureSpinnerInflated() {
        if (!spinnerInflated) inflateSpinnerStub();
    }

    /**
     * Hiding never inflates; if the spinner was never inflated there is nothing to hide.
     */
    @Override
    public void setSpinnerVisible(boolean show) {
        if (show) ensureSpinnerInflated();
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each new result set gets a fresh adapter, and the selection is reset to the first item
     * without animation.
     */
    @Override
    public void showSpinnerResults(String[] data, int size) {
        setSpinnerVisible(true);

        SpinnerResultsAdapter adapterSpinner =
                new SpinnerResultsAdapter(activity, appContext, data, size);

        if (spinnerResults != null) {
            spinnerResults.setVisibility(View.VISIBLE);
            spinnerResults.setAdapter(adapterSpinner);
            spinnerResults.setSelection(0, false);
            spinnerResults.setOnItemSelectedListener(spinnerListener);
        }
    }

    public boolean isMicVisible() {
        return (micButton != null) && (micButton.getVisibility() == View.VISIBLE);
    }

    /**
     * Does nothing if the mic button was not found at construction; otherwise it looks the button
     * up again by id and shows it or sets it to GONE.
     */
    @Override
    public void setMicVisible(boolean visible) {
        if (micButton == null) return;

        FloatingActionButton button;
        if (visible) {
            if (activity == null) return;
            button = activity.findViewById(R.id.fab_mic);
            if (button == null) return;
            button.setVisibility(View.VISIBLE);
        } else {
            if (activity == null) return;
            button = activity.findViewById(R.id.fab_mic);
            if (button == null) return;
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Paused shows the mic-off icon with colorPaused, and recording shows the mic-on icon with
     * colorRecording; the idle and accent styles change only the tint and keep the current icon.
     */
    public void setPausedStyle(FloatingActionButton btn) {
        if (btn != null) {
            btn.setImageDrawable(micIconOff);
            btn.setBackgroundTintList(ColorStateList.valueOf(colorPaused));
        }
    }

    public void setRecordingStyle(FloatingActionButton btn) {
        if (btn != null) {
            btn.setImageDrawable(micIconOn);
            btn.setBackgroundTintList(ColorStateList.valueOf(colorRecording));
        }
    }

    public void setIdleTint(FloatingActionButton btn) {
        if (btn != null) {
            btn.setBackgroundTintList(ColorStateList.valueOf(colorIdle));
        }
    }

    public void setAccentTint(FloatingActionButton btn) {
        if (btn != null) {
            btn.setBackgroundTintList(ColorStateList.valueOf(colorAccent));
        }
    }

    /**
     * The mic button starts listening; the spinner's delete button hides the keyboard and asks the
     * presenter to insert empty text, as undoLastResult does.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.fab_mic) {
            if (presenter != null) presenter.startListening();
        } else if (id == R.id.btn_delete_last_from_spinner) {
            UiUtils.hideKeyboard(activity);
            if (presenter != null) presenter.insertEmptyText();
        }
    }

    /**
     * A long press on the delete button hides the spinner. Returning true consumes the long press,
     * so no click follows it.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == null) return true;
        if (view.getId() == R.id.btn_delete_last_from_spinner) {
            setSpinnerVisible(false);
        }
        return true;
    }

    public void stopListening() {
        if (presenter != null) presenter.stopIfListening();
    }

    public void cancelListening() {
        if (presenter != null) presenter.stopEngine();
    }

    public void restartListening() {
        if (presenter != null) presenter.onMicPressed();
    }

    public void copyResults() {
        if (presenter != null) presenter.showResultsDialog();
    }

    public void undoLastResult() {
        if (presenter != null) presenter.insertEmptyText();
    }

    public void stopSpeaking() {
        if (presenter != null) presenter.stopOnly();
    }

    /**
     * Hands the Activity to LanguageInstaller; skipped after release.
     */
    public void showLanguages() {
        if (activity != null) LanguageInstaller.install(activity);
    }
}
