/*
 * Drives a text-to-speech reader over a paged Book. It keeps the current page and line cursor and
 * moves it for navigation, search results and page loading. Each change is pushed to a
 * PlaybackView and a SpanHighlighter. Speech is requested through view.speakLineAt, and
 * onUtteranceDone then advances one line, crossing to the next page at a page end, until
 * onEndOfBook is reported. Pages arrive either as a whole Book or one at a time through
 * onPageLoaded. In that case the first page with text, or the saved page in last-file mode, is
 * positioned and the rest are only shown.
 */
package app.reader.span;

import android.content.res.Resources;

import app.preferences.AppPreferences;

import app.reader.model.Book;
import app.reader.model.Page;

import com.valrelin.vttvfullpro.R;

import java.util.List;

public class PlaybackPresenter {

    /**
     * Callbacks the presenter drives. isSpeaking and isLineSpeechEnabled are queried to decide
     * whether a freshly loaded line is spoken; every other member is a notification from the
     * presenter.
     */
    public interface PlaybackView {
        boolean isSpeaking();

        boolean isLineSpeechEnabled();

        /**
         * Called from onBookLoaded with a page count above zero; a zero count shows file_is_empty
         * instead.
         */
        void onBookLoadedPageCount(int pageCount);

        void onPageReady();

        void onQueryNotFound();

        void showPage(Page page);

        void showPageCount(int pageNumber, int lineCount);

        void showBookPlay(Book book);

        /**
         * Receives the whole text of the current page and its index, from displayCurrentPage.
         */
        void showSpokenLine(String line, int pageIndex);

        void onEndOfBook();

        void showBook(Book book);

        void showMessageFlag(String message, boolean clear);

        void showMessage(String message);

        void showPath(String path);

        /**
         * Receives the 0-based line index and the current page's line count.
         */
        void showLinePosition(int position, int total);

        void onLineChanged();

        void onPageChanged();

        void showMessageRes(int messageId);

        void showProgressFlag(int messageId, boolean clear);

        void onError();

        /**
         * Called only from playTtsLine, with the line text and its 0-based index.
         */
        void speakLineAt(String text, int lineIndex);

        void showLineNumber(int lineNumber);

        void showPageIndex(int pageIndex);

        /**
         * Called with a page index, not a line index, by showPageOnView, showPageOnViewPlay and
         * highlightLineInView.
         */
        void highlightLine(int lineIndex);

        /**
         * Called from onPageLoadedInSequence with the book's page count after each appended page.
         */
        void highlightPage(int pageIndex);

        void showSelectionStart(String line);

        void showSearchBar();
    }

    /**
     * Receives appended, reset or rebuilt line spans; null after release, and every use checks for
     * null first.
     */
    private SpanHighlighter highlighter;
    private Resources resources;

    private AppPreferences settings;

    /**
     * Lines moved by onJumpForward and onJumpBackward; 10 unless settings give another value.
     */
    private int jumpLines;
    /**
     * Read only by playOrQueueText, to pick appendAndUpdate over appendAndApply for lines after
     * the first.
     */
    private boolean autoSpeak;
    /**
     * Set true whenever a page is positioned and shown (applyLoadedPage, showLoadedPageLine,
     * showPageStart); only reset sets it back to false.
     */
    private boolean pageLoaded = false;
    private boolean speakLines = true;
    private boolean firstStart = true;
    /**
     * Marks that the first page of a page-by-page load has been positioned, so later pages are
     * only shown; cleared by clearBook, reset and release.
     */
    private boolean pendingFirstPage;
    /**
     * Last-file mode: loading restores the saved page and line instead of starting at the top.
     */
    private boolean lastFile = false;

    private Book book;
    /**
     * Position restored in last-file mode, fed through the setters; reset zeroes both.
     */
    private int savedPageIndex = 0;
    private int savedLineIndex = 0;

    private PlaybackView view;
    /**
     * Set by a last-file restore so the next in-range onPageSelectedInViewPager call is ignored
     * once.
     */
    private boolean lastFileOnUi;

    /**
     * With null settings, jumpLines stays 10 and autoSpeak keeps its default of false.
     */
    public PlaybackPresenter(Resources resources, AppPreferences settings,
                             Book book,
                             SpanHighlighter highlighter, PlaybackView view) {
        this.resources = resources;
        this.settings = settings;
        this.jumpLines = 10;
        this.pendingFirstPage = false;
        this.book = book;
        this.highlighter = highlighter;
        if (settings != null) {
            this.jumpLines = settings.getPosIncreaseLines();
            this.autoSpeak = settings.isCursorInLineWhenOpeningFile();
        }
        this.view = view;
    }

    /**
     * Re-reads the jump size and autoSpeak from settings, falling back to 10 lines and autoSpeak
     * on when there are no settings.
     */
    public void refreshSettings() {
        int lines = 10;
        boolean autoSpeakValue = true;
        if (settings != null) {
            lines = settings.getPosIncreaseLines();
            autoSpeakValue = settings.isCursorInLineWhenOpeningFile();
        }
        if (jumpLines != lines) {
            jumpLines = lines;
        }
        if (autoSpeak != autoSpeakValue) {
            autoSpeak = autoSpeakValue;
        }
    }

    /**
     * Asks the view to speak the book's current line without touching the highlighter; an empty
     * book shows book_is_empty instead.
     */
    public void playCurrentPosition() {
        if (book == null) {
            return;
        }
        if (getPageCount() > 0 && getPageIndex() >= 0) {
            playTtsLine(book.getCurrentLine(), book.getLineIndex());
        } else {
            showMessageResId(R.string.book_is_empty);
        }
    }

    public void resumePlayback() {
        speakCurrentPosition(false);
    }

    public void resumePlaybackAndScroll() {
        speakCurrentPosition(true);
    }

