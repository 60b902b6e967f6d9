/*
 * Keeps the working directory and the last loaded item list for each of four list types, and
 * builds their paths from the storage root, FileStorage folder names and subfolder names stored in
 * AppPreferences. The constructor picks the starting directories once. They come either from the
 * last folders saved in preferences, when the open-last-folder preference is on, or from freshly
 * built paths. After that the setters only change fields and preferences, so getDirectory never
 * re-resolves anything. getFullPath layers getTypePath and getSubfolder, and both resolvePaths and
 * getDefaultPaths rely on it. Help texts, titles and labels come from Android string resources and
 * fall back to an empty or default string when resources is null.
 */
package app.explorer;

import android.content.res.Resources;

import app.explorer.file.FileStorage;
import app.preferences.AppPreferences;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.List;

import static app.preferences.UiUtils.logDebug;

/**
 * Encapsula toda la lógica relacionada con directorios:
 *  - Carga de rutas guardadas al iniciar
 *  - Lectura y escritura de directorios y subcarpetas en preferencias
 *  - Resolución de rutas completas por tipo de lista
 *
 * <p>Tipos de lista: 0 textos, 1 voces, 2 compartidos, 3 grabaciones.
 *
 * <p>El orden de autoridad para cada acción es:
 * <ol>
 *   <li>Preferencias guardadas → ruta concreta del usuario</li>
 *   <li>Fallback → <code>getFullPath(type)</code></li>
 * </ol>
 */
class FolderManager {

    private final String tag = FolderManager.class.getSimpleName();
    private AppPreferences preferences;
    private File rootDir;
    private File textsDir;
    private File voicesDir;
    private File sharedDir;
    private File recordingsDir;

    private List<FileItem> currentItems;
    private List<FileItem> textsItems;
    private List<FileItem> voicesItems;
    private List<FileItem> sharedItems;
    private List<FileItem> recordingsItems;

    /**
     * Fields are assigned before loadDirectories because every path built during loading reads
     * rootDir and preferences; with null preferences the open-last-folder option counts as off.
     */
    FolderManager(AppPreferences preferences, File rootDir) {
        this.preferences = preferences;
        this.rootDir = rootDir;
        boolean isOpenLast = preferences != null ?
                preferences.isOpenLastFolderRecycler() : false;
        loadDirectories(isOpenLast);
    }

    private void loadDirectories(boolean isOpenLast) {
        // Array slots follow the list type, so slot 0 becomes textsDir, slot 1 voicesDir, slot 2
        // sharedDir and slot 3 recordingsDir.
        String[] paths = isOpenLast ? resolvePaths() : getDefaultPaths();
        textsDir = new File(paths[0]);
        voicesDir = new File(paths[1]);
        sharedDir = new File(paths[2]);
        recordingsDir = new File(paths[3]);
    }

