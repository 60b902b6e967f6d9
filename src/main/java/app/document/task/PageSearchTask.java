/*
 * Searches a book's pages for the first line that contains a query, starting at a given page and
 * line, and reports where the match was found. searchFrom walks the pages from the start page,
 * loadPage fetches each one, and matchItem tests each line in order; the first hit is returned as
 * offset, line and page. The start line applies only to the start page, and later pages are
 * scanned from line zero. The result reaches the listener as an int array on the main thread,
 * unless the task was cancelled or detached.
 */
package app.document.task;

import android.os.AsyncTask;

import app.preferences.UiUtils;
import app.reader.model.Book;
import app.reader.model.Page;

import java.util.List;

public class PageSearchTask extends AsyncTask<Void, Void, Integer[]> {

    public interface SearchListener {
        void onResult(int[] result);
    }

    private final String tag = PageSearchTask.class.getSimpleName();
    private final Book pageSource;
    private final String query;
    private int startPage = 0;
    private int startIndex = 0;
    private SearchListener listener;

    public PageSearchTask(Book pageSource, String query, int[] resultIndex, SearchListener listener) {
        this.pageSource = pageSource;
        this.query = query;
        if(resultIndex != null) {
            startPage = resultIndex[ 0 ];
            startIndex = resultIndex[ 1 ];
        }
        this.listener = listener;
    }

    private int findIndex(final String query, final String lineItem) {
        int index = -1;
        try {
            // String.indexOf is case-sensitive. A null query makes it throw, and the exception is
            // caught and logged, so the line counts as no match.
            index = lineItem.indexOf( query );
        } catch(final Exception exw) {
            UiUtils.logError(tag, "ko " + exw);
        }
        return index;
    }

    private Page loadPage(final int position) {
        if(pageSource != null) {
            try {
                return pageSource.getPage(position);
            } catch(final Exception ex) {
                UiUtils.logError(tag, "ko " + ex);
            }
        } else
            UiUtils.logError(tag, "ERROR getPage " + position);
        // A failed load, or one with no book, yields an empty Page, so the search moves on to the
        // next page instead of stopping.
        return new Page();
    }

    private Integer[] searchFrom(final String query, final int startPage, final int startIx) {
        UiUtils.logDebug(tag, "doJobSearchQuery " + query + ", " + startPage + ", " + startIx);
        int realStartIx = startIx;
        if(pageSource != null) {
            final int pageCount = pageSource.getPageCount();
            UiUtils.logDebug( tag, "pageCount " + pageCount );
            for(int curPos = startPage; curPos < pageCount; curPos++) {
                final Page currentPage = loadPage(curPos);
                if(currentPage != null) {
                    final List<String> chapters = currentPage.getLines();
                    if(chapters != null) {
                        final int chapsSize = chapters.size();
                        if(chapsSize > 0) {
                            for(int i = realStartIx; i < chapsSize; i++) {
                                final Integer[] result = matchItem(query, curPos, chapters, i);
                                if(result != null) return result;
                                // Stop between lines once the task is cancelled.
                                if (isCancelled())
                                    return noMatch();
                            }
                        }
                    }
                }
                realStartIx = 0;
            }
        }
        return noMatch();
    }

    private Integer[] matchItem(final String query, final int curPos, final List<String> chapters, int i) {
        String lineItem = null;
        try {
             lineItem = chapters.get(i);
        } catch(final Exception exi0) {
            UiUtils.logError(tag, "ko " + exi0);
        }

        if((lineItem != null) && (lineItem.length() > 0)) {
            final int index = findIndex(query, lineItem);
            if(index != -1) {
                UiUtils.logDebug(tag, "BINGO query founded");
                return new Integer[]{index, i, curPos};
            }
        }
        return null;
    }

    private int[] toIntArray(Integer[] result) {
        final int size = result.length;
        final int[] arrayResult = new int[size];
        for(int i = 0; i < size; i++)
            arrayResult[i] = result[i];
        return arrayResult;
    }

    /**
     * All three entries are -1 when nothing matched or when the search stopped because the task
     * was cancelled.
     */
    private Integer[] noMatch() {
        return new Integer[] { -1, -1, -1 };
    }

    public void detach() {
        listener = null;
    }

    @Override
    protected void onPostExecute(Integer[] result) {
        super.onPostExecute(result);
        final int[] indexes = toIntArray(result);
        if(listener != null)
            listener.onResult(indexes);
    }

    @Override
    protected Integer[] doInBackground(Void... params) {
        return searchFrom(query, startPage, startIndex);
    }
}
