/*
 * Opens documents and supplied text for the reader, with text search and playback. A path becomes
 * a File. Small TXT or URL files are read into pages by a background task whose onLoaded hands the
 * book to bookLogic. PDF, HTML, EPUB, DOC and large files start TvPlusActivity and finish this
 * activity. Supplied text goes to a read task, whose onParsed loads the book and reruns the
 * search. In selection mode it goes instead to a save task, whose onSaved loads the book and
 * starts playback. Each task callback returns early once the activity is gone.
 */
package app.reader.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import app.document.task.text.PageTextSaveTask;
import app.document.task.text.PageTextTask;
import app.document.task.text.ReadPagesTask;
import app.explorer.file.FileEditorPresenter;
import app.explorer.file.FileInfo;
import app.preferences.AppPreferences;
import app.reader.intent.IntentHandler;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;
import app.reader.span.PlaybackPresenter;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;

import java.io.File;

public class ReaderPresenter extends BaseTextPresenter implements
        PageTextSaveTask.PageTextSaveListener,
        ReadPagesTask.PageListener,
        PageTextTask.PageTextListener {

    public ReaderPresenter(
            Activity activity,
            Context context,
            Resources resources,
            MessageProvider messageProvider,
            AppPreferences preferences,
            FileEditorPresenter explorerController,
            IntentHandler playbackController,
            PlaybackPresenter bookLogic,
            BookView view) {
        super(activity, context, resources, messageProvider, preferences,
                explorerController, playbackController, bookLogic, view);
    }

    /**
     * Clears the position state and resets bookLogic; both text tasks call this before they start.
     */
    private void showPathToast() {
        resetPositionState();
        if (bookLogic != null) bookLogic.reset();
    }

    @Override
    public void onLoaded(ReadRequest request) {//ReadPagesTask.PageListener
        logDebug("onPostExecuteTaskGetBookFromFile");
        // Results that arrive after the activity is gone are dropped, so no view is touched.
        if (isActivityGone(activity)) return;
        // With no request there is no book to show, so only the progress text changes and the
        // dialog closes.
        if (request != null) getFileDisplayName(request);
        else {
            showProgressText("reading");
            if (view != null) view.hideProgressDialog();
        }
    }

    @Override
    public void onParsed(ReadRequest request) {//PageTextTask.PageTextListener
        logDebug("onPostExecuteTaskGetBookFromTextForSearch");
        if (isActivityGone(activity)) return;
        if (request != null) {
            if (bookLogic != null) bookLogic.onBookLoadedWithFirstPage(request.getBook());
            // The book must reach bookLogic first, because getFontSize checks isPageLoaded before
            // searching.
            getFontSize();
        } else showProgressText("-reading-");
    }

    @Override
    public void onSaved(ReadRequest request) {//PageTextSaveTask.PageTextSaveListener
        logDebug("onPostExecuteTaskGetBookFromTextPlay");
        if (isActivityGone(activity)) return;
        if (request != null) {
            if (bookLogic != null) bookLogic.onBookLoadedAndPlay(request.getBook());
        } else showProgressText("-reading-");
    }

    /**
     * Once a page is loaded, reruns lastQuery from the current page and line positions; otherwise
     * asks the user to play the text first.
     */
    private void getFontSize() {
        if (bookLogic != null) {
            if (bookLogic.isPageLoaded()) searchInDocument(lastQuery, getSearchPositions());
            else showMessage2("Opps! Please, play pause megaphone at least once");
        } else {
            logError("ko mBookLogic null");
            showMessageRes(R.string.error);
        }
    }

    @Override
    public void onFileSelected(String path) {
        // The path string becomes the text of a text request, not a file request.
        buildUnjoinHint(path);
    }

    /**
     * After an edit (mode flag set) the old book is dropped, so the text now in the box is loaded
     * and searched, as the megaphone loads it.
     */
    @Override
    public void onQuerySubmitted(String query, String text) {
        if (selectionMode && bookLogic != null) bookLogic.reset();
        super.onQuerySubmitted(query, text);
    }

    /**
     * After an edit the lines bar's buttons first load the text now in the box, as the megaphone
     * does; then they step through it.
     */
    @Override
    public void nextLine() {
        if (selectionMode) onPlayPause();
        else super.nextLine();
    }

    @Override
    public void previousLine() {
        if (selectionMode) onPlayPause();
        else super.previousLine();
    }

    @Override
    public void onSearchQuery(String path) {
        // Position state is cleared before openPath, so the new document does not inherit the old
        // cursor.
        resetPositionState();
        openPath(path);
    }

    @Override
    public void onCopyFinished(String query) {
        if (view != null) view.showSearchBar();
        isNonEmpty(query);
    }

    @Override
    public void onOpenFinished(String text) {
        isNonEmpty(text);
    }

    public void onRewindRequested() {
        if (bookLogic != null) bookLogic.onJumpBackward();
    }

    public void onForwardRequested() {
        if (bookLogic != null) bookLogic.onJumpForward();
    }

    /**
     * Search hit positions are handed straight to bookLogic.
     */
    @Override
    void handleSearchHits(int[] queryPositions) {
        if (bookLogic != null) bookLogic.onQueryTaskResult(queryPositions);
    }

    @Override
    void openFile(String path) {
        logDebug("getBook " + path);
        // Search is hidden before the file is resolved; the player paths below may show it again.
        if (playbackController != null) playbackController.setSearchVisible(false);
        File file = (storage != null) ? storage.getFileFromPath(path) : null;
        if (file != null) {
            // Only small files are parsed here; larger ones of any type go straight to the player.
            if (FileInfo.isSmallFile(file)) {
                FileType fileType = resolveFileType(file);
                openFile(fileType, file);
            } else openInPlayer(file);
        } else {
            // last book opened is not found -> reset last opened
            if (bookLogic != null && bookLogic.isLastFile()) {
                // Clears the last-file flag and zeroes the saved page and line indexes before
                // telling the user.
                bookLogic.setLastFile(false);
                bookLogic.setSavedPageIndex(0);
                bookLogic.setSavedLineIndex(0);
                showMessageRes(R.string.error_not_found_last_file_opened);
            } else showErrorMessage(R.string.error_file_not_exits);
        }
    }

    void openFile(FileType fileType, File file) {
        // URL is not listed, so it falls to default with TXT and is parsed as text.
        switch (fileType) {
            case PDF:
            case HTML:
            case EPUB:
            case DOC:
                setCurrentFile(file);
                break;
            case NOT_ALLOW:
                showFileNotAllowed();
                break;
            case TXT:
            default:
                openBook(fileType, file);
        }
    }

    @Override
    public void onBookLoaded() {
    }

    @Override
    void onTaskFinished() {
        if (view != null) view.onSearchFinished();
    }

    /**
     * Stops the view session, then starts the player with the absolute path, or an empty path for
     * a null file, and finishes this activity. Search is shown only when the last-file flag is
     * set.
     */
    private void setCurrentFile(File file) {
        if (view != null) view.stopSession();
        boolean isLastFileFound = false;
        if (bookLogic != null) isLastFileFound = bookLogic.isLastFile();
        if (isLastFileFound) {
            if (playbackController != null) playbackController.setSearchVisible(true);
        }
        String path = (file != null) ? file.getAbsolutePath() : "";
        TvPlusActivity.startWithPath(activity, path, isLastFileFound); // OPEN VTTV+ PLAYER
        activity.finish();
    }// end setCurrentFile

    private void openBook(FileType fileType, File file) {
        // Lines per screen and canOpenFile are fixed into the request now, and the encoding is
        // applied before the task is queued.
        ReadRequest request = new ReadRequest(file, fileType, getLinesPerScreen(), canOpenFile());
        applyEncoding(request);
        onFileChosen(request.getFile());
        if (fileTaskExecutor != null) {
            // The cast states which listener interface is passed, so the read result comes back
            // through onLoaded.
            fileTaskExecutor.readPages(request, (ReadPagesTask.PageListener) this);
        }
    }

    @Override
    public void onBookError() {
    }

    @Override
    public void onBookClosed() {
    }

    private void openInPlayer(File file) {
        if (view != null) view.stopSession();
        // Unlike setCurrentFile, search is always made visible here, and the explorer origin is
        // passed to the player too.
        boolean isFromExplorer = false;
        if (playbackController != null) {
            playbackController.setSearchVisible(true);
            isFromExplorer = playbackController.isFromExplorer();
        }
        boolean isLastFileFound = false;
        if (bookLogic != null) isLastFileFound = bookLogic.isLastFile();
        String path = (file != null) ? file.getAbsolutePath() : "";
        TvPlusActivity.startWithPath(activity, path, isLastFileFound, isFromExplorer); // OPEN VTTV+ PLAYER
        activity.finish();
    }// end openInPlayer

    @Override
    int[] getSearchPositions() {
        // Page and line index pair from bookLogic; {-1, -1} when there is no bookLogic.
        if (bookLogic != null) return bookLogic.getPageAndLineIndexesForQueryVttv();
        else return new int[]{-1, -1};
    }

    /**
     * Hands the loaded book to bookLogic, then hides loading and syncs the last opened file.
     */
    private void getFileDisplayName(ReadRequest request) {
        if (bookLogic != null) {
            bookLogic.onBookLoadedWithFirstPage(request.getBook());
        }
        hideLoading();
        syncLastOpenedFile();
    }

    @Override
    public void onAudioReady() {
        if (bookLogic != null) bookLogic.restartCurrentPageAndSpeak();
    }

    private void isNonEmpty(String text) {
        // In selection mode the text is saved and played; otherwise the system settings are
        // opened.
        if (selectionMode) isTextEmpty(text);
        else openSystemSettings();
    }

    private void buildUnjoinHint(String path) {
        ReadRequest request = new ReadRequest(path, getLinesPerScreen(), canOpenFile());
        showPathToast();
        if (fileTaskExecutor != null) {
            fileTaskExecutor.readPageText(request, (PageTextTask.PageTextListener) this);
        }
    }

    private void isTextEmpty(String text) {
        // Text request whose result returns through onSaved, which loads the book and starts
        // playback.
        ReadRequest request = new ReadRequest(text, getLinesPerScreen(), canOpenFile());
        showPathToast();
        if (fileTaskExecutor != null) {
            fileTaskExecutor.saveText(request, (PageTextSaveTask.PageTextSaveListener) this);
        }
    }

    @Override
    void onSaveComplete() {

    }
}
