/*
 * Static helpers for file names and paths: trimming and capitalizing text, classifying documents
 * by extension, building timestamped names and paths, removing a timestamp prefix, and picking a
 * name that does not clash in a folder. The prefix is recognised purely by shape: more than 16
 * characters, underscores at indices 8 and 15, and at least one digit in each leading block;
 * removeTimestampIfPresent tests that shape and stripTimestampPrefix drops the first 16
 * characters. getDisplayName, getCleanName and addTimestampToFileName reuse this, so changing the
 * prefix length affects all of them. Most helpers log and fall back to their input instead of
 * throwing.
 */
package app.preferences;

import android.widget.EditText;

import app.explorer.file.FileStorage;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNames {
    private static final String TAG = FileNames.class.getSimpleName();

    /**
     * Splits a name into a lazily matched base, an optional number in parentheses and an optional
     * last extension without dots; "nota(3).txt" gives "nota", "3", ".txt", and "a.b.txt" gives
     * "a.b", no number, ".txt".
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("(.*?)(?:\\((\\d+)\\))?(\\.[^.]*)?");

    public static String getTrimmedText(EditText text) {
        // A null EditText yields an empty string.
        return trimString(text != null ? text.getText().toString() : "");
    }

    // casos tipo en absInserDir.txt = "/sdcard/VozyTexto/Documentos";
    // Una ruta archivo es: sdcard/VozyTexto/Documentos/Risas.txt el reply
    // tiene que ser  /Risas.txt
    // o si es sdcard/VozyTexto/Documentos/aaa/bb/Risas.txt
    // // el reply quedaria  /aaa/bb/Risas.txt
    // la responsabilidad de añadir los . se quedan en el que llama
    public static String getRelativePath(File document, String absPathInsertDir) {
        UiUtils.logDebug(TAG, "absPathInsertDir " + absPathInsertDir);
        String folders = "";
        String absPathIn = document.getAbsolutePath();
        UiUtils.logDebug(TAG, "absPathIn " + absPathIn);

        try {
            // String.replace drops every occurrence of the insert directory, not only the prefix;
            // with "/sdcard/Docs" and "/sdcard/Docs/aaa/b.txt" the result is "/aaa/b.txt". A path
            // outside that directory comes back whole, and a null directory makes replace throw so
            // the empty string is returned.
            folders = absPathIn.replace(absPathInsertDir, "");
        } catch (Exception ex) {
            UiUtils.logError(TAG, "ko " + ex);
        }
        UiUtils.logDebug(TAG, "folders " + folders);
        return folders;
    }

    public static String addTimestampToFileName(String nameWithExtension) {
        UiUtils.logDebug(TAG, "addTimeToFileNameWithExtension " + nameWithExtension);
        // An existing prefix is removed first so repeated calls do not stack timestamps.
        nameWithExtension = removeTimestampIfPresent(nameWithExtension);

        UiUtils.logDebug(TAG, "nameWitExtension " + nameWithExtension);
        nameWithExtension = UiUtils.formatTimestamp(System.currentTimeMillis()) + "_" + nameWithExtension;
        UiUtils.logDebug(TAG, "nameWitExtension time " + nameWithExtension);

        return nameWithExtension;
    }

    // es relativo a sdcard Div_Insercion_Dir  .../QQ/VozToTextToText__._hola. .txt
    // qq es el dir insercion     homeDocs/  Main_dir/ .../QQ/Texto.txt
    public static String buildTextFilePath(String ins_dir, File document, String textName) {
        // The relative part is appended after ins_dir, then a separator, a fresh timestamp, an
        // underscore, the text name and ".txt"; for a folder "/ins/aaa" under "/ins" this gives
        // "/ins/aaa/" + timestamp + "_name.txt".
        return ins_dir
                + getRelativePath(document, ins_dir)
                + File.separator
                + UiUtils.formatTimestamp(System.currentTimeMillis())
                + "_"
                + textName
                + ".txt";
    }

    public static boolean isTxtFile(File file) {
        return file != null && FileNames.isTxtName(file.getAbsolutePath());
    }

    private static boolean hasUnderscoreAtIndex15(CharSequence str) {
        try {
            // charAt past the end throws and is caught, so names of 15 characters or fewer return
            // false.
            String charInPos = String.valueOf(str.charAt(15));
            if (!isBlank(charInPos)) {
                return charInPos.equals("_");
            }
        } catch (Exception ex) {
            UiUtils.logError(TAG, "ko " + ex);
        }

        return false;
    }

    private static boolean fileExists(String folder, String name) {
        return FileStorage.fileExists(new File(folder, name));
    }

    /**
     * Returns null for a null list or when toArray fails.
     */
    public static String[] toStringArray(List<String> array) {
        if (array != null) {
            String[] stringArray = new String[array.size()];
            try {
                return array.toArray(stringArray);

            } catch (ArrayStoreException | NullPointerException e) {
                UiUtils.logError(TAG, "ko " + e);
                return null;
            }
        }
        return null;
    }

    public static String[] capitalizeAll(String[] values) {
        if (values != null) {
            // Changes the given array in place and returns that same array.
            for (int i = 0; i < values.length; i++) values[i] = capitalize(values[i]);
        }
        return values;
    }

    public static String getDisplayName(File document) {
        String fileName = "";

        if (document != null) {
            String filePath = document.getAbsolutePath();
            fileName = document.getName();
            // Only paths containing "VozTextoTextoVoz" get the timestamp prefix removed from the
            // shown name.
            fileName = sanitizeIfVoice(filePath, fileName);
        }

        // Fallback for a null name, so callers always receive a non-null string.
        if (fileName == null) fileName = "Error fileName";

        return fileName;
    }

    private static String capitalize(String string) {
        if (string != null && string.length() != 0) {
            try {
                return string.substring(0, 1).toUpperCase() + string.substring(1);
            } catch (IndexOutOfBoundsException | OutOfMemoryError ex) {
                UiUtils.logError(TAG, "ko " + ex);
            }
        }
        return string;
    }

    public static String uniqueFileName(String originalFileName, String directory) {
        // If "nota.txt" exists the loop tries "nota(1).txt", "nota(2).txt" and so on; for an
        // existing "nota(3).txt" counting starts from the parsed 3, so "nota(4).txt" is tried
        // first. Each candidate is checked against the folder before it is returned.
        if (!fileExists(directory, originalFileName)) return originalFileName;
        // File exists, use a pattern to find the next available name
        Matcher matcher = FILE_NAME_PATTERN.matcher(originalFileName);
        if (matcher.matches()) {
            String baseName = matcher.group(1);
            String counterStr = matcher.group(2);
            String extension = matcher.group(3);

            // A name without a dot has no extension group, so the counter ends up at the very end.
            if (extension == null) extension = "";

            int counter = (counterStr != null) ? Integer.parseInt(counterStr) : 0;
            String newFileName;

            do {
                counter++;
                newFileName = baseName + "(" + counter + ")" + extension;
            } while (fileExists(directory, newFileName));

            return newFileName;
        }
        // If originalFileName doesn't match the pattern, it is returned unchanged
        return originalFileName;
    }

    private static boolean hasUnderscoreAtIndex8(CharSequence str) {
        try {
            String charInPos = String.valueOf(str.charAt(8));

            if (!isBlank(charInPos)) {
                return charInPos.equals("_");
            }
        } catch (Exception ex) {
            UiUtils.logError(TAG, "ko " + ex);
        }

        return false;
    }

    public static boolean hasElements(String[] names) {
        return (names != null && names.length > 0);

    }

    public static String getBaseName(File document) {
        String name = getDisplayName(document);
        try {
            // Without a dot lastIndexOf returns -1, substring throws, and the full display name is
            // used instead.
            int dotIndex = name.lastIndexOf('.');
            name = name.substring(0, dotIndex);
        } catch (Exception ex) {
            UiUtils.logError(TAG, "ko " + ex);
            name = getDisplayName(document);
        }

        return name;
    }

    public static String removeTimestampIfPresent(String fileName) {
        // "12345678_123456_notas.txt" has 25 characters, underscores at 8 and 15 and digits in
        // both blocks, so it becomes "notas.txt"; a name of exactly 16 characters is left alone
        // because nothing would remain.
        if (fileName != null
                && fileName.length() > 16
                && hasUnderscoreAtIndex8(fileName)
                && hasUnderscoreAtIndex15(fileName)
                && hasDigitInFirst8(fileName)
                && hasDigitInChars9To15(fileName)
        ) fileName = stripTimestampPrefix(fileName);
        return fileName;
    }

    private static String sanitizeIfVoice(String filePath, String fileName) {
        if (filePath != null && filePath.contains("VozTextoTextoVoz")) {
            if (fileName != null) {
                fileName = removeTimestampIfPresent(fileName);
            } else {
                fileName = "";
            }
        }
        return fileName;
    }

    public static boolean isBlank(CharSequence txt) {
        return txt == null || txt.length() == 0;
    }

    public static String getCleanName(String text) {
        // The extension is removed first, so the prefix length test sees the name without it.
        text = stripExtension(text);
        return removeTimestampIfPresent(text);
    }

    public static String stripExtension(String text) {
        try {
            // No dot or a null text makes this throw; the exception is ignored and the input is
            // returned unchanged.
            text = text.substring(0, text.lastIndexOf('.'));
        } catch (Exception e1) {
        }
        return text;
    }

    public static String trimString(String string) {
        // Null and empty strings are returned as they came.
        if (string != null && string.length() > 0) {
            try {
                string = string.trim();
            } catch (Exception ex) {
                UiUtils.logError(TAG, "ko " + ex);
            }
        }

        return string;
    }

    /**
     * One digit anywhere in characters 0 to 7 is enough; not all eight must be digits.
     */
    private static boolean hasDigitInFirst8(String str) {
        String substring;
        try {
            substring = str.substring(0, 8);
        } catch (Exception ex) {
            UiUtils.logError(TAG, "ko " + ex);
            return false;
        }

        if (isBlank(substring)) {
            return false;
        } else {
            Pattern pattern = Pattern.compile("([0-9])");
            Matcher matcher = pattern.matcher(substring);

            return matcher.find();
        }
    }

    private static boolean hasDigitInChars9To15(String str) {
        String substring;
        try {
            // substring(9, 15) covers indices 9 through 14, leaving out the underscore at 15.
            substring = str.substring(9, 15);
        } catch (Exception ex) {
            UiUtils.logError(TAG, "ko " + ex);
            return false;
        }

        if (isBlank(substring)) {
            return false;
        } else {
            Pattern pattern = Pattern.compile("([0-9])");
            Matcher matcher = pattern.matcher(substring);

            return matcher.find();
        }
    }

    private static boolean isDocFile(String path) {
        return path != null && (path.endsWith(".doc") || path.endsWith(".DOC"));
    }

    private static boolean isEpubFile(String path) {
        return path != null && (path.endsWith(".epub") || path.endsWith(".EPUB"));
    }

    private static boolean isHtmlFile(String path) {
        return path != null && (path.endsWith(".html") || path.endsWith(".HTML") || path.endsWith(".htm") || path.endsWith(".HTM"));
    }

    private static boolean isPdfFile(String filePath) {
        return filePath != null && (filePath.endsWith(".pdf") || filePath.endsWith(".PDF"));
    }

    public static boolean isTxtName(String filePath) {
        // Only all-lowercase or all-uppercase extensions match, so ".Txt" is not recognised.
        return filePath != null && (filePath.endsWith(".txt") || filePath.endsWith(".TXT"));
    }

    public static boolean isSupportedDocument(String docPath) {
        // Accepts names ending in txt, pdf, html, htm, epub or doc, under the same case rule as
        // each check.
        if (isTxtName(docPath)) return true;
        if (isPdfFile(docPath)) return true;
        return isHtmlFile(docPath) || isEpubFile(docPath) || isDocFile(docPath) || isHtmlFile(docPath) || isEpubFile(docPath);
    }

    public static String stripTimestampPrefix(String cleanName) {
        if (cleanName != null && cleanName.length() > 16) {
            try {
                // Drops exactly the 16 characters the prefix checks describe.
                cleanName = cleanName.substring(16);
            } catch (Exception ex) {
                UiUtils.logError(TAG, "ko 2" + ex);
            }
        }

        return cleanName;
    }

    public static String toUpperCaseSafe(String searchTxt) {
        String processedtxt;
        try {
            // Uses the default locale; a null input makes toUpperCase throw, the stack trace is
            // printed and null is returned.
            processedtxt = searchTxt.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            processedtxt = searchTxt;
        }
        return processedtxt;
    }
}
