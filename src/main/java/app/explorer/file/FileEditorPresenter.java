/*
 * Coordinates file actions for an editor screen. It links the editor view (EditorView), the dialog
 * helper FileDialogs, the storage helpers and a background DeleteTask. Callers first set state
 * with setFolderByName, setCurrentFile, setAudioFile or selectAudioFile, then open a dialog. The
 * dialog reports back through the FileActionListener callbacks here, which act on that stored
 * state and report outcomes to the view. Path-building methods depend on the chosen folder, and
 * release() cancels pending work and drops references, after which null-guarded calls do nothing.
 */
package app.explorer.file;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.copy.folder.CopyFolderController;
import app.explorer.task.DeleteTask;
import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;
import app.reader.model.format.FileType;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.actions.FileStorageDialog;
import com.valrelin.vttvfullpro.explorer.ui.d.list.DownloadsListFragment;
import com.valrelin.vttvfullpro.explorer.ui.d.list.FavoritesListFragment;
import com.valrelin.vttvfullpro.explorer.ui.d.list.RecentListFragment;
import com.valrelin.vttvfullpro.explorer.ui.d.list.SelectableListFragment;
import com.valrelin.vttvfullpro.gral.print.WebPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both listener interfaces so FileDialogs and CopyFolderController can call back into
 * this one object.
 */
public class FileEditorPresenter implements FileDialogs.FileActionListener, CopyFolderController.CopyView{

    /**
     * Log tag passed to every UiUtils log call in this class.
     */
    private final String tag = FileEditorPresenter.class.getSimpleName();

    /**
     * Read for the audio extension and the per-type saved subfolders, and cleared per type by
     * setPreferenceValue.
     */
    private final AppPreferences preferences;

    private Activity activity;
    private Resources resources;
    /**
     * Created in the constructor and nulled in release(), which is why each use checks it for null
     * first.
     */
    private FileDialogs explorer;
    private StoragePaths fileRepository;
    private WebPrinter printer;
    /**
     * Kept so release() can cancel a deletion still running; each startDeleteFilesTask call
     * replaces it.
     */
    private DeleteTask deleteTask;

    // Campos de estado
    private File folder;
    /**
     * The file the editor works on; it is the target of rename, delete, share, type detection and
     * same-file saves.
     */
    private File currentFile;
    /**
     * Entry chosen through setAudioFile or selectAudioFile; the onDeleteFile, onRenameEntry and
     * onRenameFolder callbacks act on it.
     */
    private File audioFile;

    // Se inicializa bajo demanda
    private CopyFolderController audioController;

    private EditorView listener; // Se limpia en release() para evitar fugas

    /**
     * Both folder and currentFile start null, so callers must set them before path or file
     * operations give useful results.
     */
    public FileEditorPresenter( Activity act, Resources res,
            AppPreferences prefs,
            StoragePaths filesRepo,
            EditorView caller)
    {
        activity = act;
        resources = res;
        preferences = prefs;

        fileRepository = filesRepo;
        listener = caller;

        // Passing this makes the dialogs deliver their results to the callbacks of this presenter.
        explorer = new FileDialogs(activity, resources, this);
    }

    // ===== Estado de archivo =====

    public String getFileName()
    {
        // Returns an empty string when no file is set, and getPrefilledText treats that as the cue
        // to ask the view for a name.
        return currentFile != null? currentFile.getName() : "";
    }

    private File getAudioDir()
    {
        // Only buildTempViewFile uses this directory; it becomes null once release() clears
        // fileRepository.
        return fileRepository != null
                ? fileRepository.getPrimaryDir()
                : null;
    }

    private String getAudioExtension()
    {
        // Falls back to ".mp3" without preferences; buildSharedFile uses the result.
        return preferences != null
                ? preferences.getAudioExtension()
                : ".mp3";
    }

    private void initAudioController()
    {
        // Creates at most one controller. It is not recreated after release(), because activity is
        // then null.
        if (activity != null && audioController == null) {
            audioController = new CopyFolderController(activity, resources, fileRepository, this);
        }
    }

    // ===== Comprobaciones de archivo =====

    /** Indica si el archivo actual es una carpeta. */
    private boolean isCurrentDirectory()
    {
        if (currentFile == null) return false;
        // A failure while querying the file system, such as a SecurityException, counts as "not a
        // directory".
        try { return currentFile.isDirectory(); }
        catch (Exception e) { UiUtils.logError(tag, "ko " + e); return false; }
    }

    /**
     * Shows the folder message and returns true so a caller can stop in one line, as shareFileText
     * does.
     */
    private boolean rejectIfFolder()
    {
        if (isCurrentDirectory()) {
            onShowMessage(R.string.folder);
            return true;
        }
        return false;

    }

