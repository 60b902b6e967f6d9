/*
 * Resolves storage roots: the shared external storage directory and the app-specific external
 * files directories from ContextCompat.getExternalFilesDirs, where index 0 is the primary volume
 * and 1 a secondary one. It maps stored keys to one of these roots and lists their paths. Static
 * helpers build relative folder names for voices, recordings and saved text from preference
 * values.
 */
package app.explorer.file;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoragePaths {

    private final String logTag = StoragePaths.class.getSimpleName();

    /**
     * Set to external storage in the constructor and never changed in this class.
     */
    private File currentDir;
    private final File externalStorage;
    /**
     * Stays null when no application context is available; the lookup helpers then report the
     * directory as missing.
     */
    private File[] externalDirs;

    public StoragePaths(final Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            externalDirs = ContextCompat.getExternalFilesDirs(
                    appContext, null);
        }
        externalStorage = Environment.getExternalStorageDirectory();
        currentDir = externalStorage;
    }

    /**
     * Entries can be null when a volume is unavailable, so both the length and the entry are
     * checked.
     */
    private File getSecondaryDir(File[] externalFilesDirs) {
        if (externalFilesDirs != null
                && externalFilesDirs.length >= 2
                && externalFilesDirs[1] != null)
            return externalFilesDirs[1];
        UiUtils.logError(logTag, "Error finding directories  external storage, pos 1");
        return null;
    }

    private File getPrimaryDir(File[] externalFilesDirs) {
        if (externalFilesDirs != null
                && externalFilesDirs.length >= 1
                && externalFilesDirs[0] != null)
            return externalFilesDirs[0];
        UiUtils.logError(logTag, "Error finding directories  external storage, pos 0");
        return null;
    }

    private File getSecondaryDirOrNull() {
        File dir = getSecondaryDir(externalDirs);
        if (dir != null) return dir;
        return null;
    }

    /**
     * Falls back to external storage, so the primary lookup returns null only if external storage
     * is null too.
     */
    private File getPrimaryDirOrRoot() {
        File dir = getPrimaryDir(externalDirs);
        if (dir != null) return dir;
        return externalStorage;
    }

    /**
     * Key "1" selects the primary directory (or external storage), "2" the secondary one, which
     * may be null, and "0" or any other key selects external storage. A null key throws
     * NullPointerException in the String switch.
     */
    File getDirForKey(String index) {
        UiUtils.logDebug(logTag, "initFileAndroidFactory " + index);

        int iIndex;

        // maps the stored key to a directory choice; unknown keys fall back to external storage
        switch (index) {
            case "0":
                iIndex = 2;
                break;
            case "1":
                iIndex = 0;
                break;
            case "2":
                iIndex = 1;
                break;
            default:
                iIndex = -1;
                break;
        }

        File dir;

        switch (iIndex) {
            case 0:
                dir = getPrimaryDirOrRoot();
                break;
            case 1:
                dir = getSecondaryDirOrNull();
                break;
            default:
                dir = externalStorage;
                break;
        }

        return dir;
    }

    /**
     * Lists the external storage, primary and secondary paths in that order. When the primary
     * lookup falls back, external storage appears twice.
     */
    List<String> getAllPaths() {
        List<String> listPaths = new ArrayList<>();
        if (externalStorage != null) {
            listPaths.add(externalStorage.getAbsolutePath());
        }
        File primaryDir = getPrimaryDirOrRoot();
        if (primaryDir != null)
            listPaths.add(primaryDir.getAbsolutePath());

        File secondaryDir = getSecondaryDirOrNull();
        if (secondaryDir != null)
            listPaths.add(secondaryDir.getAbsolutePath());

        return listPaths;
    }

    public File getPrimaryDir() {
        return this.getPrimaryDirOrRoot();
    }

    public File getSecondaryDir() {
        return this.getSecondaryDirOrNull();
    }

    public File getCurrentDir() {
        return currentDir;
    }

    /**
     * Static twin of logTag, used by the static folder helpers.
     */
    private static final String LOG_TAG = StoragePaths.class.getSimpleName();

    public static String getVoicesFolder(AppPreferences preferences) {
        return buildFolderPath("voices",
                (preferences != null) ? preferences.getFolderVoicesToSave() : "");
    }

    public static String getRecorderFolder(AppPreferences preferences) {
        return buildFolderPath("recorderAudio",
                (preferences != null) ? preferences.getFolderGrabAudiosToSave() : "");
    }

    public static String getSavedFolder(AppPreferences preferences) {
        return buildFolderPath("saved",
                (preferences != null) ? preferences.getFolderTextToSave() : "");
    }

    /**
     * ("saved", "notes") gives "saved/notes/" on a "/" separator; a blank preference gives just
     * "saved" with no trailing separator, so callers get both forms.
     */
    private static String buildFolderPath(String baseFolder, String prefValue) {
        String result = baseFolder;
        if (!FileNames.isBlank(prefValue)) {
            result += File.separator + prefValue + File.separator;
        }
        UiUtils.logDebug(LOG_TAG, "getMyFolderWithPref: " + result);
        return result;
    }
}