    /**
     * Shared body of resumePlayback and resumePlaybackAndScroll; only the latter opens the search
     * bar before speaking. An empty book shows please_open_file here, not book_is_empty.
     */
    private void speakCurrentPosition(boolean showSearchBar) {
        if (book == null) {
            return;
        }
        if (getPageCount() > 0 && getPageIndex() >= 0) {
            if (view != null) {
                if (showSearchBar) {
                    view.showSearchBar();
                }
                playTtsLine(book.getCurrentLine(), book.getLineIndex());
            }
        } else {
            showMessageResId(R.string.please_open_file);
        }
    }

    /**
     * Only the highlighter span is cleared; the view is not told anything.
     */
    public void stopPlayback() {
        if (highlighter != null) {
            highlighter.clearSpan();
        }
    }

    /**
     * Stores the current page and line in settings; nothing happens without a book or settings.
     */
    public void saveLastPosition() {
        if (book == null || settings == null) {
            return;
        }
        int pageIndex = book.getPageIndex();
        int lineIndex = book.getLineIndex();
        logInfo("saveLastPositionsOpened " + pageIndex + ", " + lineIndex);
        settings.setLastFileOpenedPage(pageIndex);
        settings.setLastFileOpenedPosition(lineIndex);
    }

    /**
     * Moves to the first line of page 0, redraws that page and asks the view to speak it; the
     * highlighter keeps its state.
     */
    public void restartCurrentPage() {
        if (!hasPages()) {
            return;
        }
        book.setPosition(0, 0);
        displayCurrentPage();
        playCurrentPosition();
    }

    /**
     * This also goes to page 0, line 0, but it rebuilds the highlighter from that page and passes
     * the line to the highlighter before calling speakLineAt.
     */
    public void restartCurrentPageAndSpeak() {
        if (!hasPages()) {
            return;
        }
        book.setPosition(0, 0);
        updatePositionOnView();
        String text = book.getCurrentLine();
        if (hasText(text) && highlighter != null) {
            // The highlighter is rebuilt only when the first line has text.
            highlighter.initFromPage(book.getCurrentPage(), 0);
        }
        // speakCurrentText appends the line to the highlighter, then playCurrentPosition asks the
        // view to speak it; this pair recurs wherever a move is both highlighted and spoken.
        speakCurrentText();
        playCurrentPosition();
    }

    /**
     * Starts an empty book but keeps lastFile, firstStart, pageLoaded and the saved position,
     * unlike reset.
     */
    public void clearBook() {
        book = new Book();
        pendingFirstPage = false;
    }

    public void showPageNumber(int lineNumber) {
        if (view != null) {
            view.showLineNumber(lineNumber);
        }
    }

    public void onBookLoadedWithFirstPage(Book book) {
        if (book != null) {
            this.book = book;
            int pageIndex = 0;
            Page page = this.book.getPage(pageIndex);
            logError("onBookLoadedOnePage, pageIndex " + pageIndex + " isLastFile " + lastFile);
            if (lastFile) {
                onPageLoadedWithLine(page, pageIndex);
            } else {
                onPageLoadedAndResume(page, pageIndex);
            }
        } else {
            showLoadError("book null-onBookLoadedOnePage");
        }
    }

    /**
     * Page-by-page load; a book must already be set, otherwise error_loading_pages is shown and
     * the page is dropped.
     */
    public void onPageLoaded(Page page) {
        if (book == null) {
            logError("Error onPageLoaded mBook null");
            showErrorMessage(R.string.error_loading_pages);
            return;
        }
        handlePageLoaded(page);
    }

    /**
     * Pages that are null or have empty text are logged and not added, so page indexes count only
     * pages with text.
     */
    private void handlePageLoaded(Page page) {
        String message;
        if (page != null) {
            if (hasText(page.getText())) {
                book.addPage(page);
                // Index of the page just appended: with two pages already held, the new one is
                // index 2.
                int pageIndex = book.getPageCount() - 1;
                onPageLoadedInSequence(page, pageIndex < 0 ? 0 : pageIndex);
                return;
            }
            message = "ko handlePageLoaded 1";
        } else {
            message = "ko handlePageLoaded 2";
        }
        logError(message);
    }

    /**
     * The utterance id is only logged; every finished utterance moves the cursor one line.
     */
    public void onUtteranceDone(String utteranceId) {
        logDebug("increasePosition, utteranceId " + utteranceId);
        advanceToNextLine();
    }

    /**
     * Moves one line and speaks it. When the line was the page's last, addOneLineIfPossible has
     * already pinned the cursor there and the page step takes over; a line index past the end is
     * only pinned.
     */
    private void advanceToNextLine() {
        if (book != null) {
            int lineIndex = book.getLineIndex();
            int lineCount = book.getCurrentLineCount();
            if (addOneLineIfPossible(lineIndex, lineCount)) {
                updatePositionOnView();
                speakCurrentText();
                playCurrentPosition();
            } else if (lineIndex == lineCount - 1) {
                advanceToNextPage();
            }
        }
    }

    private void advanceToNextPage() {
        if (book != null) {
            int pageIndex = book.getPageIndex();
            int pageCount = book.getPageCount();
            if (addOnePageIfPossible(pageIndex, pageCount)) {
                // The old line index would otherwise carry over to the new page, since
                // addOnePageIfPossible changes only the page.
                book.setLineIndex(0);
                displayCurrentPage();
                playCurrentPosition();
            } else if (pageIndex == pageCount - 1) {
                if (view != null) {
                    view.onEndOfBook();
                }
                logError("THE END keepPlayingTtsPages");
            }
        }
    }

    public void setSpeakLines(boolean speakLinesValue) {
        this.speakLines = speakLinesValue;
    }