    /**
     * Shows the save-text dialog; showFileDetails calls it when the current file does not exist.
     */
    private void closeOptionsMenu()
    {
        if (explorer != null) explorer.showSaveTextDialog();

    }

    // ===== Delegaciones al Task =====
    /**
     * Inicia el borrado de una lista de archivos o carpetas.
     *
     * @param listToDelete    lista de archivos a borrar
     * @param typeToSendAgain tipo de carpeta del listado
     */
    private void startDeleteFilesTask(final List<File> listToDelete, final int typeToSendAgain)
    {
        UiUtils.logDebug(tag, "initAndStartDeleteFilesTask");

        // The target folder comes from the list type (see buildFolderPath) and travels with the
        // file list inside the ReadRequest given to DeleteTask.
        final String absPathWithPref = buildFolderPath( typeToSendAgain);
        ReadRequest readParams = new ReadRequest(listToDelete, absPathWithPref);
        if (deleteTask != null) {
            deleteTask = null;
        }
        // DeleteTask calls these hooks as the deletion starts, is cancelled or finishes.
        DeleteTask.DeleteListener callback = new DeleteTask.DeleteListener() {
            @Override
            public void onDeleteStarted()
            {
                if (resources != null) {

                    final String mess = resources.getString(R.string.deleting);
                    // The start message allows cancelling, while the cancel message below does
                    // not.
                    showMessage(mess, true);
                }
            }

            @Override
            public void onDeleteCancelled()
            {
                showMessage(resources.getString(R.string.cancelled), false);
            }

            @Override
            public void onDeleteFinished(ReadRequest results)
            {
                UiUtils.logDebug(tag, "onPostExecute DeleteFilesTask");

                // The task can finish after the activity is gone or release() has nulled the
                // listener, so the result is dropped then.
                if (UiUtils.isActivityGone(activity)) return;
                if (listener == null) return;

                // An empty message without cancel replaces the "deleting" message shown at start.
                listener.showMessageFlag("", false);

                if (results != null) {
                    // The result timestamp is read as the number of items deleted, and isVisible
                    // decides whether the saved-folder preference for this type gets cleared.
                    long deletedNum = results.getTimestamp();
                    if (deletedNum > 0) {

                        String mess2 = "";
                        boolean filesTextVisible = results.isVisible();
                        if (filesTextVisible) {
                            // Clearing the preference makes buildFolderPath stop appending that
                            // subfolder for this type from now on.
                            setPreferenceValue(typeToSendAgain);
                            if( resources != null ){
                                UiUtils.logDebug(tag, "Favorite folder deleted");
                                mess2 = "\n"
                                        + resources.getString(R.string.favorite_folder)
                                        + " "
                                        + resources.getString(R.string.delete);
                            }
                        }

                        if( resources != null ){
                            // With 3 items deleted the text is the ok_delete string, then " 3",
                            // then the favorite-folder line when that flag was set.
                            final String mess = resources.getString(R.string.ok_delete)
                                    + " " + String.valueOf(deletedNum) + mess2;
                            notifyMessage(mess);
                        }

                        // A single deletion reports onFileDeleted(true) and returns early, so
                        // onDeleteFinished is sent only for multi-item, zero-count or null
                        // results.
                        if( deletedNum == 1 ){ //caso unitario
                            listener.onFileDeleted(true);
                            return;
                        }

                    } else {
                        // A count of zero or less reports the list-deletion error, then falls
                        // through to onDeleteFinished.
                        listener.showMessageFlag(
                                resources.getString(R.string.error_deleting_file_list), false);
                    }
                }
                listener.onDeleteFinished();
            }
        };
        deleteTask = new DeleteTask(readParams, callback);
        deleteTask.execute();
    }

    /**
     * Only opens the confirmation dialog; the deletion starts when that dialog calls
     * onDeleteFiles.
     */
    public void processFileList( String absPathWithPref, List<File> listToDelete, int listType  )
    {
        if (explorer != null) {
            explorer.showDeleteItemsDialog(absPathWithPref, listToDelete, listType);
        }
    }

