/*
 * Builds and shows the file explorer's alert dialogs (create folder, rename, delete, save text,
 * file info, storage choice and PDF password) and reports each user choice through one
 * FileActionListener. Most text dialogs inflate the same edit-text layout, get a builder from a
 * createDialog overload, and attach buttons. Those handlers read trimmed text through getText and
 * call the listener only when the text is non-empty. The dialog is then shown full width. The
 * activity, resources and listener are held from construction until release() clears them, so show
 * methods must be called before release().
 */
package app.explorer.file;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.preferences.DialogLayouts;
import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.editor.EditTextHelper;

import java.io.File;
import java.util.List;

class FileDialogs {

    private Activity activity;

    private Resources resources;

    /**
     * Receives every user decision; every call site checks it for null, so with no listener the
     * buttons only close their dialogs.
     */
    private FileActionListener listener;

    /**
     * Rename, create and file-name callbacks get text already trimmed and checked non-empty;
     * onSaveText gets the raw field instead.
     */
    interface FileActionListener {
        void onDeleteFile();

        /**
         * Supplies the initial name for the save and new-file dialogs; null or empty leaves the
         * field blank with its hint.
         */
        String getPrefilledText();

        /**
         * Gets the EditText itself with no emptiness check, so the host reads and validates the
         * text.
         */
        void onSaveText(EditText editText);

        /**
         * Receives the list and index exactly as passed to showDeleteItemsDialog; neither is read
         * here.
         */
        void onDeleteFiles(List<File> files, int itemIndex);

        void onRenameFolder(String result);

        void onRenameEntry(String result);

        /**
         * Called from submitText by the OK buttons of the save, save-edited and new-file dialogs.
         */
        void onFileNameEntered(String result);

        void onRenameFile(String result);

        void onSaveEditedText();

        void onCreateFolder(File newDir, String result);

        void onStorageWithPermission();

        void onStorageWithoutPermission();

        void onRenameFolderAs(String result);

        void onShowMessage(int resIdMsg);

        void onDeleteFileAt(int itemIndex);

        /**
         * Called with the same request after its label was set to the typed password; the request
         * may be null.
         */
        void onOpenEncryptedPdf(ReadRequest readRequest);
    }

    FileDialogs(
            final Activity activity,
            final Resources resources,
            final FileActionListener listener) {

        this.activity = activity;
        this.resources = resources;
        this.listener = listener;
    }

    /**
     * Looks up the shared input field; findViewById returns null if the layout has no such id,
     * which most callers guard against.
     */
    private EditText getEditText(View dialogLayout) {
        return dialogLayout.findViewById(R.id.et_alert);
    }

    /**
     * Zero stands for "no resource" for both ids, so callers can omit the icon or title.
     */
    private AlertDialog.Builder createDialog(int resIdIcon, int resIdTitle) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (resIdIcon != 0) {
            builder.setIcon(resIdIcon);
        }

        if (resIdTitle != 0) builder.setTitle(resIdTitle);

