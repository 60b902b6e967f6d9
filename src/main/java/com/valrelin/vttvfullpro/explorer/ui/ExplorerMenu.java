/*
 * Drives the explorer screen's options menu. setupMenu looks up the menu items once, syncs the two
 * checkable items from preferences, shows the first layout and attaches a search controller. After
 * that, showMenu and showMenuWithOperation choose a visibility layout from an integer category
 * (type) and an integer location (whereIsFileIn), and the private apply helpers toggle the cached
 * MenuItem fields. handleMenuItem turns taps into ExplorerMenuListener callbacks, or into local
 * actions such as the sort dialog and the two preference toggles. Every cached item is
 * null-checked, so an item missing from the menu, or any call before setupMenu, leaves that item
 * untouched.
 */
package com.valrelin.vttvfullpro.explorer.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.preferences.AppPreferences;
import app.preferences.UiUtils;
import app.reader.intent.SearchMenuController;
import app.ui.dialog.choice.SortDialogFragment;

import com.valrelin.vttvfullpro.R;

/** Handles menu configuration and events for the explorer screen. */
class ExplorerMenu implements SearchMenuController.SearchListener {

  private final String TAG = ExplorerMenu.class.getSimpleName();
  /**
   * Fixed at construction. When true, the up item follows the listener's location type and is sent
   * to the overflow or hidden in several layouts. When false, it stays visible.
   */
  private final boolean rootMode;
  /**
   * Filled by bindMenuItems from the menu passed to setupMenu. Each field stays null if the menu
   * has no item with that id.
   */
  private MenuItem backItem;
  private MenuItem upItem;
  private MenuItem sortItem;
  private MenuItem checkItem;
  private MenuItem createFolderItem;
  private MenuItem favoriteItem;
  private MenuItem openLastPathItem;
  private MenuItem copyWithSubItem;
  private MenuItem copyFileItem;
  private MenuItem copyContentItem;
  private MenuItem dialogPathsItem;
  private MenuItem playContinuousItem;
  private MenuItem infoItem;
  /**
   * Cleared by release. Later uses of the activity, the preferences and the listener check for
   * null, so those actions do nothing on a released instance.
   */
  private Activity activity;
  private Resources resources;
  private AppPreferences prefs;
  private ExplorerMenuListener listener;
  /**
   * Set by resetBackAndShow and cleared by clearBackState or showBackHideUp.
   */
  private boolean backPending;
  /**
   * These hold the checked state of the two checkable items. They are seeded from preferences here
   * and updated on each toggle.
   */
  private boolean openLastPath;
  private boolean playContinuous;
  private SearchMenuController menuBinder;

  ExplorerMenu(final Activity activity, final Resources resources, final AppPreferences prefs,
               final boolean rootMode, final ExplorerMenuListener listener) {
    backPending = false;
    openLastPath = false;
    playContinuous = false;
    this.activity = activity;
    this.resources = resources;
    this.prefs = prefs;
    this.rootMode = rootMode;
    this.listener = listener;
    // Without preferences, both flags keep their false defaults.
    if (this.prefs != null) {
      openLastPath = this.prefs.isOpenLastFolderRecycler();
      playContinuous = this.prefs.isPlayContinuous();
    }
  }

  /**
   * Drops the activity, resources, preferences, listener and search controller. The cached
   * MenuItem fields are kept, so later visibility calls still act on them, while listener
   * callbacks and the sort dialog are skipped.
   */
  public void release() {
    menuBinder = null;
    listener = null;
    prefs = null;
    resources = null;
    activity = null;
  }

  /**
   * Hides back, sort, dialog paths, play and the general item group. The up item is not simply
   * hidden; it follows updateUpItemVisibility.
   */
  void resetMenuState() {
    if (backItem != null) backItem.setVisible(false);

    updateUpItemVisibility();

    setMenuItemsVisibility(false);

    if (sortItem != null) sortItem.setVisible(false);
    if (dialogPathsItem != null) dialogPathsItem.setVisible(false);

    hidePlayItem();
  }