    /**
     * Tries createFileInFolder first. If that returns null, it builds the path by hand and returns
     * a File object that is not created on disk.
     */
    private File resolveSaveFile(String pathFileOriginal, String extraText)
    {
        final File folder = getFolder();
        final String folderVoices2 = StoragePaths.getSavedFolder(preferences);
        final String nameFile = buildTxtFileName(pathFileOriginal, extraText);
        File file = FileStorage.createFileInFolder(folder, folderVoices2, nameFile);
        if (file == null) {
            try {
                // The app root name and the saved folder are joined with no separator between
                // them. If folder is null, the NullPointerException is caught and null is
                // returned.
                final String absPath = folder.getAbsolutePath() + File.separator
                        + FileStorage.getAppRootFolderName()
                        + folderVoices2
                        + File.separator
                        + nameFile;
                UiUtils.logError(tag, "absPath " + absPath);
                file = new File(absPath);
            }
            catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
        return file;
    }

    /**
     * Example: folder "/s" with type 1 and a voices subfolder "v" gives "/s/" + root name + type
     * folder name + "/v". Types other than 0, 1 and 3 never get a suffix.
     */
    private String buildFolderPath(int typeToSendAgain){
        String pathWithPref = getFolderPath()
                + File.separator
                + FileStorage.getAppRootFolderName()
                + FileStorage.getFolderNameByType(typeToSendAgain);
        UiUtils.logDebug(tag, "absPathWithPref1 " + pathWithPref);
        String sufijo = "";
        if (preferences != null) {
            // Each type keeps its own saved subfolder, as setPreferenceValue clears them.
            if (typeToSendAgain == 0) sufijo = preferences.getFolderTextToSave();
            else if (typeToSendAgain == 1) sufijo = preferences.getFolderVoicesToSave();
            else if (typeToSendAgain == 3) sufijo = preferences.getFolderGrabAudiosToSave();
        }
        if (!FileNames.isBlank(sufijo)) {
            pathWithPref += File.separator + sufijo;
            UiUtils.logDebug(tag, "absPathWithPref2 " + pathWithPref);
        }
        return pathWithPref;
    }

    /**
     * Derives a ".txt" name from the original path after its extension and any timestamp are
     * removed. If nothing remains, or the path is empty, the name comes from buildTxtNameFromText
     * instead.
     */
    private String buildTxtFileName(String pathFileOriginal, String extraText)
    {
        UiUtils.logDebug(tag, "prepareFileNameToSaveTxt START: " +
                pathFileOriginal);
        String nameFile = "";
        if (isNotEmpty(pathFileOriginal)) {
            nameFile = FileNames.stripExtension(pathFileOriginal);
                      nameFile = FileNames.removeTimestampIfPresent(nameFile);
            if (isNotEmpty(nameFile)) {
                nameFile = FileStorage.withExtension(nameFile, ".txt");
            }
            else {
                nameFile = buildTxtNameFromText(extraText);
            }
        }
        else {
            nameFile = buildTxtNameFromText(extraText);
        }
        UiUtils.logDebug(tag, "prepareFileNameToSaveTxt END: " +
                nameFile);
        return nameFile;
    }

    /**
     * Unlike the other save helpers, this writes the text at once and has no fallback when the
     * derived name is empty.
     */
    private File createSaveFile(String pathFileOriginal, String extraText)
    {
        final File folder = getFolder();
        final String folderVoices = StoragePaths.getSavedFolder(preferences);
        final String nameFile = FileNames.removeTimestampIfPresent(FileNames.stripExtension(pathFileOriginal));
        return FileStorage.saveTextInFile(folder, folderVoices, extraText, nameFile);
    }

    // Vacía la carpeta preferida del tipo borrado
    private void setPreferenceValue(int typeToSendAgain)
    {
        // Only types 0, 1 and 3 have a stored folder; the same three cases appear in
        // buildFolderPath.
        switch (typeToSendAgain) {
            case 0: {
                preferences.setPathFolderTextToSave("");
                break;
            }
            case 1: {
                preferences.setPathFolderVoicesToSave("");
                break;
            }
            case 3: {
                preferences.setPathFolderGrabAudiosToSave("");
                break;
            }
        }
    }

    /**
     * A null file or a SecurityException both give false, so callers can pass the result of a
     * failed rename straight in.
     */
    private boolean fileExists(File file)
    {
        if (file == null) return false;
        try {
            return file.exists();
        }
        catch (SecurityException se) {
            UiUtils.logError(tag, "ko " + se);
            return false;
        }
    }

    /**
     * A null file gives "", which detectFileType maps to NOT_ALLOW.
     */
    private String getFileExtension(File file)
    {
        if (file == null) return "";
        return extractExtension(file.getName());
    }

    private boolean isFolder(File file )
    {
        if (file == null) return false;
        try {
            return file.isDirectory();
        }
        catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
            return false;
        }
    }

    /**
     * The file must not be null, which callers ensure by checking fileExists first.
     */
    private boolean isFileInSavedFolder(final File file )
    {
        UiUtils.logDebug(tag, "isFileInAppFolderSavedText");
        final String filePath = file.getAbsolutePath();
        UiUtils.logDebug(tag, "absPath " + filePath);
        if (isNotEmpty(filePath)) {
            String folderAbsolutePath = getFolderPath();
            String appRoot = FileStorage.getAppRootFolderName();
            // Example: folder "/s" and root name R give "/s/" + R + "saved". The test is a plain
            // substring match, so any path containing that text qualifies. With no folder set the
            // search string starts at the separator.
            String savedPath = folderAbsolutePath + File.separator + appRoot + "saved";
            UiUtils.logDebug(tag, "appPathSaved " + savedPath);
            return isNotEmpty(savedPath) && filePath.contains(savedPath);
        }
        return false;
    }

