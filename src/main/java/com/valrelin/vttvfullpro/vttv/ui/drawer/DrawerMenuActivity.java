/*
 * An abstract activity layer on top of FileActivity that wires a navigation drawer and a top-right
 * options menu, turning each selection into a call on a subclass hook or a local action. After the
 * content view is set, setupDrawer finds the drawer layout and navigation view, attaches the
 * toggle and inflates the drawer menu. onCreateOptionsMenu later inflates the options menu, caches
 * its items in fields, applies the default action-bar layout and builds the search controller.
 * Subclasses switch modes through the apply…Visibility and show…Actions methods, which work on
 * those cached items, so they only take effect after onCreateOptionsMenu has run. Checkable items
 * flip their own state and write it to prefs.
 */
package com.valrelin.vttvfullpro.vttv.ui.drawer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.keyboard.elements.ShowElementsFragment;
import common.base.app.core.features.keyboard.KeyboardOrderDialog;
import app.preferences.UiUtils;
import app.ui.file.FileActivity;
import app.reader.intent.SearchMenuController;

import com.google.android.material.navigation.NavigationView;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;

/**
 * The lint suppression covers the items that showVttvActions and showTvPlusActions pin with
 * SHOW_AS_ACTION_ALWAYS.
 */
@SuppressLint("AlwaysShowAction")
public abstract class DrawerMenuActivity extends FileActivity implements
        NavigationView.OnNavigationItemSelectedListener, SearchMenuController.SearchListener {

    //UI -----------------------------------------------------------------------------------------

    private DrawerLayout drawerLayout;
    /**
     * Holds the last drawer item picked. The toggle's onDrawerClosed unchecks it, so no drawer
     * entry stays highlighted after the drawer shuts.
     */
    private MenuItem selectedNavItem;

    // General

    private MenuItem keyboardItem;
    /**
     * bindMenuItems fills these fields each time the options menu is created. findItem returns
     * null for an id the inflated menu lacks, which is why every use checks for null.
     */
    private MenuItem saveTextItem;
    private MenuItem openFileItem;
    private MenuItem getContentItem;
    private MenuItem showElementsInKeyboardItem;
    private MenuItem playOnChangePositionItem;
    private MenuItem infoItem;

    // vttv

    private MenuItem grabadoraItem;
    private MenuItem removeBracketsItem;
    private MenuItem safItem;

    //--------------------------------------------------------------------------------------------

    protected boolean drawerFlag = false;
    /**
     * This stays null when the layout has no drawer or toolbarHelper is null; lockDrawer and
     * unlockDrawer then only change the lock mode and the home button.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * A new controller is created on every onCreateOptionsMenu, so it always refers to the current
     * menu. It is null until the first menu is built, and the mode methods guard against that.
     */
    private SearchMenuController optionsMenuHelper;


    /**
     * Maps a drawer item id to its handler, and ids not listed do nothing. The local handlers for
     * exit, tv plus and vttv grabadora each call stopSession and then finish this activity, while
     * most other cases go to abstract hooks.
     */
    private void dispatchNavItem(int itemId) {
        switch (itemId) {
            case R.id.nav_item_info:
                onInfoSelected();
                break;
            case R.id.nav_item_grabadora:
                onGrabadoraSelected();
                break;
            case R.id.nav_item_preferences:
                onPreferencesSelected();
                break;
            case R.id.nav_item_open_web:
                onOpenWebSelected();
                break;
            case R.id.nav_item_about:
                onAboutSelected();
                break;
            case R.id.nav_item_share_text:
                onShareTextSelected();
                break;
            case R.id.nav_item_share_voice:
                onShareVoiceSelected();
                break;
            case R.id.nav_item_print:
                onPrintSelected();
                break;
            case R.id.nav_item_save_voice:
                onSaveVoiceSelected();
                break;
            case R.id.nav_item_add_to_calendar:
                onAddToCalendar();
                break;
            case R.id.nav_item_info_off_line:
                onInfoOffLineSelected();
                break;
            case R.id.nav_item_exit:
                exitApp();
                break;
            case R.id.nav_item_vttv:
                onVttvSelected();
                break;
            case R.id.nav_item_tv_plus:
                openTvPlus();
                break;
            case R.id.nav_item_vttv_grabadora:
                openVttvGrabadora();
                break;
            case R.id.nav_item_tv_plus_text_info:
                showTvPlusInfo();
                break;
            case R.id.nav_item_versions:
                showVersions();
                break;
        }
    }

    // Init ---------------------------------------------------------------------------------------

    private void initOptionsMenuHelper(final Menu menu) {
        // This activity is passed as the SearchListener, so collapse and submit events come back
        // to onSearchCollapsed and onQuerySubmitted.
        optionsMenuHelper = new SearchMenuController(activity, appContext, menu, this);
        optionsMenuHelper.initSearchItem();
    }

    // UI -----------------------------------------------------------------------------------------

    @Override
    protected void afterSetContentView(final Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);
        // setupDrawer looks views up with findViewById, so it has to run after the superclass has
        // set the layout.
        setupDrawer();
    }

    /**
     * Protected so subclasses can extend the binding. Besides caching items, it restores both
     * checkboxes from their backing state, because a rebuilt menu starts from the XML defaults.
     */
    protected void bindMenuItems(final Menu menu) {
        // General
        keyboardItem = menu.findItem(R.id.menu_item_keyboard);
        saveTextItem = menu.findItem(R.id.menu_item_save_text);
        openFileItem = menu.findItem(R.id.menu_item_open_file);
        getContentItem = menu.findItem(R.id.menu_item_get_content);
        showElementsInKeyboardItem = menu.findItem(R.id.menu_item_show_elements_in_keyboard);
        playOnChangePositionItem = menu.findItem(R.id.menu_item_play_on_change_position);
        // The menu is rebuilt on every invalidate, so the checkbox is restored from speakTtsOnChangePosition,
        // which the toggle below keeps in step.
        if (playOnChangePositionItem != null) {
            playOnChangePositionItem.setChecked(speakTtsOnChangePosition);
        }
        infoItem = menu.findItem(R.id.menu_item_info);
        //vttv
        grabadoraItem = menu.findItem(R.id.menu_item_grabadora);
        removeBracketsItem = menu.findItem(R.id.menu_item_remove_brackets);
        safItem = menu.findItem(R.id.menu_item_saf);
        if (safItem != null) {
            // isSafChecked returns false unless a subclass overrides it, so by default the item
            // comes up unchecked.
            safItem.setChecked(isSafChecked());
        }
    }

    /**
     * Returns true when it handled the item, and false for null or unknown ids so that
     * onOptionsItemSelected passes them on to the superclass. Checkable options items are not
     * toggled automatically by Android, so each checkable case flips its own state.
     */
    private boolean handleMenuItem(final MenuItem item) {
        if (item == null) return false;
        switch (item.getItemId()) {
            // General
            case R.id.menu_item_edit:
                onEditSelected();
                return true;
            case R.id.menu_item_open_file:
                onOpenFileSelected();
                return true;
            case R.id.menu_item_get_content:
                onGetContentSelected();
                return true;
            case R.id.menu_item_keyboard:
                onKeyboardSelected();
                return true;
            case R.id.menu_item_grabadora:
                onGrabadoraSelected();
                return true;
            case R.id.menu_item_remove_brackets:
                onRemoveBracketsSelected();
                return true;
            case R.id.menu_item_saf:
                // Flips the item, stores the new value when prefs exists, then tells the subclass.
                // For example, an unchecked item becomes checked, which calls
                // setSafVisibility(true) and then onSafChanged(true).
                item.setChecked(!item.isChecked());
                boolean isSafChecked = item.isChecked();
                if (prefs != null) {
                    prefs.setSafVisibility(isSafChecked);
                }
                onSafChanged(isSafChecked);
                return true;
            case R.id.menu_item_save_text:
                saveText();
                return true;
            case R.id.menu_item_show_elements_in_keyboard:
                // Both dialogs take an AppCompatActivity, so activity must be one here or the cast
                // throws.
                KeyboardOrderDialog.show((AppCompatActivity) activity);
                return true;
            case R.id.menu_item_show_elements_in_ui:
                ShowElementsFragment.show((AppCompatActivity) activity);
                return true;
            case R.id.menu_item_play_on_change_position:
                item.setChecked(!item.isChecked());
                prefs.setSpeakTtsOnChangePosition(item.isChecked());
                // speakTtsOnChangePosition mirrors the checkbox so that a rebuilt menu shows the same state.
                speakTtsOnChangePosition = item.isChecked();
                return true;
            // These two checkboxes only persist their new state. With no prefs the checkbox still
            // flips but nothing is saved.
            case R.id.menu_item_juntando_lineas_pdf_html_epub:
                item.setChecked(!item.isChecked());
                if (prefs != null) {
                    prefs.setJuntandoLineasPdfHtmlEpub(item.isChecked());
                }
                return true;
            case R.id.menu_item_juntando_lineas_txt:
                item.setChecked(!item.isChecked());
                if (prefs != null) {
                    prefs.setJuntandoLineas(item.isChecked());
                }
                return true;
            case R.id.menu_item_save_pdf_as_txt:
                onSavePdfAsTxtSelected();
                return true;
            case R.id.menu_item_et_or_pager:
                item.setChecked(!item.isChecked());
                // showDeleteResult is empty in this class, so the new checked state only has an
                // effect in subclasses that override it.
                boolean etOrPagerIsActiveAfterClick = item.isChecked();
                showDeleteResult(etOrPagerIsActiveAfterClick);
                return true;
            case R.id.menu_item_save_text_edited:
                onSaveTextEditedSelected();
                return true;
            case R.id.menu_item_save_in_same_file:
                item.setChecked(!item.isChecked());
                // Stores the new state first, then shows the matching snackbar.
                prefs.setSaveInSameFile(item.isChecked());
                showSaveInSameFileMessage(item.isChecked());
                return true;
            case R.id.menu_item_info:
                onMenuInfoSelected();
                return true;
            case R.id.menu_item_item_vttv:
                onVttvSelected();
                return true;
            default:
                // Forward other item selections
                return false;
        }
    }

    protected void showSaveInSameFileMessage(final boolean isChecked) {
        // When checked, the message is the save_in_same_file string, a space, then the activated
        // string. When unchecked, showSnack gets an empty string.
        final String info = isChecked ? resources.getString(R.string.save_in_same_file) + " "
                + resources.getString(R.string.activated) : "";
        showSnack(info);
    }

    /**
     * Closes the start drawer without checking its state, unlike closeDrawerIfOpen.
     */
    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle needs both the drawer and the toolbar. If either is missing, only the
        // navigation view part below runs.
        if (drawerLayout != null && toolbarHelper != null) {
            drawerToggle = new ActionBarDrawerToggle(
                    activity, drawerLayout, toolbarHelper.getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    // Opening the drawer hides the soft keyboard so it does not cover the drawer
                    // entries.
                    UiUtils.hideKeyboard(activity);
                }

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    if (selectedNavItem != null)
                        selectedNavItem.setChecked(false);
                }
            };
            if (drawerToggle != null) {
                //Set the drawer toggle as the DrawerListener
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    drawerLayout.setDrawerListener(drawerToggle);
                } else {
                    drawerLayout.addDrawerListener(drawerToggle);
                }

                // Matches the toggle's indicator to the drawer's current open or closed state.
                drawerToggle.syncState();
            }
        }
        NavigationView navigationView = findViewById(R.id.navigation_view);
        if (navigationView != null) {
            // The listener is set before inflating, so items are routed to
            // onNavigationItemSelected as soon as the menu exists.
            navigationView.setNavigationItemSelectedListener(this);
            try {
                // An inflate failure is logged and swallowed, and the drawer keeps whatever menu
                // it already had.
                navigationView.inflateMenu(R.menu.menu_drawer);
            } catch (Exception e) {
                logError("Error, e " + e);
            }

            if (navigationView.getMenu() != null) {
                MenuItem openWebItem = navigationView.getMenu().findItem(R.id.nav_item_open_web);
                // The open-web entry is made visible each time the drawer is set up.
                if (openWebItem != null) openWebItem.setVisible(true);
            }
        }

    }

    private void onVttvSelected() {
        // Reached from both the drawer and the options menu, and both go to exitToMain.
        exitToMain();
    }

    private void exitApp() {
        // Ends the session, then finishes only this activity.
        stopSession();
        this.finish();
    }

    private void openVttvGrabadora() {
        // Follows the same steps as openTvPlus: end the session, start the other screen as a new
        // task, then finish this activity.
        stopSession();
        GrabVttvActivity.launchNewTask(activity);
        this.finish();
    }

    private void showTvPlusInfo() {
        // When resourceHelper is null, the dialog opens with an empty body.
        showTextTitled(R.string.info_text_to_voice_plus, resourceHelper != null ? resourceHelper.pagerHelp() : "");
    }

    private void showVersions() {
        showTextTitled(R.string.versions, resourceHelper != null ?  resourceHelper.otherVersionsMessage() : "");
    }

    protected abstract void onInfoOffLineSelected();

    protected abstract void onAddToCalendar();

    private void openTvPlus() {
        stopSession();
        TvPlusActivity.launchNewTask(activity);
        this.finish();
    }

    protected abstract void onPreferencesSelected();

    protected abstract void onInfoSelected();

    protected abstract void onGrabadoraSelected();

    protected abstract void onOpenWebSelected();

    protected abstract void onAboutSelected();

    protected abstract void onShareTextSelected();

    protected abstract void onShareVoiceSelected();

    protected abstract void onPrintSelected();

    protected abstract void onSaveVoiceSelected();

    @Override
    public void onSearchCollapsed() {
        // Invalidating reruns onCreateOptionsMenu, which rebinds every item, restores the
        // checkboxes and builds a fresh search controller.
        invalidateOptionsMenu();
    }

    protected abstract void onOpenFileSelected();

    protected abstract void onGetContentSelected();

    protected abstract void onKeyboardSelected();

    private void showVttvActions() {
        // Pins the keyboard and save-text items to the action bar. This is the default layout that
        // setupMenuItems applies.
        log("setMenuItemsShowAsActionVttv");
        if (keyboardItem != null)
            keyboardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (saveTextItem != null)
            saveTextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * A hook run right after binding. Subclasses can override it to choose another action layout.
     */
    protected void setupMenuItems() {
        showVttvActions();
    }

    protected abstract void onMenuInfoSelected();

    protected abstract void onEditSelected();

    /**
     * Empty by default, so the remove-brackets item does nothing unless a subclass overrides this.
     */
    protected void onRemoveBracketsSelected() {
    }

    protected void showDeleteResult(boolean etOrPagerIsActive) {
    }

    // Saf_tt -------------------------------------------------------------------------------------

    protected boolean isSafChecked() {
        // Default used by bindMenuItems to seed the checkbox.
        return false;
    }

    protected abstract void onSafChanged(boolean isChecked);

    protected abstract void onSavePdfAsTxtSelected();

    protected abstract void onSaveTextEditedSelected();

    // menus --------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        log("onCreateOptionsMenu DrawerMenuActivity");
        // The order matters: items are bound before setupMenuItems reads them. Returning true
        // tells Android to show the menu.
        getMenuInflater().inflate(R.menu.menu_top_right, menu);
        bindMenuItems(menu);
        setupMenuItems();
        initOptionsMenuHelper(menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the overflow hides the keyboard and closes the drawer, so the drawer and the
        // menu never show together.
        if (menu != null) {
            UiUtils.hideKeyboard(activity);
            closeDrawerIfOpen();
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item is stored before the drawer closes, so onDrawerClosed can uncheck it once the
        // close finishes.
        selectedNavItem = item;
        // handle item selection
        closeDrawer();
        dispatchNavItem(item.getItemId());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The short-circuit means the superclass only sees items that handleMenuItem did not
        // consume.
        return handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    // Search
    @Override
    public void onQuerySubmitted(String newQuery) {
        // The submitted query text is passed unchanged to the subclass's displayMessage.
        displayMessage(newQuery);
    }

    // Modes & UI visibilities --------------------------------------------------------------------

    protected abstract void displayMessage(String message);

    /**
     * Undoes lockDrawer: unlocks the drawer, shows the hamburger indicator again and clears the
     * toolbar click listener so the toggle handles that button once more.
     */
    void unlockDrawer() {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setHomeButtonEnabled(false);
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener((View.OnClickListener) null);
        }
    }

    /**
     * Locks the drawer closed and swaps the hamburger for the home button. With the indicator
     * disabled, the toggle sends toolbar navigation clicks to the listener set below, which calls
     * goBack.
     */
    void lockDrawer() {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(false);

        setHomeButtonEnabled(true);
        if (drawerToggle != null) {
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    /**
     * Only changes the checkbox; prefs are not written and onSafChanged is not called.
     */
    void setSafChecked(boolean checked) {
        if (safItem != null) safItem.setChecked(checked);
    }

    protected void closeDrawerIfOpen() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
    }

    protected void setInfoTitle(int infoTitle) {
        // This has no effect before the menu exists, and the mode methods below overwrite this
        // title.
        if (infoItem != null) infoItem.setTitle(infoTitle);
    }

    //modes

    protected void showTvPlusActions() {
        // Pins open-file to the action bar and shows the search item. showTvPlusEditActions
        // differs only in hiding search.
        log("setMenuItemsShowAsActionTvPlus");
        if (openFileItem != null)
            openFileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (optionsMenuHelper != null) optionsMenuHelper.setSearchItemVisible(true);
    }

    protected void showTvPlusEditActions() {
        log("setMenuItemsShowAsActionTvPlusEdit");
        if (openFileItem != null)
            openFileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (optionsMenuHelper != null) optionsMenuHelper.setSearchItemVisible(false);
    }

    /**
     * Unlike the edit and show-all variants, this does not touch the search item, so search
     * visibility keeps whatever an earlier call set.
     */
    protected void applyTvPlusMenuVisibility() {
        if (keyboardItem != null) keyboardItem.setVisible(false);
        if (grabadoraItem != null) grabadoraItem.setVisible(false);
        if (saveTextItem != null) saveTextItem.setVisible(false);
        if (openFileItem != null) openFileItem.setVisible(true);
        if (getContentItem != null) getContentItem.setVisible(true);
        if (showElementsInKeyboardItem != null) showElementsInKeyboardItem.setVisible(false);
        if (infoItem != null) infoItem.setTitle(R.string.info_tv_plus);
        if (playOnChangePositionItem != null) playOnChangePositionItem.setVisible(true);
        if (removeBracketsItem != null) removeBracketsItem.setVisible(false);
        if (safItem != null) safItem.setVisible(false);
    }

    /**
     * Edit mode shows the keyboard and keyboard-elements items and hides the file, save and search
     * items.
     */
    protected void applyEditMenuVisibility() {
        if (keyboardItem != null) keyboardItem.setVisible(true);
        if (grabadoraItem != null) grabadoraItem.setVisible(false);
        if (saveTextItem != null) saveTextItem.setVisible(false);
        if (openFileItem != null) openFileItem.setVisible(false);
        if (getContentItem != null) getContentItem.setVisible(false);
        if (showElementsInKeyboardItem != null) showElementsInKeyboardItem.setVisible(true);
        if (infoItem != null) infoItem.setTitle(R.string.info_edit);
        if (playOnChangePositionItem != null) playOnChangePositionItem.setVisible(false);
        if (removeBracketsItem != null) removeBracketsItem.setVisible(false);
        if (safItem != null) safItem.setVisible(false);
        if (optionsMenuHelper != null) optionsMenuHelper.setSearchItemVisible(false);
    }

    /**
     * This also leaves search visibility unchanged. It is the only mode method that shows
     * remove-brackets while hiding grabadora and open-file.
     */
    protected void applyAudioTextMenuVisibility() {
        if (keyboardItem != null) keyboardItem.setVisible(true);
        if (grabadoraItem != null) grabadoraItem.setVisible(false);
        if (saveTextItem != null) saveTextItem.setVisible(true);
        if (openFileItem != null) openFileItem.setVisible(false);
        if (getContentItem != null) getContentItem.setVisible(false);
        if (showElementsInKeyboardItem != null) showElementsInKeyboardItem.setVisible(true);
        if (infoItem != null) infoItem.setTitle(R.string.info_audio_text);
        if (playOnChangePositionItem != null) playOnChangePositionItem.setVisible(false);
        if (removeBracketsItem != null) removeBracketsItem.setVisible(true);
        if (safItem != null) safItem.setVisible(false);
    }

    protected void applyBracketsMenuVisibility() {
        // showAllMenuItems hides remove-brackets, so it must run first and the item is shown again
        // afterwards.
        showAllMenuItems();
        if (removeBracketsItem != null) removeBracketsItem.setVisible(true);
    }

    /**
     * Shows every cached item except remove-brackets, resets the info title and makes search
     * visible.
     */
    protected void showAllMenuItems() {
        if (keyboardItem != null) keyboardItem.setVisible(true);
        if (grabadoraItem != null) grabadoraItem.setVisible(true);
        if (saveTextItem != null) saveTextItem.setVisible(true);
        if (openFileItem != null) openFileItem.setVisible(true);
        if (getContentItem != null) getContentItem.setVisible(true);
        if (showElementsInKeyboardItem != null) showElementsInKeyboardItem.setVisible(true);
        if (infoItem != null) infoItem.setTitle(R.string.info_n_main_n_screen);
        if (playOnChangePositionItem != null) playOnChangePositionItem.setVisible(true);
        if (removeBracketsItem != null) removeBracketsItem.setVisible(false);
        if (safItem != null) safItem.setVisible(true);
        if (optionsMenuHelper != null) optionsMenuHelper.setSearchItemVisible(true);
    }

}
