/*
 * Maintains a horizontal strip of path tabs after a fixed home label. addTab appends an
 * arrow-prefixed, shortened TextView whose view id is its level, gives it the active color, dims
 * the previous level, then scrolls the strip to its end after the next layout. Taps come back
 * through onClick: home clears every tab, and any other tap uses the view id as the child index to
 * highlight and report to the listener. Highlighting hits the tapped tab only while each tab's id
 * equals its position in the container.
 */
package com.valrelin.vttvfullpro.explorer.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

/** Manages the tab strip that reflects the current explorer navigation path. */
class PathTabs implements View.OnClickListener {

    private final String TAG = PathTabs.class.getSimpleName();
    /**
     * Fixed at construction. activeColor marks the newest or tapped tab, and normalColor marks
     * earlier ones.
     */
    private final int normalColor;
    private final int activeColor;
    private Activity activity;
    private PathTabListener listener;
    private LinearLayout tabContainer;
    private TextView homeView;

    /**
     * The home label and container are looked up once here, from the activity's current layout.
     */
    PathTabs(final Activity activity, final int normalColor, final int activeColor,
             final PathTabListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.normalColor = normalColor;
        this.activeColor = activeColor;
        bindViews(this.activity);
    }

    /**
     * Stops listener callbacks. The cached views stay bound.
     */
    public void release() {
        listener = null;
        activity = null;
    }

    /**
     * Labels longer than 21 characters are cut to 21 and get the ellipsis string appended. addTab
     * passes the label with its five-character arrow prefix, so only 16 characters of the name
     * survive; a 30-character name keeps 16.
     */
    private String shortenLabel(String label) {
        if (label != null && label.length() > 21) {
            try {
                label = label.substring(0, 21);
            } catch (Exception e) {
                UiUtils.logError(TAG, "ko " + e);
            }
            if (activity != null) label += activity.getResources().getString(R.string.puntos_suspensivos);
        }
        return label;
    }

    private void bindViews(final Activity activity) {
        homeView = activity.findViewById(R.id.tv_home_explorer);
        if (homeView != null) {
            homeView.setOnClickListener(this);
        }
        tabContainer = activity.findViewById(R.id.linear_explorer_container_for_scroll);
    }

    /**
     * Each tab gets this class as its click listener, so tab taps reach onClick carrying the tab's
     * id.
     */
    private TextView createTabView(final String label, final int id) {
        UiUtils.logDebug(TAG, "initTVProgrammatically " + id);
        final String tvLabel = shortenLabel(label);
        final TextView view = new TextView(activity);
        view.setId(id);
        view.setText(tvLabel);
        view.setOnClickListener(this);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return view;
    }

    private String wrapWithArrow(final String label) {
        final String arrow = "  ❯  ";
        return arrow + label;
    }

    /**
     * The id doubles as the child index. Only the tapped tab is recolored, other tabs keep their
     * colors, and a missing or non-text child is ignored.
     */
    private void highlightTab(final int id) {
        final View child = tabContainer.getChildAt(id);
        if (child != null && child instanceof TextView) {
            final TextView tv = (TextView) child;
            tv.setTextColor(activeColor);
        }
    }

    /**
     * An out-of-range index is ignored, because getChildAt returns null there.
     */
    void removeTab(final int index) {
        UiUtils.logDebug(TAG, "removeTV " + index);
        if (tabContainer != null && tabContainer.getChildAt(index) != null) {
            tabContainer.removeViewAt(index);
        }
    }

    void addTab(final String label, final int id) {
        UiUtils.logDebug(TAG, "addNewTextViewFileIn index: " + id);
        final String text = wrapWithArrow(label);
        final TextView view = createTabView(text, id);
        view.setTextColor(activeColor);
        if (tabContainer != null) tabContainer.addView(view);

        // The previous tab is found by view id id - 1 and dimmed. For id 0 there is no previous
        // tab.
        final int prev = id - 1;
        if (prev >= 0) {
            final TextView prevTv = activity.findViewById(prev);
            if (prevTv != null) prevTv.setTextColor(normalColor);
        }

        // The scroll waits for the next layout pass, when the new tab has a width. The listener
        // then removes itself, so it fires once per added tab.
        final HorizontalScrollView scrollView = activity.findViewById(R.id.horizontal_scroll_explorer);
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (scrollView != null) {
                    scrollView.removeOnLayoutChangeListener(this);
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }
        });
    }

    void removeAllTabs() {
        UiUtils.logDebug(TAG, "removeAllTVs");
        if (tabContainer != null) {
            tabContainer.removeAllViews();
        }
    }

    /**
     * Gives the home label the active color; onClick calls this when home is tapped.
     */
    void setHomeNormalColor() {
        if (homeView != null) homeView.setTextColor(activeColor);
    }

    /**
     * Gives the home label the normal color.
     */
    void setHomeActiveColor() {
        if (homeView != null) homeView.setTextColor(normalColor);
    }

    /**
     * A home tap clears the tabs, recolors home and tells the listener. Any other view's id goes
     * to the listener as the tab index.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.tv_home_explorer) {
                removeAllTabs();
                setHomeNormalColor();
                if (listener != null) listener.onHomeSelected();
            } else {
                highlightTab(id);
                if (listener != null) listener.onTabSelected(id);
            }
        }
    }

    public interface PathTabListener {
        void onHomeSelected();

        void onTabSelected(int index);
    }

}