    /**
     * Takes the text after the last dot and lowercases it. "Report.PDF" gives "pdf". A name
     * without a dot has lastIndexOf -1, so substring(0) returns the whole name, and "README"
     * becomes "readme". A trailing dot gives "".
     */
    private String extractExtension(String str)
    {
        if (str == null) return "";
        String extension = "";
        try {
            extension = str.substring(str.lastIndexOf(".") + 1);
        }
        catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
        try {
            extension = extension.toLowerCase();
        }
        catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
        return extension;
    }

    /**
     * Whitespace-only strings count as non-empty here.
     */
    private boolean isNotEmpty(String str)
    {
        return str != null && str.length() > 0;
    }

    /**
     * The parameter holds the caller's extra text. A name derived from the current file or the
     * view takes priority, and the extra text is used only when that is empty.
     */
    private String buildTxtNameFromText(String nameFile)
    {
        String initialText = getPrefilledText();
        String result;
        if (isNotEmpty(initialText)) {
            result = FileStorage.withExtension(initialText, ".txt");
        }
        else {
            result = FileStorage.withExtension(nameFile, ".txt");
        }
        UiUtils.logDebug(tag,
                "prepareFromCurrentFileOrText END: " + result);
        return result;
    }

    /**
     * Same name logic as resolveSaveFile but without the hand-built fallback, so the result may be
     * null.
     */
    public File buildSaveFile(final String pathFileOriginal, final String extraText)
    {
        final File folder = getFolder();
        final String folderVoices = StoragePaths.getSavedFolder(preferences);
        final String nameFile = buildTxtFileName(pathFileOriginal, extraText);
        return FileStorage.createFileInFolder(folder, folderVoices, nameFile);
    }

    /**
     * The open file is reused only when sameFile is set and the file both exists and lies under
     * the app's saved folder; otherwise a new target is resolved.
     */
    public File resolveTextSaveFile(final String pathFileOriginal, final String extraText, boolean sameFile)
    {
        if (sameFile) {
            final File file = getCurrentFile();
            if (fileExists(file) && isFileInSavedFolder(file)) {
                UiUtils.logDebug(tag,
                        "saveTextEdited, SAME FILE");

                return getCurrentFile();
            }
        }
        UiUtils.logDebug(tag,
                "saveTextEdited, NOT SAME FILE");
        return resolveSaveFile(pathFileOriginal, extraText);
    }

    /**
     * Returns an empty list after release(), since fileRepository is then null.
     */
    public List<String> getHistoryList()
    {
        if (fileRepository != null) {
            return fileRepository.getAllPaths();
        }
        return new ArrayList<>();
    }

    private void notifyMessage(final String mess)
    {
        if( listener != null ){
            listener.showMessage2(mess);
        }
    }

    /**
     * Each message path goes through the listener and is silently dropped once release() has
     * cleared it.
     */
    @Override
    public void onShowMessage(int messId)
    {
        if( listener != null ){
            listener.showMessageRes(messId);
        }
    }

    @Override
    public void showMessage(int messId)
    {
        onShowMessage(messId);
    }

    @Override
    public void showMessage(String mess, boolean enableCancel)
    {
        if( listener != null ){
            listener.showMessageFlag(mess, enableCancel);
        }
    }

    /**
     * A blank name just ends editing. Otherwise the keyboard is toggled and the view gets the new
     * name before the edit-done signal.
     */
    @Override
    public void onSaveText(EditText rename)
    {
        final String fileNewName = FileNames.getTrimmedText(rename);
        if (FileNames.isBlank(fileNewName)) {
            if( listener != null ){
                listener.onTextEditDone();
            }
            return;
        }
        UiUtils.toggleKeyboard(activity);

        if( listener == null ) return;
        listener.onNameChanged(fileNewName);
        listener.onTextEditDone();
    }

    /**
     * Nulls the field even when it was already null, so startAudio and stopAudio build a fresh
     * controller only while activity is still set.
     */
    private void releaseAudioController()
    {
        if (audioController != null) audioController.release();
        audioController = null;
    }

    /**
     * Result of the password dialog opened by showFileList, handed to the view unchanged.
     */
    @Override
    public void onOpenEncryptedPdf(ReadRequest params)
    {
        if( listener != null ){
            listener.showTaskResult(params);
        }
    }

