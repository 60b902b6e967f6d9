/*
 * Base for file-handling screens. It extends the base activity flow: once the toolbar exists, it
 * builds a progress notifier, a permission helper, optional audio focus and the file editor
 * presenter, then calls a hook. It acts as the presenter's view, turning results into toasts,
 * snackbars or dialogs. Action list picks are routed by their text resource id either to the
 * presenter or to overridable hooks. onDestroy releases these helpers before the base class
 * releases the toolbar. Storage preference "0" is the case that needs runtime storage permission.
 */
package app.ui.file;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.explorer.file.FileEditorPresenter;
import app.explorer.file.StoragePaths;
import app.explorer.insert.DatePickerFragment;
import app.explorer.insert.InsertFragment;
import app.preferences.AudioFocusHelper;
import app.preferences.PermissionHelper;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;
import app.ui.base.BaseActivity;
import app.ui.message.StaffMessageView;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import java.io.File;

public abstract class FileActivity extends BaseActivity
        implements FileEditorPresenter.EditorView,
        ActionListFragment.ActionSelectedListener,
        InsertFragment.InsertListener,
        DatePickerFragment.OnDatePickedListener {

    /**
     * Created in initFileManager and nulled in onDestroy; every use checks it for null first.
     */
    protected FileEditorPresenter fileManager;
    protected File storageDir;
    /**
     * Read from preferences in initPrefsFlags and onModeChanged. Only "0" triggers the permission
     * checks.
     */
    protected String storageIndex = "0";
    protected PermissionHelper permissionHelper;
    protected boolean muteSound;

    /**
     * Stays true until initPrefsFlags reads the preference.
     */
    protected boolean speakTtsOnChangePosition = true;

    private StaffMessageView notifier;

    private AudioFocusHelper audioFocusHelper = null;
    /**
     * Decides both whether focus is requested at startup and whether releaseAudioFocus abandons
     * it.
     */
    protected boolean audioManagerHelp = false;

    /**
     * Does nothing until initNotifier has run in afterSetContentView.
     */
    @Override
    public void showMessageFlag(String text, boolean show) {
        if (notifier != null) {
            notifier.showMessageWithProgress(text, show);
        }
    }

    public void showProgressFlag(int idTextResources, boolean show) {
        if (notifier != null) {
            notifier.showMessageResWithProgress(idTextResources, show);
        }
    }

    public void stopSession() {
        // placeholder
    }

    /**
     * A saved file is handed to the presenter as the selected audio file.
     */
    public void onFileSaved(File file) {
        if (fileManager != null) {
            fileManager.selectAudioFile(file);
        }
    }

    public void onFileLoaded(File file) {
        if (fileManager != null) {
            fileManager.setAudioFile(file);
        }
    }

    @Override
    public void onFileChanged(File file) {}

    @Override
    public void onFileSet(File file) {}

    /**
     * Shown as a toast through the base message helper. showSnack below uses the notifier instead.
     */
    @Override
    public void showMessage(String text) {
        showMessage2(text);
    }

    @Override
    public void showSnack(String text) {
        if (notifier != null) {
            notifier.showMessage(text);
        }
    }

    @Override
    public void onReady() {}

    @Override
    public void onTextEditDone() {
        saveTextToCurrentFile();
    }

    @Override
    public void onSaveResult(boolean success) {
        showMessageRes(success
                ? R.string.ok_folder_renamed
                : R.string.error_renaming_file);
    }

    @Override
    public void onFolderCreated() {
        // placeholder
    }

    public void saveText() {}

    /**
     * Falls back to display mode "0" when preferences are missing. The dark flag is passed so the
     * picker matches the theme.
     */
    @Override
    public void openDatePicker() {
        String mode = (prefs != null)
                ? prefs.getDatePickerDisplayPref()
                : "0";

        DatePickerFragment.show((AppCompatActivity) activity, darkTheme, mode);
    }

    protected void saveTextToCurrentFile() {
        // placeholder
    }

    /**
     * The touched index is saved and the storage preference is read back, so storageIndex takes
     * its value from preferences, not from the raw index. The presenter's folder follows it. The
     * permission request runs even when prefs is null.
     */
    @Override
    public void onModeChanged(int indexTouched) {
        log("actualizePrefFileStorage indexTouched " + indexTouched);

        if (prefs != null) {
            prefs.setFileStorageIndex(indexTouched);
            storageIndex = prefs.getFileStoragePref();
            if (fileManager != null) {
                fileManager.setFolderByName(storageIndex);
            }
        }
        requestStoragePermission();
    }

    public void onFileSelected(File file) {
        if (fileManager != null) {
            fileManager.shareAudioFile(file);
        }
    }

    /**
     * On success the default toolbar title comes back, the stored title is cleared so
     * getFileNameFromSource returns an empty string, and the presenter's current file is reset.
     * The result message is shown either way.
     */
    @Override
    public void onFileDeleted(boolean success) {

        if (success) {
            setToolbarTitleRes(getToolbarTitleResId());

            if (toolbarHelper != null) {
                toolbarHelper.setTitleValue("");
            }

            if (fileManager != null) {
                fileManager.setCurrentFile(null);
            }
        }
        showDeleteResult(success);
    }

    @Override
    public void onDeleteFinished() {}

    @Override
    public void onAudioRemoved(boolean success) {
        showDeleteResult(success);
    }

    @Override
    public void showTaskResult(ReadRequest reading) {
        // placeholder
    }

    /**
     * Each part falls back to an empty string when its helper is missing.
     */
    protected void showFileNotSupported() {

        String title = (resources != null)
                ? resources.getString(R.string.file_not_allow_title)
                : "";

        String msg = (resourceHelper != null)
                ? resourceHelper.cannotOpenFileMessage()
                : "";

        showInfo(title, msg);
    }

    /**
     * Blocked only when storage index is "0" and the helper reports no permission. A missing
     * permission helper counts as not blocked. When blocked, the presenter shows its folder
     * advice.
     */
    protected boolean isStorageBlocked() {
        if ("0".equals(storageIndex)
                && permissionHelper != null
                && !permissionHelper.hasStoragePermission()) {
            if (fileManager != null) {
                fileManager.showFolderAdvice();
            }
            return true;
        }
        return false;
    }

    protected void switchListMode(int mode) {}

    /**
     * prefs is used without a null check here, because BaseActivity has just built it in
     * initPrefsHelper.
     */
    @Override
    protected void initPrefsFlags() {
        super.initPrefsFlags();
        storageIndex = prefs.getFileStoragePref();
        muteSound = prefs.isMuteSound();
        speakTtsOnChangePosition = prefs.isSpeakTtsOnChangePosition();
    }

    /**
     * The order matters: the toolbar comes from super, then notifier, permissions, audio focus and
     * presenter. The hook runs last, so overrides see every helper.
     */
    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);
        initNotifier();
        initPermissionHelper();
        initAudioFocus();
        initFileManager();
        onFileHelpersReady();
    }

    protected void onFileHelpersReady() {
    }

    protected void initAudioFocus() {
        if (prefs != null) {
            audioManagerHelp = prefs.isAudioManagerHelp();
        }

        // Focus is requested only when the preference enables it.
        if (audioManagerHelp) {
            requestAudioFocus();
        }
    }

    protected void startPlayback() {
    }

    protected void prepareAction() {
    }

    protected void onAudioFocusLost() {
    }

    /**
     * The permission helper sees the result before the framework's default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null)
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The presenter and helpers are released before super.onDestroy clears the toolbar and message
     * helpers.
     */
    @Override
    protected void onDestroy() {
        releaseAudioFocus();
        releaseFileManager();
        releasePermissionHelper();
        releaseNotifier();
        super.onDestroy();
    }

    /**
     * Focus is abandoned only when it was requested. Failures are logged, and the helper reference
     * is cleared in every case.
     */
    protected void releaseAudioFocus() {
        if (audioManagerHelp) {
            try {
                if (audioFocusHelper != null)
                    audioFocusHelper.abandonFocus();
            } catch (Exception e) {
                UiUtils.logError(tag,"ko " + e);
            }
        }
        audioFocusHelper = null;
    }

    /**
     * Built on the application context and asked for focus at once. It is only reached when
     * audioManagerHelp is true, which keeps the release in step.
     */
    private void requestAudioFocus() {
        // Losing focus is forwarded to onAudioFocusLost.
        audioFocusHelper = new AudioFocusHelper(appContext, new AudioFocusHelper.FocusCallback() {
            @Override
            public void onFocusLost() {
                onAudioFocusLost();
            }
        });

        if (audioFocusHelper != null) {
            audioFocusHelper.requestFocus();
        }
    }

    /**
     * With storage "0" the helper explains the storage permission; any other index only shows the
     * without-permission toast.
     */
    private void requestStoragePermission() {
        if ("0".equals(storageIndex)) {
            if (permissionHelper != null) {
                permissionHelper.explainStorage();
            }
        } else {
            showMessageRes(R.string.without_permission);
        }
    }

    private void showDeleteResult(boolean success) {
        showMessageRes(success
                ? R.string.ok_delete
                : R.string.error_delete);
    }

    private void initPermissionHelper() {
        if (permissionHelper != null)
            permissionHelper = null;
        permissionHelper = new PermissionHelper(activity, resources);
    }

    private void initNotifier() {
        notifier = new StaffMessageView(activity);
    }

    /**
     * The presenter gets the activity, resources, prefs, a StoragePaths built on the application
     * context, and this activity as its view. The folder from storageIndex is set first and then
     * read back into storageDir. A null result, or a length of 0, shows a snackbar.
     */
    private void initFileManager() {
        fileManager = new FileEditorPresenter(
                activity,
                resources,
                prefs,
                new StoragePaths(appContext),
                this);

        if (fileManager != null) {
            // update storage folder
            fileManager.setFolderByName(storageIndex);
            storageDir = fileManager.getFolder();

            if (storageDir != null && storageDir.length() > 0) {
                logEvent("mFileStorageAndroid " + storageDir.getAbsolutePath());
            } else {
                showSnack("Opps! not external file storage founded");
            }
        }
    }

    private void releaseFileManager() {
        if (fileManager != null) {
            fileManager.release();
        }
        fileManager = null;
    }

    private void releasePermissionHelper() {
        permissionHelper = null;
    }

    private void releaseNotifier() {
        if (notifier != null) {
            notifier.release();
        }
        notifier = null;
    }

    /*******
     ACTIONS
     *****/

    private void handleMenuItem(int id) {

        switch (id) {

            case R.string.save_text_as_:
                if (fileManager != null) {
                    fileManager.showChoices();
                }
                break;
            case R.string.path_favorite:
                switchListMode(R.string.path_favorite);
                break;
            case R.string.path_android:
                switchListMode(R.string.path_android);
                break;
            case R.string.list_texts:
                switchListMode(R.string.list_texts);
                break;
            case R.string.list_voices:
                switchListMode(R.string.list_voices);
                break;
            case R.string.list_voices_shared:
                switchListMode(R.string.list_voices_shared);
                break;
            case R.string.info:
                if (fileManager != null) {
                    // With a temporal title, the current file name from preferences is passed;
                    // otherwise an empty name is passed.
                    if (isTemporalTitle()) {
                        String sourceFile = getCurrentFileName();
                        fileManager.openFileWith(sourceFile);
                    }else{
                        fileManager.openFileWith("");
                    }
                }
                break;
            case R.string.rename:
                if (fileManager != null) {
                    fileManager.openFileOrFolder();
                }
                break;
            case R.string.delete:
                if (fileManager != null) {
                    fileManager.openCurrentFile(getItemToDelete());
                }
                break;
            case R.string.move:
                prepareAction();
                onMoveAction();
                break;
            case R.string.save_and_exit:
                prepareAction();
                onSaveAndExit();
                break;
            case R.string.export:
                prepareAction();
                onExportSelected();
                break;
            // Open runs prepareAction and then falls through into the play case, so startPlayback
            // runs as well. Play alone skips prepareAction.
            case R.string.open:
                prepareAction();
            case R.string.play:
                startPlayback();
                break;
            case R.string.share_file_audio:
                prepareAction();
                if (fileManager != null) {
                    fileManager.printCurrentFile();
                }
                break;
            case R.string.share_file_text:
                prepareAction();
                if (fileManager != null) {
                    fileManager.shareFileText();
                }
                break;
            case R.string.convert_to_text:
                onConvertToText();
                break;
            case R.string.new_file:
                prepareAction();
                onCurrentActivity(activity);
                break;
            case R.string.main_screen:
                prepareAction();
                exitToMain();
                break;
            default:
                showMessageRes(R.string.error);
                break;
        }
    }

    /**
     * Only the text resource id is used; the position is ignored.
     */
    @Override
    public void onActionSelected(ActionItem action, int position) {
        handleMenuItem(action.getTextResId());
    }

    protected int getItemToDelete() {
        return 0;
    }

    protected void onCurrentActivity(Activity activity) {
    }

    protected void onConvertToText() {
    }

    /**
     * The main screen is launched as a new task and this activity finishes after stopSession.
     */
    protected void exitToMain() {
        stopSession();

        VttvActivity.launchNewTask(activity);
        finish();
    }

    protected void onMoveAction() {
    }

    protected void onSaveAndExit() {
    }

    protected void onExportSelected() {
    }

    /**
     * The picked date text goes to the onTextPicked hook.
     */
    @Override
    public void onDatePicked(String displayText) {
        onTextPicked(displayText);
    }

    // PLACE HOLDERS

    protected void onTextPicked(String displayText) {
    }

    /**
     * All three save-folder paths are reset to empty strings.
     */
    protected void clearFilePrefs() {
        if (prefs != null) {
            prefs.setPathFolderTextToSave("");
            prefs.setPathFolderVoicesToSave("");
            prefs.setPathFolderGrabAudiosToSave("");
        }
    }

    /**
     * Returns true when storage is blocked, not when access is available. It may also show the
     * folder advice.
     */
    public boolean checkStorageAccess() {
        return isStorageBlocked();
    }


}
