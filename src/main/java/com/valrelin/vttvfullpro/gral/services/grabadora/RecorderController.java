/*
 * Drives a microphone recorder panel inside an activity: it finds the record, list and settings
 * views, wires their clicks, and switches the panel between an idle layout and a recording layout.
 * A record press goes through togglePlayPause. Starting creates the output file, shows the
 * recording views and asks a lazily created RecorderConnection to start the recorder service.
 * Stopping ends the service, drops the connection, resets the views and reports the finished file
 * to the RecorderListener. The readyToRecord flag and the connection field together hold the
 * session state. initViews must run after construction, and release stops any session and drops
 * the held references.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.explorer.file.FileStorage;
import app.explorer.file.StoragePaths;
import app.preferences.AppPreferences;
import app.preferences.DialogLayouts;
import app.preferences.PermissionHelper;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;

import java.io.File;

public class RecorderController implements RecorderNotifier {

    private final String TAG = RecorderController.class.getSimpleName();

    private Activity activity;
    private Context context;
    private Resources resources;
    private AppPreferences settings;
    private File outputDir;
    private PermissionHelper permissionHelper;
    private RecorderListener listener;

    private Button recordButton;
    private Button listButton;
    private ImageButton settingsButton;
    private LinearLayout staffLayout;
    private TextView stateText;
    private Chronometer chronometer;
    private TextView tvShow;
    private Drawable pauseIcon;
    private Drawable micIcon;

    /**
     * True when the next record press should start a session; togglePlayPause flips it, and
     * stopRecording or a failed start sets it back to true.
     */
    private boolean readyToRecord = true;

    /**
     * Selections made inside the file-type and bit-rate dialogs, held here until OK saves them to
     * the preferences.
     */
    private int fileTypeIndex;
    private int bitRateIndex;

    /**
     * The file made by the latest createAudioFile call; onNotificationStop hands it to the
     * listener as the finished recording.
     */
    private File audioFile;

    /**
     * Null while no session exists; stopRecording clears it, so the next start builds a fresh
     * connection in ensureConnection.
     */
    private RecorderConnection connection;

    /**
     * Loads the two microphone icons at once, so they exist before initViews calls
     * resetRecordButton.
     */
    public RecorderController(Activity activity,
                              Context context,
                              Resources resources,
                              AppPreferences settings,
                              File outputDir,
                              PermissionHelper PermissionHelper,
                              RecorderListener listener) {
        this.activity = activity;
        this.context = context;
        this.resources = resources;
        this.settings = settings;
        this.outputDir = outputDir;
        this.permissionHelper = PermissionHelper;
        this.listener = listener;
        loadMicIcons();
    }

    private void logMessage(String message) {
        UiUtils.logDebug(
                TAG,
                message);
    }

    /**
     * Stops only an active recording, so the listener gets no extra play-state change when nothing
     * is running.
     */
    public void onActivityFinishing() {
        logMessage("beforeFinishActivity");
        if (isRecording()) {
            stopRecording();
        }
    }

    /**
     * While recording, the list is guarded by a confirm dialog that can stop the session before
     * opening it.
     */
    private void onListAudiosClicked() {
        if (isRecording()) {
            showStopRecordingDialog();
        } else if (listener != null) {
            listener.openAudioList();
        }
    }

    /**
     * Both checks run only when a permission helper was given; a true from explainMicrophone or a
     * player busy elsewhere cancels the press without touching state.
     */
    private void onRecordClicked() {
        if (permissionHelper != null) {
            if (permissionHelper.explainMicrophone()) {
                return;
            }
            if (listener != null && listener.isPlayingElsewhere()) {
                return;
            }
        }
        togglePlayPause();
    }

    private void showStopRecordingDialog() {
        if (activity == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.recording);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        // Stopping goes through togglePlayPause, so the file is finished and reported before the
        // audio list opens.
        builder.setPositiveButton(R.string.stop_recorder, (dialog, which) -> {
            if (isRecording()) {
                togglePlayPause();
            }
            if (listener != null) {
                listener.openAudioList();
            }
            dialog.dismiss();
        });
        builder.create().show();
    }

    private void showOptionsDialog() {
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String title = getSettingsTitle();
        builder.setIcon(R.drawable.ic_settings_black_24dp);
        builder.setTitle(title);
        // The item order must match the cases in onOptionSelected: 0 file type, 1 bit rate, 2
        // info.
        String[] mItems = new String[]{
                resources.getString(R.string.btn_file_type_title),
                resources.getString(R.string.audio_encoding_bit_rate_grabadora_title),
                resources.getString(R.string.info)
        };

        builder.setItems(
                mItems,
                (dialog, which) -> onOptionSelected(dialog, which));

        showCancelDialog(builder);
    }

    private void showOptionsDialogWithHide() {
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String title = getSettingsTitle();
        builder.setIcon(R.drawable.ic_settings_black_24dp);
        builder.setTitle(title);
        // Same list with a fourth entry that maps to case 3 in onOptionSelected, which hides the
        // recorder.
        String[] mItems = new String[]{
                resources.getString(R.string.btn_file_type_title),
                resources.getString(R.string.audio_encoding_bit_rate_grabadora_title),
                resources.getString(R.string.info),
                resources.getString(R.string.hide) + " " + resources.getString(R.string.recorder)
        };

        builder.setItems(
                mItems,
                (dialog, which) -> onOptionSelected(dialog, which));

        showCancelDialog(builder);
    }

    /**
     * Full-width dialog with a single button that only closes it.
     */
    private void showInfoDialog(final int titleRes, final int msgRes) {
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setTitle(titleRes);
        builder.setMessage(msgRes);

        builder.setPositiveButton(
                R.string.cancel,
                (dialog, which) -> dialog.dismiss()
        );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogLayouts.setFullWidth(alertDialog);
    }

    /**
     * which is the tapped item's index in the options list; any index outside 0 to 3 returns
     * without dismissing.
     */
    private void onOptionSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                showFileTypeDialog();
                break;
            case 1:
                showBitRateDialog();
                break;
            case 2: {
                int titleRes = R.string.recorder;
                int msgRes = R.string.info_recorder_explanation;
                showInfoDialog(titleRes, msgRes);
            }
            break;
            case 3: {
                // Hide the recorder and leave only the text that shows it again
                stopRecording();
                hideControls();
                setTvShowVisible(true);
            }
            default:
                return;
        }
        dialog.dismiss();
    }

    /**
     * The title adds a note built from string resources naming the two formats this setting is
     * shown for.
     */
    private void showBitRateDialog() {
        final String msg =
                resources.getString(R.string.audio_encoding_bit_rate_grabadora_title)
                        + "\n"
                        + resources.getString(R.string.only_for)
                        + ": "
                        + resources.getString(R.string.m4a)
                        + ", "
                        + resources.getString(R.string.mp4);
        final String[] bitRates =
                resources.getStringArray(R.array.audio_encoding_bit_rate_grabadora_letras);
        // The initial checked row is read from the preferences, and bitRateIndex is seeded with
        // it, so OK without a tap saves that same row.
        final int item = this.settings.getSampleRateIndex();
        bitRateIndex = item;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(msg);
        builder.setSingleChoiceItems(bitRates, item,
                (dialog, which) -> bitRateIndex = which);

        // Saves the chosen index when preferences are still attached, then toasts the matching
        // label from the same array.
        builder.setPositiveButton(
                R.string.ok, (dialog, which) -> {
                    if (settings != null) {
                        settings.setAudioBitRate(bitRateIndex);
                    }
                    UiUtils.showToastFromArray(activity, bitRates, bitRateIndex);
                    if (dialog != null) dialog.dismiss();
                });
        showCancelableDialog(builder);
    }

    /**
     * Works like the bit-rate dialog: the stored index preselects the row, taps update
     * fileTypeIndex, and OK saves it and toasts its label.
     */
    private void showFileTypeDialog() {
        final String[] fileTypes = resources.getStringArray(R.array.tipo_archivo_letras);
        final int item = this.settings.getAudioFileTypeIndex();
        fileTypeIndex = item;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.btn_file_type_title);
        builder.setSingleChoiceItems(fileTypes, item,
                (dialog, which) -> fileTypeIndex = which);

        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> {
                    if (settings != null) {
                        settings.setAudioFileTypeIndex(fileTypeIndex);
                    }
                    UiUtils.showToastFromArray(activity, fileTypes, fileTypeIndex);
                    if (dialog != null) dialog.dismiss();
                });
        showCancelableDialog(builder);
    }

    /**
     * Adds Cancel as the negative button, leaving the positive slot free for the caller's OK.
     */
    private void showCancelableDialog(AlertDialog.Builder builder) {
        builder.setNegativeButton(
                R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    /**
     * Puts Cancel on the positive button, for list dialogs that have no OK of their own.
     */
    private void showCancelDialog(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void setRecordingViewsVisible(boolean visible) {
        if (visible) {
            if (staffLayout != null) staffLayout.setVisibility(View.VISIBLE);
            if (stateText != null) stateText.setVisibility(View.VISIBLE);
            if (chronometer != null) chronometer.setVisibility(View.VISIBLE);
        } else {
            // The staff layout becomes INVISIBLE and keeps its space, while the text and
            // chronometer are GONE and collapse.
            if (staffLayout != null) staffLayout.setVisibility(View.INVISIBLE);
            if (stateText != null) stateText.setVisibility(View.GONE);
            if (chronometer != null) chronometer.setVisibility(View.GONE);
        }
    }

    private void setTvShowVisible(boolean visible) {
        if (tvShow != null) {
            tvShow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Implements RecorderNotifier by passing the status text straight to the listener's
     * onTextSaved.
     */
    @Override
    public void showStatus(String statusText) {
        if (listener != null) listener.onTextSaved(statusText);
    }

    /**
     * Tears down the session and returns the panel to idle; it is safe when no connection exists
     * and is reused by every stop path.
     */
    private void stopRecording() {
        if (connection != null)
            connection.destroyConnection();
        connection = null;
        // Resetting the flag here keeps the next record press a start, whatever path ended the
        // session.
        readyToRecord = true;
        if (listener != null) {
            listener.onPlayStateChanged(false);
        }
        resetView();
    }

    public void pauseAll() {
        logMessage("pauseAll");
        if (isRecording()) {
            stopRecording();
        }
    }

    /**
     * Also reached from pauseRecording, so a user stop and a notification stop both end in
     * stopRecording followed by onFileFinished.
     */
    @Override
    public void onNotificationStop() {
        logMessage("onClickPlayStopGrabadoraNotification");
        stopRecording();
        if (listener != null) {
            listener.onFileFinished(audioFile);
        }
    }

    /**
     * Stops first while the listener and views are still set, so the listener hears the final
     * state change before the references are nulled.
     */
    public void release() {
        stopRecording();
        listener = null;
        permissionHelper = null;
        outputDir = null;
        settings = null;
        resources = null;
        chronometer = null;
        context = null;
        activity = null;
    }

    /**
     * activity must be non-null here. The record button is found before resetRecordButton sets its
     * text and icon, and setupViews starts with the recording views hidden.
     */
    public void initViews() {
        setupShowText();
        setupRecordButton();
        resetRecordButton();
        setupViews();
        setupListButton();
        setupSettingsButton();
    }




    private void setupShowText() {
        tvShow = activity.findViewById(R.id.tv_show_grabadora);
        if (tvShow != null) {
            // Tapping the show text brings back the idle controls that option 3 hid, then hides
            // the text itself.
            tvShow.setOnClickListener(v -> {
                resetView();
                setTvShowVisible(false);
            });
        }
    }

    /**
     * The listener gets each button before its click handler is set, whether or not findViewById
     * found it.
     */
    private void setupRecordButton() {
        recordButton = activity.findViewById(R.id.btn_grabar_micro);
        if (listener != null) listener.registerButton(recordButton);
        if (recordButton != null) {
            recordButton.setOnClickListener(v -> onRecordClicked());
        }
    }

    private void setupViews() {
        this.staffLayout = activity.findViewById(R.id.linear_recorder_staff);
        this.stateText = activity.findViewById(R.id.tv_record_micro_state);
        if (stateText != null) stateText.setText("");
        this.chronometer = activity.findViewById(R.id.chronometer);
        setRecordingViewsVisible(false);
    }

    private void setupListButton() {
        listButton = activity.findViewById(R.id.btn_list_audios_grabadora);
        if (listener != null) listener.registerButton(listButton);
        if (listButton != null) {
            listButton.setOnClickListener(v -> onListAudiosClicked());
        }
    }

    private void setupSettingsButton() {
        settingsButton = activity.findViewById(R.id.ib_settings_grabadora);
        if (listener != null) listener.registerImageButton(settingsButton);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(v -> {
                if (activity == null) return;
                String activityName = activity.getClass().getSimpleName();
                // The hide entry is offered only when the host activity's simple class name equals
                // GrabVttvActivity's.
                if (GrabVttvActivity.class.getSimpleName().equals(activityName)) {
                    showOptionsDialogWithHide();
                } else {
                    showOptionsDialog();
                }
            });
        }
    }

    /**
     * Without a context both icons stay null, and the button updates then leave the current icon
     * unchanged.
     */
    private void loadMicIcons() {
        if (context == null) return;
        pauseIcon = UiUtils.getDrawable(
                context,
                R.drawable.ic_microphone_variant_off_black_36dp);
        micIcon = UiUtils.getDrawable(
                context,
                R.drawable.ic_microphone_variant_black_36dp);
    }

    /**
     * Only the .m4a and .mp4 extensions count; with no preferences the fallback .mp3 gives false.
     */
    private boolean isMp4Format() {
        String ext = (settings != null) ? settings.getAudioExtension() : ".mp3";
        return ext.equals(".m4a") || ext.equals(".mp4");
    }

    /**
     * Falls back to a fixed default rate when the preferences have been released.
     */
    private int getSampleRate() {
        return settings != null ? settings.getSampleRate() : 705600;
    }

    private String getSettingsTitle() {
        return resources.getString(R.string.preferences)
                + " "
                + resources.getString(R.string.recorder);
    }

    /**
     * The name starts as a formatted timestamp but a present listener always replaces it with
     * getFileName.
     */
    private void createAudioFile() {

        String selectedGroup = UiUtils.formatTimestamp(System.currentTimeMillis());
        if (listener != null) {
            selectedGroup = listener.getFileName();
        }

        String extension = (settings != null) ? settings.getAudioExtension() : ".mp3";
        String subfolder = StoragePaths.getRecorderFolder(settings);
        // The same name is passed for both name arguments, under the recorder subfolder that the
        // preferences give.
        this.audioFile = FileStorage.createFile(
                outputDir,
                subfolder,
                selectedGroup,
                selectedGroup,
                extension);
    }

    /**
     * Reuses a live connection and builds one only after stopRecording has cleared it or before
     * the first start.
     */
    private void ensureConnection() {
        if (connection == null) {
            logMessage("new GrabadoraConnection");
            connection = new RecorderConnection(activity, this);
        }
    }

    /**
     * False when no connection exists, so callers need no null check.
     */
    private boolean isRecording() {
        return connection != null && connection.isRecording();
    }

    /**
     * Runs after togglePlayPause has already set readyToRecord to false and told the listener
     * playing is true.
     */
    private void startRecording() {
        createAudioFile();
        // The recording views and the service start only when the file was really created on disk.
        if (this.audioFile != null && this.audioFile.exists()) {
            boolean isMp4 = isMp4Format();
            ensureConnection();
            if (connection != null) {
                showRecordingView();
                connection.startRecorderService(this.audioFile, isMp4, getSampleRate());
            }
        } else {
            // Undoes togglePlayPause's state change and reports that the file could not be made.
            readyToRecord = true;
            if (listener != null) listener.onPlayStateChanged(false);
            if (listener != null) listener.showMessageRes(R.string.error_file_not_exits);
        }
    }

    /**
     * Stops the service first, then onNotificationStop drops the connection, resets the views and
     * reports audioFile.
     */
    private void pauseRecording() {
        if (connection != null)
            connection.stopService();
        onNotificationStop();
    }

    /**
     * The listener is told the pre-flip value: true means a start is about to happen, false means
     * a stop. Example: with readyToRecord true, it receives true, the flag becomes false and
     * startRecording runs.
     */
    private void togglePlayPause() {
        logMessage("playPauseGrab " + readyToRecord);
        if (listener != null) {
            listener.onPlayStateChanged(readyToRecord);
        }
        if (readyToRecord) {
            readyToRecord = false;
            startRecording();
        } else {
            readyToRecord = true;
            pauseRecording();
        }
    }

    /**
     * Idle look: the record label with the microphone icon and the button made visible.
     */
    private void resetRecordButton() {
        if (recordButton != null) {
            recordButton.setText(resources.getString(R.string.record));
            recordButton.setVisibility(View.VISIBLE);
            if (micIcon != null) recordButton.setCompoundDrawablesWithIntrinsicBounds(micIcon, null, null, null);
        }
    }

    /**
     * Recording look: the pause label with the crossed-out microphone icon; visibility is left as
     * it is.
     */
    private void setPauseButton() {
        if (recordButton != null) {
            recordButton.setText(resources.getString(R.string.pause));
            if (pauseIcon != null) recordButton.setCompoundDrawablesWithIntrinsicBounds(pauseIcon, null, null, null);
        }
    }

    public void setRecordButtonVisible(boolean visible) {
        if (recordButton != null) {
            recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setListButtonVisible(boolean visible) {
        if (listButton != null) {
            listButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setSettingsButtonVisible(boolean visible) {
        if (settingsButton != null) {
            settingsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides every recorder control, including the recording views; only the show text, if any, can
     * restore them.
     */
    public void hideControls() {
        setRecordButtonVisible(false);
        setListButtonVisible(false);
        setSettingsButtonVisible(false);
        setRecordingViewsVisible(false);
    }

    /**
     * Restores the idle layout and stops the chronometer without resetting its base.
     */
    private void resetView() {
        resetRecordButton();
        setListButtonVisible(true);
        setSettingsButtonVisible(true);
        setRecordingViewsVisible(false);
        if (chronometer != null) {
            chronometer.stop();
        }
        if (stateText != null) {
            stateText.setVisibility(View.GONE);
            stateText.setText("");
        }
    }


    /**
     * Hides the keyboard, swaps the button to pause, and hides list and settings so they cannot be
     * used mid-recording.
     */
    private void showRecordingView() {
        UiUtils.hideKeyboard(activity);
        setPauseButton();
        setListButtonVisible(false);
        setSettingsButtonVisible(false);
        setRecordingViewsVisible(true);
        if (chronometer != null) {
            chronometer.setVisibility(View.VISIBLE);
            // Setting the base to the current elapsed time makes the chronometer count from zero.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        }
        if (stateText != null) {
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(resources.getString(R.string.recording));
        }
    }

    /**
     * Callbacks the host provides for navigation, file naming, play state, messages and
     * registering the panel's buttons.
     */
    public interface RecorderListener {
        void openAudioList();
        String getFileName();
        void onPlayStateChanged(boolean playing);
        boolean isPlayingElsewhere();
        void onFileFinished(File file);
        void onTextSaved(String text);
        void registerButton(Button btn);
        void registerImageButton(ImageButton btn);
        void showMessageRes(int messageResId);
    }
}