    ///=== DIALOG CALLBACKS ===
    @Override
    public void onRenameFile(String fileNewName)
    {
        // currentFile becomes the renamed file, or null when the file was missing or the rename
        // failed. onFileSet is sent in both cases, possibly with null.
        UiUtils.logDebug(tag, "renameFile");
        File file = null;
        if( isFileValid( currentFile, true )) {
            file = FileStorage.renameFile(currentFile, fileNewName);
        }
        if( fileExists( file ) ){
            currentFile = file;
        }
        else currentFile = null;
       //--------------------
        if( currentFile != null ){
            final String fileName = FileNames.getBaseName( currentFile );
            if( listener != null ) listener.onNameChanged( fileName );
            String mess = "";
            if( resources != null ){
                mess = resources.getString(R.string.ok_rename);
            }
            // Message example: the ok_rename text, then ":\n", then the new base name.
            mess += ":\n" + fileName;
            notifyMessage(mess);
        }
        else onShowMessage( R.string.error_renaming_file );
        //--------------------
        if( listener != null ) listener.onFileSet( currentFile );
    }

    /**
     * Shows error_file_not_exits only when showMess is true and the file is absent.
     */
    public boolean isFileValid(File file, boolean showMess)
    {
        boolean exits = fileExists(file);
        UiUtils.logDebug(tag, "isFileNotNullAndExitsWithToastOrNot, exits: " + exits);

        if (showMess && !exits) {
            onShowMessage(R.string.error_file_not_exits);

        }
        return exits;
    }

    @Override
    public void onRenameFolder(String newName )
    {
        // The saved-folder preference is reset before the rename, using the old directory.
        // audioFile is cleared whether or not the rename succeeded.
        boolean deletedAndSaved = false;
        if( isFileValid( audioFile, true ) ) {
            final String absPathFolder = getFolderPath();
            FileStorage.resetPrefOnRenameDir( preferences, absPathFolder, audioFile );
            deletedAndSaved = FileStorage.renameFolder( audioFile, newName );
        }
        audioFile = null;
        if( listener != null ) listener.onSaveResult( deletedAndSaved );
    }
    //====================

    public boolean isTxtFile()
    {
        // With no current file, getFileType defaults to TXT, so this returns true.
        return FileType.TXT == getFileType();
    }

    @Override
    public void onFileNameEntered(String text)
    {
        if( listener != null ) listener.onNameChanged(text);
    }

    @Override
    public void onSaveEditedText()
    {
        if( listener != null ) listener.saveText();
    }

    @Override
    public void showProgress(String text)
    {
        if( listener != null ) listener.showSnack(text);
    }

    public void onReady()
    {
        if( listener != null ) listener.onReady();
    }

    //==========================
    // ==== Lógica de dominio ====
    public File getCurrentFile() {return currentFile;}

    /**
     * Uses the clean name of the current file. If that is empty, or equals "vttv_view_temporal"
     * (the base used by buildTempViewFile), the view supplies the name instead.
     */
    @Override
    public String getPrefilledText()
    {
        String name = FileNames.getCleanName( getFileName() );
        if( isNotEmpty ( name ) ){
            if( "vttv_view_temporal".equals( name ) ){
                if( listener != null ){
                    name = listener.getFileNameFromSource();
                }
            }
        }
        else {
            if( listener != null ){
                name = listener.getFileNameFromSource();
            }
        }
        return name;
    }

    private FileType getFileType()
    {
        FileType fileType = FileType.TXT; //CUIDADO CON SOLO TXT
        if (currentFile != null) {
            fileType = detectFileType(currentFile);
        }
        return fileType;
    }

    /**
     * Example: "book.EPUB" gives "epub", so EPUB; "htm" and "html" both map to HTML; any other
     * extension, or none, gives NOT_ALLOW.
     */
    public FileType detectFileType(File file)
    {
        String fileExtension = getFileExtension(file);
        switch (fileExtension) {

            case "txt":
                return FileType.TXT;

            case "pdf":
                return FileType.PDF;

            case "html":
            case "htm":
                return FileType.HTML;

            case "epub":
                return FileType.EPUB;

            case "doc":
                return FileType.DOC;

            default:
                return FileType.NOT_ALLOW;
        }
    }

    /**
     * Returns null for a path that does not exist, so callers need only one check.
     */
    public File getFileFromPath( String path )
    {
        File file = new File( path );
        if( fileExists( file ) ){
            return file;
        }
        return null;
    }

    /**
     * The history is copied into an ArrayList because the dialog takes that type. The activity
     * must be an AppCompatActivity, or the cast throws ClassCastException.
     */
    public void openFileListDialog(boolean visible)
    {
        final List<String> recentsList = getHistoryList();
        if (recentsList != null) {
            final ArrayList<String> arrayList = new ArrayList<>(recentsList.size());
            arrayList.addAll(recentsList);
            String absPath = getFolderPath();
            FileStorageDialog.show( (AppCompatActivity)activity, absPath, arrayList, visible);
        }
    }

