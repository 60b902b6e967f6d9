/*
 * Builds and shows the editor's confirmation dialogs and turns each button press into calls on an
 * EditorListener. Private helpers create AlertDialog builders with an icon, title and message, and
 * each public show method adds its buttons and displays the result through showBuilder, which also
 * widens the dialog. Label strings come from the MessageProvider, and every click handler checks
 * the listener for null before using it. release clears all three references; after that, show
 * methods with an activity check return at once, and clicks on dialogs that are still open call
 * nothing.
 */
package app.preferences;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;

/**
 * Each show method creates and displays a new dialog; no dialog is stored, so repeated calls stack
 * separate dialogs.
 */
public class EditorDialogs {

    /**
     * Receives the actions chosen in the dialogs.
     */
    public interface EditorListener {
        void onReady();
        void closePage(int pageNumber);
        void goToPage(int pageNumber);
        void saveText();
        void searchNext();
        void endSession();
        void setBarPagesEnabled(boolean show);
        void exitEditor();
        void goToNextPage();
        void goToPreviousPage();
        void pickFile();
        void saveCurrent();
        void openFileList();
        void openFile();
        void newFile();
        void openRecorder();
        void openPreferences();
        void stopSession();
        void finishEditing();
        void discardAndExit();
        void setBarLinesEnabled(boolean show);
    }

    /**
     * Context for every AlertDialog.Builder and the activity that showExitAndFinishDialog
     * finishes; set to null by release.
     */
    private Activity activity;
    /**
     * Source of the composed labels and messages; show methods that check it use blank strings
     * when it is null.
     */
    private MessageProvider textModel;
    /**
     * Receiver of every button action; nulled by release, so handlers check it each time they run.
     */
    private EditorListener listener;

    public EditorDialogs(Activity activity, MessageProvider textModel, EditorListener listener) {
        this.activity = activity;
        this.textModel = textModel;
        this.listener = listener;
    }

    // ---- Builder helpers ----

    private AlertDialog.Builder createEditDialog() {
        // Edit dialogs share the system edit icon and the exit_edition title, which
        // createTextDialog may replace.
        return createDialog(android.R.drawable.ic_menu_edit, R.string.exit_edition);
    }

    private AlertDialog.Builder createExitDialog() {
        // All file, recorder and preference action dialogs start from this exit icon, exit title
        // and unsaved-text message.
        return createDialogWithIconAndTitle(R.drawable.ic_exit_to_app_grey600_36dp,
                R.string.exit, R.string.there_is_text_written);
    }

    private AlertDialog.Builder createExitDialogWithText() {
        // createDialogWithMessageAndTitle sets exitAppLabel first, then the non-zero
        // there_is_text_written resource replaces it as the message.
        return createDialogWithMessageAndTitle(R.drawable.ic_exit_to_app_grey600_36dp,
                textModel.exitAppLabel(), R.string.there_is_text_written);
    }

    private AlertDialog.Builder createModifiedDialog() {
        AlertDialog.Builder builder = createEditDialog();
        if (builder != null) {
            // Adds the text_modified message to the edit builder, so next and back page dialogs
            // warn about changed text.
            builder.setMessage(R.string.text_modified);
        }
        return builder;
    }

    private AlertDialog.Builder createTextDialog(String message) {
        AlertDialog.Builder builder = createEditDialog();
        // A non-null message replaces the exit_edition title instead of becoming the dialog body.
        if (builder != null && message != null) {
            builder.setTitle(message);
        }
        return builder;
    }

    private AlertDialog.Builder createDialog(int iconResId, int titleResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Zero means no resource, so a caller passes 0 to skip the icon or the title.
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        return builder;
    }

    private AlertDialog.Builder createDialogWithTitle(int iconResId, int titleResId, String message) {
        AlertDialog.Builder builder = createDialog(iconResId, titleResId);
        // The string replaces the title resource set by createDialog; for example
        // showSaveTextDialog shows totalChars as the title instead of save_text.
        if (builder != null && message != null) {
            builder.setTitle(message);
        }
        return builder;
    }