    // result holds {status, lineIndex, pageIndex}; status -1 means no match.
    public void onQueryTaskResult(int[] result) {
        if (result == null) {
            return;
        }
        if (result[0] != -1) {
            int lineIndex = result[1];
            int pageIndex = result[2];
            if (book != null) {
                // A hit ends the first-start state, so later searches continue after the found
                // line instead of returning {0,0}.
                firstStart = false;
                book.setPosition(pageIndex, lineIndex);
                logError("handlePostExecuteQueryTask page " + pageIndex + " line " + lineIndex);
                announceCurrentLine();
            }
        } else if (view != null) {
            view.onQueryNotFound();
        }
    }

    /**
     * Re-selects the found line, which rebuilds the highlighter, queues the line and sends
     * onPageChanged. It then shows the R.string.line label with the 1-based number, e.g. index 4
     * shows 5. Callers guarantee a non-null book.
     */
    private void announceCurrentLine() {
        int lineIndex = book.getLineIndex();
        goLineAfterSearch(lineIndex);
        if (resources != null) {
            String lineLabel = resources.getString(R.string.line);
            int displayLine = lineIndex + 1;
            showLineText(lineLabel + " " + displayLine);
        }
    }

    public void displayCurrentBook() {
        logDebug("displayCurrentBook");
        if (hasPages()) {
            showPageStart(book.getPageIndex());
            if (view != null) {
                view.showBookPlay(book);
            }
        } else {
            logError("Error onSaveBookTaskOK mBook null");
        }
    }

    public void onPageSelectedInViewPager(int newPageIndex) {
        logError("onPageSelectedInViewPager, newPageIndex " + newPageIndex + " mIsLastFileOnUi" + lastFileOnUi);
        if (book == null) {
            return;
        }
        // An out-of-range index shows an error and leaves the lastFileOnUi flag unconsumed.
        if (isPageOutOfRange(newPageIndex)) {
            return;
        }
        // Skipped once after a last-file restore, so the restored line is not reset to 0 by this
        // selection.
        if (lastFileOnUi) {
            lastFileOnUi = false;
            return;
        }
        checkLastPage(newPageIndex);
        selectPage(newPageIndex);
    }

    public void onBookLoadedAndPlay(Book book) {
        if (book != null) {
            this.book = book;
            int pageIndex = 0;
            Page page = this.book.getPage(pageIndex);
            logInfo("onBookLoadedOnePagePlay, pageIndex " + pageIndex);
            onPageLoadedAndPlay(page, pageIndex);
        } else {
            showLoadError("book null-onBookLoadedOnePagePlay");
        }
    }

    /**
     * Replaces the current page with one parsed from the edited text; the page is not redrawn, and
     * the line index is not checked against the new line count.
     */
    public void saveEditedText(String newText) {
        if (book == null) {
            return;
        }
        int pageIndex = book.getPageIndex();
        Page page = Page.fromText(newText);
        book.setPage(pageIndex, page);
        logDebug("saveTextEditedInBook, pageIndex " + pageIndex + " pageCount " + book.getPageCount());
    }

    public void setLastFile(boolean lastFile) {
        logDebug("setIsLastFile " + lastFile);
        this.lastFile = lastFile;
    }

    /**
     * Like onQueryTaskResult, but it redraws the page before announcing, leaves firstStart
     * unchanged and reports a miss through onError.
     */
    public void onSaveQueryResult(int[] result) {
        if (result == null) {
            return;
        }
        if (result[0] != -1) {
            int lineIndex = result[1];
            int pageIndex = result[2];
            if (book != null) {
                book.setPosition(pageIndex, lineIndex);
                displayCurrentPage();
                // Sets the same line again after the redraw; announceCurrentLine reads it back
                // from the book.
                book.setLineIndex(lineIndex);
                announceCurrentLine();
            }
        } else if (view != null) {
            view.onError();
        }
    }

    /**
     * Sends the page text and index only; the cursor, highlighter and line position display are
     * not touched.
     */
    public void displayCurrentPage() {
        logDebug("displayCurrentPage");
        if (book != null && view != null) {
            view.showSpokenLine(book.getCurrentPageText(), book.getPageIndex());
        }
    }

    /**
     * Editing-mode swipe: checks the range and flags the last page, but does not move the book
     * cursor, so the line position shown is still the current page's.
     */
    public void onPageSelectedInEditing(int newPageIndex) {
        logDebug("onPageSelectedInViewPagerEditing, newPageIndex " + newPageIndex);
        if (book == null) {
            return;
        }
        if (isPageOutOfRange(newPageIndex)) {
            return;
        }
        checkLastPage(newPageIndex);
        highlightLineInView(newPageIndex);
        updatePositionOnView();
    }

    public Book getBook() {
        return book;
    }

    /**
     * The seek value is a line index on the current page. A valid one is moved to, rebuilt in the
     * highlighter, queued and followed by onPageChanged. Example: 30 on a 30-line page is out of
     * range, as the last index is 29.
     */
    public void onSeekBarLinesInPosition(int progress) {
        logDebug("onStopSeekBarLinesInPosition " + progress);
        if (!hasPages()) {
            showWarning(R.string.please_press_megaphone);
            return;
        }
        if (isLineOutOfRange(progress)) {
            return;
        }
        setPageAndNotify(progress);
    }

    /**
     * Returns 0 without a book.
     */
    int getPageCount() {
        return book != null ? book.getPageCount() : 0;
    }

    /**
     * Editing variant: moves the line and refreshes the position display only, with no highlighter
     * change, speech or change notification.
     */
    public void onSeekBarLinesInPositionEditing(int progress) {
        logDebug("onStopSeekBarLinesInPositionEditing " + progress);
        if (book == null) {
            return;
        }
        if (isLineOutOfRange(progress)) {
            return;
        }
        book.setLineIndex(progress);
        updatePositionOnView();
    }