    /**
     * Files under the saved folder open the recent list, other existing files the favorites list,
     * and a missing file only shows a prompt.
     */
    public void openFileInEditor()
    {
        if ( fileExists( currentFile )) {
            if (isFileInSavedFolder(currentFile)) {
                RecentListFragment.show( (AppCompatActivity)activity );
            }
            else {
                FavoritesListFragment.show( (AppCompatActivity)activity );
            }
        }
        else {
            onShowMessage(R.string.please_open_file);
        }
    }

    /**
     * Chooses between two list fragments by the same saved-folder test; a missing file leads to
     * the save-text dialog instead.
     */
    public void showFileDetails()
    {
        if( fileExists( currentFile) ){
            if (isFileInSavedFolder(currentFile)) {
                SelectableListFragment.show( (AppCompatActivity)activity );
            }
            else {
                DownloadsListFragment.show( (AppCompatActivity)activity );
            }
        }
        else {
            closeOptionsMenu();
        }
    }

    public String getCurrentPath(){
        String path = "";
        if( currentFile != null ){
            path = currentFile.getAbsolutePath();
        }
        return path;
    }

    /**
     * Sends the current file through the audio share path, with the same checks and messages as
     * shareAudioFile.
     */
    public void printCurrentFile(){
        shareAudioFile( currentFile );
    }

    public void openFileWith( String fileName )
    {
        // The info dialog opens only for an existing current file; otherwise the not-exists
        // message appears.
        if( !isFileValid( currentFile, true ) ) return;
        if( explorer != null ) explorer.showFileInfoDialog(currentFile, fileName );
    }

    public void shareFileText()
    {
        UiUtils.logDebug(tag, "shareFileText");
        // The folder check runs first, so a directory gets the folder message rather than a share
        // attempt.
        if( rejectIfFolder() ) return;
        if( !checkFileExists() ) return;
        ShareIntents.shareTextFile(activity, currentFile);
    }

    private boolean checkFileExists(){
        if( !fileExists(currentFile) ){
            onShowMessage( R.string.error_file_not_exits );
            return false;
        }
        return true;
    }

    // ====== === GRABAR ===

    public void shareAudioFile( File file )
    {
        // Message choice: a missing file gives there_is_not_files_recorded and an unreadable one
        // error_file_not_exits. A failed share gives error_sharing_file_audio, and a successful
        // share returns with no message.
        UiUtils.logDebug(tag, "shareFileAudio(File file)");
        int mess = 0;
        if( fileExists( file ) ){
            if( file.canRead() ){
                boolean shared = ShareIntents.shareAudioFile( activity, file );
                if( shared ) return;
                else mess = R.string.error_sharing_file_audio;
            }
            else mess = R.string.error_file_not_exits;
        }
        else mess = R.string.there_is_not_files_recorded;
        onShowMessage( mess );
    }

    /**
     * The delete dialog's confirmation returns through onDeleteFile, which deletes the entry
     * stored here.
     */
    public void setAudioFile( File file )
    {
        audioFile = file;
        if( explorer != null ) explorer.showDeleteFileDialog( isFolder( audioFile ), audioFile );
    }

    public void showFileDialog( File file )
    {
        if( explorer != null ) explorer.showCreateFolderDialog( file );
    }

    public void showFolderAdvice()
    {
        // Builds the advice text followed by a bracketed hint of the form "(change hint - others -
        // storage title)" pointing to the preference location.
        String mess = resources.getString( R.string.folder_app_advise_simple )
                + "\n(" + resources.getString( R.string.you_can_always_change_this_in_preferences )
                + " - " + resources.getString( R.string.others )
                + " - " + resources.getString( R.string.file_storage_title ) + ")";
        if( explorer != null ) explorer.showStoragePermissionDialog( mess );
    }

    /**
     * Both audio actions create the controller on demand; after release() neither does anything.
     */
    public void startAudio()
    {
        initAudioController();
        if (audioController != null) audioController.copyFirstFolder();
    }

    public void stopAudio()
    {
        initAudioController();
        if (audioController != null) audioController.copySecondFolder();
    }

    /**
     * Directories get the folder rename dialog (result in onRenameFolder) and other entries the
     * entry rename dialog (result in onRenameEntry).
     */
    public void selectAudioFile(File file )
    {
        audioFile = file;
        if( isFolder( audioFile ) ){
            if( explorer != null ) explorer.showRenameFolderDialog( audioFile );
        }
        else {
            if( explorer != null ) explorer.showRenameEntryDialog( audioFile );
        }
    }

    // ======

    /** Guarda el texto en el archivo actual o en uno nuevo. */
    public File saveTextNoTask(final String pathFileOriginal, final String extraText, boolean preferencesSameFile)
    {
        if( preferencesSameFile ){
            File file = getCurrentFile();
            // Overwrites the current file only when it exists inside the saved folder; otherwise
            // the text goes to a new file from createSaveFile.
            if ( fileExists( file ) && isFileInSavedFolder( file ) ) {
                UiUtils.logDebug(tag, "saveTextNoTaskWithPrefSaveInSame, SAME FILE");
                return FileStorage.writeTextToFile(file, extraText);
            }
        }
        UiUtils.logDebug(tag, "saveTextNoTaskWithPrefSaveInSame, NOT SAME FILE");
        return createSaveFile(pathFileOriginal, extraText);
    }

