/*
 * Opens every allowed document in place instead of handing it to a player. Any resolved type other
 * than NOT_ALLOW, PDF included, is loaded by saveTaskExecutor. Non-TXT types first show the save
 * dialog, and PDF also notifies the view once its load is queued. Search hits go to
 * bookLogic.onSaveQueryResult, and positions come from the book-based index lookup. The selection
 * callbacks either show a message or do nothing.
 */
package app.reader.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import app.explorer.file.FileEditorPresenter;
import app.preferences.AppPreferences;
import app.reader.intent.IntentHandler;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;
import app.reader.span.PlaybackPresenter;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;

import java.io.File;

public class TxtReaderPresenter extends BaseTextPresenter {

    public TxtReaderPresenter(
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

    @Override
    public void onFileSelected(String path) {
        showMessageRes(R.string.list_files);
    }

    @Override
    public void onSearchQuery(String path) {
        openPath(path);
    }

    @Override
    public void onCopyFinished(String query) {
    }

    @Override
    public void onOpenFinished(String text) {
        // no-op in TXT presenter
    }


    @Override
    void handleSearchHits(int[] queryPositions) {
        if (bookLogic != null) bookLogic.onSaveQueryResult(queryPositions);
    }

    @Override
    void openFile(String path) {
        logDebug("getBook " + path);
        // Unlike ReaderPresenter there is no size check and no last-file reset; a missing file
        // only shows an error.
        File file = (storage != null) ? storage.getFileFromPath(path) : null;
        if (file != null) {
            FileType fileType = resolveFileType(file);
            openFile(fileType, file);
        } else {
            showErrorMessage(R.string.error_file_not_exits);
        }
    }

    void openFile(FileType fileType, File file) {
        switch (fileType) {
            case NOT_ALLOW:
                showFileNotAllowed();
                break;

            default:
                openBook(fileType, file);
        }
    }

    @Override
    public void onBookLoaded() {
        if (bookLogic != null) bookLogic.resumePlaybackAndScroll();
    }

    @Override
    void onTaskFinished() {
        if (view != null) view.onError();
    }

    private void openBook(FileType fileType, File file) {
        boolean isTxtFile = FileType.TXT.equals(fileType);
        boolean isPdf = FileType.PDF.equals(fileType);
        if (!isTxtFile) {
            if (view != null) view.showSaveDialog();
        }
        if (view != null) view.showLoading();
        // canEdit is refreshed from isSaveEnabled and passed to the request as its forced flag.
        canEdit = isSaveEnabled();
        ReadRequest request = new ReadRequest(file, fileType, getLinesPerScreen(), canOpenFile(), canEdit);
        applyEncoding(request);
        // Search is switched off before the load is queued.
        setSearchActive(false);
        if (saveTaskExecutor != null) saveTaskExecutor.loadBook(request);
        // Runs after loadBook returns, so the view hears of a PDF only once its load has been
        // handed off.
        if (isPdf) if (view != null) view.onPdfLoadRequested();
    }

    @Override
    public void onBookError() {
        // On a load error, playback is resumed rather than a message being shown.
        if (bookLogic != null) bookLogic.resumePlayback();
    }

    @Override
    public void onBookClosed() {
        // Closing resumes playback and scrolling through onBookLoaded only when a page is already
        // loaded.
        if (bookLogic != null && bookLogic.isPageLoaded())
            onBookLoaded();
    }

    @Override
    int[] getSearchPositions() {
        // Page and line indexes from the book-based lookup; {-1, -1} without bookLogic.
        if (bookLogic != null) return bookLogic.getPageAndLineIndexesForQueryBook();
        else return new int[]{-1, -1};
    }

    @Override
    public void onAudioReady() {
        if (bookLogic != null) bookLogic.restartCurrentPage();
    }

    @Override
    void onSaveComplete() {
        // After a save, the current book is displayed again.
        if (bookLogic != null) bookLogic.displayCurrentBook();
    }

}
