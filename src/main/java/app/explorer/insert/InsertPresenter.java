/*
 * Drives a FolderView for browsing a folder tree rooted at an "insert" directory under the given
 * root, running background tasks for listing, reading, saving, creating and deleting. Most actions
 * end in openFolder, which records currentFolder and starts a ListFilesTask with the sort key and
 * direction read once from settings at construction. onListReady then pushes the list to the view.
 * When the insert root itself lists empty or null, finishLoad writes three default text files, at
 * most once per presenter, and onPairsWritten reloads when that write reports fresh. release
 * cancels every task and drops the view, after which view-facing calls do nothing.
 */
package app.explorer.insert;

import android.content.res.Resources;
import android.os.AsyncTask;

import app.document.task.ItemAsyncTask;
import app.explorer.file.FileInfo;
import app.explorer.file.FileStorage;
import app.file.task.FileContentTask;
import app.file.task.FileReadTask;
import app.file.task.FileSaveTask;
import app.file.task.FileTask;
import app.file.task.LinesPairWriteTask;
import app.explorer.task.DeleteTask;
import app.explorer.task.ListFilesTask;
import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InsertPresenter implements
		ItemAsyncTask.ItemCallback,
		ListFilesTask.ListListener,
		FileTask.FileTaskListener {
	
	private final String TAG = InsertPresenter.class.getSimpleName();

	interface FolderView {
		void setLoading(boolean isLoading);
		void setInsertDir(boolean isInsertDir);
		void showItems(List<FileItem> items);
		void showFolder(File file);
		void showPath(String path);
		void showDescription(String description);
		void showEdit(ReadRequest request);
		void openFolder(File folder);
		void openFile(File file);
		void showMessage(int message);
		void showError(String message);
	}

	/**
	 * The task fields each hold the most recent task of their kind so cancelTasks can stop it.
	 */
	private FolderView folderView;
	private ListFilesTask loadItemsTask;
	private FileContentTask descriptionTask;
	private FileReadTask descriptionEditTask;
	private FileSaveTask saveTask;
	private DeleteTask deleteTask;
	private LinesPairWriteTask createDefaultTask;

	private Resources resources;
	
	private final String rootDir;
	private AppPreferences settings;
	
	/**
	 * Set only by openFolder and reloadFolder; null until the first folder is opened.
	 */
	private File currentFolder;
	/**
	 * Null until the first onListReady; loadItemsIfIdle treats null as "not loaded yet".
	 */
	private List<FileItem> items;
	/**
	 * Holds settings.isSortAscending() and is passed to each list request as its reversed flag.
	 */
	private final boolean sortReversed;
	private final String sortValue;
	/**
	 * Guards the default-file write so it runs at most once, even if the root lists empty again.
	 */
	private boolean defaultCreated;

	InsertPresenter(String rootDir, AppPreferences settings, Resources resources, FolderView folderView) {
		this.rootDir = rootDir;
		this.settings = settings;
		this.resources = resources;
		// settings must be assigned before these two calls because the helpers read the field;
		// with null settings they fall back to "sort_value_last_modified_type" and false.
		sortValue = sortValueSetting();
		sortReversed = isSortReversedSetting();
		this.folderView = folderView;
	}

	private void showMessage(int stringId) {
		if (folderView != null) {
			folderView.showMessage(stringId);
		}
	}
	
	/**
	 * Reached only for a null or empty list; the message argument is not used in the body.
	 */
	private void finishLoad(boolean safe, int message) {
		if (folderView == null) {
			return;
		}
		
		folderView.setLoading(true);
		
		// Default files are written only when the listed folder is the insert root and none have
		// been written yet.
		if (safe && !defaultCreated) {
			defaultCreated = true;
			createDefaultInsert();
		}
	}
	
	/**
	 * Truncates to 23 characters plus an ellipsis, then replaces line breaks and the path
	 * separator with spaces. For example, "a/b" followed by a line break and "c" becomes "a b c".
	 * An empty result falls back to a timestamp followed by "_default".
	 */
	private String cleanName(String name) {
		String cleanName = truncateName(name);
		
		try {
			// replaceAll takes a regex; "\r\n" is listed first so a Windows line break becomes one
			// space rather than two.
			cleanName = cleanName.replaceAll("\\r\\n|\\r|\\n", " ");
		} catch (Exception e) {
			UiUtils.logError(TAG, "ko " + e);
		}
		
		try {
			cleanName = cleanName.replaceAll(File.separator, " ");
		} catch (Exception e) {
			UiUtils.logError(TAG, "ko " + e);
		}
		
		if (cleanName == null || cleanName.length() <= 0) {
			cleanName = UiUtils.formatTimestamp(System.currentTimeMillis()) + "_default";
		}
		
		return cleanName;
	}
	
	private String truncateName(String name) {
		
		int maxLenStartFileName = 23;
		// A 30-character name becomes its first 23 characters plus "…", 24 characters in all.
		if (name.length() > maxLenStartFileName) {
			return name.substring(0, maxLenStartFileName) + "\u2026";
		}
		
		return name;
	}
	
	/**
	 * Entry point when the user taps an item in the folder list.
	 * Directories and files are forwarded to the view.
	 */
	void openItem(File file) {
		if (file == null) {
			showMessage(R.string.error_file_is_null);
		} else if (file.isDirectory()) {
			if (folderView != null) {
				folderView.openFolder(file);
			}
		} else if (folderView != null) {
			folderView.openFile(file);
		}
	}

	/**
	 * Opens a directory or loads the content for an insert `.txt` file.
	 */
	void openFileOrFolder(File file) {
		if (file == null) {
			showMessage(R.string.error_file_is_null);
		} else if (file.isDirectory()) {
			openFolder(file);
		} else {
			// The extension must equal "txt" exactly; anything else, including a null extension,
			// shows the only-.txt error instead.
			String extension = FileStorage.getExtensionFromName(file.getAbsolutePath());
			if (extension != null && extension.equals("txt")) {
				loadDescription(file);
			} else {
				showOnlyTxtMessage();
			}
		}
	}
	
	/**
	 * Saves the provided text into the insert tree with the supplied name.
	 */
	void saveFile(String name, String content) {
		saveNewFile(name, content);
	}
	
	/** Presents the path for the given file. */
	void showPath(File file) {
		String header = FileInfo.describeFile(file);
		if (folderView != null) {
			folderView.showPath(header);
		}
	}
	
	void showFolder(File folder) {
		if (folderView != null) {
			folderView.showFolder(folder);
		}
	}
	
	void ensureInsertDir() {
		// Creates the insert root on disk if it is missing; a failure is both shown to the view
		// and logged.
		File dir = new File(insertDirPath());
		if (FileStorage.fileExists(dir)) {
			UiUtils.logDebug(TAG, "InsertDir already exists");
			return;
		}

		if (FileStorage.createFolderAt(dir.getAbsolutePath())) {
			UiUtils.logDebug(TAG, "creating Insert folder");
		} else {
			showError("Error creating insert folder");
			UiUtils.logError(TAG, "Error creating insert folder");
		}
	}
	
	/** Navigates back to the parent directory if available. */
	void openParentFolder() {
		if (currentFolder == null) {
			showMessage(R.string.error_file_is_null);
		} else if (!currentFolder.isDirectory()) {
			// A currentFolder that is not a directory, including one that no longer exists, is
			// silently ignored.
			return;
		} else {
			// The parent is opened whatever it is; the view learns whether it is the insert root
			// through setInsertDir after the listing.
			File parent = currentFolder.getParentFile();
			if (!FileStorage.fileExists(parent)) {
				showMessage(R.string.error_file_not_exits);
			} else {
				openFolder(parent);
			}
		}
	}
	
	/**
	 * Persists a file at the current location with the selected name/content.
	 */
	void saveNewFile(String desiredName, String content) {
		// isEmptyText also shows the empty-text message, so callers just return.
		if (isEmptyText(desiredName)) {
			return;
		}
		
		String cleanName = cleanName(desiredName);
		if (currentFolder == null) {
			showMessage(R.string.error_file_is_null);
			return;
		}
		
		String absPathToSave = FileNames.buildTextFilePath(insertDirPath(), currentFolder, cleanName);
		
		UiUtils.logDebug(TAG, "absPathToSave " + absPathToSave);
		
		if (absPathToSave == null || absPathToSave.length() <= 0) {
			showMessage(R.string.error_path_is_empty);
			return;
		}

		// validateText starts the FileSaveTask directly; the folder reloads through onFileSaved
		// when the request reports fresh.
		validateText(content, absPathToSave);
	}
	
	/**
	 * Creates an empty folder inside the insert tree.
	 */
	void createFile(String desiredName) {
		if (isEmptyText(desiredName)) {
			return;
		}
		
		String cleanName = cleanName(desiredName);
		if (currentFolder == null) {
			showMessage(R.string.error_file_is_null);
			return;
		}
		
		String relativePath = FileNames.getRelativePath(currentFolder, insertDirPath());
		// Joined by plain concatenation, so the separator between the insert root and the relative
		// part comes from getRelativePath.
		String absPathToSave = insertDirPath() + relativePath + File.separator + cleanName;
		
		UiUtils.logDebug(TAG, "absPathToSave " + absPathToSave);
		
		if (absPathToSave == null || absPathToSave.length() <= 0) {
			showMessage(R.string.error_path_is_empty);
			return;
		} else {
			// The result of createFolder is not checked; the folder list reloads either way.
			FileStorage.createFolder(absPathToSave);
		}
		
		openFolder(currentFolder);
	}
	
	/** Deletes the provided file or folder and reloads the current directory. */
	void deleteFile(File file) {
		if (file == null) {
			return;
		}
		
		// Directories go through the asynchronous DeleteTask, whose finish callback reloads; plain
		// files are deleted at once and reloaded only on success.
		if (file.isDirectory()) {
			deleteFolderContent(file);
		} else if (FileStorage.deleteFile(file)) {
			showMessage(R.string.ok_delete);
			openFolder(currentFolder);
		} else {
			showMessage(R.string.error_delete);
		}
	}
	
	/** Reloads the current folder contents, falling back to the root insert dir. */
	void reloadFolder() {
		if (currentFolder == null) {
			// createInsertDir only builds the File for the insert root; it does not create it on
			// disk.
			currentFolder =  createInsertDir();
		}
		
		openFolder(currentFolder);
	}

	/** Loads the `.txt` description for a file to be shown in the editor. */
	void loadDescriptionFor(File file) {
		loadDescriptionForEdit(file);
	}
	
	/** Starts loading the folder list if it has not been loaded and no load is running. */
	void loadItemsIfIdle() {
		// Proceeds only when a list task was started earlier, is no longer running, and no list
		// has arrived yet.
		if (items != null || loadItemsTask == null
				|| loadItemsTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		
		reloadFolder();
	}
	
	@Override
	public void onListReady(List<FileItem> list) {
		UiUtils.logDebug(TAG, "onPostExecuteGetListMyItemTask");

		// Stored even when null, so a null result still counts as loaded for loadItemsIfIdle.
		items = list;
		boolean insertDir = isInsertDir(currentFolder);
		int message = R.string.empty;
		if (folderView != null) {
			folderView.showItems(items);
			folderView.setInsertDir(insertDir);
		}
		if (list == null) {
			UiUtils.logDebug(TAG, "list null");
			message = R.string.empty;
		} else {
			// A non-empty list ends loading here; empty or null lists fall through to finishLoad.
			if (list.size() > 0) {
				if (folderView != null) {
					folderView.setLoading(false);
				}
				return;
			} else {
				UiUtils.logDebug(TAG, "list empty");
				message = R.string.list_is_empty;
			}
		}

		finishLoad(insertDir, message);
	}

	@Override
	public void onSearchResult(List<FileItem> list) {
		// Not used here.
	}

	@Override
	public void deliver(ReadRequest request) {
		// Any request delivered here is reported as cancelled.
		showMessage(R.string.cancelled);
	}
	
	/** Callback after reading the description content of a text file. */
	@Override
	public void onTextRead(ReadRequest request) {
		UiUtils.logDebug(TAG, "onPostExecuteGetDescriptionTask");

		if (request == null) {
			showError("Error get description (td null)");
		} else if (request.getText() != null && request.getText().length() > 0) {
			if (folderView != null) {
				folderView.showDescription(request.getText());
			}
		} else {
			showMessage(R.string.empty);
		}
	}
	
	@Override
	public void onFileSaved(ReadRequest td) {
		UiUtils.logDebug(TAG, "onPostExecuteSaveInsertFileTask");

		if (td != null) {
			// A fresh request means the save worked and the folder is reloaded; otherwise the
			// request's query text is shown as the error.
			if (td.isFresh()) {
				openFolder(currentFolder);
				return;
			}
			showError(td.getQuery());
			return;
		}
		showError("Error saving (td null)");
	}
	
	@Override
	public void onFileRead(ReadRequest request) {
		if (request == null) {
			showError("Error edit (td null)");
		} else if (folderView != null) {
			folderView.showEdit(request);
		}
	}
	
	@Override
	public void onPairsWritten(ReadRequest request) {
		UiUtils.logDebug(TAG, "onPostExecuteCreateDefaultInsertTask");

		// Marked again here so a failed write is not retried by a later empty listing; on success
		// the reload lists the new files.
		defaultCreated = true;
		String message = "Error create insert dir";
		if (request != null) {
			if (request.isFresh()) {
				reloadFolder();
				return;
			}
			message += ", isWrittenData false";
		} else {
			message += ", td null";
		}

		showError(message);
	}

	@Override
	public void onTaskFailed(ReadRequest request) {
		UiUtils.logDebug(TAG, "onErrorInsertFilesBaseTask");
		if (request != null) {
			// The request's query text is shown as the error; without a request a generic error
			// message is shown.
			showError(request.getQuery());
		} else {
			showMessage(R.string.error);
		}
	}

	void release() {
		// Tasks are cancelled before the references are cleared, so nothing running still points
		// at the old view.
		cancelTasks();
		
		items = null;
		resources = null;
		settings = null;
		folderView = null;
	}
	
	private boolean isEmptyText(String text) {
		if (text == null || text.length() <= 0) {
			showMessage(R.string.text_box_is_empty);
			return true;
		}
		
		return false;
	}
	
	private void validateText(String content, String absPathToSave) {
		UiUtils.logDebug(TAG, "initSaveInsertFileTask");

		saveTask = new FileSaveTask(new ReadRequest(new File(absPathToSave), content), this, this);
		saveTask.execute();
	}
	
	private void showOnlyTxtMessage() {
		String ext = ".txt";
		String message;
		if (resources != null) {
			message = resources.getString(R.string.only_for)
					+ " " + resources.getString(R.string.file)
					+ " " + resources.getString(R.string.txt);
		} else {
			message = "only " + ext + " files";
		}

		showError(message);
	}
	
	private void showError(String message) {
		if (folderView != null) {
			folderView.showError(message);
		}
	}
	
	private void cancelTasks() {
		// Each task is cancelled with interruption allowed and then has its listener cleared or
		// detached; the delete task uses its own cancelDeletion instead.
		if (loadItemsTask != null) {
			loadItemsTask.cancel(true);
			loadItemsTask.clearListener();
		}
		loadItemsTask = null;

		if (createDefaultTask != null) {
			createDefaultTask.cancel(true);
			createDefaultTask.detach();
		}
		createDefaultTask = null;

		if (descriptionTask != null) {
			descriptionTask.cancel(true);
			descriptionTask.detach();
		}
		descriptionTask = null;

		if (descriptionEditTask != null) {
			descriptionEditTask.cancel(true);
			descriptionEditTask.detach();
		}
		descriptionEditTask = null;

		if (saveTask != null) {
			saveTask.cancel(true);
			saveTask.detach();
		}
		saveTask = null;

		if (deleteTask != null) {
			deleteTask.cancelDeletion();
		}
		deleteTask = null;
	}
	
	private String insertDirPath() {
		// No separator is added before "insert", so the final path depends on what
		// getAppRootFolderName returns.
		return rootDir + File.separator + FileStorage.getAppRootFolderName() + "insert";
	}
	
	private void loadItems(ReadRequest request) {
		loadItemsTask = new ListFilesTask(request, this);
		loadItemsTask.execute();
	}
	
	private boolean isInsertDir(File folder) {
		if(folder != null) {
			String absPath = folder.getAbsolutePath();
			String absPathInsertDir = insertDirPath();
			
			if(absPath != null && absPathInsertDir != null) {
				// Compares absolute path strings exactly, so any difference in spelling, such as a
				// trailing separator, yields false.
				return absPath.equals(absPathInsertDir);
			}
		}
		return false;
	}
	
	private void deleteFolderContent(File folder) {
		String absPathInsert = insertDirPath();
		
		List<File> srcItems = new ArrayList<>();
		srcItems.add(folder);
		
		ReadRequest request = new ReadRequest(srcItems, absPathInsert);
		// Replaces any previous DeleteTask reference; only the newest one is tracked for
		// cancelTasks.
		if (deleteTask != null) {
			deleteTask = null;
		}
		
		deleteTask = new DeleteTask(request,
				new DeleteTask.DeleteListener() {
			@Override
			public void onDeleteStarted() {
				// Nothing to do when deletion starts.
			}
			
			@Override
			public void onDeleteCancelled() {
				showMessage(R.string.cancelled);
			}
			
			@Override
			public void onDeleteFinished(ReadRequest td) {
				UiUtils.logDebug(TAG, "onPostExecute DeleteFilesTask");
				
				if (td != null) {
					// A positive timestamp on the result is read as success.
					int message = td.getTimestamp() > 0 ? R.string.ok_delete : R.string.error_deleting_file_list;
					showMessage(message);
				}

				// Reloads the current folder even when the result is null.
				openFolder(currentFolder);
			}
		});
		
		deleteTask.execute();
	}
	
	private boolean isSortReversedSetting() {
		return settings != null ? settings.isSortAscending() : false;
	}
	
	private String sortValueSetting() {
		//default last modified
		return settings != null ? settings.getSortTypePref() : "sort_value_last_modified_type";
	}
	
	private File createInsertDir() {
		File result = null;
		
		String absPathInsertDir = insertDirPath();
		if(absPathInsertDir != null && absPathInsertDir.length() > 0) {
			result = new File(absPathInsertDir);
		} else {
			UiUtils.logError(TAG, "absPathInsertDir null");
			showError("Opps! absPathInsertDir null (contact developer)");
		}

		return result;
	}
	
	private void openFolder(File folderToOpen) {
		UiUtils.logDebug(TAG, "initFolderIn");
		
		// A null folder shows an error and leaves currentFolder unchanged.
		if(folderToOpen!= null) {
			currentFolder = folderToOpen;
			
			UiUtils.logDebug(TAG, "mFolderIn " + folderToOpen.getName() + "\n" + folderToOpen.getAbsolutePath());
			
			ReadRequest request = new ReadRequest(folderToOpen);
			
			request.setSortKey(sortValue);
			request.setReversed(sortReversed);
			
			loadItems(request);
		} else {
			UiUtils.logDebug(TAG, "folder null");
			showMessage(R.string.error_file_is_null);
		}
		
		
	}
	
	private void createDefaultInsert() {
		UiUtils.logDebug(TAG, "initCreateDefaultInsertTask");

		// Paths and names come from the same name array, so they line up index for index.
		createDefaultTask = new LinesPairWriteTask(new ReadRequest(defaultInsertPaths(), defaultInsertNames()), this, this);
		createDefaultTask.execute();
	}
	
	private List<String> defaultInsertPaths() {
		List<String> result = new ArrayList<>();
		
		// All three files share one timestamp, giving "<timestamp>_email.txt",
		// "<timestamp>_tlf.txt" and "<timestamp>_address.txt" in the insert root.
		String timeStamp = UiUtils.formatTimestamp(System.currentTimeMillis());
		String absPathInsert = insertDirPath() + File.separator;
		
		String file1Name = timeStamp + "_" + defaultInsertNames()[0] + ".txt";
		String absPathFile1 = absPathInsert + file1Name;
		result.add(absPathFile1);
		UiUtils.logDebug(TAG, "absPathFile " + absPathFile1);
		
		
		String file2Name = timeStamp + "_" + defaultInsertNames()[1] + ".txt";
		String absPathFile2 = absPathInsert + file2Name;
		result.add(absPathFile2);
		UiUtils.logDebug(TAG, "absPathFile " + absPathFile2);
		
		String file3Name = timeStamp + "_" + defaultInsertNames()[2] + ".txt";
		String absPathFile3 = absPathInsert + file3Name;
		result.add(absPathFile3);
		UiUtils.logDebug(TAG, "absPathFile " + absPathFile3);
		
		return result;
	}
	
	private String[] defaultInsertNames() {
		return new String[]{"email", "tlf", "address"};
	}
	
	private void loadDescription(File file) {
		UiUtils.logDebug(TAG, "initGetDescriptionTask");
		// Replaces descriptionTask without cancelling an earlier one; only the newest is cancelled
		// by cancelTasks.
		descriptionTask = new FileContentTask(new ReadRequest(file), this, this);
		descriptionTask.execute();
	}
	
	private void loadDescriptionForEdit(File file) {
		UiUtils.logDebug(TAG, "initGetDescriptionForEditTask");
		// Same pattern as loadDescription, but uses a FileReadTask held in descriptionEditTask.
		descriptionEditTask = new FileReadTask(new ReadRequest(file), this, this);
		descriptionEditTask.execute();
	}
}