    /**
     * Only chooses the target file and writes nothing. The fallback uses buildSaveFile, so it can
     * return null where resolveTextSaveFile would build a path by hand.
     */
    public File saveTextEdited(String pathFileOriginal, final String extraText, boolean sameFile )
    {
        if( sameFile ) {
            File file = getCurrentFile();
            if ( fileExists( file ) && isFileInSavedFolder( file ) ) {
                UiUtils.logDebug(tag, "save in SAME FILE ");
                return file;
            }

        }
        UiUtils.logDebug(tag, "save NOT SAME FILE");
        return buildSaveFile( pathFileOriginal, extraText );
    }

    public File buildTxtFile(String pathFileOriginal )
    {
        final File folder = getFolder();
        final String folderVoices2 = StoragePaths.getSavedFolder(preferences);
        // "AS_TXT" is the extra text, so it becomes the file name only when neither the original
        // path nor the prefilled name yields one.
        final String nameFile = buildTxtFileName( pathFileOriginal, "AS_TXT" );
        return FileStorage.createFileInFolder( folder, folderVoices2, nameFile );
    }

    /**
     * The extension is expected without a dot. For example "html" gives primary dir, "temp",
     * "vttv_view_temporal.html".
     */
    public File buildTempViewFile(String extension )
    {
        final File folder = getAudioDir();
        final String folderToSave = "temp";
        final String nameFile = "vttv_view_temporal." + extension;
        return  FileStorage.createFileInFolder( folder, folderToSave, nameFile );
    }

    /**
     * Creates the file in a "shared" folder under the chosen folder, using the configured audio
     * extension.
     */
    public File buildSharedFile( String pathFileOriginal, final String extraText)
    {
        return FileStorage.createFile( getFolder(),
                "shared", extraText,
                pathFileOriginal, getAudioExtension() );
    }

    // ============ creando

    public void openFileOrFolder()
    {
        if( isCurrentDirectory() ){
            if( explorer != null ) explorer.showRenameFolderAsDialog( currentFile );
        }
        else {
            if( explorer != null ) explorer.showRenameFileDialog( currentFile );
        }
    }

    public void showFileOptions()
    {
        if( explorer != null ) explorer.showNewFileDialog();
    }

    /**
     * The list type travels through the dialog and comes back to onDeleteFileAt, which uses it to
     * build the target folder.
     */
    public void openCurrentFile( int typeToSendAgain )
    {
        if( explorer != null ) explorer.showDeleteFileAtDialog(
                isFolder( currentFile ), currentFile, typeToSendAgain );
    }

    public void setCurrentFile( File file )
    {
        currentFile = file;
    }

    public File getFolder() {return folder;}

    /**
     * Must run before release(), since fileRepository is nulled there.
     */
    public void setFolderByName( final String folderName ){
        folder = fileRepository.getDirForKey( folderName );
    }

    public String getFolderPath()
    {
        return folder != null ? folder.getAbsolutePath() : "";
    }

    public void showChoices()
    {
        if( explorer != null ) explorer.showSaveAsDialog();
    }

    public void showFolderDialog()
    {
        if( explorer != null ) explorer.showSaveEditedTextDialog();
    }

    @Override
    public void onDeleteFiles(List<File> listToDelete, int typeToSendAgain )
    {
        UiUtils.logDebug(tag, "deleteAllFileChecked2");
        // A null or empty list is reported as empty and starts no task.
        if( listToDelete == null || listToDelete.isEmpty() ){
            onShowMessage( R.string.list_is_empty );
            UiUtils.logDebug( tag, "Error listToDelete null" );
            return;
        }
        startDeleteFilesTask( listToDelete, typeToSendAgain );
    }

    @Override
    public void onDeleteFileAt( int typeToSendAgain )
    {
        UiUtils.logDebug(tag, "deleteFile");
        if( isFileValid( currentFile, true ) ) {
            // A single-item list makes the delete callback take its single-deletion branch and
            // report onFileDeleted(true).
            final List<File> listToDelete = new ArrayList<>();
            listToDelete.add( currentFile );
            startDeleteFilesTask( listToDelete, typeToSendAgain );
        }
    }

    @Override
    public void onDeleteFile()
    {
        UiUtils.logDebug(tag, "deleteFileAudio");
        if( isFileValid( audioFile, true ) ) {
            boolean audioDeleted = false;
            // Deletes on the calling thread, and audioFile is cleared only when the delete
            // succeeds.
            if( FileStorage.deleteFile( audioFile ) ) {
                audioDeleted = true;
                audioFile = null;
            }
            if( listener != null ) listener.onAudioRemoved( audioDeleted );
        }
    }