    private AlertDialog.Builder createDialogWithMessage(int iconResId, String message) {
        // Builds directly rather than through createDialog because it takes a string message and
        // no title.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        return builder;
    }

    private AlertDialog.Builder createDialogWithMessageAndTitle(int iconResId, String message, int messageResId) {
        AlertDialog.Builder builder = createDialogWithMessage(iconResId, message);
        // Builder keeps only the last setMessage, so a non-zero resource takes precedence over the
        // string message.
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        return builder;
    }

    private AlertDialog.Builder createDialogWithIconAndTitle(int iconResId, int titleResId, int messageResId) {
        AlertDialog.Builder builder = createDialog(iconResId, titleResId);
        // A zero messageResId leaves the dialog without a message; the end dialogs pass 0 to show
        // only icon and title.
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        return builder;
    }

    // ---- Button helpers ----

    private void setCancelButton(AlertDialog.Builder builder) {
        // Shared cancel action: the negative slot only dismisses and calls no listener method.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
    }

    private void setNeutralCancelButton(AlertDialog.Builder builder) {
        // Used when the negative slot carries an action, so cancel moves to the neutral slot.
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void showBuilder(AlertDialog.Builder builder) {
        // Every show method ends here, so each dialog gets the same widening step.
        showDialog(builder.create());
    }

    private void showDialog(AlertDialog dialog) {
        dialog.show();
        // Called only after show(), so it receives a dialog that is already displayed.
        DialogLayouts.setFullWidth(dialog);
    }

    /**
     * Maps an option index to the neutral button label; for example 5 gives list_files, and any
     * value outside 0 to 8 falls back to exit.
     */
    private int getOptionTitle(int option) {
        int title = R.string.exit;
        switch (option) {
            case 0: title = R.string.exit; break;
            case 1: title = R.string.preferences; break;
            case 2: title = R.string.info; break;
            case 3: title = R.string.info_off_line; break;
            case 4: title = R.string.about; break;
            case 5: title = R.string.list_files; break;
            case 6: title = R.string.open_file_get_content; break;
            case 7: title = R.string.open_file; break;
            case 8: title = R.string.new_file; break;
        }
        return title;
    }

    /** Clears references so the dialogs are not leaking the activity. */
    public void release() {
        // Only references are cleared; dialogs already showing stay open, but their buttons then
        // reach no listener.
        listener = null;
        textModel = null;
        activity = null;
    }

    // ---- Dialogs ----

    public void showEditPageDialog(final int pageNumber) {
        // The page is shown one-based: pageNumber 0 produces the message for page 1.
        String message = (textModel != null) ? textModel.textModifiedMessage(pageNumber + 1) : "";
        AlertDialog.Builder builder = createTextDialog(message);

        setCancelButton(builder);
        // Neutral exit passes the same zero-based pageNumber to closePage.
        builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.closePage(pageNumber);
                }
                dialog.dismiss();
            }
        });
        // Save calls onReady before exitEditor; the listener gets both in that order.
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onReady();
                    listener.exitEditor();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    public void showSendOtherActivityDialog(final int maxPages, final int maxLines, final int option) {
        // Returns without a dialog once release has run.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        if (builder != null) {
            String message = (textModel != null)
                    ? textModel.openOtherActivityLimitMessage(maxPages, maxLines) : "";
            // Replaces the exit title with the limit message built from maxPages and maxLines.
            builder.setTitle(message);

            // The label follows option through getOptionTitle, and the click hands the same option
            // value to goToPage.
            builder.setNeutralButton(getOptionTitle(option), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    if (listener != null) {
                        listener.goToPage(option);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
        }

        showBuilder(builder);
    }

    /**
     * totalChars becomes the dialog title through createDialogWithTitle.
     */
    public void showSaveTextDialog(String totalChars) {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createDialogWithTitle(R.drawable.ic_save_black_36dp,
                R.string.save_text, totalChars);
        setCancelButton(builder);

        // Save is in the neutral slot because setCancelButton already uses the negative slot.
        builder.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.saveText();
                }
            }
        });

        showBuilder(builder);
    }

    /**
     * Passing true leaves only the cancel and play-from-start buttons; false adds a button that
     * enables the page bar.
     */
    public void showEndDialog(boolean configurable) {
        String textFromStart = "";
        String barLastLabel = "";
        if (textModel != null) {
            textFromStart = textModel.playFromStartLabel();
            barLastLabel = textModel.showPagesLabel();
        }

        AlertDialog.Builder builder = createDialogWithIconAndTitle(R.drawable.ic_megaphone, R.string.end, 0);
        setNeutralCancelButton(builder);

        // The play-from-start label sits in the negative slot and calls endSession.
        builder.setNegativeButton(textFromStart, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.endSession();
                }
                dialog.dismiss();
            }
        });

        if (!configurable) {
            builder.setPositiveButton(barLastLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.setBarPagesEnabled(true);
                    }
                    dialog.dismiss();
                }
            });
        }

        showBuilder(builder);
    }

    /**
     * Same layout as showEndDialog, but the extra button uses the show-lines label and enables the
     * line bar.
     */
    public void showEndOfFileDialog(boolean configurable) {
        String textFromStart = "";
        String barLastLabel = "";
        if (textModel != null) {
            textFromStart = textModel.playFromStartLabel();
            barLastLabel = textModel.showLinesLabel();
        }

        AlertDialog.Builder builder = createDialogWithIconAndTitle(R.drawable.ic_megaphone, R.string.end, 0);
        setNeutralCancelButton(builder);

        builder.setNegativeButton(textFromStart, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.endSession();
                }
                dialog.dismiss();
            }
        });

        if (!configurable) {
            builder.setPositiveButton(barLastLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.setBarLinesEnabled(true);
                    }
                    dialog.dismiss();
                }
            });
        }

        showBuilder(builder);
    }

    /**
     * Shows the end-of-search message as the title; the negative button calls searchNext, and when
     * configurable is false a positive button enables the line bar.
     */
    public void showSearchDialog(boolean configurable) {
        String searchMessage = "";
        String searchMessagePositive = "";
        String searchMessageNeutral = "";
        if (textModel != null) {
            searchMessage = textModel.endOfSearchMessage();
            searchMessagePositive = textModel.searchFromBeginningLabel();
            searchMessageNeutral = textModel.showLinesLabel();
        }

        // Icon 0 means the search dialog has no icon, and a non-null searchMessage replaces the
        // search title.
        AlertDialog.Builder builder = createDialogWithTitle(0, R.string.search, searchMessage);

        setNeutralCancelButton(builder);

        builder.setNegativeButton(searchMessagePositive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.searchNext();
                }
                dialog.dismiss();
            }
        });

        if (!configurable) {
            builder.setPositiveButton(searchMessageNeutral, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.setBarLinesEnabled(true);
                    }
                    dialog.dismiss();
                }
            });
        }

        showBuilder(builder);
    }

    /**
     * Same as showSearchDialog except the extra button uses the show-pages label and enables the
     * page bar.
     */
    public void showFindAndBackDialog(boolean configurable) {
        String searchMessage = "";
        String searchMessagePositive = "";
        String searchMessageNeutral = "";
        if (textModel != null) {
            searchMessage = textModel.endOfSearchMessage();
            searchMessagePositive = textModel.searchFromBeginningLabel();
            searchMessageNeutral = textModel.showPagesLabel();
        }

        AlertDialog.Builder builder = createDialogWithTitle(0, R.string.search, searchMessage);

        setNeutralCancelButton(builder);

        builder.setNegativeButton(searchMessagePositive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.searchNext();
                }
                dialog.dismiss();
            }
        });

        if (!configurable) {
            builder.setPositiveButton(searchMessageNeutral, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.setBarPagesEnabled(true);
                    }
                    dialog.dismiss();
                }
            });
        }

        showBuilder(builder);
    }

    /**
     * Offers only cancel and a file picker button on top of the unsaved-text exit dialog.
     */
    public void showActionPickFileDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.open_file_get_content, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.pickFile();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Like showActionPickFileDialog plus a positive button that saves before picking.
     */
    public void showNewFileOtherDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.open_file_get_content, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.pickFile();
                }
                dialog.dismiss();
            }
        });

        String text = textModel.saveAndOpenFileLabel();
        // saveCurrent runs before pickFile so the current text is handled before the picker opens.
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.saveCurrent();
                    listener.pickFile();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Neutral opens the list without saving; positive calls saveCurrent first, then openFileList.
     */
    public void showActionListDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.list_files, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.openFileList();
                }
                dialog.dismiss();
            }
        });

        String text = textModel.saveAndListFilesLabel();
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.saveCurrent();
                    listener.openFileList();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Cancel and open-file only; there is no save-first choice.
     */
    public void showActionOpenDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.open_file, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.openFile();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Like showActionListDialog without the save-first button.
     */
    public void showActionListOnlyDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.list_files, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.openFileList();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Cancel and new-file only; newFile is called without a save step.
     */
    public void showActionNewDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.new_file, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.newFile();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Shows the modified-text warning; neutral moves on with goToNextPage, and positive saves
     * through onReady and then exitEditor.
     */
    public void showNextPageDialog() {
        AlertDialog.Builder builder = createModifiedDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.page_next, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.goToNextPage();
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onReady();
                    listener.exitEditor();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Mirror of showNextPageDialog that moves back with goToPreviousPage.
     */
    public void showBackPageDialog() {
        AlertDialog.Builder builder = createModifiedDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.page_before, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.goToPreviousPage();
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onReady();
                    listener.exitEditor();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Overload without a page number; neutral exits with exitEditor alone, positive calls onReady
     * first.
     */
    public void showEditPageDialog() {
        // The non-null argument replaces the exit_edition title.
        AlertDialog.Builder builder = createTextDialog("");

        setCancelButton(builder);

        builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.exitEditor();
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.save_and_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onReady();
                    listener.exitEditor();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Neutral opens the recorder directly; positive calls saveCurrent and then openRecorder.
     */
    public void showActionRecDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.recorder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.openRecorder();
                }
                dialog.dismiss();
            }
        });

        String text = textModel.saveAndRecorderLabel();
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.saveCurrent();
                    listener.openRecorder();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Neutral opens preferences directly; positive calls saveCurrent and then openPreferences.
     */
    public void showActionPrefDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialog();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.preferences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.openPreferences();
                }
                dialog.dismiss();
            }
        });

        String text = textModel.saveAndPreferencesLabel();
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (listener != null) {
                    listener.saveCurrent();
                    listener.openPreferences();
                }
                dialog.dismiss();
            }
        });

        showBuilder(builder);
    }

    /**
     * Exit discards through discardAndExit; save-and-exit calls saveText and then finishes the
     * activity itself.
     */
    public void showExitAndFinishDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialogWithText();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.discardAndExit();
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.save_and_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.saveText();
                }
                // Checked again at click time because release may have cleared the activity after
                // the dialog appeared.
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        showBuilder(builder);
    }

    /**
     * Both exit paths end in finishEditing: exit calls stopSession first, save-and-exit calls
     * saveCurrent first.
     */
    public void showExitDialog() {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = createExitDialogWithText();
        setCancelButton(builder);

        builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.stopSession();
                    listener.finishEditing();
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.save_and_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.saveCurrent();
                    listener.finishEditing();
                }
                dialog.dismiss();
            }
        });

        // Built here instead of through showBuilder so setCancelable can be set before showing;
        // back or outside touch closes it with no listener call.
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        showDialog(dialog);
    }
}
