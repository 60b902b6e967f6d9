/*
 * Shared presenter for a text reader screen. It sits between an Android activity, a BookView, a
 * PlaybackPresenter that owns the open book and its reading position, and three helpers
 * (ShareActions, TaskRunner, BookLoader) that load, copy, search, share and save. Each helper is
 * built in the constructor with this presenter as its callback, so background results come back
 * through the overridden callback methods, several of which move onto the UI thread with
 * runOnUiThread before touching the view or the book. Files arrive by URI copy, URL, path or the
 * last-opened preference and end in openPath, which hands supported documents to the subclass's
 * openFile. The flags selectionMode, useSaveAs and saveInSameFile carry state from user actions to
 * later callbacks, and onDestroyPresenter releases and nulls the helpers, after which methods that
 * go through those references do nothing.
 */
package app.reader.presenter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import app.book.load.BookLoader;
import app.book.load.TaskRunner;
import app.document.task.CopyUriTask;
import app.document.task.PageSearchTask;
import app.document.task.WriteFileTask;
import app.explorer.file.FileEditorPresenter;
import app.explorer.file.FileStorage;
import app.preferences.AppPreferences;
import app.preferences.DialogLayouts;
import app.preferences.FileNames;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import app.reader.intent.IntentHandler;
import app.reader.intent.ShareActions;
import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;
import app.reader.span.PlaybackPresenter;
import app.voice.ui.MessageProvider;
import app.worker.read.AbstractReadTask;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;

import java.io.File;
import java.util.Calendar;

/**
 * Abstract: subclasses decide how a file is opened (openFile, onFileSelected), what search hits
 * do, and how to react to book load, close, copy and save events, while this class keeps the
 * shared wiring.
 */
