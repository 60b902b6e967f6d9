/*
 * Drives a tabbed file explorer screen. For each tab index it keeps a current folder in a
 * FolderManager, lists that folder through ListFilesTask, SortTask or SearchTask, and sends the
 * results and menu states to an ExplorerView. Row clicks, back, up, home and breadcrumb taps all
 * end in setCurrentFile, then a cached or async load, then updateNavigation. updateNavigation
 * compares the folder with the tab's home, insert and app paths to pick menuId and rebuild the
 * PathStack breadcrumbs. A FileList holds the back history and is emptied whenever a tab, home,
 * root or app folder is opened. release must be the last call, since it cancels the tasks and
 * drops the collaborators.
 */
package app.explorer;

import android.app.Activity;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import app.explorer.file.FileEditorPresenter;
import app.explorer.file.FileStorage;
import app.explorer.task.ListFilesTask;
import app.explorer.task.SearchTask;
import app.explorer.task.SortTask;
import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.actions.ActionsSheet;
import com.valrelin.vttvfullpro.explorer.ui.actions.AppFoldersDialog;
import com.valrelin.vttvfullpro.explorer.ui.actions.FolderOptionsDialog;
import com.valrelin.vttvfullpro.explorer.ui.actions.RootPathsDialog;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;
import com.valrelin.vttvfullpro.vttv.ui.ExperimentalActivity;

import java.io.File;
import java.util.List;

/**
 * Background tasks and breadcrumb changes report back here through the listener interfaces. All
 * navigation state belongs to the single active tab held in tabIndex.
 */
