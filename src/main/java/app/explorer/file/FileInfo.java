/*
 * Builds the readable text for the file info and delete dialogs. describeFile gives the type,
 * absolute path and last-modified date, then the size block from describeSize. describeSize
 * reports bytes, plus KB and MB lines once the size reaches those units. Numbers use US-locale
 * grouping and fall back to String.valueOf when formatting fails or gives a blank string.
 */
package app.explorer.file;

import app.preferences.FileNames;
import app.preferences.UiUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class FileInfo {

    private static final String logTag = FileInfo.class.getSimpleName();

    /**
     * Starts from the plain string so a formatting exception still returns text; US locale gives
     * comma grouping and a dot decimal, e.g. 1234.5 becomes "1,234.5".
     */
    private static String formatDouble(double n) {
        String str = plainDouble(n);
        try {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
            if (numberFormat != null)
                str = numberFormat.format(n);
        } catch (Exception e) {
            UiUtils.logError(logTag, "Error, e " + e);
        }
        return str;
    }

    public static String formatLong(long n) {
        String str = plainLong(n);
        try {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
            if (numberFormat != null)
                str = numberFormat.format(n);
        } catch (Exception e) {
            UiUtils.logError(logTag, "Error, e " + e);
        }
        return str;
    }

    /**
     * A null file gives ""; File.lastModified returns 0 for a missing file.
     */
    public static String describeFile(File file) {
        if (file == null)
            return "";
        String str = "";
        str += file.isDirectory() ? "FOLDER" : "FILE";
        str += "\n\n";
        str += "PATH:" + "\n" + file.getAbsolutePath() + "\n\n";
        str += "LAST MODIFIED:" + "\n" + UiUtils.formatDate(file.lastModified()) + "\n";
        str += describeSize(file);
        return str;
    }

    /**
     * Rounds to two decimals before formatting: 1.23456 becomes 123.456, which rounds to 123 and
     * gives 1.23.
     */
    private static void appendDouble(StringBuilder sBuilder, double n) {
        try {
            n = ((double) Math.round(n * 100)) / 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String s = formatDouble(n);
        if (!FileNames.isBlank(s)) {
            sBuilder.append(s);
        } else {
            sBuilder.append(n);
        }
    }

    private static void appendLong(StringBuilder sBuilder, long l) {
        String s = formatLong(l);
        if (!FileNames.isBlank(s))
            sBuilder.append(s);
        else
            sBuilder.append(l);
    }

    private static String plainDouble(double value) {
        try {
            return String.valueOf(value);
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
            return "";
        }
    }

    private static String plainLong(long value) {
        try {
            return String.valueOf(value);
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
            return "";
        }
    }

    /**
     * A folder's size is the sum of the lengths of its direct entries only, not recursive; an
     * unlistable folder counts as 0. For example, 1572864 bytes gives kb 1536 ("1,536 KB") and mb
     * 1, with 1536/1024 = 1.5 ("1.5 MB"). Under 1024 bytes only the bytes line appears. The MB
     * value is derived from whole KB, so leftover bytes are dropped.
     */
    static String describeSize(File file) {
        if (file == null)
            return "";
        long fSize = 0;
        String str = "";
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    fSize += f.length();
                }
            }
        } else {
            fSize = file.length();
        }
        str += "\nSIZE:\n";
        StringBuilder sBuilder = new StringBuilder();
        appendLong(sBuilder, fSize);
        sBuilder.append(" bytes\n");
        long kb = 0;
        try {
            kb = fSize / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (kb > 0) {
            double dSize = ((double) fSize) / 1024D;
            try {
                appendDouble(sBuilder, dSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sBuilder.append(" KB\n");
            long mb = 0;
            try {
                mb = kb / 1024;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mb > 0) {
                dSize = ((double) kb) / 1024;
                try {
                    appendDouble(sBuilder, dSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sBuilder.append(" MB\n");
            }
        }
        str += sBuilder.toString();
        return str;
    }

    /**
     * The limit is 100000 bytes inclusive. A missing file has length 0 and counts as small; a null
     * file throws, is caught and returns false.
     */
    public static boolean isSmallFile(File file) {
        try {
            return (file.length() <= 100000);
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
            return false;
        }
    }

}