public abstract class BaseTextPresenter implements
        BookLoader.BookCallbacks,
        AbstractReadTask.ReadCallback,
        WriteFileTask.WriteListener,
        ShareActions.ShareCallback,
        TaskRunner.ResultListener,
        CopyUriTask.CopyListener {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's name rather than
     * this base class's.
     */
    final String tag = getClass().getSimpleName();
    final Activity activity;
    /**
     * The application context, kept apart from the activity, is what BookLoader and the content
     * resolver lookup use.
     */
    private final Context appContext;
    private final Resources resources;
    private final AppPreferences prefs;
    final FileEditorPresenter storage;

    /**
     * Not final because onDestroyPresenter sets it to null, and every use in this class checks it
     * for null first.
     */
    PlaybackPresenter bookLogic;
    final BookView view;
    /**
     * Released and set to null in onDestroyPresenter, so saveState, start and setVolume do nothing
     * afterwards.
     */
    IntentHandler playbackController;

    /**
     * Each of the three helpers gets this presenter as its listener in the constructor;
     * onDestroyPresenter releases and nulls them, while destroyTasks only stops their work.
     */
    private ShareActions textTaskRunner;
    TaskRunner fileTaskExecutor;
    BookLoader saveTaskExecutor;

    /**
     * One-shot flag set by setModeFlag: the next play/pause, skip-forward or scroll step goes to
     * the view's selection handling and then clears it, so later presses act on the book again.
     */
    boolean selectionMode;
    /**
     * Remembered by onQuerySubmitted; handleQuery searches for it again from the start.
     */
    String lastQuery = "";
    /**
     * False while a book loads (loadRequest, onUrl) and set true by onDone once loading finishes;
     * onSaveRequested uses it to choose between the info dialog and actually saving.
     */
    private boolean useSaveAs;
    /**
     * Set from the preference by saveEditedText and saveTextWithTask, then read and reset to false
     * by onDone(ReadRequest) when it adds the same-file hint to the success message.
     */
    private boolean saveInSameFile;

    /**
     * This class only reads it: when true, onSaveRequested and canEditMode show the save-as-txt
     * prompt instead of saving.
     */
    boolean canEdit;

    BaseTextPresenter(Activity actividad,
                        Context context,
                        Resources res,
                        MessageProvider prov,
                        AppPreferences pref,
                        FileEditorPresenter store,
                        IntentHandler playbackIntents,
                        PlaybackPresenter playback,
                        BookView view) {
        this.activity = actividad;
        this.appContext = context.getApplicationContext();
        this.resources = res;
        this.prefs = pref;
        this.storage = store;
        this.bookLogic = playback;
        this.view = view;
        this.playbackController = playbackIntents;

        // The helpers are created last, so each is handed a presenter whose fields are already
        // set.
        textTaskRunner = new ShareActions(activity, appContext, resources, prov, this);
        fileTaskExecutor = new TaskRunner(this);
        saveTaskExecutor = new BookLoader(appContext, this, this);
    }

    /**
     * The text argument is the name to save under; the message stays empty when no Resources were
     * supplied.
     */
    private void showSaveAsDialog(final String text) {
        String msg = "";
        if (resources != null) {
            msg = resources.getString(R.string.file_is_already)
                    + " " + resources.getString(R.string.txt);
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setIcon(R.drawable.ic_file_document_outline_grey600_36dp);
        ab.setTitle(R.string.save_as_txt);
        ab.setMessage(msg);
        addCancelButton(ab);

        ab.setPositiveButton(R.string.save, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Pressing save runs saveBookAsTxt with the name captured when the dialog was
                // built.
                saveBookAsTxt(text);
                dialog.dismiss();
            }
        });
        showDialog(ab);
    }

    /**
     * Shown when a save is requested while useSaveAs is false; its positive button still offers
     * saving the book as text under the given name.
     */
    private void showInfoDialog(final String text) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.info);
        builder.setMessage(
                resources != null ?
                        resources.getString(R.string.book_not_loaded_explanation) :
                        "");
        addCancelButton(builder);

        builder.setPositiveButton(R.string.save_as_txt, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                saveBookAsTxt(text);
            }
        });
        showDialog(builder);
    }

    private void showFileSavedMessage(String name) {
        // Example: for "book.txt", with ok_file_saved reading "File saved", the message is "File
        // saved\nbook.txt"; without an activity only "\nbook.txt" remains.
        String msg = activity != null ? activity.getResources().getString(R.string.ok_file_saved) : "";
        showMessage2(msg + "\n" + name);
    }

    private void showStatusText(String text) {
        if (view != null) {
            view.showStatusText(text);
        }
    }

    private void showPathToast() {
        // Asks FileStorage to create the app folders under the storage folder path, or under ""
        // when no storage presenter was given; callers run it before writing or sharing.
        FileStorage.createAppFolders(storage != null ? storage.getFolderPath() : "");
    }

    /**
     * Reads the saved page index, or 0 without preferences; applyPrefs passes it to
     * setSavedPageIndex.
     */
    private int getFontSize() {
        return prefs != null ? prefs.getLastFileOpenedPage() : 0;
    }

    /**
     * Reads the saved position, or 0 without preferences; applyPrefs passes it to
     * setSavedLineIndex.
     */
    private int getLineSpacing() {
        return prefs != null ? prefs.getLastFileOpenedPosition() : 0;
    }

    private String getChangeAndOpenHint() {
        return resources.getString(R.string.change_pref)
                + " & " + resources.getString(R.string.open_file);
    }

    /**
     * Example: flag true and base "notes.txt" give "notes.txt\n(<save_in_same_file> <activated>)"
     * with the two resource strings in place; flag false returns base unchanged.
     */
    private String withSaveInSameHint(boolean flag, String base) {
        return flag
                ? base + "\n(" + resources.getString(R.string.save_in_same_file) + " " + resources.getString(R.string.activated) + ")"
                : base;
    }

    /**
     * Copies a content URI into a temp file built from the name. With no storage or no temp file
     * the error message shows; with no context, resolver or task runner nothing happens at all.
     */
    private void copyUriToFile(Uri uri, String name) {
        File documentFile = storage != null ? storage.buildTempViewFile(name) : null;
        if (documentFile != null) {
            ReadRequest data = new ReadRequest(documentFile, uri);

            if (appContext != null) {
                ContentResolver cr = appContext.getContentResolver();
                if (cr != null && fileTaskExecutor != null) {
                    // Runs in the background with this presenter as the listener for its outcome.
                    fileTaskExecutor.copyUri(cr, data, this);
                }
            }
        } else {
            showMessageRes(R.string.error_file_is_null);
        }
    }

    private void addCancelButton(AlertDialog.Builder builder) {
        builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks BookLoader to save the whole book as text into the given file; the outcome returns
     * through this presenter's callbacks.
     */
    private void saveBookToFile(File file, Book book) {
        ReadRequest data = new ReadRequest(file, book);
        if (saveTaskExecutor != null) {
            saveTaskExecutor.saveBookAsTxt(data);
        }
    }

    private void saveTextToFile(File file, String text) {
        ReadRequest data = new ReadRequest(file, text);
        if (fileTaskExecutor != null) {
            fileTaskExecutor.writeFile(data, this);
        }
    }

    /**
     * Handles a save that returned at once: a non-null file becomes the last opened path in
     * preferences, null means failure. With no activity or no resources nothing is shown.
     */
    private void onTextSaved(File file, boolean saveInSame) {
        onEvent("onSaveTextNoTask");
        if (activity == null) {
            return;
        }
        if (resources == null) {
            return;
        }

        String msg;
        if (file != null) {
            if (prefs != null) {
                prefs.setLastFileOpenedPath(file.getAbsolutePath());
            }
            // Any timestamp is removed only from the displayed name; the stored path keeps it.
            msg = resources.getString(R.string.ok_file_saved) + ":" + "\n" + FileNames.removeTimestampIfPresent(file.getName());
        } else {
            msg = resources.getString(R.string.error_file_save);
        }

        showStatusText(withSaveInSameHint(saveInSame, msg));
    }

    /**
     * Opens the system calendar editor prefilled with the title and the times in epoch
     * milliseconds; if no app accepts the intent, startActivity throws and a short message shows
     * instead.
     */
    private void addCalendarEvent(String title, long calID, long endID) {
        Intent calIntent = new Intent(Intent.ACTION_EDIT);
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calID);
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endID);
        calIntent.putExtra(CalendarContract.Events.TITLE, title);
        try {
            if (this.activity != null) {
                this.activity.startActivity(calIntent);
            }
        } catch (Exception e) {
            showMessage2("Error opening Calendar");
        }
    }

    /**
     * False when no preferences were given.
     */
    private boolean isSaveInSameFileEnabled() {
        return this.prefs != null && this.prefs.isSaveInSameFile();
    }

    /**
     * The full-width layout is applied to the dialog after show() has displayed it.
     */
    private void showDialog(AlertDialog.Builder builder) {
        AlertDialog alertDialog = builder.create();
        if (alertDialog != null) {
            alertDialog.show();
            DialogLayouts.setFullWidth(alertDialog);
        }
    }

    /**
     * Unlike saveTextToFile this goes through BookLoader.saveEditedBook, and saveEditedText uses
     * it after the book's own text has been updated.
     */
    private void saveTextAsyncToFile(File file, String text) {
        ReadRequest data = new ReadRequest(file, text);
        if (saveTaskExecutor != null) {
            saveTaskExecutor.saveEditedBook(data);
        }
    }

    // A first value of -1 marks the end of the search; -2 as second value means the task finished.
    private boolean handleSearchResult(int[] results) {
        // Returns true when the search must stop here; a null array or a first value other than -1
        // returns false and the search goes on. Example: {-1, -2} calls onTaskFinished, {-1, 7}
        // only shows the finished message, and {3, 0} returns false. The second value is read only
        // when the first is -1, so such an array needs two entries.
        if (results != null) {
            if (results[0] == -1) {
                if (results[1] == -2) {
                    onTaskFinished();
                    return true;
                }
                showMessage2("Search in document finished.\nPlease, start from line zero");
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the current path to TvPlusActivity and closes this activity, letting the view run
     * beforeFinish first. The error shows only when getCurrentPath returns null; without storage
     * the empty path is passed on.
     */
    private void openTvPlusAndFinish() {
        String path = storage != null ? storage.getCurrentPath() : "";
        if (path != null) {
            if (activity != null) {
                if (view != null) {
                    view.beforeFinish();
                }
                TvPlusActivity.startWithPath(activity, path);
                activity.finish();
            }
        } else {
            showMessageRes(R.string.error_path_is_empty);
        }
    }

    private void setCurrentFile(File file) {
        if (file != null) {
            if (storage != null) {
                storage.setCurrentFile(file);
            }
        }
    }

    /**
     * Clears the PDF/HTML/EPUB line-joining preference before reopening the file in
     * TvPlusActivity.
     */
    private void saveAndOpenTvPlus() {
        if (prefs != null) {
            prefs.setJuntandoLineasPdfHtmlEpub(false);
        }
        openTvPlusAndFinish();
    }

    /**
     * Clears the plain line-joining preference before reopening the file in TvPlusActivity.
     */
    private void openTvPlusWithoutPref() {
        if (prefs != null) {
            prefs.setJuntandoLineas(false);
        }
        openTvPlusAndFinish();
    }

    void hideLoading() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Saves through storage on the calling thread and reports the result at once through
     * onTextSaved, using the save-in-same-file preference as it stands now.
     */
    private void saveTextNoTaskSameFile(String fileNameToSave, String text) {
        UiUtils.logDebug(tag, "saveTextNoTaskWithPrefSaveInSame");
        if (storage != null) {
            final boolean saveInSame = isSaveInSameFileEnabled();
            File file = storage.saveTextNoTask(fileNameToSave, text, saveInSame);
            onTextSaved(file, saveInSame);
        }
    }

    private String getFileDisplayName(ReadRequest data) {
        return FileNames.getDisplayName(data.getFile());
    }

    /**
     * Prompt whose positive button clears the PDF/HTML/EPUB joining preference and reopens the
     * file; onSaveRequested and canEditMode show it when canEdit is set.
     */
    private void showSaveAsTxtPrompt(int titleId) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        builder.setMessage(buildUnjoinHint(
                resources.getString(R.string.juntando_lineas_pdf_html_epub_title)
        ));
        addCancelButton(builder);
        builder.setPositiveButton(getChangeAndOpenHint(), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                saveAndOpenTvPlus();
            }
        });
        showDialog(builder);
    }

    /**
     * Same prompt built from the plain joining title; its positive button clears that preference
     * and reopens the file; showDeleteOrExport shows it.
     */
    private void showSaveInSamePrompt(int titleId) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_file_document_outline_grey600_36dp);
        builder.setTitle(titleId);
        builder.setMessage(buildUnjoinHint(
                resources.getString(R.string.juntando_lineas_title)
        ));
        addCancelButton(builder);
        builder.setPositiveButton(getChangeAndOpenHint(), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                openTvPlusWithoutPref();
            }
        });
        showDialog(builder);
    }

    /**
     * Builds the multi-line hint: the must-open line, then "<setting> <off> (<deactivate>).", then
     * the menu-location line, each ending in a newline.
     */
    private String buildUnjoinHint(String openWithTvPlus) {
        return resources.getString(R.string.you_must_open_file_with_pref)
                + "\n"
                + openWithTvPlus
                + " "
                + resources.getString(R.string.off)
                + " ("
                + resources.getString(R.string.deactivate)
                + ")."
                + "\n"
                + resources.getString(R.string.it_is_on_menu_top_right)
                + "."
                + "\n";
    }

    /**
     * Shows the empty-text message itself, so callers only need to return.
     */
    private boolean isTextEmpty(String text) {
        if (text == null || text.length() == 0) {
            showMessageRes(R.string.text_box_is_empty);
            return true;
        }
        return false;
    }

    private boolean isNonEmpty(String text) {
        return text != null && !(text.length() <= 0);
    }

    /**
     * Also clears the file info, so the view no longer shows the old name beside the failure.
     */
    private void showSaveError(String name) {
        if (view != null) {
            view.clearFileInfo();
            view.showStatus(resources.getString(R.string.error_file_save) + " " + name, false);
        }
    }

    private void showDisplayMessage(String msg) {
        if (view != null) {
            view.showStatus(msg, false);
        }
    }

    /**
     * Stops with a message when there is no book or the txt file cannot be built; otherwise the
     * app folders are prepared and the book is handed to BookLoader.
     */
    private void saveBookAsTxt(String name) {
        Book book = bookLogic != null ? bookLogic.getBook() : null;
        if (book == null) {
            showMessageRes(R.string.book_is_empty);
            return;
        }

        File file = storage != null ? storage.buildTxtFile(name) : null;
        if (file == null) {
            showMessageRes(R.string.error_file_not_exits);
            return;
        }

        showPathToast();
        saveBookToFile(file, book);
    }

    /**
     * Swipe left goes back a page and swipe right goes forward, both through bookLogic's silent
     * page calls.
     */
    public void onSwipeLeft() {
        if (bookLogic != null) {
            bookLogic.onPreviousPageSilent();
        }
    }

    public void onSwipeRight() {
        if (bookLogic != null) {
            bookLogic.onNextPageSilent();
        }
    }

    public void openSystemSettings() {
        ShareIntents.pickTextToOpen(activity);
    }

    public void openExplorer() {
        showPathToast();

        // Starts the explorer with this activity's class name and 0 and, unlike goToExplorer,
        // leaves this activity open.
        ExplorerActivity.startExplorer(this.activity, activity.getClass().getSimpleName(), 0);
    }

    public void onToggleTts() {
        if (bookLogic != null) {
            bookLogic.playCurrentPosition();
        }
    }

    /**
     * In selection mode the press goes to the view once and the mode is cleared afterwards;
     * otherwise playback resumes.
     */
    public void onPlayPause() {
        if (selectionMode) {
            if (view != null) {
                view.selectionPlayPause();
            }
            selectionMode = false;
        } else {
            if (bookLogic != null) {
                bookLogic.resumePlayback();
            }
        }
    }

    public void onVolumeDown() {
        if (bookLogic != null) {
            bookLogic.onPreviousLine();
        }
    }

    public void onSkipForward() {
        if (selectionMode) {
            // Cleared first: the view's selection step may come back here (VttvActivity.onNextLine).
            selectionMode = false;
            if (view != null) {
                view.selectionSkipForward();
            }
        } else {
            if (bookLogic != null) {
                bookLogic.onNextLine();
            }
        }
    }

    /**
     * Reopens the last audio file recorded in preferences if it still exists; a blank path does
     * nothing and a missing file shows an error.
     */
    public void openAudioFromNotification() {
        UiUtils.logDebug(tag, "onCreateIntentPathAudioFromNotification");

        String pathAudio = prefs != null ? prefs.getLastFileAudioOpened() : "";
        if (!FileNames.isBlank(pathAudio)) {
            File fileAudio = new File(pathAudio);
            if (FileStorage.fileExists(fileAudio)) {
                if (view != null) {
                    view.openFile(fileAudio);
                }
            } else {
                showMessageRes(R.string.error_file_not_exits);
            }
        }
    }

    /**
     * Order matters: the position is saved while bookLogic still exists, then each helper is
     * released and its reference nulled, bookLogic last.
     */
    public void onDestroyPresenter() {
        onEvent("onDestroy");

        if (playbackController != null) {
            // Saving is skipped when the controller asks to avoid saving positions or reports jump
            // preferences.
            if (!playbackController.isAvoidSaveLastPositions()
                    && !(playbackController != null && playbackController.isJumpPrefs())) {
                saveLastPosition();
            }
        }

        if (playbackController != null) {
            playbackController.release();
        }
        playbackController = null;

        if (textTaskRunner != null) {
            textTaskRunner.release();
        }
        textTaskRunner = null;

        if (fileTaskExecutor != null) {
            fileTaskExecutor.destroy();
        }
        fileTaskExecutor = null;

        if (saveTaskExecutor != null) {
            saveTaskExecutor.onDestroy();
        }
        saveTaskExecutor = null;

        if (bookLogic != null) {
            bookLogic.release();
        }
        bookLogic = null;
    }

    public void onTtsStop() {
        if (bookLogic != null) {
            bookLogic.stopPlayback();
        }
    }

    public void onTtsResume() {
        if (bookLogic != null) {
            bookLogic.resumePlayback();
        }
    }

    public abstract void onBookLoaded();

    public abstract void onBookError();

    public abstract void onBookClosed();

    public void onAddBookmark() {
        if (bookLogic != null) {
            bookLogic.refreshSettings();
        }
    }

    /**
     * An empty or null path never overwrites the stored last-opened path.
     */
    void syncLastOpenedFile() {
        if (prefs == null) {
            return;
        }
        String pathUsed = storage != null ? storage.getCurrentPath() : "";
        if (isNonEmpty(pathUsed)) {
            prefs.setLastFileOpenedPath(pathUsed);
        }
    }

    public void saveLastPosition() {
        if (bookLogic != null) {
            bookLogic.saveLastPosition();
        }
    }

    /**
     * Shows the current file's display name or, when there is no current file, clears the file
     * info.
     */
    public void updateFileInfo() {
        File file = storage != null ? storage.getCurrentFile() : null;
        if (file != null) {
            String formattedStatus = FileNames.getDisplayName(file);

            if (view != null) {
                view.showFileName(formattedStatus);
            }
        } else {
            if (view != null) {
                view.clearFileInfo();
            }
        }
    }

    /**
     * Zeroes the saved page and position, so a later applyPrefs(true) restores from the start;
     * used before a newly copied or URL book loads.
     */
    void resetPositionState() {
        if (prefs != null) {
            prefs.setLastFileOpenedPage(0);
            prefs.setLastFileOpenedPosition(0);
        }
    }

    abstract void onTaskFinished();

    public abstract void onAudioReady();

    @Override
    public void onError() {
        // runOnUiThread runs the view work on the main thread whichever thread calls this.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.clearFileInfo();
                    }
                    showMessageRes(R.string.error_copy_file);
                }
            });
        }
    }

    @Override
    public void showMessageRes(int resId) {
        if (view != null) {
            view.showMessage(resId);
        }
    }

    @Override
    public void showTextTitled(int resId, String details) {
        if (view != null) {
            view.showMessage(resId, details);
        }
    }

    public void onUriSelected(
            Uri uri,
            String actionKey,
            String targetName) {
        // The action key is stored as the real file name with extension before the copy starts;
        // the URI is then copied to a temp file named targetName.
        if (uri != null) {
            if (prefs != null) {
                prefs.setRealFileNameWithExtension(actionKey);
            }
            copyUriToFile(uri, targetName);
        } else {
            showMessage2("ERROR getting file (uri null)");
        }
    }

    public void saveState(Bundle intent) {
        if (playbackController != null) {
            playbackController.saveState(intent);
        }
    }

    public void start(Bundle intentExtras, Intent intent) {
        if (playbackController != null) {
            playbackController.start(intentExtras, intent);
        }
    }

    @Override
    public void onResult(final Page page) {
        // Page results reach bookLogic on the main thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bookLogic != null) {
                        bookLogic.onPageLoaded(page);
                    }
                }
            });
        }
    }

    @Override
    public void onResult(final ReadRequest data) {
        // Example: with "cancelled" reading "Cancelled" and path "/x/a.txt", both message and
        // status read "Cancelled\n/x/a.txt"; with no data only "Cancelled" shows.
        String cancelled = "";
        if (resources != null) {
            cancelled += resources.getString(R.string.cancelled);
        }
        if (data != null) {
            cancelled += "\n" + data.getFilePath();
        }
        showMessage2(cancelled);
        showDisplayMessage(cancelled);
    }

    @Override
    public void onFileChosen(File file) {
        // Shows the loading status, makes the file current and refreshes the displayed name.
        if (file != null) {
            if (view != null) {
                view.showStatus(R.string.loading_, true);
            }
            setCurrentFile(file);
            updateFileInfo();
        }
    }

    @Override
    public void showMessage2(String msg) {
        if (view != null) {
            view.showMessage(msg);
        }
    }

    @Override
    public void onShareContent(String type, String value) {
        File file = storage != null ? storage.buildSharedFile(type, value) : null;
        if (file != null) {
            if (view != null) {
                view.shareFile(file, value);
            }
        } else {
            showMessageRes(R.string.error_sharing_file_audio);
        }
    }

    void searchInDocument(String query, int[] positions) {
        // The positions are checked first, and an end marker stops here without a new search.
        // Otherwise the book is searched in the background from those positions; if the activity
        // still exists, the status is cleared and the hits go to the subclass's handleSearchHits.
        if (handleSearchResult(positions)) {
            return;
        }

        if (fileTaskExecutor != null && bookLogic != null) {
            fileTaskExecutor.search(
                    bookLogic.getBook(),
                    query,
                    positions,
                    new PageSearchTask.SearchListener() {
                         @Override
                         public void onResult(int[] results) {
                             if (UiUtils.isActivityGone(activity)) {
                                 return;
                             }
                             if (view != null) {
                                 view.showStatus("", false);
                             }
                             handleSearchHits(results);
                         }
                    }
            );
        }
    }

    /**
     * Changes the flag only while bookLogic exists, so after onDestroyPresenter it has no effect.
     */
    public void setSearchActive(boolean active) {
        if (bookLogic != null) {
            setSearchActiveFlag(active);
        }
    }

    abstract void handleSearchHits(int[] results);

    boolean isActivityGone(Activity activity) {
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older devices only
        // null and isFinishing decide.
        return activity == null
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
                || activity.isFinishing();
    }

    FileType resolveFileType(File file) {
        // Stays TXT when there is no storage presenter to detect the type.
        FileType fileType = FileType.TXT;
        if (storage != null) {
            fileType = storage.detectFileType(file);
        }
        return fileType;
    }

    @Override
    public void onDone() {
        if (activity != null) {
            // On completion the book is told it loaded, the current path is saved as last opened,
            // the loading indicator is hidden and useSaveAs is switched on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bookLogic != null) {
                        bookLogic.onBookLoaded();
                    }
                    syncLastOpenedFile();
                    hideLoading();
                    setSearchActiveFlag(true);
                }
            });
        }
    }

    @Override
    public void onError(final int errorId) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bookLogic != null) {
                        // The error id is passed unchanged to bookLogic.showPageNumber.
                        bookLogic.showPageNumber(errorId);
                    }
                }
            });
        }
    }

    @Override
    public void onFailed(final int errorResId, final String details) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The loading status ends before the failure's detail is shown, so the detail stays.
                    hideLoading();
                    showProgressText(details);
                    if (storage != null) {
                        // The current file is cleared so the failed file is not kept as the open
                        // one.
                        storage.setCurrentFile(null);
                    }
                    if (view != null) {
                        view.clearFileInfo();
                    }
                }
            });
        }
    }

    @Override
    public void onComplete(ReadRequest data) {
        UiUtils.logDebug(tag, "onPostExecuteCopyUriDataTask");

        // Nothing happens once the activity is gone. A cached result makes the copied file
        // current, zeroes the saved position, resets the book and opens the file by path; any
        // other result shows the copy error.
        if (isActivityGone(activity)) {
            return;
        }

        if (data != null) {
            boolean doneCopyUriData = data.isCached();
            if (doneCopyUriData) {
                onFileChosen(data.getFile());
                resetPositionState();
                if (bookLogic != null) {
                    bookLogic.reset();
                }
                openPath(data.getFilePath());
            } else {
                showMessageRes(R.string.error_copy_file);
            }
            UiUtils.logDebug(tag, "onPostExecuteCopyUriDataTask, doneCopyUriData " + doneCopyUriData);
        } else {
            showMessageRes(R.string.error_copy_file);
        }
    }

    @Override
    public void onUrl(final String url) {
        // Loads a web address: positions and book are reset, content is cleared, useSaveAs stays
        // off until onDone, and the request is sized by getLinesPerScreen.
        if (view != null) {
            view.showStatus(R.string.loading_, true);
        }
        resetPositionState();
        if (bookLogic != null) {
            bookLogic.reset();
        }
        ReadRequest data = new ReadRequest(url, FileType.URL, getLinesPerScreen());
        if (view != null) {
            view.resetContent();
        }
        setSearchActiveFlag(false);
        if (saveTaskExecutor != null) {
            saveTaskExecutor.loadBook(data);
        }
    }

    public void onQuerySubmitted(String query, String text) {
        // With a loaded book the query is searched from getSearchPositions; without pages the text
        // goes to onFileSelected as a file to open.
        lastQuery = query;

        if (bookLogic != null) {
            if (bookLogic.hasPages()) {
                UiUtils.logDebug(tag, "handleQuerySubmitted isBookOK TRUE");
                searchInDocument(query, getSearchPositions());
            } else {
                UiUtils.logDebug(tag, "handleQuerySubmitted isBookOK FALSE");
                onFileSelected(text);
            }
        } else {
            UiUtils.logError(tag, "ko mBookLogic null");
            showMessageRes(R.string.error);
        }
    }

    void setSearchActiveFlag(boolean flag) {
        useSaveAs = flag;
    }

    public void checkLastFileOpened() {
        // Runs only when the open-last-file preference is on. applyPrefs(true) comes before
        // openPath, so the saved page and line indexes are in bookLogic before loading starts.
        if (prefs != null
                && prefs.isOpenLastFileOnCreate()) {
            final String temp = prefs.getLastFileOpenedPath();
            UiUtils.logDebug(tag, "checkPrefLastFileOpened, path: " + temp);

            if (FileNames.isBlank(temp)) {
                showMessageRes(R.string.error_not_found_last_file_opened);
            } else {
                applyPrefs(true);
                openPath(temp);
            }
        }
    }

    public void setVolume(int value) {
        if (playbackController != null) {
            playbackController.openExplorerAndFinish(value);
        }
    }

    public void addReminderNow(String title) {
        // Example: at time T ms the event runs from T to T + 3,600,000 (DateUtils.HOUR_IN_MILLIS),
        // one hour.
        long calID = Calendar.getInstance().getTimeInMillis();
        long endID = calID + DateUtils.HOUR_IN_MILLIS;
        addCalendarEvent(title, calID, endID);
    }

    public void showFileSaved(String name, String text) {
        showPathToast();
        if (view != null) {
            view.showText(name, text);
        }
    }

    public void setModeFlag(boolean modeActive) {
        selectionMode = modeActive;
    }

    public void onPlayStart() {
        if (bookLogic != null) {
            bookLogic.onNextPage();
        }
    }

    @Override
    public void onWriteError(final ReadRequest data) {
        // A write failure shows the file's display name with the save error and stops the loading
        // indicator; without data only the indicator stops.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        String name = getFileDisplayName(data);
                        if (view != null) {
                            view.showStatus(resources.getString(R.string.error_file_save) + " " + name, false);
                        }
                    }
                    hideLoading();
                }
            });
        }
    }

    @Override
    public void showFileName(String name) {
        if (view != null) {
            view.showFileName(name);
        }
    }

    public void shareText(String title, String text) {
        showPathToast();
        if (textTaskRunner != null) {
            textTaskRunner.shareContent(title, text);
        }
    }

    public void applyPrefs(boolean restoreLast) {
        // restoreLast false only sets the flag; true also loads the saved line and page indexes
        // from preferences.
        if (bookLogic != null) {
            bookLogic.setLastFile(restoreLast);

            if (restoreLast) {
                bookLogic.setSavedLineIndex(getLineSpacing());
                bookLogic.setSavedPageIndex(getFontSize());
            }
        }
    }

    public boolean showDeleteOrExport(int titleId) {
        // True means the save-in-same prompt was shown and the caller should stop; onSaveRequested
        // relies on this.
        if (canOpenFile()) {
            showSaveInSamePrompt(titleId);
            return true;
        }
        return false;
    }

    public void destroyTasks() {
        UiUtils.logDebug(tag, "destroyTasksAndThread");

        // Stops background work but keeps the helper references, unlike onDestroyPresenter.
        if (saveTaskExecutor != null) {
            saveTaskExecutor.stopReadThread();
            saveTaskExecutor.stopBackground();
        }
        if (fileTaskExecutor != null) {
            fileTaskExecutor.releaseAll();
        }
    }

    void showErrorMessage(int errorRes) {
        if (view != null) {
            view.showStatus(errorRes, false);
        }
    }

    void showFileNotAllowed() {
        showMessageRes(R.string.file_not_allow_title);
    }

    void logDebug(String message) {
        UiUtils.logDebug(tag, message);
    }

    void logError(String message) {
        UiUtils.logError(tag, message);
    }

    @Override
    public void onDone(final ReadRequest data) {
        UiUtils.logDebug(tag, "onPostExecuteTaskSaveBook");

        // Save-book result. Only a fresh result counts as success: the file becomes current, its
        // path is stored as last opened, onSaveComplete runs and the message carries the same-file
        // hint; a null or non-fresh result shows the save error with whatever name was found.
        if (isActivityGone(activity)) {
            return;
        }

        String name = "";
        if (data != null) {
            name = getFileDisplayName(data);
            if (data.isFresh()) {
                setCurrentFile(data.getFile());
                syncLastOpenedFile();
                onSaveComplete();

                String msg = withSaveInSameHint(saveInSameFile, name);
                // Reset right after use, so the hint appears for this save only.
                saveInSameFile = false;
                showFileSavedMessage(msg);
                if (view != null) {
                    view.showFileName(name);
                }
                return;
            }
        }
        showSaveError(name);
    }

    abstract void openFile(String path);

    public void saveEditedText(String fileName, String text) {
        // Writes through storage first; on success bookLogic takes the edited text and the book's
        // full text, not only the argument, is saved in the background. onSaveComplete runs before
        // that background save starts, and an empty book text shows book_is_empty instead.
        UiUtils.logDebug(tag, "saveTextEdited, fileNameToSave " + fileName);
        if (storage == null) {
            return;
        }

        saveInSameFile = isSaveInSameFileEnabled();
        File file = storage.saveTextEdited(fileName, text, saveInSameFile);
        if (file != null) {
            String textToSave = "";
            if (bookLogic != null) {
                bookLogic.saveEditedText(text);
                textToSave = bookLogic.getBookText();
            }

            onSaveComplete();
            if (isNonEmpty(textToSave)) {
                saveTextAsyncToFile(file, textToSave);
            } else {
                showMessageRes(R.string.book_is_empty);
            }
        } else {
            if (view != null) {
                view.showMessage(R.string.error_file_save);
            }
        }
    }

    abstract void onSaveComplete();

    public void setPosition(int newPosition) {
        if (bookLogic != null) {
            bookLogic.onPageSelectedInViewPager(newPosition);
        }
    }

    abstract void onFileSelected(String fileName);

    public void saveTextWithoutTask(String filename, String text) {
        UiUtils.logDebug(tag, "saveTextNoTask");
        // Empty text shows a message and stops; otherwise a synchronous save follows.
        if (isTextEmpty(text)) {
            return;
        }
        saveTextNoTaskSameFile(filename, text);
    }

    public void onPlayEnd() {
        if (bookLogic != null) {
            bookLogic.onPreviousPage();
        }
    }

    public void setReadingOption(int value) {
        if (bookLogic != null) {
            bookLogic.setPageQuiet(value);
        }
    }

    @Override
    public void onWriteComplete(final ReadRequest data) {
        if (activity != null) {
            // Posted to the main thread; the loading indicator is hidden whether or not data came
            // back.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        // The written file becomes the current one, as in onDone, so "save in same file" reuses it.
                        setCurrentFile(data.getFile());
                        String name = getFileDisplayName(data);
                        showFileSavedMessage(name);
                    }
                    hideLoading();
                }
            });
        }
    }

    public void handleQuery(String query) {
        // Searches lastQuery again from {0, 0}, not the argument; with no pages the argument goes
        // to onFileSelected as a file name.
        if (bookLogic != null) {

            if (bookLogic.hasPages()) {
                searchInDocument(lastQuery, new int[]{0, 0});
            } else {
                onFileSelected(query);
            }

        } else {
            UiUtils.logError(tag, "ko mBookLogic null");
            showMessageRes(R.string.error);
        }
    }

    public void saveTextOnPause(String fileNameToSave, String text) {
        UiUtils.logDebug(tag, "saveTextOnPauseNoTaskPresenter");

        // Empty text returns without a message, unlike saveTextWithoutTask.
        if (!isNonEmpty(text)) {
            return;
        }

        saveTextNoTaskSameFile(fileNameToSave, text);

        UiUtils.logDebug(tag, "saveTextNoTaskOnPause DONE");
    }

    /**
     * The open book's current page is shown again, so the view takes it in its edit mode.
     */
    public void onStart() {
        if (bookLogic != null) {
            bookLogic.displayCurrentPage();
        }
    }

    public void setTextSize(int value) {
        if (bookLogic != null) {
            bookLogic.onSeekBarLinesInPosition(value);
        }
    }

    /**
     * The lines bar's next and previous buttons. Unlike onSkipForward and onVolumeDown they leave
     * the one-shot selection mode to the megaphone (ReaderPresenter loads the edited text first).
     */
    public void nextLine() {
        if (bookLogic != null) {
            bookLogic.onNextLine();
        }
    }

    public void previousLine() {
        if (bookLogic != null) {
            bookLogic.onPreviousLine();
        }
    }

    @Override
    public void onStart(final ReadRequest data) {
        // Reports a wrong password as both status and message, stops the read thread, and hands
        // the request back to the view after clearing its content and file info.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    showErrorMessage(R.string.wrong_password);
                    showMessageRes(R.string.wrong_password);

                    if (saveTaskExecutor != null) {
                        saveTaskExecutor.stopReadThread();
                    }
                    if (view != null) {
                        view.resetContent();
                        view.clearFileInfo();
                        view.handleRequest(data);
                    }
                }
            });
        }
    }

    public void setBookTitle(String title) {
        if (bookLogic != null) {
            bookLogic.onUtteranceDone(title);
        }
    }

    public void saveTextWithTask(String fileNameToSave, String text) {
        UiUtils.logDebug(tag, "saveTextWithTask");
        // The target file follows the save-in-same-file preference through resolveTextSaveFile;
        // the write runs on TaskRunner with this presenter as listener.
        showPathToast();

        saveInSameFile = isSaveInSameFileEnabled();
        File file = storage != null ? storage.resolveTextSaveFile(fileNameToSave, text, saveInSameFile) : null;
        if (file != null) {
            saveTextToFile(file, text);
        } else {
            showSaveError(fileNameToSave);
        }
    }

    public Book getCurrentBook() {
        return bookLogic != null ? bookLogic.getBook() : null;
    }

    public void setChapter(int index) {
        if (bookLogic != null) {
            bookLogic.onSeekBarLinesInPositionEditing(index);
        }
    }

    public void openPath(String path) {
        // Example: a non-empty path that FileNames accepts goes to openFile, one it rejects goes
        // to onLoadFailed, and null or "" shows the empty-path status.
        if (isNonEmpty(path)) {
            if (FileNames.isSupportedDocument(path)) {
                openFile(path);
            } else {
                onLoadFailed();
            }
        } else {
            showErrorMessage(R.string.error_path_is_empty);
        }
    }

    public void saveTextAsNewFile(String fileNameToSave, String text) {
        UiUtils.logDebug(tag, "saveTextWithTaskAs CREATE FILE, NOT USED PREF");
        // Always builds a new target file, ignoring the save-in-same-file preference.
        showPathToast();

        File pFileTemp = storage != null ? storage.buildSaveFile(fileNameToSave, text) : null;
        if (pFileTemp != null) {
            saveTextToFile(pFileTemp, text);
        } else {
            showSaveError(fileNameToSave);
        }
    }

    /**
     * A book starts loading: the view keeps the screen on while it loads (hideProgress ends it).
     */
    @Override
    public void onLoadStarted() {
        if (view != null) {
            view.showLoading();
        }
    }

    public void setFontStyle(int typeFace) {
        if (bookLogic != null) {
            bookLogic.setPageAndShow(typeFace);
        }
    }

    @Override
    public void onFinish(final ReadRequest data) {
        // Same hand-back as onStart(ReadRequest), but it clears the status instead of reporting a
        // password error.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    hideProgressHook();
                    if (saveTaskExecutor != null) {
                        saveTaskExecutor.stopReadThread();
                    }
                    if (view != null) {
                        view.resetContent();
                        view.clearFileInfo();
                        view.handleRequest(data);
                    }
                }
            });
        }
    }

    // Hook for subclasses; does nothing by default.
    protected void onEvent(String event) {

    }

    @Override
    public void onAbort() {
        // Handled as a failure with empty details, so loading ends and the current file is
        // cleared.
        onFailed(0, "");
    }

    public void onScrollStep(int direction) {
        // In selection mode the direction goes to the view once and the mode clears; otherwise
        // bookLogic moves the page while editing.
        if (selectionMode) {
            if (view != null) {
                view.selectionScroll(direction);
            }
            selectionMode = false;
        } else {
            if (bookLogic != null) {
                bookLogic.onPageSelectedInEditing(direction);
            }
        }
    }

    public void loadRequest(final ReadRequest data) {
        // Content is cleared and useSaveAs turned off before the load starts; onDone turns it back
        // on when the book is ready.
        if (view != null) {
            view.resetContent();
        }
        setSearchActiveFlag(false);
        if (saveTaskExecutor != null) {
            saveTaskExecutor.loadBook(data);
        }
    }

    // Hook for subclasses; does nothing by default.
    protected void onPath(String path) {

    }

    @Override
    public void onLoadFailed() {
        // Any exception while clearing the status is ignored, so view.onLoadFailed still runs.
        try {
            hideProgressHook();
        } catch (Exception e) {
        }
        if (view != null) {
            view.onLoadFailed();
        }
    }

    public void setLanguageIndex(int index) {
        if (bookLogic != null) {
            bookLogic.startPlayingSelection(index);
        }
    }

    void applyEncoding(ReadRequest data) {
        // Stores the preferred encoding in the request's search text, or "" when there are no
        // preferences.
        if (data != null) {
            data.setSearchText(prefs != null ? prefs.getEncoding() : "");
        }
    }

    public void onSaveRequested(String name) {
        // Storage says whether the file is txt, taken as true when there is no storage. A txt file
        // with line joining on gets the joining prompt; with joining off, a finished load gets the
        // save-as dialog and an unfinished one the info dialog. A non-txt file with canEdit gets
        // the save-as-txt prompt; otherwise a finished load is saved as txt at once.
        final boolean isExternalStorage = storage != null ? storage.isTxtFile() : true;

        if (isExternalStorage) {
            if (showDeleteOrExport(R.string.save)) {
                return;
            }
            if (!useSaveAs) {
                showInfoDialog(name);
            } else {
                showSaveAsDialog(name);
            }
        } else {
            if (canEdit) {
                showSaveAsTxtPrompt(R.string.save_as_txt);
            } else {
                if (!useSaveAs) {
                    showInfoDialog(name);
                } else {
                    saveBookAsTxt(name);
                }
            }
        }
    }


    public int getTextSize() {
        return bookLogic != null ? bookLogic.getPageIndex() : 0;
    }

    public void setSearchQuery(String query) {
        if (textTaskRunner != null) {
            textTaskRunner.showPrintOptions(storage, query);
        }
    }

    public abstract void onSearchQuery(String query);

    public boolean isModeActive() {
        return selectionMode;
    }

    public boolean canOpenFile() {
        // True when the line-joining preference is on; showDeleteOrExport then shows the joining
        // prompt.
        return prefs != null && prefs.isJuntandoLineas();
    }

    public void openFilePath(String pathAudio) {
        // Same checks as openAudioFromNotification, applied to the given path.
        if (!FileNames.isBlank(pathAudio)) {
            File fileAudio = new File(pathAudio);
            if (FileStorage.fileExists(fileAudio)) {
                if (view != null) {
                    view.openFile(fileAudio);
                }
            } else {
                showMessageRes(R.string.error_file_not_exits);
            }
        }
    }

    public void sendTextToTask(String text) {
        if (textTaskRunner != null) {
            textTaskRunner.handleSharedText(text);
        }
    }

    boolean isSaveEnabled() {
        return prefs != null && prefs.isJuntandoLineasPdfHtmlEpub();
    }

    public abstract void onCopyFinished(String info);

    public boolean hasActiveBook() {
        return (bookLogic != null && bookLogic.hasPages());
    }

    int getLinesPerScreen() {
        // Falls back to 10 lines when no preferences were given.
        return prefs != null ? prefs.getLinesPerScreen() : 10;
    }

    public abstract void onOpenFinished(String fileName);

    abstract int[] getSearchPositions();

    public void speakText(String text) {
        showPathToast();
        if (textTaskRunner != null) {
            textTaskRunner.shareText(text);
        }
    }

    void hideProgressHook() {
        // Clears the status line rather than calling view.hideProgress.
        if (view != null) {
            view.showStatus("", false);
        }
    }

    void showProgressText(String details) {
        if (view != null) {
            view.showProgressText(details);
        }
    }

    public void onStop() {
        if (bookLogic != null) {
            bookLogic.stopPlayback();
        }
    }

    public boolean isBookReady() {
        // Unlike hasActiveBook, this returns true when bookLogic is null.
        return bookLogic == null || bookLogic.hasPages();
    }

    public boolean canEditMode(int titleId) {
        if (canEdit) {
            showSaveAsTxtPrompt(titleId);
            return true;
        }
        return false;
    }

    public void goToExplorer() {
        // Prepares folders, lets the view run beforeFinish, starts the explorer with this class
        // name and 3, then finishes this activity.
        showPathToast();

        if (view != null) {
            view.beforeFinish();
        }

        if (activity != null) {
            String nameMainActivity = activity.getClass().getSimpleName();
            ExplorerActivity.startExplorer(activity,
                    nameMainActivity, 3);
            activity.finish();
        }
    }

    public void onRestart() {
        if (bookLogic != null) {
            bookLogic.displayCurrentBook();
        }
    }

    public void onPause() {
        if (bookLogic != null) {
            bookLogic.onPlayClicked();
        }
    }

    /**
     * Contract the hosting screen implements; the presenter reaches the screen only through it,
     * and every use here checks it for null first.
     */
    public interface BookView {

        void refreshView();

        void showFileName(String name);

        void resetContent();

        void resetView();

        void onLoadFailed();

        void hideProgress();

        void selectionSkipForward();

        void selectionPlayPause();

        void updateToolbar();

        void updateMenu();

        void beforeFinish();

        void clearFileInfo();

        void handleRequest(ReadRequest data);

        void showStatus(int messageRes, boolean scrollToTop);

        void showStatus(String msg, boolean scrollToTop);

        void openFile(File file);

        void showMessage(int resId);

        void showMessage(String text);

        void clearSelection();

        void showProgressText(String details);

        void showMessage(int errorResId, String toastText);

        void showText(String title, String text);

        void showStatusText(String text);

        void selectionScroll(int direction);

        void shareFile(File file, String type);

        void notifySaveFailure();

        void hideProgressDialog();

        void showSearchBar();

        void stopSession();

        void onSearchFinished();

        void onError();

        void showSaveDialog();

        void showLoading();

        void onPdfLoadRequested();

    }

}
