/*
 * Adapts a list of Page objects for a ViewPager: it inflates one layout per position and hands
 * that layout's EditText and Page to a PageBinder to fill in. Each inflated view is tagged
 * "tag_view_<position>" so other code can find it with findViewWithTag. The view itself serves as
 * the page's key object, which isViewFromObject relies on. The list is held by reference, and
 * addPage grows it and notifies the pager.
 */
package com.valrelin.vttvfullpro.vttv.ui.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.PagerAdapter;

import app.preferences.UiUtils;
import app.reader.model.Page;

import com.valrelin.vttvfullpro.R;

import java.util.List;

class PageAdapter extends PagerAdapter {

    /**
     * Implemented by the owner to put a Page's contents into a freshly inflated EditText.
     */
    interface PageBinder {
        void bindPage(int pageIndex, EditText editText, Page page);
    }

    private final String logTag;

    private final Context context;
    private final List<Page> pages;
    private final PageBinder binder;

    PageAdapter(Context context, List<Page> pages, PageBinder binder) {
        logTag = PageAdapter.class.getSimpleName();
        this.context = context;
        this.pages = pages;
        this.binder = binder;
    }

    private Page errorPage(int pageIndex) {
        return Page.fromText("Opps! Error page: " + pageIndex);
    }

    @Override
    public int getCount() {
        return pages != null && pages.size() > 0 ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so a key and its view are the same object.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return String.valueOf(position);
    }

    /**
     * Inflates with attachToRoot false and adds the view only after binding, so the binder fills a
     * detached view. The tag format must match the one BookPagerController.findEditTextAt builds.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.edit_text_pager_item_layout,
                container, false);
        String tag = "tag_view_" + position;
        viewGroup.setTag(tag);
        UiUtils.logDebug(logTag, "instantiateItem, pos " + position + ", " + tag);

        EditText editText = viewGroup.findViewById(R.id.et_view_pager_item);
        if (binder != null) {
            binder.bindPage(position, editText, getPage(position));
        }

        container.addView(viewGroup);
        return viewGroup;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view also removes its tag from the hierarchy, so lookups for this position
        // return null until the page is instantiated again.
        container.removeView((View) object);
    }

    /**
     * Never returns a placeholder-free miss. An empty or null list, or a position outside
     * 0..size-1, gives a generated error page; for example, position 5 in a 3-page list gives the
     * error text ending in 5.
     */
    Page getPage(int position) {
        if (pages != null && pages.size() > 0) {
            if (position >= 0 && position < pages.size()) {
                try {
                    return pages.get(position);

                } catch (Exception exception) {
                    UiUtils.logError(logTag, "ko " + exception);
                    return errorPage(position);
                }
            }
        }
        return errorPage(position);
    }

    /**
     * Appends at the end and notifies so getCount grows; failures, including OutOfMemoryError, are
     * only logged.
     */
    void addPage(Page page) {
        if (pages != null) {
            try {
                pages.add(page);
                notifyDataSetChanged();

            } catch (OutOfMemoryError | Exception e) {
                UiUtils.logError(logTag, "ko " + e);
            }

        } else {
            UiUtils.logError(logTag, "ko addPage mPages null");
        }
    }
}
