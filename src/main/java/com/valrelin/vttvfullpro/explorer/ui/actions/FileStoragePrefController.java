/*
 * Drives the file-storage preference screen: it fills warning texts, builds one radio button per
 * directory, and asks for confirmation before storing a newly chosen index in AppPreferences.
 * Callers construct it, call setData, then bindView (or bindActivity to look views up in an
 * activity instead); release drops every reference afterwards. Three indices carry the state:
 * prefIndex is the stored choice, selectedIndex the touched one, and the confirm buttons either
 * commit selectedIndex into prefIndex and prefs or restore the radio at prefIndex. Messages,
 * button styling, copy requests and closing all go through FileStorageActionListener.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.preferences.AppPreferences;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.util.ArrayList;

public class FileStoragePrefController {

    /**
     * Implemented by the hosting dialog; this controller calls closeDialog only after a copy
     * request, never after confirming or cancelling a storage change.
     */
    public interface FileStorageActionListener {
        void closeDialog();
        void styleButton(Button button);
        void showMessage2(String message);
        void copyInternalFolder();
        void copySdCardFolder();
    }

    private final String tag = FileStoragePrefController.class.getSimpleName();

    private AppPreferences prefs;
    private RadioGroup radioGroup;
    private TextView confirmText;
    private LinearLayout confirmContainer;

    /**
     * Stored path used to preselect the matching radio button and shown as the current preference.
     */
    private String prefPath = "";
    /**
     * Radio indices equal positions in dirs; all three start at 0 and are set together when a
     * directory equals prefPath.
     */
    private int initialIndex;
    private int selectedIndex;
    private int prefIndex;

    /**
     * One-shot flag: the check listener clears it on the first callback it swallows.
     */
    private boolean ignoreCheckChange;
    private TextView actualPrefText;
    private Activity activity;
    /**
     * The activity builds radio buttons, the context supplies the package name for paths, and
     * resources supply every label.
     */
    private Context context;
    private Resources resources;

    private ArrayList<String> dirs;
    private boolean appFolder;

    private FileStorageActionListener listener;

    public FileStoragePrefController(
            Activity activity, Context context, Resources resources,
            AppPreferences prefs,
            FileStorageActionListener listener) {
        this.activity = activity;
        this.context = context;
        this.resources = resources;
        this.prefs = prefs;
        this.listener = listener;
    }

    /**
     * Nulls every reference so nothing outlives the dialog. Later listener and prefs uses are
     * null-checked and become no-ops.
     */
    public void release() {
        radioGroup = null;
        confirmText = null;
        confirmContainer = null;
        actualPrefText = null;
        listener = null;
        prefs = null;
        resources = null;
        context = null;
        activity = null;
    }

    public void setData(String filePathFileStorage,
                        ArrayList<String> dirs, boolean isAppFolder) {
        // Only stores values; nothing on screen changes until bindView or bindActivity runs.
        this.prefPath = filePathFileStorage;
        this.dirs = dirs;
        appFolder = isAppFolder;
    }

    /**
     * Variant that looks views up in the activity's content instead of a given view; it always
     * hides the copy section.
     */
    public void bindActivity(Activity act) {
        actualPrefText = act.findViewById(R.id.tv_file_storage_actual_pref);
        showActualPref(prefPath);
        bindWarnings(act);
        setupRadioGroup(act);
        bindConfirmViews(act);
        final LinearLayout copyContainer = act.findViewById(R.id.copy_internal_and_sd_container);
        if (copyContainer != null) {
            copyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the screen from prefPath, dirs and appFolder, so setData must come first; the copy
     * section is shown with its buttons only when appFolder is false.
     */
    void bindView(View view){
        actualPrefText =
                view.findViewById(R.id.tv_file_storage_actual_pref);
        showActualPref(prefPath);
        // Warning texts are written only when resources are set.
        setWarningsFromView(view);
        setupRadioGroupFromView(view);
        bindConfirmViewsFromView(view);
        final LinearLayout copyContainer = view.findViewById(R.id.copy_internal_and_sd_container);
        if (copyContainer != null) {
            if (appFolder){
                copyContainer.setVisibility(View.GONE);
            }else {
                copyContainer.setVisibility(View.VISIBLE);
                setupCopyButtons(view);
            }
        }
    }

    /**
     * Null-safe so it can run before or after release.
     */
    private void showActualPref(String actualPath) {
        if (actualPrefText != null) actualPrefText.setText(actualPath);
    }

    private void bindWarnings(Activity act) {
        final TextView warningLine1 = act.findViewById(R.id.tv_warning_explanation1);
        final TextView warningLine2 = act.findViewById(R.id.tv_warning_explanation2);
        final TextView warningLine3 = act.findViewById(R.id.tv_warning_explanation3);
        setWarningTexts(warningLine1, warningLine2, warningLine3);
    }

    private void setWarningsFromView(View view) {
        final TextView warningLine1 = view.findViewById(R.id.tv_warning_explanation1);
        final TextView warningLine2 = view.findViewById(R.id.tv_warning_explanation2);
        final TextView warningLine3 = view.findViewById(R.id.tv_warning_explanation3);
        setWarningTexts(warningLine1, warningLine2, warningLine3);
    }

    private void setWarningTexts(TextView warningLine1,
                                 TextView warningLine2,
                                 TextView warningLine3) {
        if (resources != null) {
            if (warningLine1 != null)  warningLine1.setText(getWarningLine1());
            // The middle warning line shows the app data path rather than a fixed string resource.
            if (warningLine2 != null)  warningLine2.setText(getAppDataPath());
            if (warningLine3 != null)  warningLine3.setText(getWarningLine3());
        }
    }

    private String getWarningLine1(){
        return resources.getString(R.string.some_path_can_delete_files_on_uninstall1) + ":";
    }

    private String getWarningLine3(){
        return resources.getString(R.string.some_path_can_delete_files_on_uninstall3);
    }

    private String getAppDataPath(){
        // Fallback when there is no context; otherwise the text is the path_android_data string
        // followed by the package name.
        String appDataPath = "Android/Data";
        if (context != null) {
            appDataPath = resources.getString(R.string.path_android_data)
                    + context.getPackageName();
        }
        return appDataPath;
    }

    /**
     * Fills two copy sections, each with an explanation, an old path, a target path and a button;
     * the texts need both resources and context, while the buttons get their click handlers even
     * without them.
     */
    private void setupCopyButtons(View view) {
        if (resources != null && context != null){
            final String explanation1Text = resources.getString(R.string.copy_all_files_from_app_folder) + ":";
            final String explanation2Text = resources.getString(R.string.to_the_new_folder) + ":";
            final String oldInternalPath = resources.getString(R.string.path_storage_emulated_0);
            // Target is the emulated storage path, then path_android_data, then the package name,
            // joined without separators.
            final String newInternalPath = oldInternalPath
                    + resources.getString(R.string.path_android_data)
                    + context.getPackageName();

            final TextView infoFilesFromInternal1Tv =
                    view.findViewById(R.id.tv_copy_app_folder_explanation1);
            if (infoFilesFromInternal1Tv != null)  infoFilesFromInternal1Tv.setText(explanation1Text);

            final TextView infoFilesFromInternalOldPathTv =
                    view.findViewById(R.id.tv_old_path);
            if (infoFilesFromInternalOldPathTv != null)  infoFilesFromInternalOldPathTv.setText(oldInternalPath);

            final TextView infoFilesFromInternal2Tv =
                    view.findViewById(R.id.tv_copy_app_folder_explanation2);
            if (infoFilesFromInternal2Tv != null)  infoFilesFromInternal2Tv.setText(explanation2Text);

            final TextView infoFilesFromInternalNewPathTv =
                    view.findViewById(R.id.tv_new_path);
            if (infoFilesFromInternalNewPathTv != null)  infoFilesFromInternalNewPathTv.setText(newInternalPath);

        }

        final Button copyAppFolderFromInternalBtn =
                view.findViewById(R.id.btn_copy_app_folder);
        // styleButton may receive null when the layout lacks the button.
        if (listener != null) listener.styleButton(copyAppFolderFromInternalBtn);
        if (copyAppFolderFromInternalBtn != null) {
            if (resources != null)  {
                copyAppFolderFromInternalBtn.setText(resources.getString(R.string.copy_app_folder)
                        + " " + resources.getString(R.string.internal));
            }
            copyAppFolderFromInternalBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With no listener, for example after release, the click neither copies nor
                    // closes the dialog.
                    if (listener != null) {
                        listener.copyInternalFolder();
                        listener.closeDialog();
                    }
                }
            });
        }

        if (resources != null && context != null){
            // Unlike the internal section, this explanation starts with a parenthesised note on
            // its own line.
            final String explanation1Text = "(" + resources.getString(R.string.this_path_may_not_exits) + ")\n"
                    + resources.getString(R.string.copy_all_files_from_app_folder) + ":";
            final String explanation2Text = resources.getString(R.string.to_the_new_folder) + ":";
            final String oldInternalPath = resources.getString(R.string.path_storage_emulated_0);
            // The SD card target uses path_storage_sd_card in place of the emulated path; the old
            // path shown is the same emulated one as above.
            final String newSDCardPath = resources.getString(R.string.path_storage_sd_card)
                    + resources.getString(R.string.path_android_data)
                    + context.getPackageName();

            final TextView infoFilesFromSDCard1Tv =
                    view.findViewById(R.id.tv_copy_app_folder_explanation3);
            if (infoFilesFromSDCard1Tv != null)  infoFilesFromSDCard1Tv.setText(explanation1Text);

            final TextView infoFilesFromSDCardOldPathTv =
                    view.findViewById(R.id.tv_old_path2);
            if (infoFilesFromSDCardOldPathTv != null)  infoFilesFromSDCardOldPathTv.setText(oldInternalPath);

            final TextView infoFilesFromSDCard2Tv =
                    view.findViewById(R.id.tv_copy_app_folder_explanation4);
            if (infoFilesFromSDCard2Tv != null)  infoFilesFromSDCard2Tv.setText(explanation2Text);

            final TextView infoFilesFromSDCardNewPathTv =
                    view.findViewById(R.id.tv_new_path2);
            if (infoFilesFromSDCardNewPathTv != null)  infoFilesFromSDCardNewPathTv.setText(newSDCardPath);

        }

        final Button copyAppFolderFromSDCardBtn =
                view.findViewById(R.id.btn_copy_app_folder2);
        if (listener != null) {
            listener.styleButton(copyAppFolderFromSDCardBtn);
        }
        if ( copyAppFolderFromSDCardBtn != null) {
            if (resources != null) {
                copyAppFolderFromSDCardBtn.setText(resources.getString(R.string.copy_app_folder)
                        + " " + resources.getString(R.string.sd_card));
            }
            copyAppFolderFromSDCardBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.copySdCardFolder();
                        listener.closeDialog();
                    }
                }
            });
        }
    }

    /**
     * OK commits the touched selection and Cancel restores the stored one; neither closes the
     * dialog.
     */
    private void setupOkButton(Button button) {
        if (listener != null) listener.styleButton(button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmChange();
                }
            });
        }
    }

    private void setupCancelButton(Button button) {
        if (listener != null) listener.styleButton(button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancelChange();
                }
            });
        }
    }

    private void setupRadioGroup(Activity act) {
        // Needs the stored activity to create buttons; with no directory list nothing is built and
        // radioGroup stays unset, so later restores do nothing.
        if (activity == null || dirs == null) return;
        final TextView radioGroupTitle = act.findViewById(R.id.tv_radio_group_title);
        if (resources != null) {
            String title =  resources.getString(R.string.list)
                    + " " + resources.getString(R.string.file_storage_title);
            if (radioGroupTitle != null) {
                radioGroupTitle.setText(title);
            }
        }

        radioGroup = act.findViewById(R.id.radio_group_file_storage);
        // Without the group nothing is added and no check listener is installed.
        if (radioGroup == null) return;

        final int len = dirs.size();

        for (int i = 0; i < len; i++) {
            // The button is created with the stored activity, not act, which is only used to find
            // views.
            RadioButton newRadioListItem = new RadioButton(activity);
            String dirName = null;
            try {
                dirName = dirs.get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dirName != null) {
                newRadioListItem.setText(dirName);
                // Id and tag both hold the position in dirs, not a running count, so null entries
                // leave gaps: dirs [a, null, c] gives ids 0 and 2, and c still maps to index 2 in
                // prefs.
                newRadioListItem.setId(i);
                newRadioListItem.setTag(i);
                newRadioListItem.setPadding(0, 10, 0, 10); // (left, top, right, bottom)

                // Only an exact string match preselects; if none matches, no button is checked and
                // the three indices keep their earlier values, 0 on first bind.
                if (dirName.equals(prefPath)) {
                    initialIndex = i;
                    selectedIndex = initialIndex;
                    prefIndex = initialIndex;
                    newRadioListItem.setChecked(true);
                }

                radioGroup.addView(newRadioListItem);
            }
        }//for

        // Any user check stores the tag as selectedIndex and reveals the confirmation; touching
        // the button with tag 2 sets selectedIndex to 2 while prefIndex stays put until OK.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (ignoreCheckChange) {
                    ignoreCheckChange = false;
                    return;
                }

                if (group != null){
                    // checkedId is -1 when the group is cleared, which finds no button and is
                    // ignored.
                    RadioButton radio = group.findViewById(checkedId);
                    if (radio != null) {
                        // The tag is the Integer set in the loop, unboxed here.
                        selectedIndex = (int) radio.getTag();
                        showConfirmation();
                    }
                }
            }
        });
    }

    /**
     * Same construction as setupRadioGroup, but the title and group are looked up in the given
     * view.
     */
    private void setupRadioGroupFromView(View view) {
        if (activity == null || dirs == null) return;
        final TextView radioGroupTitle = view.findViewById(R.id.tv_radio_group_title);
        if (resources != null) {
            String title =  resources.getString(R.string.list)
                    + " " + resources.getString(R.string.file_storage_title);
            if (radioGroupTitle != null) {
                radioGroupTitle.setText(title);
            }
        }

        radioGroup = view.findViewById(R.id.radio_group_file_storage);
        if (radioGroup == null) return;

        final int len = dirs.size();

        for (int i = 0; i < len; i++) {
            RadioButton newRadioListItem = new RadioButton(activity);
            String dirName = null;
            try {
                dirName = dirs.get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dirName != null) {
                newRadioListItem.setText(dirName);
                newRadioListItem.setId(i);
                newRadioListItem.setTag(i);
                newRadioListItem.setPadding(0, 10, 0, 10); // (left, top, right, bottom)

                if (dirName.equals(prefPath)) {
                    initialIndex = i;
                    selectedIndex = initialIndex;
                    prefIndex = initialIndex;
                    newRadioListItem.setChecked(true);
                }

                radioGroup.addView(newRadioListItem);
            }
        }//for

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (ignoreCheckChange) {
                    ignoreCheckChange = false;
                    return;
                }

                if (group != null){
                    RadioButton radio = group.findViewById(checkedId);
                    if (radio != null) {
                        selectedIndex = (int) radio.getTag();
                        showConfirmation();
                    }
                }
            }
        });
    }

    private void bindConfirmViews(Activity act) {
        confirmText = act.findViewById(R.id.tv_confirm_change_file_storage);
        confirmContainer = act.findViewById(R.id.linear_container_confirmation_btns);

        final Button okConfirmBtn =
                act.findViewById(R.id.btn_ok_confirmation_change_file_storage_pref);
        setupOkButton(okConfirmBtn);

        final Button cancelConfirmBtn =
                act.findViewById(R.id.btn_cancel_confirmation_change_file_storage_pref);
        setupCancelButton(cancelConfirmBtn);
    }

    /**
     * Keeps references to the confirmation text and row for showConfirmation and hideConfirmation.
     */
    private void bindConfirmViewsFromView(View view) {
        confirmText = view.findViewById(R.id.tv_confirm_change_file_storage);
        confirmContainer = view.findViewById(R.id.linear_container_confirmation_btns);

        final Button okConfirmBtn =
                view.findViewById(R.id.btn_ok_confirmation_change_file_storage_pref);
        setupOkButton(okConfirmBtn);

        final Button cancelConfirmBtn =
                view.findViewById(R.id.btn_cancel_confirmation_change_file_storage_pref);
        setupCancelButton(cancelConfirmBtn);
    }

    /**
     * Writes the index, not the path, into prefs; skipped once release has cleared prefs.
     */
    private void notifyPrefSelected(int selected){
        UiUtils.logDebug(tag, "actualizePrefFileStorage");
        if (prefs != null) {
            prefs.setFileStorageIndex(selected);
        }
    }

    /**
     * An out-of-range index is logged and shows an empty path; with no dirs the text is left
     * unchanged.
     */
    private void showPathAt(int selected){
        String path = "";
        if (dirs != null) {
            try {
                path = dirs.get(selected);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
            showActualPref(path);
        }
    }

    /**
     * Order matters: prefs are written first, prefIndex follows so a later Cancel restores this
     * choice, then the path text and the restart message update. Example: stored 0, touched 2, OK
     * gives prefs index 2, prefIndex 2 and dirs.get(2) displayed.
     */
    private void applyChangedPref(){
        UiUtils.logDebug(tag, "handleOKChangePref, mSelectedIndexTouched"
                + selectedIndex
                + ", mInitialSelectedIndex "
                + initialIndex
                + ", mSelectedIndexPref "
                + prefIndex);
        notifyPrefSelected(selectedIndex);
        prefIndex= selectedIndex;
        showPathAt(prefIndex);
        notifyExitRestart();
    }

    private void cancelChange() {
        // Restores the radio first, then hides the row; selectedIndex keeps the rejected value
        // until the next check overwrites it.
        resetRadioSelection();
        hideConfirmation();
        notifyCancelled();
    }

    /**
     * Leaves the dialog open; the user sees the new path and the exit_app_and_enter_again message.
     */
    private void confirmChange() {
        applyChangedPref();
        hideConfirmation();
    }

    private void resetRadioSelection() {
        // keep the check listener from asking for confirmation while the stored choice is restored
        ignoreCheckChange = true;
        if (radioGroup != null) {
            // Works because button ids equal dirs positions; if the stored index has no button,
            // nothing is checked.
            RadioButton radio = radioGroup.findViewById(prefIndex);
            if (radio != null) {
                radio.setChecked(true);
            }
        }
        // Cleared here too in case no callback consumed the flag, as when the stored button was
        // already checked and setChecked changed nothing.
        ignoreCheckChange = false;
    }

    private void hideConfirmation() {
        // Both views are hidden independently, so a missing one does not block the other.
        if (confirmText != null) {
            confirmText.setVisibility(View.GONE);
        }
        if (confirmContainer != null) {
            confirmContainer.setVisibility(View.GONE);
        }
    }

    private void showConfirmation() {
        // Only acts while the row is not visible, so repeated checks do not touch the text again.
        if (confirmContainer != null
                && confirmContainer.getVisibility()!=View.VISIBLE) {
            confirmContainer.setVisibility(View.VISIBLE);
            if (confirmText != null) {
                confirmText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void notifyCancelled(){
        // Both messages go through showMessage2 and need resources and a listener; after release
        // they are silent.
        if (resources != null && listener != null) {
            listener.showMessage2(resources.getString(R.string.cancelled));
        }
    }

    private void notifyExitRestart() {
        if (resources != null) {
            String message = resources.getString(R.string.exit_app_and_enter_again);
            if (listener != null) {
                listener.showMessage2(message);
            }
        }
    }

}
