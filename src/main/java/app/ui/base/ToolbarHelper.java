/*
 * Manages the activity's toolbar, which uses its own title TextView instead of the action bar
 * title. It finds the toolbar and title views in the inflated layout and forwards title taps,
 * title long presses and the home item to a listener. updateTitle resolves the name to show,
 * stores the full text, and displays a version cut to 15 characters. release drops its references,
 * after which view updates and callbacks do nothing.
 */
package app.ui.base;

import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.preferences.FileNames;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

public class ToolbarHelper implements
        View.OnClickListener, View.OnLongClickListener {

    private final String tag = ToolbarHelper.class.getSimpleName();

    /**
     * Not final because release clears it. After that, truncateTitle adds no suffix.
     */
    private AppCompatActivity activity;
    private final boolean homeEnabled;
    private final int titleResId;

    private Toolbar toolbar;
    private ActionBar actionBar;
    private TextView titleView;

    private ToolbarListener listener;

    /**
     * Holds the full resolved title, or the value set through setTitleValue. The view may show a
     * shorter version.
     */
    private String titleText = "";
    /**
     * Set by resolveTitle each time updateTitle runs.
     */
    private boolean temporalTitle;

    public interface ToolbarListener {

        void onTitleLongClick();

        void onTitleClick();

        void onHomeClick();
    }

    ToolbarHelper(AppCompatActivity activity, boolean homeEnabled, int titleResId,
                  ToolbarListener listener) {

        this.activity = activity;
        this.homeEnabled = homeEnabled;
        this.titleResId = titleResId;
        this.listener = listener;
    }

    // ==========================================
    // INITIALIZATION
    // ==========================================

    void initToolbar() {

        // The layout must contain R.id.toolbar for it to become the support action bar. Without
        // it, any action bar the theme already supplies is used.
        toolbar = activity.findViewById(R.id.toolbar);

        if (toolbar != null)
            activity.setSupportActionBar(toolbar);

        actionBar = activity.getSupportActionBar();
        // The built-in title is hidden because the tv_title_toolbar view shows it.
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        setHomeButtonEnabled(homeEnabled);

        titleView = activity.findViewById(R.id.tv_title_toolbar);
        if (titleView != null) {
            titleView.setOnClickListener(this);
            titleView.setOnLongClickListener(this);
        }

        // A title resource of 0 leaves the layout's own text in the title view.
        if (titleResId != 0)
            setTitleRes(titleResId);
    }

    /**
     * Only the view, listener and activity are dropped. The toolbar and action bar references
     * remain.
     */
    void release() {
        titleView = null;
        listener = null;
        activity = null;
    }

    // ==========================================
    // TITLE LOGIC
    // ==========================================

    void updateTitle(String name, String fileName) {

        // The untruncated title is stored first, so getTitle returns the full text.
        String title = resolveTitle(name, fileName);
        titleText = title;

        title = truncateTitle(title);

        setTitleText(title);
    }

    private String resolveTitle(String name, String fileName) {

        String title = name;

        // When the cleaned name equals the temporal marker, the flag is set. The cleaned file name
        // is then shown if one is given, otherwise the name itself.
        if ("vttv_view_temporal".equals(FileNames.getCleanName(name))) {
            temporalTitle = true;
            if (fileName != null && fileName.length() > 0) {
                title = FileNames.getCleanName(fileName);
            }
        } else {
            temporalTitle = false;
        }

        return title;
    }

    private String truncateTitle(String title) {

        // A title longer than 15 characters is cut to its first 15 and the string resource is
        // appended to it. A title of 15 characters or fewer passes through unchanged. Any failure
        // is logged and the cut text is kept.
        if (title != null && title.length() > 15) {
            try {
                title = title.substring(0, 15);

                if (activity != null) {
                    Resources res = activity.getResources();
                    if (res != null) {
                        title += res.getString(R.string.puntos_suspensivos);
                    }
                }

            } catch (Exception e) {
                UiUtils.logError(tag,"ko " + e);
            }
        }

        return title;
    }

    // ==========================================
    // EXPOSED API
    // ==========================================

    void setTitleText(String title) {
        if (titleView != null) {
            try {
                titleView.setText(title);
            } catch (Exception e) {
                UiUtils.logError(tag,"ko " + e);
            }
        }
    }

    /**
     * Unlike setTitleText, this does not change the stored titleText.
     */
    void setTitleRes(int resId) {
        if (titleView != null)
            titleView.setText(resId);
    }

    public String getTitle() {
        return (titleText != null) ? titleText : "";
    }

    void setHomeButtonEnabled(boolean enabled) {
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The home item counts as handled even when no listener is attached, so the framework does not
     * act on it.
     */
    boolean onHomeItemSelected(MenuItem item) {

        if (item != null && item.getItemId() == android.R.id.home) {
            if (listener != null)
                listener.onHomeClick();
            return true;
        }

        return false;
    }

    boolean isTemporalTitle(){
        return temporalTitle;
    }

    // ==========================================
    // CLICK HANDLING
    // ==========================================

    @Override
    public void onClick(View v) {

        if (v != null && v.getId() == R.id.tv_title_toolbar) {
            if (listener != null)
                listener.onTitleClick();
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Returning true for the title view marks the long press as handled.
        if (v != null && v.getId() == R.id.tv_title_toolbar) {
            if (listener != null)
                listener.onTitleLongClick();
            return true;
        }

        return false;
    }

    /**
     * Changes only the stored title, not the displayed text.
     */
    public void setTitleValue(String title) {
        this.titleText = title;
    }
}
