/*
 * Runs the ListFilesTask pipeline as a recursive name search. filterFiles is replaced so that,
 * instead of keeping the root's children, it gathers every non-directory file below them whose
 * name contains the request's text. Matches go through the same FileItem building and sorting, and
 * are delivered only through onSearchResult.
 */
package app.explorer.task;

import app.preferences.UiUtils;
import app.reader.model.ReadRequest;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchTask extends ListFilesTask {

    private final String tag = SearchTask.class.getSimpleName();

    private String searchTerm;

    public SearchTask(final ReadRequest state, ListListener listener) {
        super(state, listener);

        if (state != null) {
            searchTerm = state.getText();
        }
    }

    @Override
    protected void onPostExecute(List<FileItem> iItems) {
        // The parent's onPostExecute calls deliverResult, which this class makes a no-op, so the
        // listener gets onSearchResult and never onListReady.
        super.onPostExecute(iItems);

        if (this.listener != null) {
            listener.onSearchResult(iItems);
        }
    }


    @Override
    File[] filterFiles(File[] iFiles) {
        List<File> filesFound = new ArrayList<>();
        // SEARCH RECURSIVELY
        for (final File iFile : iFiles) {
            if (iFile != null) {
                final List<File> fileBranchFound = collectMatches(iFile, searchTerm);
                if (fileBranchFound != null)
                    filesFound.addAll(fileBranchFound);
            }
            if (isCancelled()) {
                break;
            }
        }
        final int sizeFound = filesFound.size();
        // With no match this returns null, which listFiles passes on as a null result.
        if (sizeFound <= 0)
            return null;

        File[] filesFoundArray = filesFound.toArray(new File[sizeFound]);
        return filesFoundArray;
    }

    /**
     * Directories contribute only what their descendants match, and a directory's own name is
     * never tested. An unreadable directory contributes nothing.
     */
    private List<File> collectMatches(File file, String searchTerm) {
        List<File> filesFound = new ArrayList<>();
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null)
                for (final File iFile : files) {
                    if (iFile != null) {
                        List<File> matches = collectMatches(iFile, searchTerm);
                        if (matches != null)
                            filesFound.addAll(matches);
                    }
                }
        } else {
            File fMatch = matchFile(file, searchTerm);
            if (fMatch != null)
                filesFound.add(fMatch);
        }
        return filesFound;
    }

    private File matchFile(File iFile, String searchTerm) {
        final String name = iFile.getName();
        if (name != null || name.length() > 0) {
            // A case-sensitive substring test: the term "log" matches "catalog.txt" but not
            // "Log.txt".
            if (name.contains(searchTerm)) {
                UiUtils.logDebug(tag, "name BINGO " + name);
                return iFile;
            }
        }
        return null;
    }

    @Override
    void deliverResult(List<FileItem> iItems) {
        //DO NOTHING; BEACUSE OVERRIDE
    }

}