    /**
     * Returns 0 without a book, the same value as page 0.
     */
    public int getPageIndex() {
        return book != null ? book.getPageIndex() : 0;
    }

    /**
     * The seek value is a page index; the line index is kept, the page is redrawn and
     * onPageChanged is sent.
     */
    public void setPageAndShow(int progress) {
        if (!hasPages()) {
            showWarning(R.string.please_open_file);
            return;
        }
        if (isPageOutOfRange(progress)) {
            return;
        }
        book.setPageIndex(progress);
        displayCurrentPage();
        notifyPageChanged();
    }

    /**
     * Any exception from getFullText is reported through showLoadError and turned into empty text,
     * as is a missing book.
     */
    public String getBookText() {
        try {
            if (book != null) {
                return book.getFullText();
            }
        } catch (Exception e) {
            showLoadError("book null " + e.toString());
        }
        return "";
    }

    /**
     * Same as setPageAndShow, without the warning or onPageChanged.
     */
    public void setPageQuiet(int progress) {
        if (!hasPages()) {
            return;
        }
        if (isPageOutOfRange(progress)) {
            return;
        }
        book.setPageIndex(progress);
        displayCurrentPage();
    }

    /**
     * Saved line for last-file restore; it is clamped only later, in goLineAfterLastFile.
     */
    public void setSavedLineIndex(int lineIndex) {
        this.savedLineIndex = lineIndex;
    }

    public boolean isLastFile() {
        return lastFile;
    }

