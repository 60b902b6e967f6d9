/*
 * Copies the app's fixed-name subfolder from the current storage directory into a subfolder of the
 * same name on the primary or secondary storage directory, reporting through a CopyView. A public
 * copy call picks the target directory. prepareCopyJob then creates the app folders there, checks
 * that source and target exist, and builds a single-source ReadRequest. startCopy runs a
 * CopyDirectoryTask with this controller as its listener, and the task's onStart, onProgress,
 * onDone and onError callbacks write messages to the view. release cancels the task and drops
 * every reference, so later copy calls find no folders.
 */
package app.copy.folder;

import android.app.Activity;
import android.content.res.Resources;

import app.files.task.CopyDirectoryTask;
import app.explorer.file.StoragePaths;
import app.explorer.file.FileStorage;
import app.reader.model.ReadRequest;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyFolderController implements CopyDirectoryTask.DirectoryCopyListener {

    private final String TAG = CopyFolderController.class.getSimpleName();

    private Activity activity;
    private Resources resources;
    private StoragePaths folders;
    private CopyView view;

    /**
     * Holds at most one task; startCopy and release cancel it before replacing or dropping it.
     */
    private CopyDirectoryTask copyTask;

    public CopyFolderController(final Activity pActivity,
                         final Resources pResources,
                         final StoragePaths pStoragePaths,
                         final CopyView pCopyView) {
        super();

        activity = pActivity;
        resources = pResources;
        folders = pStoragePaths;
        view = pCopyView;

    }

    /**
     * Returns null when there are no folders, no target folder, or a failed check. Each of these
     * cases has already shown its own error.
     */
    private ReadRequest prepareCopyJob(final File newAppFolder){

        // Stays null unless every step succeeds, so the single report at the end covers a missing
        // folder set or a missing target.
        ReadRequest jobRequest = null;

        if(folders != null) {

            final  File oldFolder = folders.getCurrentDir();

            if(newAppFolder != null) {

                // Folder creation runs before both checks, which then require the target and its
                // subfolder to exist; a failed check returns at once because checkFolders has
                // already shown its message.
                FileStorage.createAppFolders(newAppFolder.getAbsolutePath());
                if (checkFolders(oldFolder, newAppFolder)) {
                   return null;
                }

                // Both sides append the same fixed subfolder name, so for a current dir /a and a
                // target /b the job copies /a/<name> into /b/<name>.
                final String oldPathName = oldFolder.getAbsolutePath() + File.separator +
                        "VozTextoTextoVoz";
                final File oldAppFolder = new File(oldPathName);
                UiUtils.logDebug(TAG, "oldPath " + oldPathName);

                final String newPathName = newAppFolder.getAbsolutePath() + File.separator +
                        "VozTextoTextoVoz";
                UiUtils.logDebug(TAG, "newPath " + newPathName);

                final File newAppFolder2 = new File(newPathName);

                if (checkFolders(oldAppFolder, newAppFolder2)) {
                    return null;
                }

                // The job lists one source, the whole app folder, with the target subfolder as its
                // destination.
                List<File> fileList = new ArrayList<>();
                fileList.add(oldAppFolder);
                jobRequest = new ReadRequest(fileList, newAppFolder2);

            }
        }


        if (jobRequest == null) {
            showErrorRes(R.string.error_file_not_exits);
        }
        return jobRequest;
    }

    // 0 selects the primary storage folder, 1 the secondary one
    private File getFolder(final int dir){

        if(folders != null){
            if(dir == 0) {
                return folders.getPrimaryDir();
            }else if(dir == 1) {
               return folders.getSecondaryDir();
            }
        }

        return null;
    }

    /**
     * Returns true when a check fails, after showing its message; the source is tested first, so
     * when both are missing only the not-exist error appears.
     */
    private boolean checkFolders(final File oldAppFolder, final File newAppFolder){

        // 0 means no error, since Android resource ids are never 0.
        int idError = 0;

        if (!FileStorage.fileExists(oldAppFolder)) {
            UiUtils.logDebug(TAG, "oldAppFolder not exits");
            idError = R.string.error_file_not_exits;
        } else if(!FileStorage.fileExists(newAppFolder)){
            UiUtils.logDebug(TAG, "newAppFolder not exits");
            idError = R.string.error_creating_folder;
        }

        if(idError != 0){
            showErrorRes(idError);
            return true;
        }

        return false;
    }


    private void showErrorRes(final int idError){
        if (view != null) {
            view.showMessage(idError);
        }
    }

    private void startCopy(final ReadRequest jobRequest){

        // Cancels any earlier task first so this controller keeps only the newest one.
        cancelCopyTask();

        copyTask = new CopyDirectoryTask(jobRequest, this);
        if (copyTask != null) {
            copyTask.execute();
        }

    }

    private boolean reportMissingJob(final ReadRequest jobRequest){
        if(jobRequest == null){
            return true;
        }
        return false;
    }

    /**
     * Interrupts the task if it is not already cancelled, then calls its own cancelTask, and
     * clears the field in every case so a later startCopy or release starts from no task.
     */
    private void cancelCopyTask() {
        if (copyTask != null) {
            if (!copyTask.isCancelled()) {
                copyTask.cancel(true);
            }
            copyTask.cancelTask();
        }
        copyTask = null;
    }

    @Override
    public void onStart() {
        if (view != null) {
            // Fixed text, passed with true for setInicialMsg, while the result messages in onDone
            // and onError pass false.
            view.showMessage("Starting...", true);
        }
    }

    @Override
    public void onDone(final ReadRequest jobRequest) {

        UiUtils.logDebug(TAG, "onSuccess");
        // Nothing is shown once the activity is gone.
        if (!UiUtils.isActivityGone(activity)) {

            if (resources != null){
                String msg = resources.getString(R.string.ok) + " " +
                        resources.getString(R.string.copy_app_folder) + ". " +
                        resources.getString(R.string.exit_app_and_enter_again);

                if (view != null) {
                    view.showMessage(msg, false);
                }
            }

        }
    }

    @Override
    public void onProgress(final Long progress) {
        if (view != null) {
            // Shown as the decimal text of the Long, e.g. 42 becomes "42"; a null Long becomes
            // "null".
            view.showProgress(progress + "");
        }
    }

    /**
     * After this, copy calls get no target folder and can only try to report on a null view, so
     * they show nothing.
     */
    public void release() {
        cancelCopyTask();
        view = null;
        folders = null;
        resources = null;
        activity = null;
    }

    @Override
    public void onError(final ReadRequest jobRequest) {
        UiUtils.logDebug(TAG, "onErrorMsg");
        if (!UiUtils.isActivityGone(activity)) {

            if(jobRequest != null) {
                // The text shown is the request's query value.
                String msg = jobRequest.getQuery();
                UiUtils.logDebug(TAG, "onErrorMsg " + msg);
                if (view != null) {
                    view.showMessage(msg, false);
                }
            }

        }
    }

    /**
     * Targets the primary storage directory; a failed preparation has already shown its error, so
     * this just returns.
     */
    public void copyFirstFolder(){
        final File newAppFolder = getFolder(0);
        final ReadRequest jobRequest = prepareCopyJob(newAppFolder);
        if (reportMissingJob(jobRequest)){
            return;
        }
        startCopy(jobRequest);
    }

    /**
     * Same flow as copyFirstFolder, but targets the secondary storage directory.
     */
    public void copySecondFolder(){
        final File newAppFolder = getFolder(1);
        final ReadRequest jobRequest = prepareCopyJob(newAppFolder);
        if (reportMissingJob(jobRequest)){
            return;
        }
        startCopy(jobRequest);
    }

    /**
     * The int overload takes a string resource id; the String overload takes raw text plus a flag
     * that only onStart sets to true.
     */
    public interface CopyView {
        void showMessage(int idMsg);
        void showMessage(String msg, boolean setInicialMsg);
        void showProgress(String msg);
    }
}