  /**
   * In root mode the listener's location type decides. A type of -1 (also used when no listener is
   * set) or 0 shows up, types 1 to 3 hide it, and any other value leaves it as it was. Outside
   * root mode, up is always shown.
   */
  private void updateUpItemVisibility() {
    if (upItem != null) {
      if (rootMode) {
        final int type = currentLocationType();
        if (type == -1 || type == 0) {
          upItem.setVisible(true);
        } else if (type == 1 || type == 2 || type == 3) {
          upItem.setVisible(false);
        }
      } else {
        upItem.setVisible(true);
      }
    }
  }

  /**
   * Asks Android to rebuild the options menu once the search view collapses. This is skipped after
   * release.
   */
  @Override
  public void onSearchCollapsed() {
    if (activity != null) activity.invalidateOptionsMenu();
  }

  /**
   * A submitted search query is passed to the listener as a new path through forwardPath.
   */
  @Override
  public void onQuerySubmitted(final String query) {
    forwardPath(query);
  }

  /**
   * Order matters: items must be bound before checked states are synced and a layout is applied,
   * because both steps read the cached fields. The first layout passes emptyTracker true, so at
   * location 1 or 3 the back item starts hidden.
   */
  void setupMenu(final Menu menu, int type, int whereIsFileIn) {
    bindMenuItems(menu);
    syncCheckedStates();
    showMenu(type, whereIsFileIn, true);
    initMenuBinder(menu);
  }

  /**
   * While a copy, move or delete runs, the category is ignored and a reduced layout based only on
   * location is shown. Otherwise this behaves like showMenu.
   */
  void showMenuWithOperation(final int type, final int whereIsFileIn,
                             final boolean emptyTracker,
                             final boolean isCopyOrMoveOrDelete) {
    UiUtils.logDebug(TAG, "showMenu " + type + " whereIsFileIn " + whereIsFileIn + " emptyTracker " + emptyTracker + " isCopyOrMoveOrDelete " + isCopyOrMoveOrDelete);
    if (isCopyOrMoveOrDelete) {
      showMenuIsCopyOrMoveOrDelete(whereIsFileIn, emptyTracker);
    } else {
      showMenu(type, whereIsFileIn, emptyTracker);
    }
  }

  /**
   * Core ids are tried first, then the extra ones. False means neither switch recognised the id.
   */
  boolean handleMenuItem(final MenuItem item) {
    if (!handleCoreMenuItem(item)) {
      return handleExtraMenuItem(item);
    }
    return true;
  }

