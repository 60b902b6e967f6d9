/*
 * Builds, creates, writes, copies, renames and deletes files and folders under an app root folder
 * "VozTextoTextoVoz" inside a given storage directory. Every generated name goes through
 * withExtension, which calls buildFileName: a timestamp from UiUtils.formatTimestamp, an optional
 * "_" plus text, a cut to 60 characters, spaces from index 16 on turned into dashes, and line
 * breaks and separators turned into spaces, before a known extension is appended. saveTextInFile
 * chains withExtension, createFileInFolder and writeTextToFile, and renameFile uses buildNewPath
 * to keep the parent directory and the old extension. Most failures are caught and come back as
 * null, false or an empty string instead of an exception. The folder names "saved", "voices",
 * "recorderAudio" and "shared" must agree across getFolderNameByType, createAppFolders and
 * resetPrefOnRenameDir.
 */
package app.explorer.file;

import android.content.res.Resources;

import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileStorage {

    private static final String LOG_TAG = FileStorage.class.getSimpleName();

    /**
     * Returns a one-character string, or null after logging when the index is out of range;
     * isSpace treats that null as "not a space".
     */
    private static String getCharAt(String text, int index) {
        try {
            return String.valueOf(text.charAt(index));
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);
            return null;
        }
    }

    /**
     * Copies the whole source through FileChannel.transferFrom from position 0 for
     * inputChannel.size() bytes; FileOutputStream truncates an existing destination first. The
     * method returns dstFile whether or not the copy succeeded, because errors are only logged.
     */
    public static File copyFile(File srcFile, File dstFile) {
        UiUtils.logDebug(LOG_TAG, "copyFileUsingChannel");

        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(srcFile).getChannel();
            outputChannel = new FileOutputStream(dstFile).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());

        } catch (IOException | SecurityException e) {
            UiUtils.logError(LOG_TAG, "ko " + e);

        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);

        } finally {
            // Each channel is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    UiUtils.logError(LOG_TAG, "ko " + e);
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    UiUtils.logError(LOG_TAG, "ko " + e);
                }
            }
        }
        return dstFile;
    }

    /**
     * The given name wins when not blank, otherwise the default is used; both go through
     * withExtension, so ("notes", ".txt") becomes the timestamp, "_notes" and ".txt". The result
     * is null when the built name is blank.
     */
    public static File createFile(File fileStorage, String folderName, String fileNameDefault, String fileNameWithoutExtension, String extension) {

        String fileName = null;
        if (!FileNames.isBlank(fileNameWithoutExtension))
            fileName = withExtension(fileNameWithoutExtension, extension);
        else
            fileName = withExtension(fileNameDefault, extension);

        if (!FileNames.isBlank(fileName))
            return createFileInFolder(fileStorage, folderName, fileName);
        else
            UiUtils.logError(LOG_TAG, "Error createFile, filename null or empty");

        return null;
    }

    /**
     * Requires fileStorage to exist and places the file in
     * fileStorage/VozTextoTextoVoz/<folderName>, creating missing folders with their parents. An
     * existing file is returned as is, with its content untouched. Returns null only when storage
     * is missing or mkdirs reports false; if createNewFile throws, the File object is still
     * returned.
     */
    static File createFileInFolder(File fileStorage, String folderName, String fileName) {

        if (!fileExists(fileStorage)) {
            UiUtils.logDebug(LOG_TAG, "KO createFileInFolder, fileStorage not exits");
            return null;
        }

        // Starts true so an already existing folder skips mkdirs and goes straight to file
        // creation.
        boolean isFolderCreationSuccess = true;
        // create folders no exits
        File folderApp = new File(fileStorage, getAppRootFolderName() + folderName);
        if (!fileExists(folderApp)) {
            UiUtils.logDebug(LOG_TAG, "creating folder...(no existia)");
            try {
                isFolderCreationSuccess = folderApp.mkdirs();
                UiUtils.logDebug(LOG_TAG, "folder create success" + isFolderCreationSuccess);
            } catch (Exception e) {
                UiUtils.logDebug(LOG_TAG, "Error folder create mkdirs");
            }
        } else {
            UiUtils.logDebug(LOG_TAG, "folder already exits " + folderApp.getAbsolutePath());
        }
        // create file if the folder is ok
        File file = null;
        if (isFolderCreationSuccess) {
            file = new File(folderApp, fileName);
            if (!fileExists(file)) {
                try {
                    file.createNewFile();
                    UiUtils.logDebug(LOG_TAG, "file create " + file.getAbsolutePath());
                } catch (IOException eIO) {
                    UiUtils.logError(LOG_TAG, "Error  createFileInFolder eIO " + eIO);
                }

            } else {
                UiUtils.logDebug(LOG_TAG, "file already exits " + file.getAbsolutePath());
            }
        } else {
            UiUtils.logDebug(LOG_TAG, "KO folder create");
        }

        return file;
    }


    /**
     * Returns the same File only when both writing and closing succeeded; a null file or any
     * failure gives null.
     */
    static File writeTextToFile(File file, String textToSave) {
        UiUtils.logError(LOG_TAG, "saveTextInFile");
        if (file != null) {
            if (writeWithBufferedWriter(file, textToSave)) {
                UiUtils.logDebug(LOG_TAG, "writeWithBufferedWriter OK");
                return file;
            } else {
                UiUtils.logDebug(LOG_TAG, "writeWithBufferedWriter ERROR");
            }
        }
        return null;
    }


    /**
     * Example with timestamp T and text "my note": T_my note, then cut to 60 characters, then
     * spaces at index 16 or later become '-', then line breaks and separators become spaces. A
     * blank text leaves just T.
     */
    private static String buildFileName(String text) {
        String fileNameFormated = UiUtils.formatTimestamp(System.currentTimeMillis());
        if (!FileNames.isBlank(text))
            fileNameFormated = fileNameFormated + "_" + text;

        if (fileNameFormated != null) {
            // max length of the file name
            if (fileNameFormated.length() > 60) {
                try {
                    fileNameFormated = fileNameFormated.substring(0, 60);
                } catch (Exception e) {
                    UiUtils.logError(LOG_TAG, "ko " + e);
                }
            }

            // Dashes are placed before sanitizeName runs, so spaces that sanitizeName makes from
            // line breaks or separators stay spaces even past index 16.
            if (fileNameFormated != null) {
                fileNameFormated = replaceSpacesWithDashes(fileNameFormated);
            }

            fileNameFormated = sanitizeName(fileNameFormated);
        }

        return fileNameFormated;
    }


    /**
     * With no name given, the text itself becomes the name source, so the file is named T_ plus
     * the start of the text, cut to 60 characters. Returns null when storage is missing or the
     * name is blank, and otherwise whatever writeTextToFile returns, which is null when
     * createFileInFolder gave null.
     */
    static File saveTextInFile(File fileStorage, String folderName, String textToSave, String fileNameWithoutExtension) {
        UiUtils.logError(LOG_TAG, "saveTextInFileNEW name:" + fileNameWithoutExtension);
        if (!fileExists(fileStorage)) {
            return null;
        }

        String fileName = null;
        if (!FileNames.isBlank(fileNameWithoutExtension)) {
            fileName = withExtension(fileNameWithoutExtension, ".txt");
        } else {
            fileName = withExtension(textToSave, ".txt");
        }

        if (!FileNames.isBlank(fileName)) {
            File file = createFileInFolder(fileStorage, folderName, fileName);
            // FileWriter opens without append, so any earlier content of an existing file is
            // replaced.
            return writeTextToFile(file, textToSave);
        } else {
            return null;
        }

    }

    /**
     * Returns true only when write and the BufferedWriter close both succeed; that close flushes
     * buffered characters, so its failure resets the result. A failed FileWriter close leaves the
     * result as is. The outer catch covers the FileWriter constructor failing, leaving false.
     */
    private static boolean writeWithBufferedWriter(File file, String textToSave) {

        boolean result = false;
        try {
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(textToSave);
                result = true;

            } catch (IOException e) {
                UiUtils.logError(LOG_TAG, "ko " + e);
            }

            try {
                bw.close();
            } catch (IOException e) {
                result = false;
                UiUtils.logError(LOG_TAG, "ko " + e);
            }
            try {
                fw.close();
            } catch (IOException e) {
                UiUtils.logError(LOG_TAG, "ko " + e);
            }

        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e.getMessage());
        }

        return result;
    }


    /**
     * True only for exactly " "; null, tabs and other whitespace give false.
     */
    private static boolean isSpace(String s) {
        boolean result = false;
        if (s != null)
            try {
                if (s.equals(" "))
                    result = true;

            } catch (Exception e) {
                UiUtils.logError(LOG_TAG, "ko " + e);
            }

        return result;

    }

    /**
     * Characters 0 to 15 are never changed and strings of 16 or fewer characters come back
     * unchanged. Example: "abcdefghijklmnop q r" (length 20) has spaces at 16 and 18 and becomes
     * "abcdefghijklmnop-q-r".
     */
    private static String replaceSpacesWithDashes(String fileNameFormated) {

        int length = fileNameFormated.length();

        // spaces after the first 16 characters become dashes
        if (length > 16) {
            StringBuilder builder = new StringBuilder(fileNameFormated);
            // Reads from the original string and writes into the builder; both have the same
            // length, so indices line up.
            for (int i = 16; i < length; i++) {
                String ch = getCharAt(fileNameFormated, i);
                if (isSpace(ch)) {
                    builder.setCharAt(i, '-');
                }
            }
            fileNameFormated = builder.toString();
        }

        return fileNameFormated;
    }


    /**
     * The trailing separator lets callers append a subfolder name directly.
     */
    public static String getAppRootFolderName() {
        return "VozTextoTextoVoz" + File.separator;
    }

    /**
     * Unknown types fall back to "saved". These names must match createAppFolders,
     * resetPrefOnRenameDir and the folder getters of StoragePaths.
     */
    public static String getFolderNameByType(int type) {
        String folderName = "";
        // Example: type 3 gives "recorderAudio", while 7 or -1 give "saved".
        switch (type) {
            case 0:
                folderName = "saved";
                break;
            case 1:
                folderName = "voices";
                break;
            case 2:
                folderName = "shared";
                break;
            case 3:
                folderName = "recorderAudio";
                break;
            default:
                folderName = "saved";
        }
        return folderName;
    }


    /**
     * Builds three lines, "label: root/folder", for texts, voices and recorded audios, joined by
     * "\n"; the shared folder is not listed. Returns an empty string when either argument is null.
     */
    public static String getFoldersDescription(AppPreferences appPreferences, Resources res) {
        String result = "";
        if (appPreferences != null && res != null) {
            String root = res.getString(R.string.root) + File.separator;
            String textos = res.getString(R.string.list_texts) + ": " + root + appPreferences.getFolderTextToSave();

            result = textos + "\n" + res.getString(R.string.list_voices) + ": " + root + appPreferences.getFolderVoicesToSave();

            result += "\n" + res.getString(R.string.list_audios) + ": " + root + appPreferences.getFolderGrabAudiosToSave();
        }
        return result;
    }


    /**
     * Always runs buildFileName first, so passing an already built name adds a second timestamp.
     * Only the seven listed extensions are appended; ("song", ".flac") gives T_song with no
     * suffix.
     */
    static String withExtension(String resultName, String extension) {
        resultName = buildFileName(resultName);
        switch (extension) {
            case ".txt":
                resultName += ".txt";
                break;
            case ".3gp":
                resultName += ".3gp";
                break;
            case ".wav":
                resultName += ".wav";
                break;
            case ".mp3":
                resultName += ".mp3";
                break;
            case ".ogg":
                resultName += ".ogg";
                break;
            case ".m4a":
                resultName += ".m4a";
                break;
            case ".mp4":
                resultName += ".mp4";
                break;
            default:
                break;
        }
        return resultName;
    }

    /**
     * Each replacement has its own try, so a failure in one keeps the other's result; a null input
     * makes both throw and null is returned. replaceAll reads File.separator as a regex.
     */
    private static String sanitizeName(String fileNameFormated) {
        try {
            fileNameFormated = fileNameFormated.replaceAll("\r\n|\r|\n", " ");//remove line breaks
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);
        }
        try {
            fileNameFormated = fileNameFormated.replaceAll(File.separator, " ");//remove separator if exits
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);
        }
        return fileNameFormated;
    }

    /**
     * Keeps the directory up to and including the last separator, builds a new timestamped name
     * and reuses the old extension. Example: "/x/dir/old.txt" with "new" gives "/x/dir/" + T_new +
     * ".txt". A name without a dot yields the whole old name as extension, so "README" gives
     * T_new.README.
     */
    private static String buildNewPath(File file, String fileNameWithoutExtension) {
        UiUtils.logDebug(LOG_TAG, "gePathReplaceNameInFile");

        String fullNewPath = "";

        String dirAbsolutePath = file.getAbsolutePath();
        UiUtils.logDebug(LOG_TAG, "absolutePath: " + dirAbsolutePath);

        try {
            //delete file name in path
            int indexLastIndexOfSlash = dirAbsolutePath.lastIndexOf(File.separator);
            // With no separator, lastIndexOf is -1 and substring(0, 0) gives "", which triggers
            // the blank return below.
            fullNewPath = dirAbsolutePath.substring(0, indexLastIndexOfSlash + 1);
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);
        }
        UiUtils.logDebug(LOG_TAG, "fullNewPath: " + fullNewPath);

        if (FileNames.isBlank(fullNewPath)) {
            return "";
        }

        String fileNameFormated = buildFileName(fileNameWithoutExtension);
        fileNameFormated += "." + getFileExtension(file);

        if (FileNames.isBlank(fileNameFormated)) {
            return "";
        }

        fullNewPath += fileNameFormated;
        UiUtils.logDebug(LOG_TAG, "fullNewPath: " + fullNewPath);

        return fullNewPath;
    }

    /**
     * Returns File.delete's result; an exception, for example from a null argument, is logged and
     * gives false.
     */
    public static boolean deleteFile(File fileToDelete) {
        boolean result = false;
        try {
            result = fileToDelete.delete();
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);
        }

        UiUtils.logDebug(LOG_TAG, "delete, result: " + result);

        return result;
    }

    /**
     * Returns the destination only when renameTo succeeded, otherwise null. Because buildNewPath
     * adds a fresh timestamp, the final name is never exactly newFileName.
     */
    static File renameFile(File fileToRename, String newFileName) {
        UiUtils.logDebug(LOG_TAG, "renameFileNEW");

        if (fileExists(fileToRename)) {
            String newPathFile = buildNewPath(fileToRename, newFileName);
            if (!FileNames.isBlank(newPathFile)) {
                File fileDestiny = new File(newPathFile);
                UiUtils.logDebug(LOG_TAG, "fileDestiny " + fileDestiny.getAbsolutePath());

                boolean result = false;
                try {
                    result = fileToRename.renameTo(fileDestiny);
                } catch (Exception e) {
                    UiUtils.logError(LOG_TAG, "ko " + e);
                }
                UiUtils.logDebug(LOG_TAG, "renameFile,  result " + result);

                if (result)
                    return fileDestiny;
            }
        }

        return null;
    }

    /**
     * Empty for a null file; otherwise the text after the last dot of the name.
     */
    private static String getFileExtension(File file) {

        String extension = "";
        if (file != null) {
            extension = getExtensionFromName(file.getName());
        }

        return extension;
    }

    /**
     * Unlike renameFile, the new folder name is used verbatim, with no timestamp or cleanup, and
     * exceptions from renameTo are not caught here.
     */
    static boolean renameFolder(File folderToRename, String newFolderName) {
        if (fileExists(folderToRename)) {
            String newPathFolderName = buildPathInSameFolder(folderToRename, newFolderName);
            if (!FileNames.isBlank(newPathFolderName)) {
                File folderDestinyPath = new File(newPathFolderName);
                UiUtils.logDebug(LOG_TAG, "folderDestinyPath " + folderDestinyPath.getAbsolutePath());
                return folderToRename.renameTo(folderDestinyPath);
            }
        }
        return false;
    }

    /**
     * Replaces the last path segment: "/x/VozTextoTextoVoz/saved" with "texts" gives
     * "/x/VozTextoTextoVoz/texts".
     */
    private static String buildPathInSameFolder(File fileToRename, String newFileName) {
        String dirAbsolutePath = fileToRename.getAbsolutePath();

        String result = "";
        try {
            //delete file name in path
            int indexLastIndexOfSlash = dirAbsolutePath.lastIndexOf(File.separator);
            result = dirAbsolutePath.substring(0, indexLastIndexOfSlash + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (FileNames.isBlank(result)) {
            return "";
        }

        result += newFileName;
        UiUtils.logDebug(LOG_TAG, "result2: " + result);

        return result;
    }

    /**
     * Null-safe; any exception from exists() is swallowed without logging and counts as not
     * existing.
     */
    public static boolean fileExists(File file) {
        boolean exists = false;
        try {
            if (file != null && file.exists())
                exists = true;
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Example: "a.tar.gz" gives "gz", "a." gives "", and a name without a dot gives the whole
     * name, because lastIndexOf returns -1 and substring(0) follows.
     */
    public static String getExtensionFromName(String fileName) {
        String extension = "";
        if (fileName == null)
            return extension;

        try {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);
        }

        return extension;
    }

    /**
     * True when the path already exists, even as a regular file, or when mkdirs created it with
     * any missing parents.
     */
    public static boolean createFolder(String absolutePath) {
        boolean resultFolderCreate = false;

        UiUtils.logDebug(LOG_TAG, "createFolder absolutePath: " + absolutePath);
        File folder = new File(absolutePath);

        if (!fileExists(folder)) {
            resultFolderCreate = folder.mkdirs();// create folder and parents needed
        } else {
            UiUtils.logDebug(LOG_TAG, "folder creating (already exits)");
            resultFolderCreate = true;
        }

        UiUtils.logDebug(LOG_TAG, (resultFolderCreate) ? "folder create OK:" : "folder creating error (already exits¿?)");
        return resultFolderCreate;
    }

    /**
     * Clears the folder preference that matches the renamed directory, so it points to the root folder again.
     */
    static void resetPrefOnRenameDir(AppPreferences appPreferences, String subFolder, File oldCurrentParentDir) {
        UiUtils.logDebug(LOG_TAG, "setPrefToRootOnRenameDir");
        if (oldCurrentParentDir == null) {
            return;
        }

        // subFolder is the prefix stripped before matching. Example: subFolder "/s", dir
        // "/s/VozTextoTextoVoz/voices/a" leaves "voices/a", which clears the voices preference.
        // "shared" matches no branch, and a path without the prefix still starts with a separator,
        // so nothing is cleared.
        String dirAbsolutePath = oldCurrentParentDir.getAbsolutePath();
        UiUtils.logDebug(LOG_TAG, "absolutePathDir" + dirAbsolutePath);

        String pathWithoutPartial = getRelativeFolder(subFolder, dirAbsolutePath);
        UiUtils.logDebug(LOG_TAG, "pathWithoutPartial" + pathWithoutPartial);

        // startsWith also matches longer names, so a folder "savedOld" clears the texts preference
        // too.
        if (pathWithoutPartial.startsWith("saved")) {
            appPreferences.setPathFolderTextToSave("");
        } else if (pathWithoutPartial.startsWith("voices")) {
            appPreferences.setPathFolderVoicesToSave("");
        } else if (pathWithoutPartial.startsWith("recorderAudio")) {
            appPreferences.setPathFolderGrabAudiosToSave("");
        }
    }

    /**
     * String.replace removes every occurrence of "<savedContent>/VozTextoTextoVoz/", not only a
     * leading one; an exception leaves "".
     */
    private static String getRelativeFolder(String savedContent, String absolutePath) {
        String folderToSelectedWithPrefs = "";
        String pathPartialToDelete = savedContent + File.separator + getAppRootFolderName();
        try {
            folderToSelectedWithPrefs = absolutePath.replace(pathPartialToDelete, "");
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "ko " + e);
        }
        UiUtils.logDebug(LOG_TAG, "getFolderToSelectedWithPrefs " + folderToSelectedWithPrefs);
        return folderToSelectedWithPrefs;
    }

    public static boolean createFolderAt(String absolutePath) {
        // must have the absolute path to create
        return createFolder(absolutePath);
    }

    /**
     * Uses the parent of dirDestiny, not dirDestiny itself, with the name chosen by
     * FileNames.uniqueFileName from the original name. Nothing is created on disk, and null comes
     * back when dirDestiny has no parent.
     */
    public static File getFileInParentDir(File fileOriginalForName, File dirDestiny) {

        File fileTodoCheckDouble = null;
        File parentDir = dirDestiny.getParentFile();

        if (parentDir != null) {

            String absoluteParentPath = parentDir.getAbsolutePath();
            UiUtils.logDebug(LOG_TAG, "absPathParent " + absoluteParentPath);

            String newFileName = FileNames.uniqueFileName(fileOriginalForName.getName(), absoluteParentPath);
            fileTodoCheckDouble = new File(absoluteParentPath, newFileName);
        }

        return fileTodoCheckDouble;
    }


    // FOLDER CREATION
    public static void createAppFolders(String pathAndroid) {
        // A null or empty path does nothing. Otherwise the four subfolders are created under
        // pathAndroid/VozTextoTextoVoz/; mkdirs in createFolder also creates the root when it is
        // missing.
        if (pathAndroid != null && pathAndroid.length() > 0) {
            UiUtils.logDebug(LOG_TAG, "createMyFoldersAppIfNotNEW, pathAndroid " + pathAndroid);
            String folderPathAppRoot = pathAndroid + File.separator + getAppRootFolderName();

            String pathToCreate = folderPathAppRoot + "saved";
            if (!fileExists(new File(pathToCreate)))
                createFolder(pathToCreate);

            pathToCreate = folderPathAppRoot + "voices";
            if (!fileExists(new File(pathToCreate)))
                createFolder(pathToCreate);

            pathToCreate = folderPathAppRoot + "recorderAudio";
            if (!fileExists(new File(pathToCreate)))
                createFolder(pathToCreate);

            pathToCreate = folderPathAppRoot + "shared";
            if (!fileExists(new File(pathToCreate)))
                createFolder(pathToCreate);
        }
    }
}