    @Override
    public void onRenameEntry( String text )
    {
        UiUtils.logDebug( tag, "renameFileAudio" );
        // Mirrors onRenameFile but works on audioFile and reports through onFileChanged, which may
        // receive null after a failure.
        File newFile = null;
        if( isFileValid( audioFile, true ) ){
            newFile = FileStorage.renameFile( audioFile, text );
        }
        if( fileExists( newFile ) ){
            audioFile = newFile;
        }
        else audioFile = null;
        //--------------------
        if( audioFile != null ){
            final String fileName = FileNames.getBaseName( audioFile );
            String mess = "";
            if( resources != null ){
                mess = resources.getString(R.string.ok_rename);
            }
            mess += ":\n" + fileName;
            notifyMessage(mess);
        }
        else onShowMessage( R.string.error_renaming_file );
        //--------------------
        if( listener != null) listener.onFileChanged( audioFile );
    }

    @Override
    public void onRenameFolderAs(String newName )
    {
        // Same steps as onRenameFolder but on currentFile, which is not cleared afterwards.
        boolean deletedAndSaved = false;
        if( isFileValid( currentFile, true ) ) {
            final String absPathFolder = getFolderPath();
            FileStorage.resetPrefOnRenameDir( preferences, absPathFolder, currentFile );
            deletedAndSaved = FileStorage.renameFolder( currentFile, newName );
        }

        if( listener != null ) listener.onSaveResult( deletedAndSaved );
    }

    /**
     * Mode 0 means storage with permission and mode 1 means without.
     */
    @Override
    public void onStorageWithPermission()
    {
        if( listener != null ) listener.onModeChanged(0);
    }

    @Override
    public void onStorageWithoutPermission()
    {
        if( listener != null ) listener.onModeChanged(1);
    }


    @Override
    public void onCreateFolder( File parentFolder, String nameNewFolder )
    {
        // Three outcomes follow, each with a message ending in ":\n" plus the folder name: folder
        // already exists, created (which also calls onFolderCreated), or creation error.
        if( !isFileValid( parentFolder, true ) ) return;

        final String newFolderPathAbsPath = parentFolder.getAbsolutePath()
                + File.separator + nameNewFolder;
        File newFolder = new File( newFolderPathAbsPath );
        if( fileExists(newFolder) ){
            String mess = "";
            if( resources != null ){
                mess = resources.getString(R.string.folder_already_exits);
            }
            mess += ":" + "\n" + nameNewFolder;
            notifyMessage(mess);
            return;
        }

        final boolean created = FileStorage.createFolder( newFolderPathAbsPath );
        if( created ){
            String mess = "";
            if( resources != null ){
                mess = resources.getString(R.string.ok_folder_created);
            }
            mess += ":" + "\n" + nameNewFolder;
            notifyMessage(mess);
            if( listener != null ) listener.onFolderCreated();
            return;
        }

        String mess = "";
        if( resources != null ){
            mess = resources.getString(R.string.error_creating_folder);
        }
        mess += ":" + "\n" + nameNewFolder;
        notifyMessage(mess);
    }

    public void showFileList( ReadRequest params )
    {
        // Opens the PDF password dialog; its result returns through onOpenEncryptedPdf.
        if( explorer != null ) explorer.showPdfPasswordDialog( params );
    }

    // RELESE

    public void release()
    {
        if( explorer != null ) explorer.release();
        explorer = null;
        fileRepository = null;

        if( printer != null ) printer.destroy();
        printer = null;

        if( deleteTask != null ) deleteTask.cancelDeletion();
        deleteTask = null;

        releaseAudioController();

        currentFile = null;
        listener = null;
        resources = null;
        activity = null;
    }

    /**
     * Callbacks the presenter uses to update the screen; getFileNameFromSource is the only one
     * that returns a value.
     */
    public interface EditorView
    {
        void onDeleteFinished();

        void showMessage2(String mess);

        void onSaveResult( boolean saved );

        void showMessageFlag(String mess, boolean enableCancel);
        void showMessageRes(int messId );
        void showSnack(String text);

        void onTextEditDone();
        void onReady();
        void onFolderCreated();

        void showTaskResult(ReadRequest task);

        void onNameChanged( String fileName );

        void saveText();

        void onFileSet( File file );

        /**
         * Sent with true, and only when a deletion removed exactly one item.
         */
        void onFileDeleted(boolean addToHistory);

        void onFileChanged( File audioFile );

        /**
         * Receives 0 when storage was granted and 1 when it was not.
         */
        void onModeChanged( int modePermission );

        void onAudioRemoved(boolean audioDeleted);

        String getFileNameFromSource();

    }
}
