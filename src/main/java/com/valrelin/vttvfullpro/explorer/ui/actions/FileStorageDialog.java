/*
 * Hosts the file-storage preference screen in a dialog and relays between a
 * FileStoragePrefController and the host activity. The current path, directory list and app-folder
 * flag travel through the arguments into fields in onCreate; bindView then builds the controller,
 * feeds it that data and lets it bind the layout. The controller talks back through
 * FileStorageActionListener, which this class answers by forwarding to the host's
 * FileStorageDialogListener or by dismissing; onDetach releases the controller and drops the host.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.ResourceCheckBoxDialogFragment;
import com.valrelin.vttvfullpro.R;

public class FileStorageDialog extends ResourceCheckBoxDialogFragment
        implements FileStoragePrefController.FileStorageActionListener {

    /**
     * isAppFolder is stored under its own key and later decides whether the controller shows the
     * copy buttons.
     */
    private static FileStorageDialog newInstance(String selectedPref,
                                                 ArrayList<String> dirs,
                                                 boolean isAppFolder){
        Bundle args = new Bundle();
        args.putString(ARG_CURRENT_DIR, selectedPref);
        args.putStringArrayList(ARG_ARRAY_DIRS, dirs);
        args.putBoolean(ARG_IS_APP_FOLDER_R, isAppFolder);
        FileStorageDialog fragment = new FileStorageDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(AppCompatActivity activity, String selectedPref,
                            ArrayList<String> dirs, boolean isAppFolder) {
        BaseDialogFragment.showFragment(activity,
                newInstance(selectedPref, dirs, isAppFolder));
    }

    private static final String ARG_CURRENT_DIR = "ARG_CURRENT_DIR";
    private static final String ARG_ARRAY_DIRS = "ARG_ARRAY_DIRS";
    private static final String ARG_IS_APP_FOLDER_R = "ARG_IS_APP_FOLDER_R";

    public interface FileStorageDialogListener {
        void showMessage2(String message);
        void copyInternalFolder();
        void copySdCardFolder();
        void styleButton(Button button);
    }

    private String currentDir = "";
    private ArrayList<String> dirs;
    private boolean appFolder;
    /**
     * Host activity, required by onAttach; every forwarding method checks it, so calls after
     * onDetach do nothing.
     */
    private FileStorageDialogListener listener;
    /**
     * Created in bindView and released in onDetach; null before the view is bound and after
     * detaching.
     */
    private FileStoragePrefController controller;

    private void releaseHelper() {
        if (controller != null) controller.release();
        controller = null;
    }

    @Override
    public void closeDialog() {
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releasing here clears the controller's view and listener references before this fragment
        // loses its host.
        releaseHelper();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FileStorageDialogListener) {
            listener = (FileStorageDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + FileStorageDialogListener.class.getSimpleName());
        }
    }

    @Override
    public void styleButton(Button button) {
        if (listener != null) listener.styleButton(button);
    }

    @Override
    protected void configure(Builder builder) {
        applyIconAndTitle(builder);
        addCustomView(builder);
        addNegativeButton(builder);
    }

    @Override
    public void showMessage2(String message) {
        if (listener != null) listener.showMessage2(message);
    }

    @Override
    public void copyInternalFolder() {
        if (listener != null) listener.copyInternalFolder();
    }

    @Override
    public void copySdCardFolder() {
        if (listener != null) listener.copySdCardFolder();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.file_storage_layout;
    }

    @Override
    protected void inflateContent() {
        iconResId = R.drawable.ic_folder_open_black_36dp;
        titleResId = R.string.file_storage_title;
        checkboxVisible = false;
        initiallyChecked = false;
    }

    @Override
    protected void bindView(View view) {
        setupCheckBox(view);
    }

    private void setupCheckBox(View view) {
        // This fragment is the controller's listener; helper is passed as its AppPreferences,
        // which the controller updates when a new storage index is confirmed.
        controller =  new FileStoragePrefController(
                activity, appContext, resources, helper, this);
        if (controller != null) {
            // setData must precede bindView, which reads the path, list and flag to build the
            // radio list and copy section.
            controller.setData(currentDir, dirs, appFolder);
            controller.bindView(view);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (args != null) {
            // A missing key leaves currentDir null, so no radio button starts checked; getBoolean
            // falls back to false.
            currentDir = args.getString(ARG_CURRENT_DIR);
            dirs = args.getStringArrayList(ARG_ARRAY_DIRS);
            appFolder = (boolean) args.getBoolean(ARG_IS_APP_FOLDER_R);
        }
    }
}