    /**
     * When exists() throws, this reports false, so the file is treated as present and resolvePaths
     * keeps the saved path instead of falling back.
     */
    private boolean doesNotExist(File file) {
        boolean result;
        try {
            result = !file.exists();
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    /**
     * Maps a list type to its saved-folder name string; null resources or a type outside 0 to 3
     * give an empty string without reading any resource.
     */
    private String getTypeName(int type, Resources resources) {
        String name = "";
        if (resources != null) {
            int resId = 0;
            switch (type) {
                case 0:
                    resId = R.string.texts_saved;
                    break;
                case 1:
                    resId = R.string.voices_saved;
                    break;
                case 2:
                    resId = R.string.shared;
                    break;
                case 3:
                    resId = R.string.audio_saved_from_recorder;
                    break;
                default:
                    return name;
            }
            name = resources.getString(resId);
        }
        return name;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Getters
    // ─────────────────────────────────────────────────────────────────────────

    private String getRootPathWithFolder() {
        // Stays empty when rootDir is null, so every derived path then starts with just the folder
        // names, for example getTypePath(0) becomes only the type folder name.
        String rootPath = "";
        if (rootDir != null) {
            rootPath = rootDir.getAbsolutePath() + File.separator +
                    FileStorage.getAppRootFolderName();
        }
        return rootPath;
    }

    /** Ruta raíz + carpeta por tipo (ignora preferencias guardadas). */
    String getTypePath(int type) {
        // Root path, app folder name and type folder name are joined as plain strings; no
        // separator is added here between the app folder name and the type folder name.
        return getRootPathWithFolder() + FileStorage.getFolderNameByType(type);
    }

    /**
     * Ruta completa para las carpetas de exploración.
     */
    String getFullPath(int type) {
        // Example: if getTypePath(3) yields P and the stored recordings subfolder is "week1", the
        // result is P plus a separator plus "week1"; with an empty or null subfolder it is just P,
        // and type 2 never gets a subfolder.
        return getTypePath(type) + getSubfolder(type);
    }

    /**
     * Expects non-null resources, which getExplanation checks before calling; the default folder
     * shown is the app folder name plus the type folder name, without the storage root.
     */
    private String getDescription(int type, Resources resources) {
        return resources.getString(R.string.this_is_the_list_for_the) + " "
                + getTypeName(type, resources) + ".\n\n" +
                resources.getString(R.string.the_favorite_folder_by_default_is) + "\n"
                + FileStorage.getAppRootFolderName() + FileStorage.getFolderNameByType(type) + "\n"
                + resources.getString(R.string.this_is_called_root) + "\n\n"
                + resources.getString(R.string.line_dividing) + "\n\n"
                + resources.getString(R.string.the_preference) + ":\n"
                + resources.getString(R.string.open_last_path_opened_recycler_title) +
                "\n" + resources.getString(R.string.allows) + ":\n"
                + resources.getString(R.string.open_last_path_opened_recycler_summary) + "\n\n"


                + resources.getString(R.string.line_dividing) + "\n\n"
                + resources.getString(R.string.info_new_folders);
    }

    /**
     * Devuelve la ruta resuelta para cada uno de los 4 tipos de lista,
     * consultando primero preferencias y cayendo al fallback si es necesario.
     *
     * @return array de 4 rutas indexadas por tipo de lista
     */
    private String[] resolvePaths() {
        String[] paths = new String[4];

        // The saved texts folder is used while it still exists on disk, otherwise the built path
        // for type 0; voices and recordings repeat the same check with their own preferences.
        paths[0] = preferences.getPathLastFolderRecycler();
        if (doesNotExist(new File(paths[0])))
            paths[0] = getFullPath(0);

        paths[1] = preferences.getPathLastFolderVoicesRecycler();
        if (doesNotExist(new File(paths[1])))
            paths[1] = getFullPath(1);

        // Shared has no saved last folder because setFolderPath skips type 2, so its path is
        // always built.
        paths[2]   = getFullPath(2);

        paths[3] = preferences.getPathLastFolderRecordingsRecycler();
        if (doesNotExist(new File(paths[3])))
            paths[3] = getFullPath(3);

        return paths;
    }

    /**
     * Only texts, voices and recordings read a user subfolder; shared and unknown types get none.
     * A non-empty name gets a leading separator so getFullPath can append it directly.
     */
    private String getSubfolder(int type) {
        String subfolder;
        switch (type) {
            case 0:
                subfolder = preferences.getFolderTextToSave();
                break;
            case 1:
                subfolder = preferences.getFolderVoicesToSave();
                break;
            case 3:
                subfolder = preferences.getFolderGrabAudiosToSave();
                break;
            default:
                subfolder = "";
        }
        return (subfolder != null && subfolder.length() > 0) ?
                File.separator + subfolder : "";
    }

    /** Devuelve las rutas sin consultar preferencias. */
    private String[] getDefaultPaths() {
        // Same four slots as resolvePaths, but every slot is built, so saved last folders are
        // ignored while subfolder preferences still apply through getFullPath.
        return new String[]{
                getFullPath(0),
                getFullPath(1),
                getFullPath(2),
                getFullPath(3)
        };
    }

    /**
     * Explicación de la lista actual: describe qué contiene esa carpeta
     * y su ruta sugerida, como ayuda al usuario.
     */
    String getExplanation(int type, Resources resources) {
        String explanation = "";
        if (resources != null) {
            // Types 0, 1 and 3 share the generic description, shared uses its own string, and any
            // other type leaves the result empty.
            if (type == 0) {
                explanation = getDescription(type, resources);
            } else if (type == 1) {
                explanation = getDescription(type, resources);
            } else if (type == 2) {
                explanation = resources.getString(R.string.list_shared_voices_explanation);
            } else if (type == 3) {
                explanation = getDescription(type, resources);
            }
        }
        return explanation;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Limpieza
    // ─────────────────────────────────────────────────────────────────────────

    public void release() {
        // References are set to null rather than emptied; currentItems is kept because
        // clearAllItems does not touch it. After this, setFolderPath and setFolderName do nothing.
        rootDir = null;
        preferences = null;
        textsDir = null;
        voicesDir = null;
        sharedDir = null;
        recordingsDir = null;
        clearAllItems();
    }

    /**
     * Saves the folder last opened in a list as an absolute path, which resolvePaths reads on the
     * next start when the open-last-folder option is on; the in-memory directory is changed
     * separately through setDirectory.
     */
    void setFolderPath(int type, File file) {
        if (preferences != null && file != null) {
            String path = file.getAbsolutePath();
            switch (type) {
                case 0:
                    preferences.setPathLastFolderRecycler(path);
                    break;
                case 1:
                    preferences.setPathLastFolderVoicesRecycler(path);
                    break;
                case 3:
                    preferences.setPathLastFolderRecordingsRecycler(path);
                    break;
                // SHARED no se persiste
            }
        }
    }

    /**
     * Stores the subfolder name that getSubfolder later appends to the type path; types other than
     * 0, 1 and 3 are ignored.
     */
    void setFolderName(int type, String subfolderName) {

        if (preferences == null) return;
        switch (type) {
            case 0:
                preferences.setPathFolderTextToSave(subfolderName);
                break;
            case 1:
                preferences.setPathFolderVoicesToSave(subfolderName);
                break;
            case 3:
                preferences.setPathFolderGrabAudiosToSave(subfolderName);
                break;
        }
    }

    /**
     * Every call replaces currentItems, even with a type outside 0 to 3, and getItems returns
     * currentItems for unknown types; the per-type slot changes only for 0 to 3.
     */
    void setItems(int type, List<FileItem> items) {
        logDebug(tag, "setListsFactory");
        currentItems = items;
        switch (type) {
            case 0:
                textsItems = items;
                break;
            case 1:
                voicesItems = items;
                break;
            case 2:
                sharedItems = items;
                break;
            case 3:
                recordingsItems = items;
                break;
        }
    }

    /** Ruta de la carpeta de la aplicación dentro de la raíz. */
    String getAppFolder() {
        // Uses a fixed folder name instead of the one from FileStorage, and gives an empty string
        // when rootDir is null.
        String folder = "";
        if (rootDir != null) {
            folder = rootDir.getAbsolutePath()
                    + File.separator
                    + "VozTextoTextoVoz";
        }
        return folder;
    }

    /** Etiqueta del tipo de multimedia según la lista activa. */
    String getMediaLabel(int currentListType, Resources resources) {
        String mediaLabel = "";
        if (resources != null) {
            int resId = 0;
            // Texts get the texts label; voices, shared and recordings all get the audio label,
            // and unknown types return empty.
            switch (currentListType) {
                case 0:
                    resId = R.string.texts;
                    break;
                case 1:
                case 2:
                case 3:
                    resId = R.string.audios;
                    break;
                default:
                    return mediaLabel;
            }
            mediaLabel = resources.getString(resId);
        }
        return mediaLabel;
    }

    /**
     * Gives null for a type whose list was never set or was cleared, and for unknown types falls
     * back to the last list passed to setItems.
     */
    List<FileItem> getItems(int type) {
        logDebug(tag, "getCurrentsItemsFactory " + type);
        List<FileItem> res;
        switch (type) {
            case 0:
                res = textsItems;
                break;
            case 1:
                res = voicesItems;
                break;
            case 2:
                res = sharedItems;
                break;
            case 3:
                res = recordingsItems;
                break;
            default:
                res = currentItems;
        }
        return res;
    }

    /**
     * Changes only the in-memory directory and ignores unknown types; saving it to preferences is
     * done by setFolderPath.
     */
    void setDirectory(int type, File file) {
        switch (type) {
            case 0:
                textsDir = file;
                break;
            case 1:
                voicesDir = file;
                break;
            case 2:
                sharedDir = file;
                break;
            case 3:
                recordingsDir = file;
                break;
        }
    }

    String getInsertPath() {
        // Appends "insert" directly to the joined root path, with no separator added here.
        return getRootPathWithFolder() + "insert";
    }

    /**
     * With null resources the plain default is returned; an unknown type leaves resId at 0, which
     * gives only the info word followed by a space.
     */
    public String getInfoTitle(int type, Resources resources) {
        String info = "Info";
        if(resources !=null){
            StringBuilder sb = new StringBuilder(resources.getString(R.string.info));
            sb.append(" ");
            int resId = 0;
            switch (type) {
                case 0:
                    resId = R.string.texts;
                    break;
                case 1:
                    resId = R.string.voices;
                    break;
                case 2:
                    resId = R.string.shared;
                    break;
                case 3:
                    resId = R.string.recordings;
                    break;
            }
            if (resId != 0) {
                sb.append(resources.getString(resId));
            }
            info = sb.toString();
        }
        return info;
    }

    /**
     * Any type other than 1 to 3, including negatives, returns the texts directory.
     */
    File getDirectory(int type) {
        File file;
        switch (type) {
            case 1:
                file = voicesDir;
                break;
            case 2:
                file = sharedDir;
                break;
            case 3:
                file = recordingsDir;
                break;
            default:
                file = textsDir;
        }
        return file;
    }

    /**
     * currentItems is left alone, so getItems with an unknown type can still return a list after
     * this.
     */
    void clearAllItems() {
        textsItems = null;
        voicesItems = null;
        sharedItems = null;
        recordingsItems = null;
    }

    void clearItems(int type) {
        switch (type) {
            case 0:
                textsItems = null;
                break;
            case 1:
                voicesItems = null;
                break;
            case 2:
                sharedItems = null;
                break;
            case 3:
                recordingsItems = null;
                break;
        }
    }

    /**
     * Storing an empty name makes getSubfolder return nothing, so getFullPath(type) then equals
     * getTypePath(type).
     */
    void resetFolder(int type) {
        setFolderName(type, "");
    }
}
