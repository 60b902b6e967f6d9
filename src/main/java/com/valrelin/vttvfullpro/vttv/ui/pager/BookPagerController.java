/*
 * Drives a ViewPager whose pages are EditText views, one per Page of a Book, and routes page and
 * selection events back to a PageChangeListener. initialize must run first: it looks up the pager
 * in the activity, attaches the transformer and page-change callback, and installs a one-page
 * blank book. Later, initAdapter or initPageIndex replace the adapter with a copy of a book's
 * pages. Each page view is found by the "tag_view_<position>" tag that PageAdapter sets, and the
 * single PageEditor is pointed at the right EditText before text, spans or editing modes are
 * applied. release drops the editor, listener and Android references, after which every
 * editor-backed method does nothing.
 */
package com.valrelin.vttvfullpro.vttv.ui.pager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import app.preferences.AppPreferences;
import app.preferences.UiUtils;
import app.reader.model.Book;
import app.reader.model.Page;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.editor.EditTextHelper;

import java.util.ArrayList;
import java.util.List;

public class BookPagerController implements
        PageAdapter.PageBinder, EditTextHelper.EditTextListener {

    /**
     * Callbacks to the host: a page became current, a long-click reported a selection offset, or a
     * string resource should be shown to the user.
     */
    public interface PageChangeListener {
        void onPageLoaded(Page page, int pageIndex);

        void onMarginChanged(int selectionStart);

        void showMessageRes(int resId);
    }

    private final String logTag;

    //FOR PAGES
    private PageEditor editor;
    /**
     * Set by setupPager; stays null if the layout has no R.id.view_pager, and every pager call
     * then does nothing.
     */
    private ViewPager viewPager;
    /**
     * Replaced wholesale by initAdapter; while it is null, getPageOrDefault returns a fresh Page
     * and addPage is ignored.
     */
    private PageAdapter adapter;

    //FOR MANAGERS
    private Activity activity;
    private Context context;
    private Resources resources;
    private PageChangeListener listener;

    /**
     * Only stores references and creates the PageEditor with this as its listener; the pager is
     * not looked up until initialize.
     */
    public BookPagerController(Activity activity, Context context, Resources resources,
                               AppPreferences settings, PageChangeListener listener) {
        logTag = BookPagerController.class.getSimpleName();

        this.activity = activity;
        this.context = context;
        this.resources = resources;
        this.listener = listener;
        this.editor = new PageEditor(activity, settings, this);
    }

    /**
     * Finds the inflated page by the tag PageAdapter.instantiateItem gives it; returns null when
     * there is no pager or the page at that position is not instantiated, such as one ViewPager
     * has destroyed or not yet created.
     */
    private EditText findEditTextAt(int position) {
        if (viewPager != null) {
            String tag = "tag_view_" + position;
            View viewWithTag = viewPager.findViewWithTag(tag);
            if (viewWithTag != null) {
                return (EditText) viewWithTag.findViewById(R.id.et_view_pager_item);
            }
        }
        return null;
    }

    /**
     * The blank Page is used only when no adapter exists; with an adapter, an out-of-range
     * position yields PageAdapter's error page instead.
     */
    private Page getPageOrDefault(int position) {
        Page defaultPage = new Page();
        return adapter != null ? adapter.getPage(position) : defaultPage;
    }

    /**
     * Re-targets the shared editor at the given page's EditText; initEditText ignores null, so the
     * editor keeps its previous target if that page is not instantiated.
     */
    private void loadPage(int position) {
        if (editor != null) {
            EditText editTextTemp = findEditTextAt(position);
            editor.initEditText(editTextTemp);
        }
    }

    /**
     * Builds a one-page placeholder book from two string resources joined by a newline; without
     * resources the page text is empty.
     */
    private Book createLoadingBook() {
        Book book = new Book();
        String pleaseBePatient = "";
        if (resources != null) {
            pleaseBePatient = resources.getString(R.string.please_be_patient);
            pleaseBePatient += "\n" + resources.getString(R.string.info_page_explanation);
        }
        book.addPage(Page.fromText(pleaseBePatient));
        return book;
    }

    private Book createEmptyBook() {
        Book book = new Book();
        String emptyText = "";
        book.addPage(Page.fromText(emptyText));
        return book;
    }

    /**
     * Falls back to page 0 before setupPager has found a pager.
     */
    private int currentPageIndex() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    /**
     * Must run before initAdapter can attach anything to the pager; calling it twice adds a second
     * page-change callback.
     */
    private void setupPager() {
        viewPager = activity.findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setPageTransformer(true, new PagerTransformer());
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The editor is re-targeted before the listener hears of the change, so
                    // editor-backed calls made from the listener act on the new page's EditText.
                    loadPage(position);
                    if (listener != null) {
                        Page page = getPageOrDefault(position);
                        listener.onPageLoaded(page, position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public EditText getEditText() {
        return findEditTextAt(currentPageIndex());
    }

    public void setCurrentPage(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Called from PageAdapter.instantiateItem for every newly inflated page. showPage also makes
     * that EditText the editor's target, so creating a neighbouring page can leave the editor
     * pointing away from the visible one until onPageSelected or a span call re-targets it.
     */
    @Override
    public void bindPage(int position, EditText editText, Page page) {
        if (editor != null) {
            editor.showPage(editText, page.getText());
        }
    }

    /**
     * Does not re-target the editor, so removeSpanOnUi acts on whatever EditText the editor last
     * held.
     */
    public void applyColorSpan(final ForegroundColorSpan colorSpan) {
        if (editor != null) {
            editor.removeSpanOnUi(colorSpan);
        }
    }

    /**
     * Re-targets the editor at the visible page first, because instantiating neighbouring pages
     * may have moved it; the selection array is passed through unchanged.
     */
    public void applyColorSpanAt(final ForegroundColorSpan colorSpan, int[] selection) {
        if (editor != null) {
            EditText editTextTemp = findEditTextAt(currentPageIndex());
            editor.initEditText(editTextTemp);
            editor.setSpanOnUi(colorSpan, selection);
        }
    }

    /**
     * Copies the book's page list, so later addPage calls grow the adapter's list and not the
     * book's. The adapter is created even when no pager exists, and only setAdapter is skipped, so
     * getPage and addPage still work.
     */
    public void initAdapter(Book book) {
        UiUtils.logDebug(logTag, "initAdapter");
        if (book != null) {
            List<Page> pages = new ArrayList<>(book.getPages());
            if (adapter != null) {
                adapter = null;
            }
            adapter = new PageAdapter(context, pages, this);
            if (viewPager == null) return;
            viewPager.setAdapter(adapter);

        } else {
            // A null book is reported as book_is_empty and replaced by one blank page.
            if (listener != null) {
                listener.showMessageRes(R.string.book_is_empty);
            }
            Book book1 = createEmptyBook();
            List<Page> blank = book1.getPages();
            adapter = new PageAdapter(context, blank, this);
            if (viewPager == null) return;
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Appends to the adapter's copy of the pages and refreshes the pager; ignored before any
     * adapter exists.
     */
    public void addPage(final Page pageToAdd) {
        if (adapter != null) {
            adapter.addPage(pageToAdd);
        }
    }

    /**
     * Goes to the editor's current EditText; the adapter's Page is never passed to the editor, so
     * getCurrentPageText keeps returning the stored text.
     */
    public void applyText(String text) {
        if (editor != null) {
            editor.setText(text);
        }
    }

    public void setPagerVisible(boolean visible) {
        if (viewPager != null) {
            viewPager.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When long-click is off, PageEditor also clears the key listener, which makes the EditText
     * non-editable.
     */
    public void updateEditable(boolean allowUseETOrNot, boolean startETKeyboard) {
        if (editor != null) {
            editor.setLongClickAndKeyboard(allowUseETOrNot, startETKeyboard);
        }
    }

    /**
     * Reads the stored Page text for the visible position. An out-of-range index returns the error
     * page's text, and a missing adapter returns an empty string.
     */
    public String getCurrentPageText() {
        if (adapter != null) {
            Page page = adapter.getPage(currentPageIndex());
            if (page != null) {
                return page.getText();
            }
        }
        return "";
    }

    /**
     * Relays PageEditor's long-click report; the int is the visible EditText's selection start, or
     * 0 when none is found.
     */
    @Override
    public void onSelectionChanged(int marginVertical) {
        if (listener != null) {
            listener.onMarginChanged(marginVertical);
        }
    }

    /**
     * Same re-targeting as applyColorSpanAt, but ends with setSpanAndSelect.
     */
    public void applyBackgroundColorSpan(ForegroundColorSpan colorSpan, int[] selection) {
        if (editor != null) {
            EditText editTextTemp = findEditTextAt(currentPageIndex());
            editor.initEditText(editTextTemp);
            editor.setSpanAndSelect(colorSpan, selection);
        }
    }

    /**
     * The index is applied only after the new adapter is installed, so ViewPager clamps it to the
     * new book's page range.
     */
    public void initPageIndex(Book book) {
        UiUtils.logDebug(logTag, "initAdapter_setCurrentPageIndex");
        if (book != null) {
            initAdapter(book);
            setCurrentPage(book.getPageIndex());
        } else {
            UiUtils.logError(logTag, "initAdapter_setCurrentPageIndex book null");
        }
    }

    /**
     * Replaces whatever book is shown with the single placeholder page.
     */
    public void showLoadingBook() {
        Book book = createLoadingBook();
        initPageIndex(book);
    }

    /**
     * Must be called after the activity's layout is set, since setupPager looks up R.id.view_pager
     * there; afterwards the pager shows one blank page.
     */
    public void initialize() {
        setupPager();
        Book emptyBook = createEmptyBook();
        initAdapter(emptyBook);
    }

    /**
     * viewPager and adapter are kept, so pager-only calls such as setCurrentPage or
     * setPagerVisible still act after release.
     */
    public void release() {
        if (editor != null) {
            editor.release();
        }

        editor = null;
        listener = null;
        resources = null;
        context = null;
        activity = null;
    }
}
