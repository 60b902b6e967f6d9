package app.explorer.file;

import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;

import java.io.File;

public class StoragePaths2 {

    private static final String LOG_TAG = StoragePaths2.class.getSimpleName();

    /**
     * A null preferences object behaves like a blank folder preference.
     */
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
     * Relative to the app root. Example: "voices" with preference "news" gives "voices/news/"; a
     * blank preference gives "voices" with no trailing separator.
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
