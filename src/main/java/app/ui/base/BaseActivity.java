/*
 * Base screen for the app's activities. onCreate runs a fixed sequence: it captures the intent and
 * context, lets a subclass claim the launch intent, then loads preferences, applies the theme and
 * orientation, builds the message helpers, inflates the layout and finally wires the toolbar.
 * Subclasses plug in through the abstract layout and toolbar getters and the empty hook methods.
 * Its wrappers around the toolbar and message helpers check for null, so calls made before setup
 * or after onDestroy do nothing.
 */
package app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.preferences.AlertHelper;
import app.preferences.AppPreferences;
import app.preferences.ThemeColors;
import app.preferences.UiUtils;
import app.voice.ui.MessageProvider;

public abstract class BaseActivity extends AppCompatActivity implements
        ToolbarHelper.ToolbarListener {

    /**
     * Simple name of the runtime subclass, not of BaseActivity, so error logs name the concrete
     * screen.
     */
    protected final String tag = getClass().getSimpleName();

    /**
     * Set from preferences in initPrefsFlags and read in beforeSetContentView, so it only takes
     * effect once that order has run.
     */
    protected boolean keepScreenOn;
    /**
     * Both are overwritten in initPrefs; these defaults only matter if the theme is resolved
     * before preferences load.
     */
    protected boolean darkTheme = false;
    protected String themeName = "0";

    /**
     * These four are assigned at the start of onCreate, before any intent handler runs, and are
     * null until then.
     */
    protected Intent intent;
    protected Activity activity;
    protected Context appContext;
    protected Resources resources;

    /**
     * Built in afterSetContentView and cleared in onDestroy; it is null while an intent handler or
     * the layout is still being set up.
     */
    protected ToolbarHelper toolbarHelper;

    private AlertHelper messageHelper;
    protected MessageProvider resourceHelper;
    protected AppPreferences prefs;
    protected ThemeColors themeHelper;

    // ================================
    // TEMPLATE METHODS
    // ================================

    protected abstract int getLayoutResId();

    /**
     * Read once, when the toolbar helper is built after the layout is inflated.
     */
    protected abstract boolean showHomeButton();

    /**
     * A value of 0 tells the toolbar helper not to set a title, so the layout's own text stays.
     */
    protected abstract int getToolbarTitleResId();

    /**
     * Returns an empty string, not null, when preferences have not loaded, so callers can pass the
     * result straight on.
     */
    protected String getCurrentFileName() {
        return prefs != null ? prefs.getRealFileNameWithExtension() : "";
    }

    /**
     * Resolves the style from the dark flag and theme name read in initPrefs; it does nothing if
     * the theme helper was not built.
     */
    private void applyTheme() {
        if (themeHelper != null) {
            int themeResId = themeHelper.getThemeResId(darkTheme, themeName);
            setTheme(themeResId);
        }
    }

    // ================================
    // LIFECYCLE
    // ================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        logEvent("MASTER onCreate");

        /************
         * PREPARING
         */
        this.intent = getIntent();
        this.activity = this;
        this.appContext = getApplicationContext();
        this.resources = getResources();

        // a subclass that fully handles the launch intent stops here
        if (handleShareIntent(activity, intent))
            return;

        // The three handlers are checked in order: share, then generic, then view. The first that
        // returns true ends onCreate, so no preferences, theme, helpers or layout are set up.
        if (handleIntent(activity, intent))
            return;

        if (handleViewIntent(activity, intent))
            return;

        // This must come before initTheme and initPrefsFlags, since both read the prefs object it
        // builds.
        initPrefsHelper();

        if (prefs != null) {
            prefs.applyOrientation(activity);
        }

        // The theme is applied before setContentView, so the layout inflates with the chosen
        // style.
        initTheme();

        // Method used to initialize member flags from preferences
        initPrefsFlags();

        // The helpers are built from the activity and resources captured above, so this step
        // cannot run earlier.
        initHelpers();

        // This step reads keepScreenOn, which initPrefsFlags has just filled in.
        beforeSetContentView();

        // If inflation fails, the error is logged and the activity is asked to finish.
        try {
            setContentView(getLayoutResId());
        } catch (Exception e) {
            logError("ko " + e);
            finish();
        }

        // The toolbar lookup needs the inflated views, so this must follow setContentView.
        afterSetContentView(savedInstanceState);
    }

    /**
     * The toolbar helper drops its references before the framework tears down the activity.
     */
    @Override
    protected void onDestroy() {
        if (toolbarHelper != null) {
            toolbarHelper.release();
        }
        toolbarHelper = null;
        messageHelper = null;
        super.onDestroy();
    }

    /**
     * The home/up item is passed to the toolbar helper, which calls onHomeClick and then goBack.
     * Any other item goes to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (toolbarHelper != null && toolbarHelper.onHomeItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    // ================================
    // INIT
    // ================================

    protected void beforeSetContentView() {

        log("MASTER beforeSetMyContentView");

        if (keepScreenOn) {
            keepScreenOn();
        }
    }

    /**
     * The toolbar is wired before onContentReady runs, so a subclass override can already change
     * the title or the home button.
     */
    protected void afterSetContentView(Bundle savedInstanceState) {

        log("MASTER afterSetMyContentView");

        initToolbarHelper();
        prepareExtras();
        onContentReady();
    }

    protected void onContentReady() {
    }

    private void prepareExtras() {
    }

    /**
     * The default handlers return false, which lets onCreate continue to normal setup.
     */
    protected boolean handleIntent(Activity activity, Intent intent) {
        return false;
    }

    protected boolean handleViewIntent(Activity activity, Intent intent) {
        return false;
    }

    protected boolean handleShareIntent(Activity activity, Intent intent) {
        return false;
    }

    // ================================
    // UI
    // ================================

    public void keepScreenOn() {
        log("setFlagScreenOn");
        // Failures to set the window flag are logged, not thrown. With no window, nothing happens.
        Window window = getWindow();
        if (window != null) {
            try {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
    }

    /**
     * Undoes keepScreenOn with the same null and exception handling.
     */
    protected void clearKeepScreenOn() {
        log("setFlagScreenOff");
        Window window = getWindow();
        if (window != null) {
            try {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
    }

    protected void setHomeButtonEnabled(boolean enabled) {
        if (toolbarHelper != null)
            toolbarHelper.setHomeButtonEnabled(enabled);
    }

    protected void setToolbarTitleRes(int resId) {
        if (toolbarHelper != null)
            toolbarHelper.setTitleRes(resId);
    }

    /**
     * Returns the stored full title, which is not truncated the way the displayed text may be. It
     * returns an empty string before the toolbar exists.
     */
    public String getFileNameFromSource() {
        if (toolbarHelper != null)
            return toolbarHelper.getTitle();
        return "";
    }

    public void showMessageRes(int resId) {
        if (messageHelper != null)
            messageHelper.showToast(resId);
    }

    public void showInfo(String title, String message) {
        if (messageHelper != null)
            messageHelper.showMessageDialog(title, message);
    }

    public void showMessage2(String message) {
        if (messageHelper != null)
            messageHelper.showToast(message);
    }

    public void showMessageFor(int title, int message) {
        if (messageHelper != null)
            messageHelper.showResourceDialog(title, message);
    }

    public void showTextTitled(int titleId, String textContent) {
        if (messageHelper != null)
            messageHelper.showTitledDialog(titleId, textContent);
    }

    /**
     * Unlike showMessage2, this uses the helper's on-UI-thread toast.
     */
    public void onTextSaved(String fileName) {
        if (messageHelper != null)
            messageHelper.showToastOnUiThread(fileName);
    }

    protected void showTabTitle(String title) {
        if (toolbarHelper != null)
            toolbarHelper.setTitleText(title);
    }

    /**
     * The toolbar helper uses the current file name from preferences as the fallback title when
     * the name is the temporal marker.
     */
    public void onNameChanged(String name) {
        if (toolbarHelper != null) {
            toolbarHelper.updateTitle(name, getCurrentFileName());
        }
    }

    /**
     * This only changes the button in the dark theme, using the theme helper's state-list
     * background. API 16 and above use setBackground; older versions use setBackgroundDrawable.
     */
    public void styleButton(Button button) {

        if (darkTheme && themeHelper != null) {
            StateListDrawable d = themeHelper.getButtonBackground(appContext, true);

            if (button != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    button.setBackground(d);
                else
                    button.setBackgroundDrawable(d);
            }
        }
    }

    /**
     * Same dark-theme background rule as styleButton, applied to an image button.
     */
    public void onImageButtonStateChanged(ImageButton button) {

        if (darkTheme && themeHelper != null) {
            StateListDrawable d = themeHelper.getButtonBackground(appContext, true);

            if (button != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    button.setBackground(d);
                else
                    button.setBackgroundDrawable(d);
            }
        }
    }

    /**
     * The window resizes around the soft keyboard; setSoftInputPan below pans the window instead.
     */
    protected void setSoftInputResize() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    protected void setSoftInputPan() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    // ================================
    // Helpers
    // ================================

    /**
     * Initializes the object AppPreferences and sets some variables values
     */
    protected void initPrefsHelper() {
        initPrefs();
    }

    /**
     * Called from onCreate after initPrefsHelper, so prefs is normally set. Subclasses extend it
     * to read more flags.
     */
    protected void initPrefsFlags() {
        log("MASTER initVariablesPrefsHelp");
        if (prefs != null) {
            keepScreenOn = prefs.isKeepScreenOn();
        }
    }

    /**
     * Any earlier prefs object is dropped and a new one is built. The dark flag and theme name it
     * reads here feed applyTheme.
     */
    protected void initPrefs() {
        if (prefs != null)
            prefs = null;

        prefs = new AppPreferences(getApplicationContext(), getResources());
        darkTheme = prefs.isThemeDark();
        themeName = prefs.getColorPrimaryIndexPref();
    }

    /**
     * A new ThemeColors is built on each call, bound to this activity.
     */
    private void initThemeHelper() {
        if (themeHelper != null) {
            themeHelper = null;
        }
        themeHelper = new ThemeColors(this);
    }

    /**
     * Builds the message and alert helpers again, for screens that set up before onCreate does.
     */
    protected void initResourceHelper() {
        initHelpers();
    }

    /**
     * The resource helper wraps the captured Resources. The alert helper gets both the activity
     * and the application context.
     */
    private void initHelpers() {

        log("MASTER initMyHelpers");

        if (resourceHelper != null) {
            resourceHelper = null;
        }
        resourceHelper = new MessageProvider(resources);

        messageHelper = new AlertHelper(activity, appContext);
    }

    /**
     * This activity is passed as the listener, so title and home taps come back through
     * onTitleClick, onTitleLongClick and onHomeClick.
     */
    private void initToolbarHelper() {

        toolbarHelper = new ToolbarHelper((AppCompatActivity) activity,
                showHomeButton(),
                getToolbarTitleResId(),
                this);

        if (toolbarHelper != null) {
            toolbarHelper.initToolbar();
        }
    }

    // ================================
    // PRIVATE / SHARED CONTROL METHODS
    // ================================

    protected void log(String message) {
    }

    /**
     * The logging hooks log, logError and logEvent write nothing here; output only appears if a
     * subclass overrides them.
     */
    protected void logError(String message) {
    }

    protected void logEvent(String message) {
    }

    /**
     * The helper has to exist before applyTheme, which skips silently when it is null.
     */
    protected void setupTheme() {
        initThemeHelper();

        applyTheme();
    }

    protected void initTheme() {
        setupTheme();
    }

    /**
     * Toolbar callbacks go to the overridable hooks. A home tap goes to goBack, which calls
     * onBackPressed by default.
     */
    @Override
    public void onTitleLongClick() {
        onTitleLongClickAction();
    }

    @Override
    public void onTitleClick() {
        onTitleClickAction();
    }

    @Override
    public void onHomeClick() {
        goBack();
    }

    protected void onTitleLongClickAction() {

    }

    protected void onTitleClickAction() {

    }

    protected void goBack() {
        onBackPressed();
    }

    /**
     * False until the toolbar exists. Otherwise it reflects the last updateTitle call.
     */
    protected boolean isTemporalTitle() {
        return toolbarHelper != null && toolbarHelper.isTemporalTitle();
    }
}
