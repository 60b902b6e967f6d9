/*
 * Hosts a FileStoragePrefController on the file storage screen. After the layout is set, it reads
 * the current folder path and folder history from fileManager. It copies the history into a new
 * ArrayList and hands both to the controller through setData and then bindActivity. The activity
 * is the controller's listener, but its closeDialog, copyInternalFolder and copySdCardFolder
 * bodies are empty. onDestroy releases the controller before the base class tears down.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import android.app.Activity;
import android.os.Bundle;

import app.ui.file.FileActivity;
import app.preferences.ShareIntents;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.actions.FileStoragePrefController;

import java.util.ArrayList;
import java.util.List;

public class FileStorageActivity extends FileActivity implements
        FileStoragePrefController.FileStorageActionListener {

    public static void start(Activity activity) {
        ShareIntents.startActivityClass(activity, FileStorageActivity.class);
    }

    /**
     * Stays null when fileManager or its history list is null; releaseExplorer handles that case.
     */
    private FileStoragePrefController explorer;

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);

        if (fileManager != null) {
            final String currentFolderPath = fileManager.getFolderPath();
            final List<String> historyFoldersList = fileManager.getHistoryList();
            // A null history skips the explorer entirely, even if the folder path is valid.
            if (historyFoldersList != null) {
                // The controller gets its own list object, presized to the history length, because
                // showExplorer takes an ArrayList.
                final ArrayList<String> historyToExplorer = new ArrayList<>(historyFoldersList.size());
                historyToExplorer.addAll(historyFoldersList);
                showExplorer(currentFolderPath, historyToExplorer);
            }
        }
    }

    private void showExplorer(String currentFolderPath,
                              ArrayList<String> historyList) {
        explorer = new FileStoragePrefController(activity, appContext, resources,
                prefs, this);
        if (explorer != null) {
            // Data is set before bindActivity, so the controller already has the folder and
            // history when it attaches to the activity.
            explorer.setData(currentFolderPath, historyList, true);
            explorer.bindActivity(activity);
        }
    }

    @Override
    protected boolean showHomeButton() {
        return true;
    }

    @Override
    public void closeDialog() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_file_storage;
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.file_storage_title;
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy runs.
        releaseExplorer();
        super.onDestroy();
    }

    // releases the explorer controller
    private void releaseExplorer() {
        if (explorer != null) {
            explorer.release();
        }

        // Nulled so a second release call skips the controller.
        explorer = null;
    }

    @Override
    public void copyInternalFolder() {
    }

    @Override
    public void copySdCardFolder() {
    }
}