        return builder;
    }

    /**
     * The string becomes the dialog body through setMessage, not the title; null leaves no body.
     */
    private AlertDialog.Builder createDialog(int resIdIcon, int resIdTitle, String sTitle) {
        AlertDialog.Builder builder = createDialog(resIdIcon, resIdTitle);
        if (sTitle != null) {
            builder.setMessage(sTitle);
        }
        return builder;
    }

    /**
     * Takes a literal title string instead of a resource id; null leaves the title unset.
     */
    private AlertDialog.Builder createDialog(int resIdIcon, String sMsgTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (resIdIcon != 0) {
            builder.setIcon((resIdIcon));
        }
        if (sMsgTitle != null) {
            builder.setTitle(sMsgTitle);
        }

        return builder;
    }

    private AlertDialog.Builder createDialog(int resIdIcon, String sMsgTitle, String sTitle) {
        AlertDialog.Builder builder = createDialog(resIdIcon, sMsgTitle);
        if (sTitle != null) {
            builder.setMessage((sTitle));
        }
        return builder;
    }


    /**
     * Whitespace-only text counts as non-empty here; getText trims before calling it.
     */
    private boolean isTextEmpty(String sText) {
        return (sText == null || sText.length() <= 0);
    }

    /**
     * Returns the trimmed text, or "" after posting the text_box_is_empty message. Only non-empty
     * input toggles the keyboard, which closes it before the dialog goes away. Callers must test
     * the result with isTextEmpty.
     */
    private String getText(EditText editText) {
        String sText = FileNames.getTrimmedText(editText);
        if (isTextEmpty(sText)) {
            notifyShowMsg(R.string.text_box_is_empty);
            return "";
        }
        UiUtils.toggleKeyboard(activity);
        return sText;
    }

    /**
     * Yields a title such as "Delete folder" or "Delete file" by joining two strings with a space.
     */
    private String getMsgDeleteButton(boolean isDir) {
        String msg = resources.getString(R.string.delete);
        if (isDir) {
            msg += " " + resources.getString(R.string.folder);
        } else {
            msg += " " + resources.getString(R.string.file);
        }
        return msg;
    }

    private void notifyShowMsg(int resIdMsg) {
        if (listener != null) {
            listener.onShowMessage(resIdMsg);
        }
    }

    private void setEditTextHintInt(EditText editText, int resIdHint) {
        if (editText != null) editText.setHint(resIdHint);
    }

    /**
     * Plain dismiss, unlike setNegativeCancel, which also toggles the keyboard.
     */
    private void setCancelButton(AlertDialog.Builder builder) {
        if (builder == null) return;
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
    }

    /**
     * With a file, the field gets its display name passed through stripExtension and takes focus;
     * without one only a hint is set.
     */
    private void setEditTextValue(File selectedFile, EditText editText) {
        if (selectedFile != null) {
            String originalName = FileNames.getDisplayName(selectedFile);
            String nameWOExt = FileNames.stripExtension(originalName);
            if (editText != null) {
                editText.setText(nameWOExt);
                editText.requestFocus();
            }

        } else {
            editText.setHint(resources.getString(R.string.new_name));
        }
    }

    /**
     * The positive button passes newDir and the trimmed name separately; combining them into a
     * path is left to the host.
     */
    void showCreateFolderDialog(File newDir) {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextHintInt(editText, R.string.name);
        AlertDialog.Builder builder = createDialog(
                R.drawable.ic_folder_open_black_36dp,
                resources.getString(R.string.create) + " " + resources.getString(R.string.folder)
        );
        setNegativeCancel(builder);
        builder.setView(customView);
        builder.setPositiveButton(R.string.create, (dialog, id) -> {
            String result = getText(editText);
            if (!isTextEmpty(result) && listener != null) {
                listener.onCreateFolder(newDir, result);
            }
            // Runs even after an empty entry, so the dialog closes after showing the empty-box
            // message.
            dialog.cancel();
        });
        showDialogAndKeyboard(builder, activity, customView);
    }

    /**
     * The body is the optional caller text and a blank line, followed by FileInfo.describeFile.
     * describeFile returns "" only for a null file, so the empty branch is reached only when
     * aboutFile is empty and file is null.
     */
    void showFileInfoDialog(File file, String aboutFile) {

        String msgAll = "";

        if (!isTextEmpty(aboutFile)) {
            msgAll = aboutFile + "\n\n";
        }

        msgAll += FileInfo.describeFile(file);

        if (!isTextEmpty(msgAll)) {
            AlertDialog.Builder builder = createDialog(
                    android.R.drawable.ic_menu_info_details,
                    R.string.info,
                    msgAll);
            // The info dialog's only button uses the positive slot but is labelled cancel.
            setPositiveButton(builder);
            showDialog(builder);
        } else {
            notifyShowMsg(R.string.file_info_is_empty);
        }
    }

    /**
     * Three outcomes: with permission, without permission, or neutral cancel, which calls no
     * listener method.
     */
    void showStoragePermissionDialog(String msgPermission) {
        AlertDialog.Builder builder = createDialog(
                R.drawable.ic_folder_open_black_36dp,
                R.string.file_storage_title, msgPermission);

        builder.setPositiveButton(R.string.with_permission,
                (dialog, id) -> {
                    if (listener != null) listener.onStorageWithPermission();
                    if (dialog != null) dialog.cancel();
                });
        builder.setNegativeButton(R.string.without_permission,
                (dialog, id) -> {
                    if (listener != null) listener.onStorageWithoutPermission();
                    if (dialog != null) dialog.cancel();
                });
        builder.setNeutralButton(R.string.cancel,
                (dialog, id) -> {
                    if (dialog != null) dialog.cancel();
                });
        showDialog(builder);
    }

    void showDeleteItemsDialog(String msg, List<File> filesToDelete, int itemIndex) {
        AlertDialog.Builder builder = createDialog(
                android.R.drawable.ic_menu_delete,
                R.string.delete_all, msg);
        setCancelButton(builder);
        builder.setPositiveButton(R.string.delete,
                (dialog, id) -> {
                    // No explicit dismiss is needed; AlertDialog dismisses itself after a button
                    // click.
                    if (listener != null) listener.onDeleteFiles(filesToDelete, itemIndex);
                });
        showDialog(builder);
    }

    /**
     * selectedFile is used only to build the message; onDeleteFile gets no arguments, so the host
     * must already know which file is selected.
     */
    void showDeleteFileDialog(boolean isDir, File selectedFile) {
        String msg = getMsgDeleteButton(isDir);
        AlertDialog.Builder builder = createDialog(
                android.R.drawable.ic_menu_delete,
                msg, getDialogDeleteMessage(isDir, selectedFile)
        );

        setCancelButton(builder);
        builder.setPositiveButton(R.string.delete,
                (dialog, id) -> {
                    if (listener != null) listener.onDeleteFile();
                });
        showDialog(builder);
    }

    /**
     * Same as showDeleteFileDialog but hands back the list position, letting the host delete by
     * index.
     */
    void showDeleteFileAtDialog(boolean isDir, File file, int selectedItemPosition) {
        String msg = getMsgDeleteButton(isDir);
        AlertDialog.Builder builder = createDialog(
                android.R.drawable.ic_menu_delete,
                msg, getDialogDeleteMessage(isDir, file)
        );

        setCancelButton(builder);
        builder.setPositiveButton(R.string.delete,
                (dialog, id) -> {
                    if (listener != null) listener.onDeleteFileAt(selectedItemPosition);
                });
        showDialog(builder);
    }

    /**
     * With prefilled text the cancel button also toggles the keyboard and hideKeyboardAfterFocus
     * runs after showing. Without it a plain cancel is used. OK submits the trimmed name through
     * onFileNameEntered, while the neutral button hands the raw field to onSaveText.
     */
    void showSaveTextDialog() {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextHintInt(editText, R.string.name);

        boolean hasPrefilledText = setEditTextValue(editText);

        AlertDialog.Builder builder;

        if (hasPrefilledText) {
            builder = createDialogCancel(
                    R.drawable.ic_file_document_outline_grey600_36dp,
                    R.string.file_name);
        } else {
            builder = createDialog(
                    R.drawable.ic_file_document_outline_grey600_36dp,
                    R.string.file_name);
            setCancelButton(builder);
        }

        if (builder != null) {
            builder.setView(customView);
            builder.setPositiveButton(R.string.ok,
                    (dialog, id) -> {
                        submitText(editText);
                        dialog.cancel();
                    });

            builder.setNeutralButton(R.string.save_text,
                    (dialog, id) -> {
                        if (listener != null) listener.onSaveText(editText);
                    });

            showDialog(builder);
        }

        if (hasPrefilledText) {
            UiUtils.hideKeyboardAfterFocus(activity, customView);
        }

    }

    /**
     * The neutral button first submits the name, so onFileNameEntered fires before
     * onSaveEditedText. onSaveEditedText still fires when the name was empty and only the
     * empty-box message was shown.
     */
    void showSaveEditedTextDialog() {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextHintInt(editText, R.string.name);

        boolean hasPrefilledText = setEditTextValue(editText);

        AlertDialog.Builder builder;

        if (hasPrefilledText) {
            builder = createDialogCancel(
                    R.drawable.ic_file_document_outline_grey600_36dp,
                    R.string.file_name);
        } else {
            builder = createDialog(
                    R.drawable.ic_file_document_outline_grey600_36dp,
                    R.string.file_name);
            setCancelButton(builder);
        }

        if (builder != null) {
            builder.setView(customView);
            builder.setPositiveButton(R.string.ok,
                    (dialog, id) -> {
                        submitText(editText);
                        dialog.cancel();
                    });

            builder.setNeutralButton(R.string.save_text_edited,
                    (dialog, id) -> {
                        submitText(editText);
                        if (listener != null) listener.onSaveEditedText();
                        dialog.cancel();
                    });

            showDialog(builder);
        }

        if (hasPrefilledText) {
            UiUtils.hideKeyboardAfterFocus(activity, customView);
        }

    }

    /**
     * The title reads "Rename file", the body shows the full current name and the field holds that
     * name without its extension. The callback receives only the typed text, not the file or the
     * removed extension.
     */
    void showRenameFileDialog(File file) {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextValue(file, editText);
        AlertDialog.Builder builder = createDialogCancel(
                android.R.drawable.ic_menu_edit,
                resources.getString(R.string.rename) + " " + resources.getString(R.string.file),
                FileNames.getDisplayName(file)
        );

        builder.setView(customView);
        builder.setPositiveButton(R.string.rename,
                (dialog, id) -> {
                    String result = getText(editText);
                    if (!isTextEmpty(result) && listener != null) {
                        listener.onRenameFile(result);
                    }
                    dialog.cancel();
                });
        showDialogAndKeyboard(builder, activity, customView);
    }

    /**
     * Same dialog as showRenameFileDialog except that the result goes to onRenameEntry.
     */
    void showRenameEntryDialog(File file) {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextValue(file, editText);
        AlertDialog.Builder builder = createDialogCancel(
                android.R.drawable.ic_menu_edit,
                resources.getString(R.string.rename) + " " + resources.getString(R.string.file),
                FileNames.getDisplayName(file)
        );

        builder.setView(customView);
        builder.setPositiveButton(R.string.rename,
                (dialog, id) -> {
                    String result = getText(editText);
                    if (!isTextEmpty(result) && listener != null) {
                        listener.onRenameEntry(result);
                    }
                    dialog.cancel();
                });
        showDialogAndKeyboard(builder, activity, customView);
    }

    /**
     * Like the save dialog but without a neutral button, and cancel never toggles the keyboard.
     */
    void showNewFileDialog() {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextHintInt(editText, R.string.name);

        boolean hasPrefilledText = setEditTextValue(editText);

        AlertDialog.Builder builder = createDialog(
                R.drawable.ic_file_document_outline_grey600_36dp,
                R.string.file_name);

        setCancelButton(builder);
        if (builder != null) {
            builder.setView(customView);
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                submitText(editText);
                dialog.cancel();
            });

            showDialog(builder);
        }
        if (hasPrefilledText) {
            UiUtils.hideKeyboardAfterFocus(activity, customView);
        }
    }

    /**
     * Folders keep their full getName(), with no extension stripping, as both field text and body.
     * A null folder gives a hint and an empty body.
     */
    void showRenameFolderDialog(File selectedFile) {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);

        String msgTitle;
        if (selectedFile != null) {
            msgTitle = selectedFile.getName();
            if (editText != null) editText.setText(msgTitle);

        } else {
            if (editText != null)
                editText.setHint(resources.getString(R.string.new_name));
            msgTitle = "";
        }
        AlertDialog.Builder builder = createDialogCancel(
                android.R.drawable.ic_menu_edit,
                resources.getString(R.string.rename) + " " + resources.getString(R.string.folder),
                msgTitle
        );

        builder.setView(customView);
        builder.setPositiveButton(R.string.rename,
                (dialog, id) -> {
                    String result = getText(editText);
                    if (!isTextEmpty(result) && listener != null) {
                        listener.onRenameFolder(result);
                    }
                    dialog.cancel();
                });
        showDialogAndKeyboard(builder, activity, customView);
    }

    /**
     * Save passes the raw field to onSaveText; no trimming or emptiness check happens in this
     * dialog.
     */
    void showSaveAsDialog() {
        View customView = activity.getLayoutInflater().inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextHintInt(editText, R.string.name);

        setEditTextValue(editText);

        AlertDialog.Builder builder = createDialogCancel(
                android.R.drawable.ic_menu_save,
                R.string.save_text_as_
        );

        builder.setView(customView);
        builder.setPositiveButton(R.string.save,
                (dialog, id) -> {
                    if (listener != null) listener.onSaveText(editText);
                    dialog.cancel();
                });
        showDialogAndKeyboard(builder, activity, customView);
    }

    /**
     * Same as showRenameFolderDialog but with a different button label, and the result goes to
     * onRenameFolderAs.
     */
    void showRenameFolderAsDialog(File selectedFile) {
        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);

        String msgTitle;
        if (selectedFile != null) {
            msgTitle = selectedFile.getName();
            if (editText != null) editText.setText(msgTitle);
        } else {
            if (editText != null)
                editText.setHint(resources.getString(R.string.new_name));
            msgTitle = "";
        }
        AlertDialog.Builder builder = createDialogCancel(
                android.R.drawable.ic_menu_edit,
                resources.getString(R.string.rename) + " " + resources.getString(R.string.folder),
                msgTitle
        );

        builder.setView(customView);
        builder.setPositiveButton(R.string.rename_folder,
                (dialog, id) -> {
                    String result = getText(editText);
                    if (!isTextEmpty(result) && listener != null) {
                        listener.onRenameFolderAs(result);
                    }
                    dialog.cancel();
                });
        showDialogAndKeyboard(builder, activity, customView);
    }

    void showPdfPasswordDialog(final ReadRequest readRequest) {
        // The literal title is used only when resources has been released.
        String titleDialog = "Pdf encrypted";
        if (resources != null)
            titleDialog = "Pdf " + resources.getString(R.string.encrypted);

        String fileName = "";
        if (readRequest != null) {
            File file = readRequest.getFile();
            if (file != null) {
                fileName = file.getName();
            }
        }

        View customView = activity.getLayoutInflater()
                .inflate(R.layout.edit_text_alert_layout, null);
        EditText editText = getEditText(customView);
        setEditTextHintInt(editText, R.string.enter_password);
        if (editText != null) editText.requestFocus();
        AlertDialog.Builder builder = createDialogCancel(
                R.drawable.ic_pdf_box_black_24dp,
                titleDialog, fileName
        );
        builder.setPositiveButton(R.string.open, (dialog, id) -> {
            // The password goes through getText like a file name, so an empty entry shows the
            // empty-box message and the dialog closes without calling the listener.
            String text = getText(editText);
            if (!isTextEmpty(text)) {
                if (readRequest != null) {
                    readRequest.setLabel(text);
                }
                if (listener != null) listener.onOpenEncryptedPdf(readRequest);
            }
            dialog.cancel();
        });
        builder.setView(customView);
        showDialogAndKeyboard(builder, activity, customView);
    }

    /**
     * Shared by the OK buttons: forwards the trimmed name only when non-empty.
     */
    private void submitText(EditText editText) {
        String result = getText(editText);
        if (!isTextEmpty(result)) {
            if (listener != null) {
                listener.onFileNameEntered(result);
            }
        }
    }

    /**
     * Gives the display name, then a warning line for folders, then the size block. describeSize
     * starts with a newline, so a blank line separates the name from "SIZE:".
     */
    private String getDialogDeleteMessage(boolean isDir, File selectedFile) {
        String message = "";
        if (isDir) {
            message += FileNames.getDisplayName(selectedFile);
            message += "\n" + resources.getString(R.string.this_is_a_folder_and_may_content_files);
        } else {
            message = FileNames.getDisplayName(selectedFile);
        }
        message += "\n" + FileInfo.describeSize(selectedFile);
        return message;
    }

    /**
     * Shows first, so the keyboard helper is called once the view is inside a shown dialog.
     */
    private void showDialogAndKeyboard(AlertDialog.Builder builder, Activity activity, View customView) {
        showDialog(builder);
        UiUtils.hideKeyboardAfterFocus(activity, customView);
    }

    private void setPositiveButton(AlertDialog.Builder builder) {
        if (builder == null) return;
        builder.setPositiveButton(
                R.string.cancel,
                (dialog, id) -> dialog.dismiss()
        );
    }

    // cancel button that also toggles the soft keyboard
    private void setNegativeCancel(AlertDialog.Builder builder) {
        if (builder == null) return;
        builder.setNegativeButton(
                R.string.cancel,
                (dialog, id) -> {
                    UiUtils.toggleKeyboard(activity);
                    dialog.dismiss();
                }
        );
    }

    /**
     * Resource-title builder whose cancel button also toggles the keyboard.
     */
    private AlertDialog.Builder createDialogCancel(int resIconId, int titleResId) {
        AlertDialog.Builder builder = createDialog(resIconId, titleResId);
        setNegativeCancel(builder);
        return builder;
    }

    private AlertDialog.Builder createDialogCancel(int resIdIcon, String sTitleMsg, String sTitle) {
        AlertDialog.Builder builder = createDialog(resIdIcon, sTitleMsg, sTitle);
        setNegativeCancel(builder);
        return builder;
    }

    /**
     * Returns true only when the listener supplied non-empty text, which is then set and focused.
     * Callers use the result to choose the cancel button and whether to hide the keyboard.
     */
    private boolean setEditTextValue(EditText editText) {
        boolean hasPrefilledText = false;

        if (editText == null) return false;

        String sPrefilledText = "";
        if (listener != null) {
            sPrefilledText = listener.getPrefilledText();
        }

        if (!isTextEmpty(sPrefilledText)) {
            editText.setText(sPrefilledText);
            EditTextHelper.focusEditText(editText);
            hasPrefilledText = true;
        }
        return hasPrefilledText;
    }

    /**
     * setFullWidth is applied after show().
     */
    private void showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogLayouts.setFullWidth(dialog);
    }

    /**
     * Drops the references to the host; afterwards the show methods can no longer inflate layouts
     * or reach the listener.
     */
    public void release() {

        listener = null;
        resources = null;
        activity = null;
    }
}