public class ExplorerPresenter
        implements
        ListFilesTask.ListListener,
        PathStack.StackListener,
        SortTask.SortListener {

    /**
     * The presenter drives the screen through these callbacks, and every view call in this class
     * is guarded by a null check, so these paths keep working once release has cleared view.
     */
    public interface ExplorerView {

        void removePathTab(int tabIndex);

        void showTabTitle(String tabTitle);

        void showFiles(List<FileItem> listFileItems);

        void showMessageRes(int messageId);

        void showMessage2(String msg2);

        void showSnack(String msg);

        /**
         * compareSelected receives isBackAvailable, which is true when history is empty.
         * hasSelectedA is true while delete or copy/move selection is active.
         */
        void showMenu(int tabIndex, int menuId, boolean compareSelected, boolean hasSelectedA);

        /**
         * Called by refresh and finishCopyMove with the same back-history flag but no
         * selection-mode flag.
         */
        void showMenuState(int tabIndex, int menuId, boolean compareSelected);

        void showLoading();

        void hideLoading();

        void showAtHome();

        void showNavigating();

        void updateBackButton();

        void showFileSelected(File fileToCopyOrMove, int tabIndexFileToCopyOrMove);

        void finishSelection();

        void openFile(File file);

        void showFileNotSupported();

        void openTextFile(String absPath);

        void showFavoriteNotice();

        void logError2(String st);

        void addPathTab(String title, int index);
    }

    private final String logTag = ExplorerPresenter.class.getSimpleName();

    private ExplorerView view;
    private Activity activity;
    private Resources resources;
    private AppPreferences preferences;
    /**
     * Supplies the app folder root and receives the file chosen for the action dialogs.
     */
    private FileEditorPresenter storage;

    /**
     * Repository lookups throughout key on this index, so it is set by navigateToTab or switchTab
     * before anything is loaded.
     */
    private int tabIndex;
    /**
     * Folder currently listed. It is assigned only in setCurrentFile, which also stores it in the
     * repository for tabIndex.
     */
    private File currentFile;
    /**
     * File last long-clicked through onFileClick. It is read by onClickSubMenuOpenFile and
     * openInExperimental and cleared by onClearSelection.
     */
    private File selectedFile;
    /**
     * Cached listing for tabIndex, filled from the repository by navigateToTab and
     * handleListResult. switchTab nulls it so that reloadFileList starts a fresh load.
     */
    private List<FileItem> fileList;
    /**
     * Sort key and direction passed to every folder load. They are replaced from preferences in
     * the constructor and again in startSortTask.
     */
    private String sortValue ="sort_value_last_modified_type";
    private boolean sortAscending = false;


    /**
     * While copy/move is on, row clicks report the file to the view instead of opening it, and
     * long clicks are refused with a message.
     */
    private boolean isCopyOrMove;
    private boolean isCopyUri;
    private boolean isSelectForDelete;

    // 0 at home, -1 below home, 1 above app folder, 2 insert folder, 3 app folder
    private int menuId = 0;

    /**
     * The last started tasks are kept so release can cancel them and clear their listeners.
     */
    private ListFilesTask loadTask;
    private SortTask sortTask;
    private SearchTask searchTask;

    /**
     * Per-tab folder, item and path storage; every path check here reads the tab's type, insert,
     * app or full path from it.
     */
    private FolderManager fileRepository;
    /**
     * Breadcrumb stack; its StackListener callbacks add and remove path tabs in the view.
     */
    private PathStack tvNavigator;
    /**
     * Folders left by a row, up or breadcrumb move, popped by onClickBtnBack.
     */
    private FileList history;

    /**
     * storage must be non-null, because its folder seeds the FolderManager. Saved sort settings
     * are read only when preferences exist.
     */
    public ExplorerPresenter(Activity activity,
                             Resources resources,
                             AppPreferences preferences,
                             FileEditorPresenter storage,
                             ExplorerView view) {
        this.activity = activity;
        this.resources = resources;
        this.preferences = preferences;
        this.storage = storage;
        this.view = view;

        // prefs
        if (preferences != null) {
            sortValue = preferences.getSortTypePref();
            sortAscending = preferences.isSortAscending();
        }

        File file = storage.getFolder();
        fileRepository = new FolderManager(preferences, file);

        tvNavigator = new PathStack(this);

        // back button
        history = new FileList();
    }

    /**
     * Works for any tab, not just the active one, and returns null after release.
     */
    public List<FileItem> listForTab(int requestedTabIndex) {
        return fileRepository != null ? fileRepository.getItems(requestedTabIndex) : null;
    }

    /**
     * Leaves delete-selection mode and drops the cached items of all tabs. It reloads nothing
     * itself; it only refreshes the menu state.
     */
    public void refresh() {
        setForDelete(false);
        if (fileRepository != null) {
            fileRepository.clearAllItems();
        }
        if (view != null) {
            view.showMenuState(tabIndex, menuId, isBackAvailable());
        }
    }

    public void clearFileList(int tabIndex) {
        UiUtils.logDebug(logTag, "setListFileItemsNull tabIndex " + tabIndex);
        if (fileRepository != null) {
            fileRepository.clearItems(tabIndex);
        }
    }


    /**
     * Tab 0 opens the device storage settings and tabs 1 and 3 the app storage settings. Tab 2, or
     * any other index, does nothing.
     */
    public void openStorageSettings() {
        switch (tabIndex) {

            case 0:
                ShareIntents.openRootStorageSettings(activity);
                break;
            case 1:
                ShareIntents.openAppStorageSettings(activity);
                break;
            case 2:
                break;
            case 3:
                ShareIntents.openAppStorageSettings(activity);
                break;
            default:
                break;
        }
    }

    /**
     * An empty history is reset and the back button refreshed. Otherwise the last entry is
     * reopened together with its breadcrumbs and menu.
     */
    public void onClickBtnBack() {
        UiUtils.logDebug(logTag, "onClickBtnBackFile");
        if (history == null) {
            return;
        }
        int lastIndex = history.lastIndex();
        UiUtils.logDebug(logTag, "onClickBtnBackFile " + lastIndex);
        if (lastIndex < 0) {
            resetHistory();
            if (view != null) {
                view.updateBackButton();
            }
            return;
        }
        // The entry is removed only after it has been reopened. If the folder is gone,
        // its entry is dropped without reopening it.
        File lastFile = history.getFile(lastIndex);
        if (checkFileExists(lastFile)) {
            history.removeAt(lastIndex);
            // A lastIndex of 0 means the history held a single entry, so the back button is
            // refreshed.
            if (lastIndex == 0 && view != null) {
                view.updateBackButton();
            }
            return;
        }
        setCurrentFileAndRefresh(lastFile);
        // updateNavigation builds the menu state while the entry is still in history, so the back
        // flag it passes reflects the history before removal.
        updateNavigation(lastFile, tabIndex);
        history.removeAt(lastIndex);
        if (lastIndex == 0 && view != null) {
            view.updateBackButton();
        }
    }

    /**
     * Saves the current folder as the tab's favorite, stored relative to the tab's home path.
     */
    public void onClickCopyPath() {
        String path = currentFile != null ? currentFile.getAbsolutePath() : "";
        saveFavoritePath(path);
    }

    /**
     * Goes to the tab's home type path and clears the breadcrumbs and history. It sets menuId to 0
     * directly instead of calling updateNavigation. fileRepository is used unchecked, so this must
     * not run after release.
     */
    public void onClickHome() {
        UiUtils.logDebug(logTag, "onClickHome");
        String typePath = fileRepository.getTypePath(tabIndex);
        File file = new File(typePath);
        if (checkFileExists(file)) {
            return;
        }
        setCurrentFileAndRefresh(file);
        menuId = 0;
        if (tvNavigator != null) {
            tvNavigator.clear();
        }
        if (view != null) {
            view.showAtHome();
        }
        resetHistory();
        showMenuState(tabIndex, menuId, isBackAvailable());
    }

    /**
     * The current folder is pushed to history only if it is a directory. Nothing changes if the
     * parent is null or missing.
     */
    public void onClickUp() {
        if (currentFile == null) {
            return;
        }
        File parent = currentFile.getParentFile();
        if (checkFileExists(parent)) {
            return;
        }
        recordDirectory(currentFile);
        setCurrentFileAndRefresh(parent);
        updateNavigation(parent, tabIndex);
    }

    /**
     * Jumps to the app folder from storage. History is reset after updateNavigation, so the menu
     * shown still sees the old history; updateBackButton then refreshes the back control.
     */
    public void onClickAppFolder() {
        File appFolder = storage != null ? storage.getFolder() : null;
        if (checkFileExists(appFolder)) {
            return;
        }
        setCurrentFile(appFolder);
        loadCurrentFile();
        updateNavigation(appFolder, tabIndex);
        resetHistory();

        if (view != null) {
            view.updateBackButton();
        }
    }

    /**
     * Opens the tab's full path as built by the repository and discards the back history.
     */
    public void onClickRoot() {
        File roots = fileRepository != null
                ? new File(fileRepository.getFullPath(tabIndex))
                : null;
        if (checkFileExists(roots)) {
            return;
        }
        setCurrentFile(roots);
        loadCurrentFile();
        updateNavigation(roots, tabIndex);
        resetHistory();
    }

    /**
     * Only resets the active tab's folder in the repository; no listing is reloaded here.
     */
    public void reloadCurrentTab() {
        if (fileRepository != null) {
            fileRepository.resetFolder(getTabIndex());
        }
    }

    /**
     * A folder only produces a message. A file goes through the same open rules as a row click.
     */
    public void onClickSubMenuOpenFile() {
        UiUtils.logDebug(logTag, "onClickSubMenuOpenFile");
        if (checkFileExists(selectedFile)) {
            return;
        }
        if (selectedFile.isDirectory()) {
            if (view != null) {
                view.showMessageRes(R.string.folder);
            }
        } else {
            handleOnClickRowFile(selectedFile);
        }
    }

    /**
     * Prefers the tab's saved folder and its cached items. If the saved folder is missing, it
     * shows a snack, resets the tab's folder and falls back to the tab's type path. Example: the
     * saved folder was deleted but the type path exists, so the tab opens at the type path with
     * the snack shown.
     */
    public void navigateToTab(int requestedIndex) {
        tabIndex = requestedIndex;
        // Items already cached by the repository are reused by reloadFileList, so a tab that was
        // listed before opens without a new load.
        fileList = null;
        if (fileRepository != null) {
            fileList = fileRepository.getItems(requestedIndex);
        }

        File destination = getFileAtTab(requestedIndex);
        if (fileExists(destination)) {
            openFileInTab(requestedIndex, destination);
            return;
        }

        showFavoriteMissing();
        if (fileRepository == null) {
            return;
        }
        fileRepository.resetFolder(tabIndex);

        String fallbackRoot = fileRepository.getTypePath(tabIndex);
        File fallback = new File(fallbackRoot);
        if (!fileExists(fallback)) {
            // App folder creation is tried once. The type path is then read again, and a second
            // miss ends with an error message and no folder change.
            FileStorage.createAppFolders(storage != null ? storage.getFolderPath() : "");
            String typePath = fileRepository.getTypePath(tabIndex);
            fallback = new File(typePath);
            if (!fileExists(fallback)) {
                showFolderMissing();
                return;
            }
        }
        openFileInTab(requestedIndex, fallback);
    }

    /**
     * Opens a folder given from outside the list, with the same history push as a row click.
     */
    public void openFolder(File file) {
        if (checkFileExists(file)) {
            return;
        }
        handleOnClickRowDirectory(file);
    }

    /**
     * In copy or move mode the click only reports the target and its tab to the view. Otherwise
     * folders are entered and files are opened.
     */
    public void onClickRow(File item) {
        UiUtils.logDebug(logTag, "onClickRow " + tabIndex);
        if (isCopyOrMove) {
            if (view != null) {
                view.showFileSelected(item, tabIndex);
            }
            return;
        }
        if (checkFileExists(item)) {
            return;
        }
        if (item.isDirectory()) {
            handleOnClickRowDirectory(item);
        } else {
            handleOnClickRowFile(item);
        }
    }

    /**
     * Requires a selected file. Its path, this activity's class name and the tab index are passed
     * to the experimental screen.
     */
    public void openInExperimental(String classFromMain) {
        String absoluteFilePath = getSelectedFile().getAbsolutePath();
        ExperimentalActivity.start(activity, classFromMain, activity.getClass().getSimpleName(),
                absoluteFilePath, tabIndex);
    }

    /**
     * Handles a long click: stores the file as the selection, then opens the folder or file action
     * dialog only for paths strictly inside the home type path or inside the insert path. The home
     * folder itself, and anything outside both, gets the hint instead. Example: '/a/b/c' is inside
     * home '/a/b', while '/a/b' equals it and gets the hint.
     */
    public void onFileClick(File file) {
        if (isCopyOrMove) {
            if (view != null) {
                view.showMessageRes(R.string.make_short_click_to_select_a_file);
            }
            return;
        }
        if (checkFileExists(file)) {
            return;
        }
        selectedFile = file;
        String absolutePathFile = file.getAbsolutePath();
        String absPathHome = fileRepository.getTypePath(tabIndex);
        boolean contains = false;
        // If the substring check throws, contains stays false and the insert path is tried next.
        try {
            contains = absolutePathFile.contains(absPathHome);
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }

        if (contains) {
            if (!absolutePathFile.equals(absPathHome)) {
                openFileOrFolder(file);
                return;
            }
        } else {
            absPathHome = fileRepository.getInsertPath();
            UiUtils.logDebug(logTag, "absPathHome " + absPathHome);
            if (absolutePathFile.contains(absPathHome)) {
                if (!absolutePathFile.equals(absPathHome)) {
                    openFileOrFolder(file);
                    return;
                }
            }
        }
        showAppFolderHint();
    }

    /**
     * Trims the breadcrumb stack to the tapped entry, pushes the folder being left onto history,
     * then lists the tapped folder.
     */
    public void onClickTVFile(int idItem) {
        UiUtils.logDebug(logTag, "onClickTVFileInId " + idItem);
        File selected = null;
        if (tvNavigator != null) {
            tvNavigator.truncateTo(idItem);
            selected = tvNavigator.getFile(idItem);
        }

        if (checkFileExists(selected)) {
            return;
        }

        pushHistory(currentFile);
        setCurrentFileAndRefresh(selected);
        updateNavigation(currentFile, tabIndex);
    }

    /**
     * Results replace the listing as a normal load does. A null or empty result keeps the current
     * list and only shows a message.
     */
    @Override
    public void onSearchResult(List<FileItem> listFileItems) {
        UiUtils.logDebug(logTag, "onPostExecuteSearchFilesTask");
        if (listFileItems == null || listFileItems.size() == 0) {
            if (view != null) {
                view.showMessageRes(R.string.no_results);
            }
        } else {
            onListReady(listFileItems);
        }
    }

    public void setCopyMove(boolean enableCopyOrMove) {
        UiUtils.logDebug(logTag, "setCopyMove " + enableCopyOrMove);
        isCopyOrMove = enableCopyOrMove;
    }

    public void setCopyUri(boolean enableCopyUri) {
        UiUtils.logDebug(logTag, "setCopyUri " + enableCopyUri);
        isCopyUri = enableCopyUri;
    }

    /**
     * Returns currentFile when its path contains the home type path or the insert path, otherwise
     * null. currentFile and fileRepository must be non-null.
     */
    public File getAllowedDir() {
        UiUtils.logDebug(logTag, "getDirInIfAllow");

        String absPathFile = currentFile.getAbsolutePath();
        UiUtils.logDebug(logTag, "inPath " + absPathFile);
        String absPathHome = fileRepository.getTypePath(tabIndex);
        UiUtils.logDebug(logTag, "homePath " + absPathHome);

        if (absPathFile.contains(absPathHome)) {
            return currentFile;
        }

        absPathHome = fileRepository.getInsertPath();
        if (absPathFile.contains(absPathHome)) {
            return currentFile;
        }
        return null;
    }

    /**
     * Reloads the tab from disk, since reloadFiles goes through switchTab, which clears the cached
     * list.
     */
    public void onClearSelection() {
        selectedFile = null;
        reloadFiles();
    }

    /**
     * The loading indicator is skipped in delete-selection mode; onReset hides it later.
     */
    public void selectTab(int tabIndex) {
        if (!isSelectForDelete && view != null) {
            view.showLoading();
        }
        navigateToTab(tabIndex);
    }

    /**
     * Ends copy/move mode and restores the tab title and the menu state.
     */
    public void finishCopyMove() {
        showTabPath(tabIndex);
        setCopyMove(false);
        if (view != null) {
            view.showMenuState(tabIndex, menuId, isBackAvailable());
        }
    }

    /**
     * Clears the cached items of every tab, then reloads the active one.
     */
    public void clearAndReload() {
        if (fileRepository != null) {
            fileRepository.clearAllItems();
        }
        reloadFiles();
    }

    /**
     * Both dialog helpers cast activity, so they need an AppCompatActivity or the cast throws
     * ClassCastException.
     */
    private void openFolderDialog() {
        AppFoldersDialog.show((AppCompatActivity) activity);
    }

    /**
     * Tab 0 shows the actions sheet and tabs 1 and 3 the root paths dialog. Tab 2 shows the folder
     * options dialog, and other indexes show nothing.
     */
    private void openFileDialog() {
        switch (tabIndex) {
            case 0:
                ActionsSheet.show((AppCompatActivity) activity);
                break;

            case 1:
                RootPathsDialog.show((AppCompatActivity) activity);
                break;

            case 2:
                FolderOptionsDialog.show((AppCompatActivity) activity);
                break;

            case 3:
                RootPathsDialog.show((AppCompatActivity) activity);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true when the file is null or missing, after showing the not-found message, so
     * callers stop on true.
     */
    private boolean checkFileExists(File fileParam) {
        if (fileExists(fileParam)) {
            return false;
        }
        if (view != null) {
            view.showMessageRes(R.string.error_file_not_exits);
        }
        return true;
    }

    private boolean fileExists(File pathDir) {
        if (pathDir == null) {
            return false;
        }
        // an exception while checking counts as existing
        boolean exists = true;
        try {
            exists = pathDir.exists();
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }
        return exists;
    }

    /**
     * Hands the file to storage so the dialog can act on it, then shows either the folder dialog
     * or the tab's file dialog.
     */
    private void openFileOrFolder(File file) {
        if (storage != null) {
            storage.setCurrentFile(file);
        }
        if (file.isDirectory()) {
            openFolderDialog();
        } else {
            openFileDialog();
        }
    }

    /**
     * Keeps currentFile and the repository's directory for this tab in step. file must be
     * non-null, since its path is logged.
     */
    private void setCurrentFile(File file) {
        currentFile = file;
        UiUtils.logDebug(logTag, "setFileIn " + currentFile.getAbsolutePath());
        if (fileRepository != null) {
            fileRepository.setDirectory(tabIndex, currentFile);
        }
    }

    private void setCurrentFileAndRefresh(File file) {
        setCurrentFile(file);
        loadCurrentFile();
    }

    /**
     * Starts an async listing only when the current folder exists; a missing folder just shows the
     * error.
     */
    private void loadCurrentFile() {
        if (!checkFileExists(currentFile)) {
            loadFilesAsync(currentFile);
        }
    }

    private void openTabFile(int tabIndex) {
        File file = getFileAtTab(tabIndex);
        if (checkFileExists(file)) {
            return;
        }
        openFileInTab(tabIndex, file);
    }

    /**
     * Nulling the cache makes reloadFileList load from disk instead of reusing items.
     */
    private void switchTab(int tabIndex) {
        UiUtils.logDebug(logTag, "initWithTask");
        this.tabIndex = tabIndex;
        fileList = null;
        openTabFile(tabIndex);
    }

    /**
     * The request carries the current sort key and direction, and the listing comes back through
     * onListReady.
     */
    private void loadFilesAsync(File folder) {
        ReadRequest readRequest = new ReadRequest(folder);
        readRequest.setSortKey(sortValue);
        // Sort settings here come from the values read in the constructor, and again in
        // startSortTask when the sort is changed.
        readRequest.setReversed(sortAscending);
        loadTask = new ListFilesTask(readRequest, this);
        loadTask.execute();
    }

    /**
     * True when history is empty or has been released. This is the back-history flag given to the
     * view's menu calls.
     */
    private boolean isBackAvailable() {
        return history != null ? history.isEmpty() : true;
    }

    /**
     * Builds a multi-line snack from string resources. Nothing is shown after release, when
     * resources is null.
     */
    private void showFavoriteMissing() {
        if (resources == null) {
            return;
        }
        String str = resources.getString(R.string.error_file_not_exits)
                + "\n" + resources.getString(R.string.have_you_delete_any_folder)
                + "\n" + resources.getString(R.string.root)
                + " " + resources.getString(R.string.favorite_folder);
        if (view != null) {
            view.showSnack(str);
        }
    }

    /**
     * Used when even the fallback folder cannot be found; the same text goes to both the snack and
     * the message area.
     */
    private void showFolderMissing() {
        if (resources == null) {
            return;
        }
        String str = resources.getString(R.string.error_file_not_exits)
                + "\n" + resources.getString(R.string.have_you_delete_any_folder)
                + " " + resources.getString(R.string.root)
                + " " + resources.getString(R.string.delete)
                + "\n" + resources.getString(R.string.create_folder);
        if (view != null) {
            view.showSnack(str);
            view.showMessage2(str);
        }
    }

    /**
     * Reads resources without a null check, so it must run before release.
     */
    private void showAppFolderHint() {
        String msg =
                resources.getString(R.string.long_click)
                        + " " + resources.getString(R.string.only_available_on_app_folder) + ".\n"
                        + resources.getString(R.string.press_raiz_to_go_to_app_folder);
        if (view != null) {
            view.showMessage2(msg);
        }
    }

    /**
     * Reuses the cached list when there is one, otherwise lists currentFile asynchronously.
     */
    private void reloadFileList() {
        if (fileList == null) {
            loadCurrentFile();
        } else {
            handleListResult(fileList);
        }
    }

    private void showTabPath(int tabIndex) {
        if (fileRepository != null) {
            String tabTitle = fileRepository.getMediaLabel(tabIndex, resources);
            if (view != null) {
                view.showTabTitle(tabTitle);
            }
        }
    }

    public void reloadFiles() {
        switchTab(tabIndex);
    }

    public void refreshTab() {
        showTabPath(tabIndex);
    }

    /**
     * Turns an absolute path into the root label plus the part after the root. Example: root
     * '/s/Docs' and path '/s/Docs/a/b' give the root label followed by '/a/b', and an equal path
     * gives just the label. replace removes every occurrence of the root, not only a leading one.
     */
    private String toDisplayPath(String inPath, String rootToShow) {
        UiUtils.logDebug(logTag, "filterWithHome"
                + "\nabsPathInOrPref " + inPath
                + "\nabsPathHome " + rootToShow);

        String strRoot = resources != null ? resources.getString(R.string.root) : "";
        String strHome = "";
        if (inPath.equals(rootToShow)) {
            strHome = strRoot;
        } else {
            try {
                strHome = strRoot + inPath.replace(rootToShow, "");
            } catch (Exception e) {
                UiUtils.logError(logTag, "ko " + e);
            }
        }
        return strHome;
    }

    /**
     * The selection flag is true while delete or copy/move selection is active, and it is sent
     * together with the back-history flag.
     */
    private void showMenuState(int tabIndex, int menuId, boolean hasWorkingDir) {
        UiUtils.logDebug(logTag, "showMenuOrNot"
                + " isSelectForDelete " + isSelectForDelete
                + " isCopyOrMove " + isCopyOrMove
                + " emptyTracker " + hasWorkingDir);
        boolean selectionMode = isSelectForDelete || isCopyOrMove;
        if (view != null) {
            view.showMenu(tabIndex, menuId, hasWorkingDir, selectionMode);
        }
    }

    /**
     * Classifies target against the tab's paths in this order: equal to home gives 0, inside home
     * -1, inside the insert path 2, inside the app folder 3, and anything else 1. After
     * notifyReset, cases -1 and 2 fill the stack from target up to the home path, while 1 and 3
     * push only target. Every test is a substring match, so the home test wins when several paths
     * match.
     */
    private void updateNavigation(File target, int tabIndex) {
        UiUtils.logDebug(logTag, "initTVsAndMenu");
        if (tvNavigator != null) {
            tvNavigator.notifyReset();
        }

        String path = target.getAbsolutePath();
        UiUtils.logDebug(logTag, "inPath " + path);
        String homePath = fileRepository.getTypePath(tabIndex);
        UiUtils.logDebug(logTag, "homePath " + homePath);

        if (path.contains(homePath)) {
            if (homePath.equals(path)) {
                UiUtils.logDebug(logTag, "in home");
                menuId = 0;
                if (view != null) {
                    view.showAtHome();
                }
            } else {
                UiUtils.logDebug(logTag, "down home");
                menuId = -1;
                if (view != null) {
                    view.showNavigating();
                }
                if (tvNavigator != null) {
                    tvNavigator.pushUntil(target, homePath);
                }
            }
        } else {
            UiUtils.logDebug(logTag, "up home or insert");
            String homePathInsert = fileRepository.getInsertPath();
            UiUtils.logDebug(logTag, "homePathInsert " + homePathInsert);
            if (!path.contains(homePathInsert)) {
                UiUtils.logDebug(logTag, "up home...");
                String homePathApp = fileRepository.getAppFolder();
                UiUtils.logDebug(logTag, "appPath " + homePathApp);
                if (path.contains(homePathApp)) {
                    UiUtils.logDebug(logTag, "in AppPath");
                    menuId = 3;
                    if (view != null) {
                        view.showNavigating();
                    }
                    if (tvNavigator != null) {
                        tvNavigator.push(target);
                    }
                } else {
                    UiUtils.logDebug(logTag, "up AppPath");
                    menuId = 1;
                    if (view != null) {
                        view.showNavigating();
                    }
                    if (tvNavigator != null) {
                        tvNavigator.push(target);
                    }
                }
            } else {
                UiUtils.logDebug(logTag, "in insert or insert/child folders");
                menuId = 2;
                if (view != null) {
                    view.showNavigating();
                }
                if (tvNavigator != null) {
                    tvNavigator.pushUntil(target, homePath);
                }
            }
        }
        showMenuState(tabIndex, menuId, isBackAvailable());
    }

    private void saveFavoritePath(String absolutePathFile) {
        setPathAsFavorite(absolutePathFile);
    }

    /**
     * Accepts only paths under home plus a separator and stores the remainder. Example: with home
     * '/s/Docs', '/s/Docs/a/b' stores 'a/b', while '/s/Docs' itself lacks the separator and is
     * refused with not_allow.
     */
    private void setPathAsFavorite(String absAppDateDirString) {
        UiUtils.logDebug(logTag, "setPathAsFavoriteNEW " + absAppDateDirString);
        if (FileNames.isBlank(absAppDateDirString)) {
            return;
        }
        if (fileRepository == null) {
            return;
        }
        String typePath = fileRepository.getTypePath(getTabIndex());
        String absHomePath = typePath + File.separator;

        if (!absAppDateDirString.contains(absHomePath)) {
            if (view != null) {
                view.showMessageRes(R.string.not_allow);
            }
            return;
        }

        String newFolderToSave = "";
        try {
            newFolderToSave = absAppDateDirString.replace(absHomePath, "");
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }

        UiUtils.logDebug(logTag, "newFolderToSave " + newFolderToSave);
        fileRepository.setFolderName(getTabIndex(), newFolderToSave);
        showFavoriteSelected(newFolderToSave);
    }

    /**
     * Stores the items in the repository and shows the repository's list. Then only one branch
     * runs, in this priority: copy/move asks the view to finish selection, delete shows the
     * favorite notice, and copy-uri clears its flag before finishing selection. The copy/move flag
     * itself is left set.
     */
    private void handleListResult(List<FileItem> listMyItems) {
        UiUtils.logDebug(logTag, "handleListOnPostExecuteTask");

        if (fileRepository != null) {
            fileRepository.setItems(tabIndex, listMyItems);
            fileList = fileRepository.getItems(tabIndex);
        }
        if (view == null) {
            return;
        }
        view.showFiles(fileList);

        if (isCopyOrMove) {
            view.finishSelection();
        } else if (isSelectForDelete) {
            view.showFavoriteNotice();
        } else if (isCopyUri) {
            setCopyUri(false);
            view.finishSelection();
        }
    }

    private void recordDirectory(File directory) {
        if (directory.isDirectory()) {
            pushHistory(directory);
        }
    }

    /**
     * A blank path stands for the home folder itself and is shown as the root label.
     */
    private void showFavoriteSelected(String pathSaved) {
        if (FileNames.isBlank(pathSaved)) {
            pathSaved = resources.getString(R.string.root);
        }
        String msg = resources.getString(R.string.ok_folder_selected) + ":\n" + pathSaved;
        if (view != null) {
            view.showMessage2(msg);
        }
    }

    public String getTabPath() {
        return fileRepository != null
                ? fileRepository.getExplanation(tabIndex, resources)
                : "";
    }

    /**
     * Pushes the folder being left onto history, then lists and classifies the new folder.
     */
    private void handleOnClickRowDirectory(File file) {
        UiUtils.logDebug(logTag, "handleOnClickRowDirectory");
        pushHistory(currentFile);
        setCurrentFile(file);
        loadCurrentFile();
        updateNavigation(file, tabIndex);
    }

    private File getFileAtTab(int clickedIndex) {
        return fileRepository != null ? fileRepository.getDirectory(clickedIndex) : null;
    }

    /**
     * Common tab-opening step. History is reset last, so the menu built in updateNavigation still
     * sees the earlier history.
     */
    private void openFileInTab(int tabIndex, File targetFile) {
        setCurrentFile(targetFile);
        reloadFileList();
        showTabPath(tabIndex);
        updateNavigation(targetFile, tabIndex);
        resetHistory();
    }

    /**
     * Supported documents always open in the text reader. Other files open through the view,
     * except on tab 0, where they are reported as unsupported.
     */
    private void handleOnClickRowFile(File file) {
        UiUtils.logDebug(logTag, "handleOnClickRowFile128"
                + ", tabIndex " + tabIndex);
        String absPathFile = file.getAbsolutePath();
        UiUtils.logDebug(logTag, "absPath " + absPathFile);
        UiUtils.logDebug(logTag, "fileName " + file.getName());
        if (FileNames.isBlank(absPathFile)) {
            if (view != null) {
                view.showMessageRes(R.string.error_path_is_empty);
            }
            return;
        }
        boolean textWithExtAllow = FileNames.isSupportedDocument(file.getName());
        UiUtils.logDebug(logTag, "textWithExtAllow " + textWithExtAllow);
        if (tabIndex == 0 && !textWithExtAllow) {
            if (view != null) {
                view.showFileNotSupported();
            }
        } else {
            if (textWithExtAllow) {
                if (view != null) {
                    view.openTextFile(absPathFile);
                }
            } else {
                if (view != null) {
                    view.openFile(file);
                }
            }
        }
    }

    private void resetHistory() {
        if (history != null) {
            history.reset();
        }
    }

    private void pushHistory(File file) {
        if (history != null) {
            history.add(file);
        }
    }

    /**
     * Sorts an already loaded list, and the result comes back through onSortFinished. It rereads
     * the sort preferences into the fields so later folder loads use the same order, which
     * requires preferences to be non-null.
     */
    public void startSortTask(List<FileItem> list) {
        ReadRequest request = new ReadRequest(list);
        sortValue = preferences.getSortTypePref();
        sortAscending = preferences.isSortAscending();
        request.setSortKey(sortValue);
        request.setReversed(sortAscending);
        sortTask = new SortTask(request, this);
        sortTask.execute();
    }

    /**
     * Searches the current folder for text using the saved sort settings, without changing the
     * sort fields.
     */
    public void startSearch(String text) {
        ReadRequest request = new ReadRequest(getCurrentFile());
        request.setSortKey(preferences.getSortTypePref());
        request.setReversed(preferences.isSortAscending());
        request.setText(text);
        searchTask = new SearchTask(request, this);
        if (searchTask != null) {
            searchTask.execute();
        }
    }

    /**
     * Cancels any running sort or search task and the last load task, clears their listeners,
     * releases the helpers and drops the references. Methods that use fileRepository, preferences
     * or resources without a check must not be called afterward.
     */
    public void release() {
        if (loadTask != null) {
            loadTask.cancelTask();
            loadTask.clearListener();
        }
        if (sortTask != null) {
            sortTask.cancelSort();
            sortTask.clearListener();
        }
        sortTask = null;
        if (searchTask != null) {
            searchTask.cancelTask();
            searchTask.clearListener();
        }
        searchTask = null;

        if (fileRepository != null) {
            fileRepository.release();
        }
        fileRepository = null;

        if (tvNavigator != null) {
            tvNavigator.release();
        }
        tvNavigator = null;

        if (history != null) {
            history.release();
        }
        history = null;

        view = null;
        storage = null;
        preferences = null;
        resources = null;
        activity = null;
    }


    public void setForDelete(boolean enableDelete) {
        UiUtils.logDebug(logTag, "setForDelete " + enableDelete);
        isSelectForDelete = enableDelete;
    }


    /* listeners */
    @Override
    public void onListReady(List<FileItem> list) {
        // After showing the list, records currentFile as the folder path of the active tab.
        UiUtils.logDebug(logTag, "onPostExecuteGetListMyItemTask");
        handleListResult(list);
        if (fileRepository != null) {
            fileRepository.setFolderPath(tabIndex, currentFile);
        }
    }

    /**
     * A null request only logs an error through the view; the shown list stays unchanged.
     */
    @Override
    public void onSortFinished(ReadRequest taskData) {
        if (taskData != null) {
            handleListResult(taskData.getItems());
        } else if (view != null) {
            view.logError2("KO TaskData null SORTING");
        }
    }

    /**
     * PathStack callbacks: breadcrumb entries are mirrored as path tabs in the view.
     */
    @Override
    public void onItemRemoved(int index) {
        if (view != null) {
            view.removePathTab(index);
        }
    }

    @Override
    public void onItemAdded(String restoredFolder, int index) {
        if (view != null) {
            view.addPathTab(restoredFolder, index);
        }
    }

    /**
     * Hides the loading indicator that selectTab showed.
     */
    @Override
    public void onReset() {
        if (view != null) {
            view.hideLoading();
        }
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    /**
     * The current folder shown relative to the tab's home type path, or empty when no folder is
     * open.
     */
    public String getCurrentPath() {
        return currentFile != null
                ? toDisplayPath(currentFile.getAbsolutePath(),
                fileRepository != null ? fileRepository.getTypePath(tabIndex) : "")
                : "";
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Same display form, applied to the tab's full saved path.
     */
    public String getDisplayPath() {
        String path = fileRepository != null ? fileRepository.getFullPath(tabIndex) : "";
        String root = fileRepository != null ? fileRepository.getTypePath(tabIndex) : "";
        return toDisplayPath(path, root);
    }

    public String getTabLabel() {
        return fileRepository != null ? fileRepository.getInfoTitle(tabIndex, resources) : "";
    }

    /**
     * menuId as last set by updateNavigation or onClickHome.
     */
    public int getHomeState() {
        return menuId;
    }
}
