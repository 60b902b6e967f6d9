/*
 * Orders a FileItem list in place in three steps. First comes a secondary sort by modification
 * time or by name, then an optional reversal. A final pass moves directories ahead of files.
 * Because Collections.sort is stable, directories and files each keep the order from the first two
 * steps.
 */
package app.explorer.task;

import app.preferences.FileNames;
import app.preferences.UiUtils;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FileSorter {

    private final String tag = FileSorter.class.getSimpleName();

    private List<FileItem> sortByName(List<FileItem> iItems) {
        Collections.sort(iItems,
                new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem c1, FileItem c2) {
                        // Names are compared after FileNames.removeTimestampIfPresent and without
                        // regard to case.
                        String n1 = FileNames.removeTimestampIfPresent(c1.getFile().getName());
                        String n2 = FileNames.removeTimestampIfPresent(c2.getFile().getName());

                        return n1.compareToIgnoreCase(n2);
                    }
                });
        return iItems;
    }

    private List<FileItem> sortByDirFirst(List<FileItem> iItems) {

        Collections.sort(iItems,
                new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem c1, FileItem c2) {

                        File f1 = c1.getFile();
                        File f2 = c2.getFile();

                        // Two directories or two files always compare equal, so this comparator
                        // only splits the list into two groups.
                        if (f1.isDirectory() == f2.isDirectory())
                            return 0;

                        if (f1.isDirectory())
                            return -1;  // -1 same order

                        return 1; // f2.isDirectory
                    }
                });
        return iItems;
    }


    private List<FileItem> sortByDate(List<FileItem> iItems) {

        Collections.sort(iItems,
                new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem c1, FileItem c2) {

                        File f1 = c1.getFile();
                        File f2 = c2.getFile();

                        final Long d1 = Long.valueOf(f1.lastModified());
                        final Long d2 = Long.valueOf(f2.lastModified());

                        return d1.compareTo(d2);
                    }
                });
        // Reversing the ascending sort gives newest first: times 10, 30, 20 become 30, 20, 10.
        Collections.reverse(iItems);
        return iItems;
    }

    /**
     * Only the exact key "sort_value_last_modified_type" selects date order; any other value, null
     * included, sorts by name. A false ascending reverses the secondary order, so date order
     * becomes oldest first. An exception from either sort is logged and the list is returned as
     * far as it got.
     */
    List<FileItem> sort(List<FileItem> iItems, String sortType, boolean ascending) {

        // secondary (type)
        try {
            if ("sort_value_last_modified_type".equals(sortType))
                sortByDate(iItems);
            else
                sortByName(iItems);
        } catch (final Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }

        // sort ascending
        if (!ascending)
            Collections.reverse(iItems);

        // most important (primary)
        try {
            sortByDirFirst(iItems);
        } catch (final Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }

        return iItems;
    }

}
