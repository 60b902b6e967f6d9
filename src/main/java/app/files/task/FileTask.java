/*
 * Base AsyncTask for file operations whose result is the request and whose progress values are
 * Longs. The constructor reads source and destination from the request once; subclasses build
 * destinations with resolveTarget and stop work through cancelTask.
 */
package app.files.task;

import android.os.AsyncTask;

import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;

import java.io.File;

abstract class FileTask extends AsyncTask<Void, Long, ReadRequest> {
    final String tag = getClass().getSimpleName();
    final ReadRequest item;
    File source;
    File target;

    FileTask(ReadRequest item){
        this.item = item;
        if (this.item != null) {
            this.source = item.getFile();
            this.target = item.getDest();
        }
    }

    /**
     * Joins the directory's absolute path, the platform separator and the source name returned by
     * FileNames.addTimestampToFileName. The directory is not checked for existence.
     */
    File resolveTarget(File src, File dstDir)  {
        String nameDst = FileNames.addTimestampToFileName(src.getName());
        String currentAbsPathDstDir = dstDir.getAbsolutePath();
        UiUtils.logDebug(tag, "currentAbsPath " + currentAbsPathDstDir);
        final String absPathToCopy = currentAbsPathDstDir + File.separator + nameDst;
        UiUtils.logDebug(tag, "absPath COPY " + absPathToCopy);
        return new File(absPathToCopy);
    }

    void cancelTask() {
        if (!isCancelled()) {
            // Passing true lets the running worker thread be interrupted.
            cancel(true);
        }
    }
}