    public void setSavedPageIndex(int pageIndex) {
        this.savedPageIndex = pageIndex;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /**
     * Maps a selection offset to a line of the current page. A different line becomes current, is
     * rebuilt in the highlighter and spoken. The same line only shows its 1-based number, e.g.
     * index 2 shows 3.
     */
    public void startPlayingSelection(int start) {
        logDebug("startPlayingInSelection, selectionStart " + start);
        if (book == null) {
            return;
        }
        Page page = book.getCurrentPage();
        if (page == null) {
            return;
        }
        int lineIndex = findLineIndexAtOffset(start, page);
        if (book.getLineIndex() != lineIndex) {
            book.setLineIndex(lineIndex);
            updatePositionOnView();
            if (highlighter != null) {
                highlighter.initFromPage(page, lineIndex);
            }
            speakCurrentText();
            playCurrentPosition();
        } else {
            String label = String.valueOf(lineIndex + 1);
            if (view != null) {
                view.showSelectionStart(label);
            }
        }
    }

    public int[] getPageAndLineIndexesForQueryBook() {
        logDebug("getPageAndLineIndexesForQueryBook");
        if (!hasPages()) {
            return new int[]{-1, -1};
        }
        int pageIndex = book.getPageIndex();
        int lineIndex = book.getLineIndex();
        if (isFirstStart(pageIndex, lineIndex)) {
            return new int[]{0, 0};
        }
        // On failure the line has already been pinned to the page's last line.
        if (addOneLineIfPossible(lineIndex, book.getCurrentLineCount())) {
            return getPageAndLineIndexes();
        }
        if (addOnePageIfPossible(pageIndex, book.getPageCount())) {
            book.setLineIndex(0);
            return getPageAndLineIndexes();
        }
        // Here addOnePageIfPossible has left the cursor on the last page.
        return new int[]{-1, -2};
    }

    /**
     * This works like the Book variant, but it never crosses to the next page and leaves the
     * cursor and the first-start flag as they are, so a miss keeps the search position; a hit
     * clears the flag (onQueryTaskResult). The last line of the current page gives {-1,-2}.
     */
    public int[] getPageAndLineIndexesForQueryVttv() {
        logDebug("getPageAndLineIndexesForQueryVttv");
        if (!hasPages()) {
            return new int[]{-1, -1};
        }
        int pageIndex = book.getPageIndex();
        int lineIndex = book.getLineIndex();
        if (firstStart && pageIndex == 0 && lineIndex == 0) {
            return new int[]{0, 0};
        }
        if (lineIndex + 1 < book.getCurrentLineCount()) {
            return new int[]{pageIndex, lineIndex + 1};
        }
        return new int[]{-1, -2};
    }

    /**
     * Unlike clearBook, this also forgets the last-file mode, the loaded flag and the saved
     * position. The first search in the new book starts at its first line.
     */
    public void reset() {
        book = new Book();
        setLastFile(false);
        pendingFirstPage = false;
        pageLoaded = false;
        firstStart = true;
        savedPageIndex = 0;
        savedLineIndex = 0;
    }

    /**
     * With no pages, the view gets a one-page placeholder book; the presenter's own book is not
     * replaced.
     */
    public void onPlayClicked() {
        if (hasPages()) {
            displayCurrentBook();
            return;
        }
        if (view != null) {
            view.showBookPlay(createPlaceholderBook());
        }
    }

    public boolean hasPages() {
        return book != null && book.getPageCount() > 0;
    }

    /**
     * Leaves last-file mode first, whatever the outcome, then reports the page count or
     * file_is_empty.
     */
    public void onBookLoaded() {
        setLastFile(false);
        if (book == null) {
            logInfo("onBookLoaded mBook null ");
            return;
        }
        int pageCount = book.getPageCount();
        logDebug("onBookLoaded pageCount " + pageCount);
        if (pageCount <= 0) {
            showErrorMessage(R.string.file_is_empty);
            return;
        }
        if (view != null) {
            view.onBookLoadedPageCount(pageCount);
        }
    }

    public void onPreviousLine() {
        if (!hasPages()) {
            showWarning(R.string.please_press_megaphone);
            return;
        }
        int lineIndex = book.getLineIndex();
        if (tryMovePreviousLine(lineIndex)) {
            updatePositionOnView();
            String text = book.getCurrentLine();
            if (hasText(text) && highlighter != null) {
                // The new current line goes to subtractText, whereas forward moves only append.
                highlighter.subtractText(text);
            }
            speakCurrentText();
        } else {
            if (lineIndex != 0) {
                return;
            }
            onPreviousPage();
        }
        notifyPageChanged();
    }

    /**
     * Silent variant: moves the cursor and position display only, and never crosses to the
     * previous page.
     */
    public void onPreviousLineSilent() {
        if (hasPages() && tryMovePreviousLine(book.getLineIndex())) {
            updatePositionOnView();
        }
    }

    /**
     * Steps forward one line and queues it for highlighting. On the page's last line it calls
     * onNextPage instead, and onPageChanged follows either branch.
     */
    public void onNextLine() {
        if (!hasPages()) {
            showWarning(R.string.please_press_megaphone);
            return;
        }
        int lineIndex = book.getLineIndex();
        int lineCount = book.getCurrentLineCount();
        if (addOneLineIfPossible(lineIndex, lineCount)) {
            updatePositionOnView();
            speakCurrentText();
        } else {
            if (lineIndex != lineCount - 1) {
                return;
            }
            onNextPage();
        }
        notifyPageChanged();
    }

    /**
     * Silent variant: no warning, highlighting or onPageChanged here, but at the last line it
     * still calls onNextPage, which can show messages and notify.
     */
    public void onNextLineSilent() {
        if (!hasPages()) {
            return;
        }
        int lineIndex = book.getLineIndex();
        int lineCount = book.getCurrentLineCount();
        if (addOneLineIfPossible(lineIndex, lineCount)) {
            updatePositionOnView();
        } else if (lineIndex == lineCount - 1) {
            onNextPage();
        }
    }

    /**
     * Moves back a page if possible; on page 0 only the you_are_in_first_page message appears.
     */
    public void onPreviousPage() {
        if (!hasPages()) {
            showWarning(R.string.please_open_file);
            return;
        }
        if (removeOnePage()) {
            displayCurrentPage();
            notifyPageChanged();
        }
    }

    public void onPreviousPageSilent() {
        if (!hasPages()) {
            return;
        }
        if (removeOnePage()) {
            displayCurrentPage();
        }
    }

    public void onJumpBackward() {
        if (!hasPages()) {
            showWarning(R.string.please_open_file);
            return;
        }
        int lineIndex = book.getLineIndex();
        int targetLine = lineIndex - jumpLines;
        goToLine(targetLine);
    }

    public void onNextPage() {
        if (!hasPages()) {
            showWarning(R.string.please_open_file);
            return;
        }
        int pageIndex = book.getPageIndex();
        int pageCount = book.getPageCount();
        if (addOnePageIfPossible(pageIndex, pageCount)) {
            book.setLineIndex(0);
            displayCurrentPage();
            notifyPageChanged();
        } else if (pageIndex == pageCount - 1) {
            showMessageResId(R.string.end);
        }
    }

    /**
     * Silent variant: no warning or onPageChanged, and the line index is left unchanged.
     */
    public void onNextPageSilent() {
        if (!hasPages()) {
            return;
        }
        int pageIndex = book.getPageIndex();
        int pageCount = book.getPageCount();
        if (addOnePageIfPossible(pageIndex, pageCount)) {
            displayCurrentPage();
        } else if (pageIndex == pageCount - 1) {
            showMessageResId(R.string.end);
        }
    }

    public void onJumpForward() {
        if (!hasPages()) {
            showWarning(R.string.please_open_file);
            return;
        }
        int lineIndex = book.getLineIndex();
        int targetLine = lineIndex + jumpLines;
        goToLine(targetLine);
    }

    /**
     * Drops the book and every collaborator; methods with null checks then return early or skip
     * the view.
     */
    public void release() {
        pendingFirstPage = false;
        highlighter = null;
        book = null;
        view = null;
        settings = null;
        resources = null;
    }

    private void onPageLoadedAndResume(Page page, int pageIndex) {
        boolean hasText = checkPageHasText(page, pageIndex, true);
        if (!hasText) {
            return;
        }
        int lineIndex = 0;
        applyLoadedPage(page, pageIndex, lineIndex);
        setSpanAndSpeak(true);
        if (view != null) {
            view.onPageReady();
        }
    }

    /**
     * Last-file whole-book path: the saved line on page 0 is applied as given, then shown 1-based
     * through showPageCount.
     */
    private void onPageLoadedWithLine(Page page, int pageIndex) {
        boolean hasText = checkPageHasText(page, pageIndex, true);
        if (!hasText) {
            return;
        }
        int lineIndex = getSavedLineIndex();
        applyLoadedPage(page, pageIndex, lineIndex);
        setSpanAndSpeak(true);
        if (view != null) {
            view.onPageReady();
        }
        showPageCount(pageIndex + 1, lineIndex + 1);
    }

    /**
     * This restores a saved page and line, but it does not speak. It redraws the page and moves
     * the highlighter to the saved line. The view is notified with onLineChanged instead of
     * onPageChanged.
     */
    private void onPageLoadedLastFile(Page page, int pageIndex) {
        logError("onPageLoadedBINGOTVPlusLastFile pageIndex " + pageIndex + " isLastFile " + lastFile);
        boolean hasText = checkPageHasText(page, pageIndex, true);
        if (!hasText) {
            return;
        }
        int lineIndex = getSavedLineIndex();
        // Consumed by the next in-range onPageSelectedInViewPager call.
        lastFileOnUi = true;
        showLoadedPageLine(page, pageIndex, lineIndex);
        displayCurrentPage();
        // The line is set again after the redraw; goLineAfterLastFile then clamps it, rebuilds the
        // highlighter there, queues the line and sends onLineChanged.
        book.setLineIndex(lineIndex);
        goLineAfterLastFile(book.getLineIndex());
        showPageCount(pageIndex + 1, lineIndex + 1);
    }

    private void onPageLoadedAndPlay(Page page, int pageIndex) {
        boolean hasText = checkPageHasText(page, pageIndex, true);
        if (!hasText) {
            return;
        }
        int lineIndex = 0;
        applyLoadedPage(page, pageIndex, lineIndex);
        // Without a view this counts as speaking.
        boolean shouldPlay = true;
        if (view != null) {
            shouldPlay = view.isSpeaking();
        }
        if (shouldPlay) {
            speakCurrentTextAndLine();
        }
    }

    private void onPageLoadedInSequence(Page page, int pageIndex) {
        int bookPages = book.getPageCount();
        if (view != null) {
            // Receives the page count, e.g. 3 after the third page.
            view.highlightPage(bookPages);
        }
        if (lastFile) {
            int savedPage = getSavedPageIndex();
            if (pageIndex == savedPage) {
                pendingFirstPage = true;
                onPageLoadedLastFile(page, pageIndex);
                return;
            }
            if (!pendingFirstPage) {
                return;
            }
            if (view != null) {
                view.showPage(page);
            }
            return;
        }
        if (!pendingFirstPage) {
            pendingFirstPage = true;
            onPageLoadedPlay(page, pageIndex);
            return;
        }
        if (view != null) {
            view.showPage(page);
        }
    }

    private void onPageLoadedPlay(Page page, int pageIndex) {
        logError("onPageLoadedBINGOTVPlus pageIndex " + pageIndex + " isLastFile " + lastFile);
        boolean hasText = checkPageHasText(page, pageIndex, true);
        if (!hasText) {
            return;
        }
        int lineIndex = 0;
        applyLoadedPage(page, pageIndex, lineIndex);
        setSpanAndSpeak(false);
    }

    /**
     * Only appends the current line to the highlighter through speakText; the view is not asked to
     * speak. Empty lines are skipped.
     */
    private void speakCurrentText() {
        if (book == null) {
            return;
        }
        String text = book.getCurrentLine();
        if (!hasText(text)) {
            return;
        }
        speakText(text);
    }

    /**
     * Appends the line to the highlighter, then asks the view to speak it.
     */
    private void speakCurrentTextAndLine() {
        if (book == null) {
            return;
        }
        String text = book.getCurrentLine();
        int lineIndex = book.getLineIndex();
        if (!hasText(text)) {
            return;
        }
        speakText(text);
        playTtsLine(text, lineIndex);
    }

    /**
     * Needs a non-null book; every caller has checked it.
     */
    private void updatePositionOnView() {
        if (view != null) {
            view.showLinePosition(book.getLineIndex(), book.getCurrentLineCount());
        }
    }

    /**
     * Line 0 resets the highlighter. Any other line rebuilds its state from the page, so
     * playback can resume mid-page.
     */
    private void selectPageLineInPlayer(Page page, int pageIndex, int lineIndex) {
        book.setPosition(pageIndex, lineIndex);
        if (lineIndex == 0) {
            if (highlighter != null) {
                highlighter.reset();
            }
        } else if (highlighter != null) {
            highlighter.initFromPage(page, lineIndex);
        }
    }

    // Returns the index of the line containing the given character offset.
    private int findLineIndexAtOffset(int offset, Page page) {
        List<String> lines = page.getLines();
        if (lines == null) {
            return 0;
        }
        // Line lengths are summed without separators. With lines "ab" and "cde", offset 2 maps to
        // 0 and offset 3 to 1; an offset past the total falls back to 0.
        int sumLenght = 0;
        int maxIndex = lines.size();
        for (int index = 0; index < maxIndex; index++) {
            String line = lines.get(index);
            if (line != null) {
                sumLenght += line.length();
            }
            if (sumLenght >= offset) {
                return index;
            }
        }
        return 0;
    }

    private void playTtsLine(String text, int lineIndex) {
        logDebug("playTtsLine");
        if (view != null) {
            view.speakLineAt(text, lineIndex);
        }
    }

    /**
     * Play-mode display: page index, highlightLine with the page index, line position, then
     * showBookPlay. showPageOnView differs only in calling showBook.
     */
    private void showPageOnViewPlay(int pageIndex, int lineIndex, int lineCount) {
        if (view != null) {
            view.showPageIndex(pageIndex);
            view.highlightLine(pageIndex);
            view.showLinePosition(lineIndex, lineCount);
            view.showBookPlay(book);
        }
    }

    /**
     * Display-mode counterpart of applyLoadedPage, used by the last-file restore.
     */
    private void showLoadedPageLine(Page page, int pageIndex, int lineIndex) {
        if (book == null) {
            return;
        }
        selectPageLineInPlayer(page, pageIndex, lineIndex);
        showPageOnView(pageIndex, lineIndex, page.getLineCount());
        pageLoaded = true;
        logDebug("mIsPageLoaded TRUE");
    }

    /**
     * With line speech on, the highlighter always gets the text. On a first start, speakLineAt is
     * called only if the view is already speaking. Without a view this counts as speaking. With
     * line speech off, the text is only queued.
     */
    private void speakOrShowLine(boolean firstStart, String text, int lineIndex) {
        boolean lineSpeechEnabled = false;
        if (view != null) {
            lineSpeechEnabled = view.isLineSpeechEnabled();
        }
        if (lineSpeechEnabled) {
            speakText(text);
            if (firstStart) {
                boolean isSpeaking = true;
                if (view != null) {
                    isSpeaking = view.isSpeaking();
                }
                if (!isSpeaking) {
                    return;
                }
            }
            playTtsLine(text, lineIndex);
            return;
        }
        playOrQueueText(text, lineIndex);
    }

    private void playOrQueueText(String text, int lineIndex) {
        if (highlighter != null) {
            boolean shouldSpeakLine = autoSpeak && lineIndex != 0;
            if (shouldSpeakLine) {
                highlighter.appendAndUpdate(text);
            } else {
                highlighter.appendAndApply(text);
            }
        }
    }

    /**
     * Steps the page index back. From page 1 it lands on 0 with first_page and returns true; from
     * page 0 it stays and shows you_are_in_first_page, returning false.
     */
    private boolean removeOnePage() {
        int pageIndex = book.getPageIndex();
        logDebug("removeOnePageOrNot " + pageIndex);
        int pageIndexNew = pageIndex - 1;
        if (pageIndexNew == 0) {
            book.setPageIndex(pageIndexNew);
            showMessageResId(R.string.first_page);
        }
        if (pageIndexNew < 0) {
            book.setPageIndex(0);
            showMessageResId(R.string.you_are_in_first_page);
            return false;
        }
        book.setPageIndex(pageIndexNew);
        return true;
    }

    private boolean addOneLineIfPossible(int lineIndex, int lineCount) {
        logDebug("addOneLineOrNot");
        int linesNew = lineIndex + 1;
        if (linesNew >= lineCount) {
            book.setLineIndex(lineCount - 1);
            return false;
        }
        if (linesNew < 0) linesNew = 0;
        book.setLineIndex(linesNew);
        return true;
    }

    /**
     * Example with 3 pages: from 1 it moves to 2, shows last_page and returns true; from 2 the
     * target 3 is out of range, so it stays at 2 and returns false.
     */
    private boolean addOnePageIfPossible(int pageIndex, int pageCount) {
        logDebug("addOnePageOrNot");
        int pageIndexNew = pageIndex + 1;
        if (pageIndexNew == pageCount - 1) {
            book.setPageIndex(pageIndexNew);
            showMessageResId(R.string.last_page);
        }
        if (pageIndexNew >= pageCount) {
            book.setPageIndex(pageCount - 1);
            return false;
        }
        if (pageIndexNew < 0) pageIndexNew = 0;
        book.setPageIndex(pageIndexNew);
        return true;
    }

    private boolean tryMovePreviousLine(int lineIndex) {
        int lineIndexNew = lineIndex - 1;
        if (lineIndexNew < 0) {
            book.setLineIndex(0);
            return false;
        }
        book.setLineIndex(lineIndexNew);
        return true;
    }

    /**
     * The flag tells speakOrShowLine whether the first-start check applies; empty lines are
     * skipped.
     */
    private void setSpanAndSpeak(boolean firstStart) {
        logDebug("setSpanCurrentLinePlayOnInitOrNotWithMicDown");
        if (book == null) {
            return;
        }
        String text = book.getCurrentLine();
        int lineIndex = book.getLineIndex();
        if (!hasText(text)) {
            return;
        }
        speakOrShowLine(firstStart, text, lineIndex);
    }

    /**
     * Null pages fail silently; empty ones are announced when the flag is set, which every caller
     * does.
     */
    private boolean checkPageHasText(Page page, int pageIndex, boolean highlightWhenEmpty) {
        if (page == null) {
            return false;
        }
        if (hasText(page.getText())) {
            return true;
        }
        if (highlightWhenEmpty) {
            announceEmptyPage(pageIndex);
        }
        return false;
    }

    /**
     * Positions the book and highlighter, shows the page in play mode and marks it loaded; needs a
     * non-null page.
     */
    private void applyLoadedPage(Page page, int pageIndex, int lineIndex) {
        if (book == null) {
            return;
        }
        selectPageLineInPlayer(page, pageIndex, lineIndex);
        showPageOnViewPlay(pageIndex, lineIndex, page.getLineCount());
        pageLoaded = true;
        logDebug("mIsPageLoaded TRUE");
    }

    /**
     * Builds the page label, the 1-based number and the empty label; pageIndex 2 gives the number
     * 3.
     */
    private void announceEmptyPage(int pageIndex) {
        if (resources == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(resources.getString(R.string.page));
        sb.append(" ");
        sb.append(pageIndex + 1);
        sb.append(" ");
        sb.append(resources.getString(R.string.empty));
        String toSpeek = sb.toString();
        if (hasText(toSpeek)) {
            showTextMessage(toSpeek);
        }
    }

    /**
     * The text goes to both showMessageFlag and showMessage.
     */
    private void showTextMessage(String text) {
        if (view != null) {
            view.showMessageFlag(text, false);
            view.showMessage(text);
        }
    }

    /**
     * The description of the failure is passed to view.showPath.
     */
    private void showLoadError(String action) {
        logError("ko, showMsgUiErrorLoadingData " + action);
        if (view != null) {
            view.showPath(action);
        }
    }

    /**
     * Shows last_page when the index is the final page, e.g. 3 of 4 pages.
     */
    private void checkLastPage(int pageIndex) {
        if (pageIndex == book.getPageCount() - 1) {
            showMessageResId(R.string.last_page);
        }
    }

    private void selectPage(int newPageIndex) {
        if (book != null) {
            book.setPosition(newPageIndex, 0);
        }
        if (highlighter != null) {
            highlighter.reset();
        }
        speakCurrentText();
        highlightLineInView(newPageIndex);
        updatePositionOnView();
    }

    /**
     * Needs a non-null book. Example: with 4 pages, index 4 is out of range and shows
     * error_position_out_of_range.
     */
    private boolean isPageOutOfRange(int newPageIndex) {
        int pageCount = book.getPageCount();
        if (newPageIndex < 0 || newPageIndex > pageCount - 1) {
            showMessageResId(R.string.error_position_out_of_range);
            return true;
        }
        return false;
    }

    private void highlightLineInView(int newPageIndex) {
        if (view != null) {
            view.highlightLine(newPageIndex);
        }
    }

    // True only the first time the position is at the very start.
    private boolean isFirstStart(int pageIndex, int lineIndex) {
        boolean firstStartResult = false;
        if (pageIndex == 0 && lineIndex == 0) {
            if (firstStart) {
                firstStart = false;
                firstStartResult = true;
            }
        }
        return firstStartResult;
    }

    private int[] getPageAndLineIndexes() {
        return new int[]{book.getPageIndex(), book.getLineIndex()};
    }

    private boolean hasText(String text) {
        return text != null && text.length() > 0;
    }

    private void showPageCount(int sumPage, int sumLine) {
        if (view != null) {
            view.showPageCount(sumPage, sumLine);
        }
    }

    /**
     * Falls back to built-in English text when there are no resources.
     */
    private Book createPlaceholderBook() {
        String text = resources != null ? resources.getString(R.string.please_open_file) : "Please open a file";
        Book placeholderBook = new Book();
        placeholderBook.addPage(Page.fromText(text));
        return placeholderBook;
    }

    private int getSavedLineIndex() {
        logInfo("getLineIndexPref " + savedLineIndex);
        return savedLineIndex;
    }

    private int getSavedPageIndex() {
        logInfo("getPageIndexPref " + savedPageIndex);
        return savedPageIndex;
    }

    private void speakText(String text) {
        if (highlighter != null) {
            // speakLines picks the highlighter append used for every spoken line. setSpeakLines
            // sets it, and it defaults to true.
            if (speakLines) {
                highlighter.appendAndUpdate(text);
            } else {
                highlighter.appendAndApply(text);
            }
        }
    }

    private void showLineText(String text) {
        if (view != null) {
            view.showMessage(text);
        }
    }

    private void showPageOnView(int pageIndex, int lineIndex, int lineCount) {
        if (view != null) {
            view.showPageIndex(pageIndex);
            view.highlightLine(pageIndex);
            view.showLinePosition(lineIndex, lineCount);
            view.showBook(book);
        }
    }

    /**
     * Clamps silently and ends with onPageChanged.
     */
    private void goLineAfterSearch(int line) {
        logDebug("goLineAfterSearch " + line);
        if (book == null) return;
        int lineClamped = clampToPageLines(line);
        setPageAndNotify(lineClamped);
    }

    /**
     * Same clamp as goLineAfterSearch, but ends with onLineChanged.
     */
    private void goLineAfterLastFile(int line) {
        logDebug("goLineAfterBingoTVPlusLastFile " + line);
        if (book == null) return;
        int lineClamped = clampToPageLines(line);
        setLineAndNotify(lineClamped);
    }

    /**
     * Example on a 20-line page: -3 becomes 0 and 25 becomes 19.
     */
    private int clampToPageLines(int line) {
        int maxLine = book.getCurrentLineCount() - 1;
        if (line <= 0) {
            line = 0;
        }
        if (line >= maxLine + 1) {
            int lastLine = maxLine;
            line = lastLine;
        }
        return line;
    }

    /**
     * Clamps like clampToPageLines but shows first_page at or below 0 and last_page past the end,
     * then ends with onPageChanged.
     */
    private void goToLine(int line) {
        logDebug("goLine " + line);
        if (book == null) {
            return;
        }
        int maxLine = book.getCurrentLineCount() - 1;
        int lineAdjusted = line;
        if (lineAdjusted <= 0) {
            lineAdjusted = 0;
            showMessageResId(R.string.first_page);
        }
        if (lineAdjusted >= maxLine + 1) {
            lineAdjusted = maxLine;
            showMessageResId(R.string.last_page);
        }
        setPageAndNotify(lineAdjusted);
    }

    private void setLineAndNotify(int line) {
        setLineAndSpeak(line);
        notifyLineChanged();
    }

    private void setPageAndNotify(int line) {
        setLineAndSpeak(line);
        notifyPageChanged();
    }

    /**
     * Moves to the line, refreshes the position display, rebuilds the highlighter from the page at
     * that line when it has text, then appends the line; the view is not asked to speak.
     */
    private void setLineAndSpeak(int line) {
        book.setLineIndex(line);
        updatePositionOnView();
        String text = book.getCurrentLine();
        if (hasText(text) && highlighter != null) {
            highlighter.initFromPage(book.getCurrentPage(), line);
        }
        speakCurrentText();
    }

    private void notifyLineChanged() {
        if (view != null) {
            view.onLineChanged();
        }
    }

    private void notifyPageChanged() {
        if (view != null) {
            view.onPageChanged();
        }
    }

    private void showPageStart(int newPageIndex) {
        if (book == null) {
            return;
        }
        int firstLine = 0;
        book.setPosition(newPageIndex, firstLine);
        if (highlighter != null) {
            highlighter.reset();
        }
        showPageOnViewPlay(newPageIndex, firstLine, book.getCurrentLineCount());
        pageLoaded = true;
        logDebug("mIsPageLoaded TRUE");
    }

    /**
     * Shows only the message, while showWarning sends only the progress flag and showErrorMessage
     * sends both.
     */
    private void showMessageResId(int stringResId) {
        if (view != null) {
            view.showMessageRes(stringResId);
        }
    }

    private void showWarning(int stringResId) {
        if (view != null) {
            view.showProgressFlag(stringResId, false);
        }
    }

    private void showErrorMessage(int messageId) {
        if (view != null) {
            view.showProgressFlag(messageId, false);
            view.showMessageRes(messageId);
        }
    }

    /**
     * Checks against the current page, e.g. on a 12-line page only 0 to 11 pass.
     */
    private boolean isLineOutOfRange(int line) {
        int lineMaxValue = book.getCurrentLineCount() - 1;
        if (line < 0 || line > lineMaxValue) {
            showMessageResId(R.string.error_position_out_of_range);
            return true;
        }
        return false;
    }

    // Logging hooks; intentionally empty.
    private void logDebug(String message) {}

    private void logError(String message) {}

    private void logInfo(String message) {}
}