  /**
   * Each recognised id returns true even when no listener is attached, so the tap counts as
   * consumed either way.
   */
  private boolean handleCoreMenuItem(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_file_up:
        if (listener != null) listener.onFileUp();
        return true;
      case R.id.menu_item_dialog_paths:
        if (listener != null) listener.onDialogPathsSelected();
        return true;
      case R.id.menu_item_file_back:
        if (listener != null) listener.onFileBack();
        return true;
      case R.id.menu_item_file_storage:
        if (listener != null) listener.onStorageSelected();
        return true;
      case R.id.menu_item_create_folder:
        if (listener != null) listener.onCreateFolder();
        return true;
      case R.id.menu_item_favorite_folder:
        if (listener != null) listener.onFavoriteSelected();
        return true;
      case R.id.menu_item_copy_file:
        if (listener != null) listener.onCopyFileSelected();
        return true;
      case R.id.menu_item_copy_file_get_content:
        if (listener != null) listener.onCopyContentSelected();
        return true;
      case R.id.menu_item_info_activity:
        if (listener != null) listener.onInfoSelected();
        return true;
      case R.id.menu_item_check:
        onCheck();
        return true;
      default:
        return false;
    }
  }

  private boolean handleExtraMenuItem(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_sort:
        showSortDialog();
        return true;
      case R.id.menu_item_play_continuous_mp:
        // Toggles the check by hand, keeps the flag in step and tells the listener. Preferences
        // are not written on this path.
        item.setChecked(!item.isChecked());
        playContinuous = item.isChecked();
        if (listener != null) listener.onPlayContinuousChanged(playContinuous);
        return true;
      case R.id.menu_item_pref_open_last_path_opened_recycler:
        // Toggles the check, stores the new value in preferences while they exist, and shows a
        // toast. When checked, the toast text is the title, a line break and the on string.
        item.setChecked(!item.isChecked());
        openLastPath = item.isChecked();
        if (prefs != null) prefs.setOpenLastFolderRecycler(openLastPath);
        UiUtils.showToast(activity, buildOpenLastPathTitle(openLastPath));
        return true;
      default:
        return false;
    }
  }

  /**
   * findItem returns null for ids this menu lacks, which is why every later use of these fields is
   * guarded.
   */
  private void bindMenuItems(final Menu menu) {
    backItem = menu.findItem(R.id.menu_item_file_back);
    upItem = menu.findItem(R.id.menu_item_file_up);
    sortItem = menu.findItem(R.id.menu_item_sort);
    createFolderItem = menu.findItem(R.id.menu_item_create_folder);
    favoriteItem = menu.findItem(R.id.menu_item_favorite_folder);
    openLastPathItem = menu.findItem(R.id.menu_item_pref_open_last_path_opened_recycler);

    //panel copiar
    copyWithSubItem = menu.findItem(R.id.menu_item_with_sub_menu_copiar);
    copyFileItem = menu.findItem(R.id.menu_item_copy_file);
    copyContentItem = menu.findItem(R.id.menu_item_copy_file_get_content);

    checkItem = menu.findItem(R.id.menu_item_check);
    dialogPathsItem = menu.findItem(R.id.menu_item_dialog_paths);

    //play audios
    playContinuousItem = menu.findItem(R.id.menu_item_play_continuous_mp);

    infoItem = menu.findItem(R.id.menu_item_info_activity);
  }

  /**
   * Checked states are read from preferences, not from the in-memory flags, and are skipped once
   * preferences are gone.
   */
  private void syncCheckedStates() {
    if (openLastPathItem != null && prefs != null)
      openLastPathItem.setChecked(prefs.isOpenLastFolderRecycler());
    if (playContinuousItem != null && prefs != null)
      playContinuousItem.setChecked(prefs.isPlayContinuous());
  }

  /**
   * Returns -1 when no listener is attached, which updateUpItemVisibility treats like location 0.
   */
  private int currentLocationType() {
    return listener != null ? listener.getLocationType() : -1;
  }

  /**
   * Titles are set for the category before a layout is chosen. Non-shared types pick a layout by
   * location, with the text flag true only for type 0. For example, type 1 at location 0 runs
   * applyBrowseMenuNoBack.
   */
  void showMenu(final int type, final int whereIsFileIn,
                final boolean emptyTracker) {
    UiUtils.logDebug(TAG, "showMenu " + type + " whereIsFileIn " + whereIsFileIn + " emptyTracker " + emptyTracker);

    applyCategoryTitles(type);

    // the shared type always gets the copy layout
    if (isSharedType(type)) {
      applyCopyMenu();
    } else {
      applyMenuState(whereIsFileIn, isTextType(type), emptyTracker);
    }
  }

  /**
   * Hides back, up, create folder, favorite, open last path, the copy items and dialog paths.
   * Sort, check, info and play stay visible.
   */
  private void applyCopyMenu() {
    //No back, No up
    if (backItem != null) backItem.setVisible(false);
    if (upItem != null) upItem.setVisible(false);
    //si salen
    showSortAlways();
    if (checkItem != null) checkItem.setVisible(true);
    if (createFolderItem != null) createFolderItem.setVisible(false);
    if (favoriteItem != null) favoriteItem.setVisible(false);
    if (openLastPathItem != null) openLastPathItem.setVisible(false);
    setCopyItemsVisible(false);
    //no path
    if (dialogPathsItem != null) dialogPathsItem.setVisible(false);
    //si salen
    if (infoItem != null) infoItem.setVisible(true);
    if (playContinuousItem != null) playContinuousItem.setVisible(true);
  }

  /**
   * Locations outside -1 to 3 change nothing, and location 2 changes nothing for non-text types.
   * For example, a text type at location -1 runs applyRootMenuWithCheck.
   */
  private void applyMenuState(final int whereIsFileIn, final boolean isText,
                              final boolean emptyTracker) {
    switch (whereIsFileIn) {
      case -1:
        if (isText) applyRootMenuWithCheck();
        else applyRootMenu();
        break;
      case 0:
        if (isText) applyBrowseMenuWithUp();
        else applyBrowseMenuNoBack();
        break;
      case 1:
        // The folder layout below runs whatever emptyTracker is. emptyTracker only decides between
        // hiding back with backPending cleared, or showing back with backPending set.
        if (emptyTracker) clearBackState();
        else resetBackAndShow();

          if (isText) applyFolderMenuWithUp();
          else applyFolderMenuWithBack();

        break;
      case 2:
        if (isText) applyPathMenu();
        break;
      case 3:
        // The layout runs first and may show back. Clearing afterwards lets an empty tracker hide
        // it again.
        if (isText) applyEmptyRootMenu();
        else applyAltRootMenu();
        if (emptyTracker) clearBackState();
        break;
    }
  }

  /**
   * Back is hidden, up is visible and pinned as an action, the whole item group is shown, sort
   * shows if there is room, and play is shown. applyRootMenuWithCheck differs only in hiding play.
   */
  private void applyRootMenu() {
    showBackHideUp();
    showUpAlways();
    setMenuItemsVisibility(true);
    showSortAlways();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    showPlayItem();
  }

  private void applyRootMenuWithCheck() {
    showBackHideUp();
    showUpAlways();
    setMenuItemsVisibility(true);
    showSortAlways();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    hidePlayItem();
  }

  /**
   * updateBackItemVisibility changes only the up item, so back is shown explicitly next. Dialog
   * paths is set visible after setMenuItemsVisibility(false) has hidden it, so this order must
   * stay.
   */
  private void applyEmptyRootMenu() {
    updateBackItemVisibility();
    showBackItem();
    setMenuItemsVisibility(false);
    showSortNever();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    hidePlayItem();
  }

  /**
   * Like the root layouts, except that up moves to the overflow in root mode. This method and
   * applyBrowseMenuWithUp differ only in the play item.
   */
  private void applyBrowseMenuNoBack() {
    showBackHideUp();
    showUpConditional();
    setMenuItemsVisibility(true);
    showSortAlways();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    showPlayItem();
  }

  private void applyBrowseMenuWithUp() {
    showBackHideUp();
    showUpConditional();
    setMenuItemsVisibility(true);
    showSortAlways();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    hidePlayItem();
  }

  /**
   * Leaves back as applyMenuState set it, hides the item group except dialog paths, and keeps sort
   * in the overflow. The two folder layouts differ only in the play item.
   */
  private void applyFolderMenuWithBack() {
    updateBackItemVisibility();
    setMenuItemsVisibility(false);
    showSortNever();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    showPlayItem();
  }

  private void applyFolderMenuWithUp() {
    updateBackItemVisibility();
    setMenuItemsVisibility(false);
    showSortNever();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    hidePlayItem();
  }

  /**
   * Back is left untouched. The item group is shown, then favorite and info are hidden again, so
   * the order of these calls matters.
   */
  private void applyPathMenu() {
    if (upItem != null) upItem.setVisible(true);
    setMenuItemsVisibility(true);
    if (favoriteItem != null) favoriteItem.setVisible(false);
    if (infoItem != null) infoItem.setVisible(false);
    showSortAlways();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    hidePlayItem();
  }

  /**
   * Same as applyEmptyRootMenu, except that play is shown.
   */
  private void applyAltRootMenu() {
    updateBackItemVisibility();
    showBackItem();
    setMenuItemsVisibility(false);
    showSortNever();
    if (dialogPathsItem != null) dialogPathsItem.setVisible(true);
    showPlayItem();
  }

  /**
   * Types outside 0 to 3 leave all titles unchanged, and type 2 only renames the info item.
   */
  private void applyCategoryTitles(final int type) {
    switch (type) {
      case 0:
        applyTextTitles();
        break;
      case 1:
        applyVoicesTitles();
        break;
      case 2:
        applySharedTitle();
        break;
      case 3:
        applyAudioRecordingsTitles();
        break;
    }
  }

  private boolean isTextType(final int type) {
    return type == 0;
  }

  private boolean isSharedType(final int type) {
    return type == 2;
  }

  private void applyTextTitles() {
    final String file = resources.getString(R.string.text);
    setCopyTitles(file);
    setInfoTitle(resources.getString(R.string.texts));
  }

  private void applyVoicesTitles() {
    final String file = resources.getString(R.string.audio);
    setCopyTitles(file);
    setInfoTitle(resources.getString(R.string.voices));
  }

  private void applySharedTitle() {
    setInfoTitle(resources.getString(R.string.shared));
  }

  private void applyAudioRecordingsTitles() {
    setCopyTitles(resources.getString(R.string.audio));
    setInfoTitle(resources.getString(R.string.recordings));
  }

  private void showMenuIsCopyOrMoveOrDelete(final int whereIsFileIn,
                                            final boolean emptyTracker) {
    updateMenuForLocation(whereIsFileIn, emptyTracker);
  }

  /**
   * Hides everything except up, which follows updateUpItemVisibility. Back returns only at
   * location 1 or 3 when the tracker is not empty, and showing it this way leaves backPending
   * unchanged. An empty tracker clears backPending instead.
   */
  private void updateMenuForLocation(final int whereIsFileIn, final boolean emptyTracker) {
    updateUpItemVisibility();
    setMenuItemsVisibility(false);
    if (sortItem != null) sortItem.setVisible(false);
    if (dialogPathsItem != null) dialogPathsItem.setVisible(false);

    hidePlayItem();

    if (backItem != null) backItem.setVisible(false);

    if (whereIsFileIn == 1 || whereIsFileIn == 3) {
      if (!emptyTracker) {
        showBackItem();
      }else{
        clearBackState();
      }
    }
  }

  /**
   * One switch for check, create folder, favorite, open last path, the three copy items, info and
   * dialog paths. Layouts that want a different state for dialog paths, favorite or info set it
   * after calling this.
   */
  private void setMenuItemsVisibility(final boolean visible) {
    if (checkItem != null) checkItem.setVisible(visible);
    if (createFolderItem != null) createFolderItem.setVisible(visible);
    if (favoriteItem != null) favoriteItem.setVisible(visible);
    if (openLastPathItem != null) openLastPathItem.setVisible(visible);

    setCopyItemsVisible(visible);

    if (infoItem != null) infoItem.setVisible(visible);

    if (dialogPathsItem != null) dialogPathsItem.setVisible(visible);
  }

  private void setCopyItemsVisible(final boolean visible) {
    if (copyWithSubItem != null) copyWithSubItem.setVisible(visible);
    if (copyFileItem != null) copyFileItem.setVisible(visible);
    if (copyContentItem != null) copyContentItem.setVisible(visible);
  }

  /**
   * For example, if copy_file reads "Copy" and the category string is "Audio", the items become
   * "Copy Audio" and "Copy Audio Android".
   */
  private void setCopyTitles(final String file) {
    final String copyTitle = buildCopyTitle(file);
    if (copyFileItem != null) copyFileItem.setTitle(copyTitle);
    if (copyContentItem != null) {
      final String androidTitle = copyTitle + " Android";
      copyContentItem.setTitle(androidTitle);
    }
  }

  private String buildCopyTitle(final String file) {
    return resources.getString(R.string.copy_file) + " " + file;
  }

  /**
   * Joins the info string and the category with one space, for example "Info" and "Texts" give
   * "Info Texts".
   */
  private void setInfoTitle(final String category) {
    final StringBuilder sb = new StringBuilder(resources.getString(R.string.info));
    sb.append(" ").append(category);
    if (infoItem != null) infoItem.setTitle(sb.toString());
  }

  private void showBackItem() {
    if (backItem != null) backItem.setVisible(true);
  }

  /**
   * Clears backPending, hides back and shows up. Only visibility changes here; up's action
   * placement is set separately.
   */
  private void showBackHideUp() {
    if (backPending) backPending = false;
    if (backItem != null) backItem.setVisible(false);
    if (upItem != null) upItem.setVisible(true);
  }

  /**
   * Changes only the up item: hidden in root mode, visible otherwise.
   */
  private void updateBackItemVisibility() {
    if (rootMode) {
      if (upItem != null) upItem.setVisible(false);
    } else {
      if (upItem != null) upItem.setVisible(true);
    }
  }

  private void showPlayItem() {
    if (playContinuousItem != null) playContinuousItem.setVisible(true);
  }

  private void hidePlayItem() {
    if (playContinuousItem != null) playContinuousItem.setVisible(false);
  }

  /**
   * ALWAYS keeps up in the action bar, while showUpConditional uses NEVER in root mode, which
   * moves up to the overflow.
   */
  private void showUpAlways() {
    if (upItem != null) upItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  private void showUpConditional() {
    if (rootMode) {
      if (upItem != null) upItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    } else {
      showUpAlways();
    }
  }

  /**
   * Both sort helpers make sort visible. They differ only in placement: IF_ROOM here, overflow
   * only in showSortNever.
   */
  private void showSortAlways() {
    if (sortItem != null) {
      sortItem.setVisible(true);
      sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
  }

  private void showSortNever() {
    if (sortItem != null) {
      sortItem.setVisible(true);
      sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
  }

  private String buildOpenLastPathTitle(final boolean checked) {
    final String title = resources.getString(R.string.open_last_path_opened_recycler_title);
    return checked ? title + "\n" + resources.getString(R.string.on) : title
        + "\n" + resources.getString(R.string.off);
  }

  /**
   * The check action strips the menu down, including dialog paths via setMenuItemsVisibility,
   * before the listener shows its notice.
   */
  private void onCheck() {
    hideNavigationItems();
    if (listener != null) listener.showFavoriteNotice();
  }

  /**
   * Passes the stored sort type and direction to the dialog.
   */
  private void showSortDialog() {
    if (activity != null && prefs != null) {
      final String sortType = prefs.getSortTypePref();
      final boolean isAscending = prefs.isSortAscending();
      // The activity must be an instance of AppCompatActivity for this cast. The dialog is skipped once activity
      // or prefs has been released.
      SortDialogFragment.showSortDialog((AppCompatActivity) activity, sortType, isAscending);
    }
  }

  private void hideNavigationItems() {
    if (upItem != null) upItem.setVisible(false);
    if (backItem != null) backItem.setVisible(false);
    setMenuItemsVisibility(false);
    if (sortItem != null) sortItem.setVisible(false);
    hidePlayItem();
  }

  /**
   * Package-visible. Inside this class it runs for empty trackers at locations 1 and 3.
   */
  void clearBackState() {
    if (backPending) backPending = false;
    if (backItem != null) backItem.setVisible(false);
  }

  /**
   * Sets backPending and shows back. It is used at location 1 when the tracker is not empty.
   */
  private void resetBackAndShow() {
    if (!backPending) backPending = true;
    if (backItem != null) backItem.setVisible(true);
  }

  private void forwardPath(final String path) {
    if (listener != null) listener.onPathChanged(path);
  }

  /**
   * Skipped after release. This instance is passed to the controller as the listener for its
   * search events.
   */
  private void initMenuBinder(final Menu menu) {
    if (activity == null) {
      return;
    }
    menuBinder = new SearchMenuController(activity, activity.getApplicationContext(), menu, this);
    menuBinder.initSearchItem();
  }

  /**
   * Receives item taps and supplies getLocationType, which decides up visibility in root mode.
   */
  public interface ExplorerMenuListener {
    void onPathChanged(String path);

    void onFileUp();

    void onDialogPathsSelected();

    void onFileBack();

    void onStorageSelected();

    void onCreateFolder();

    void onFavoriteSelected();

    void onCopyFileSelected();

    void onCopyContentSelected();

    void onInfoSelected();

    void onPlayContinuousChanged(boolean enabled);

    int getLocationType();

    void showFavoriteNotice();
  }

}
