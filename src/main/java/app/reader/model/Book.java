/*
 * Holds a book as an ordered list of pages plus a reading cursor made of a page index and a line
 * index. Reads through the cursor go to getPage, which turns any bad index into an empty Page. So
 * the current-page, current-line and count queries return empty text or zero instead of throwing.
 * The cursor is stored without checks and may point past the last page. getFullText joins every
 * page's text in order.
 */
package app.reader.model;

import java.util.ArrayList;
import java.util.List;

public class Book {

    /**
     * Zero-based cursor page; setPageIndex and setPosition store any value unchecked, including
     * negative ones.
     */
    private int pageIndex;
    private int lineIndex;

    private final List<Page> pages = new ArrayList<>();

    public Book() {
        pageIndex = 0;
        lineIndex = 0;
    }

    private void log(@SuppressWarnings("SameParameterValue") String msg) {
        // logging is disabled
    }

    private void logError(@SuppressWarnings("SameParameterValue") String msg) {
        // logging is disabled
    }

    /**
     * An out-of-range index, such as 5 on a three-page book, makes List.get throw; the exception
     * is caught and a fresh Page with empty text and no lines is returned.
     */
    public Page getPage(int index) {
        if (pages != null) {
            try {
                return pages.get(index);
            } catch (Exception e) {
                logError("ko " + e);
            }
        } else {
            logError("ERROR getPage " + index);
        }
        return new Page();
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPosition(int pageIndex, int lineIndex) {
        setPageIndex(pageIndex);
        setLineIndex(lineIndex);
    }

    /**
     * Only replaces an existing slot: an index equal to the page count makes set throw, which is
     * caught, so nothing is appended. page must be non-null, since its text is read before the
     * try.
     */
    public void setPage(int index, Page page) {
        log("setPage " + index + ", page.getText " + page.getText());
        if (pages != null) {
            try {
                pages.set(index, page);
            } catch (Exception e) {
                logError("ko " + e);
            }
        } else logError("ko book null");
    }

    public void addPage(Page page) {
        if (pages != null) {
            try {
                pages.add(page);
            } catch (Exception e) {
                logError("ko " + e);
            }
        } else logError("ko book null ");
    }

    /**
     * Goes through getPage, so a cursor past the last page or line yields an empty string.
     */
    public String getCurrentLine() {
        if (pages != null) return getCurrentPage().getLine(lineIndex);
        return "";
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        log("setLineIndex " + lineIndex);
        this.lineIndex = lineIndex;
    }

    public Page getCurrentPage() {
        return getPage(pageIndex);
    }

    public int getPageCount() {
        if (pages != null) return pages.size();
        else logError("ko book null");
        return 0;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getCurrentLineCount() {
        if (pages != null) return getCurrentPage().getLineCount();
        return 0;
    }

    public String getCurrentPageText() {
        return getPage(pageIndex).getText();
    }

    /**
     * Page texts are joined with no separator, so pages "A." and "B." give "A.B.". Running out of
     * memory stops the loop and returns what was gathered so far.
     */
    public String getFullText() {
        log("getFullTextFromBook");
        if (pages != null) {
            try {
                StringBuilder fullText = new StringBuilder();
                int pageCount = getPageCount();
                for (int i = 0; i < pageCount; i++) {
                    try {
                        Page p = getPage(i);
                        String pageText = p.getText();
                        fullText.append(pageText);
                    } catch (OutOfMemoryError e) {
                        logError("ko " + e);
                        break;
                    }
                }
                return fullText.toString();
            } catch (Exception e) {
                logError("ko " + e);
            }
        }
        return "";
    }

}
