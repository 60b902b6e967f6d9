/*
 * Shared base for tasks that read a request's file into text or write text to a path, reporting
 * through FileTaskListener. readFile opens a stream, a reader and a buffered reader in turn and
 * hands them to readLines, which gathers the lines, stores the text on the inherited document and
 * closes everything. Failures take two routes: showError fires onTaskFailed and callers return
 * null, while failWith marks the request stale and returns it. detach drops the listener.
 */
package app.file.task;

import app.preferences.UiUtils;

import app.document.task.ItemAsyncTask;

import app.reader.model.ReadRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class FileTask extends ItemAsyncTask {

    public interface FileTaskListener {

        void onTaskFailed(ReadRequest readRequest);

        void onTextRead(ReadRequest readRequest);

        void onFileSaved(ReadRequest readRequest);

        void onFileRead(ReadRequest readRequest);

        void onPairsWritten(ReadRequest readRequest);

    }

    /**
     * Package-visible so subclasses fire their own callback; it is null after detach, so every use
     * checks it first.
     */
    FileTaskListener listener;

    FileTask(ReadRequest rl, ItemCallback ic, FileTaskListener l) {
        super(rl, ic);
        listener = l;
    }

    private ReadRequest readLines(FileInputStream fis, InputStreamReader isr, BufferedReader br) {
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            // readLine strips terminators, including "\r\n", so "\n" is appended to each line;
            // cancellation is checked after every line, so a cancelled read stops mid-file with
            // the streams closed.
            while ((line = br.readLine()) != null) {

                builder.append(line);
                builder.append("\n");

                if (checkCancelled(fis, isr, br, builder)) {
                    // A cancelled read reports through the listener directly rather than through
                    // showError, so the query gets no "Opps " prefix.
                    document.setQuery("Error reading file (file too heavy)");
                    if (listener != null) {
                        listener.onTaskFailed(document);
                    }
                    UiUtils.logError(tag, "shutdownnnnnnnnnnnnnnnn");
                    return null;
                }
            }
            closeAll(br, isr, fis);
            String fullText = builder.toString();
            // An empty file leaves the document's existing text untouched, but the document is
            // still returned. Example: a file "a\nb" builds "a\nb\n" and is stored as "a\nb".
            if (fullText != null && fullText.length() > 0) {
                document.setText(trimTrailingNewline(fullText));
            }
            return document;

        } catch (Exception e) {
            closeAll(br, isr, fis);
            UiUtils.logError(tag, "ko 11 " + e);
            showError("Exception");
        } catch (OutOfMemoryError e) {
            closeAll(br, isr, fis);
            UiUtils.logError(tag, "ko" + e);
            showError("OutOfMemoryError");
        }
        return null;
    }

    private void closeQuietly(BufferedReader br) {
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                UiUtils.logError(tag, "Er" + e);
            }
        }
    }

    /**
     * Closes the outermost wrapper first; each close logs and swallows its own IOException, so the
     * later closes still run.
     */
    private void closeAll(BufferedReader br, InputStreamReader isr, FileInputStream fis) {
        closeQuietly(br);
        closeQuietly(isr);
        closeQuietly(fis);
    }

    private void closeQuietly(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                UiUtils.logError(tag, "Er" + e);
            }
        }
    }

    private void closeQuietly(FileWriter fw) {
        if (fw != null) {
            try {
                fw.close();
            } catch (IOException e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
    }

    private void closeQuietly(InputStreamReader isr) {
        if (isr != null) {
            try {
                isr.close();
            } catch (IOException e) {
                UiUtils.logError(tag, "Er" + e);
            }
        }
    }

    // Closes the readers when the task was cancelled
    private boolean checkCancelled(FileInputStream fis, InputStreamReader isr, BufferedReader br, StringBuilder builder) {
        if (isCancelled()) {
            closeAll(br, isr, fis);
            return true;
        }
        return false;
    }

    /**
     * Drops a single trailing "\n", the one readLines adds after the last line, so a file ending
     * "a\n\n" becomes "a\n". An empty string would throw at charAt(-1); that exception is caught
     * and logged.
     */
    private String trimTrailingNewline(String fullText) {
        try {
            int lastIndex = fullText.length() - 1;
            if (fullText.charAt(lastIndex) == '\n') {
                UiUtils.logDebug(tag, "removing last chart");
                fullText = fullText.substring(0, lastIndex);
            }
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
        return fullText;
    }

    ReadRequest readFile(File file) {

        String error;
        FileInputStream fis = null;
        try {
            // If the file is missing or unreadable, fis stays null; like the null wrapper checks
            // below, that path ends in showError and a null result.
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            UiUtils.logError(tag, "Er" + e);
            e.printStackTrace();
        }

        if (fis != null) {

            InputStreamReader isr = null;

            try {
                isr = new InputStreamReader(fis);
            } catch (Exception e) {
                UiUtils.logError(tag, "Er" + e);
            }

            if (isr != null) {

                BufferedReader br = null;
                try {
                    br = new BufferedReader(isr);
                } catch (Exception e) {
                    UiUtils.logError(tag, "Er" + e);
                }
                if (br != null) {

                    return readLines(fis, isr, br);

                } else {
                    error = "br null";
                }
            } else {
                error = "isr null";
            }
        } else {
            error = "fis null";
        }

        showError(error);

        return null;
    }

    /**
     * Puts the "Opps "-prefixed message into the request's query and fires onTaskFailed; the
     * caller still decides what to return.
     */
    void showError(String error) {
        document.setQuery("Opps " + error);
        if (listener != null) {
            listener.onTaskFailed(document);
        }
    }

    /**
     * Notifies no listener; the stale flag and the query travel with the returned request.
     */
    ReadRequest failWith(String error) {
        document.setFresh(false);
        document.setQuery(error);
        return document;
    }

    ReadRequest writeFile(String paht, String text) {
        FileWriter fw = null;
        ReadRequest readRequest;
        try {
            fw = new FileWriter(paht);
            BufferedWriter bw = new BufferedWriter(fw);
            // Failing to open, write or flush the file counts as failure and marks the request
            // stale.
            bw.write(text);
            // Closing the BufferedWriter flushes the buffered text to the file.
            bw.close();
            closeQuietly(fw);
            // Success is recorded on the shared document's fresh flag, which LinesPairWriteTask
            // reads back after each call.
            document.setFresh(true);
            readRequest = document;

        } catch (IOException e) {
            closeQuietly(fw);
            UiUtils.logError(tag, "ko " + e.getMessage());
            readRequest = failWith("IOException");
        }
        return readRequest;
    }

    @Override
    public void detach() {
        // Clears the listener after the parent's detach, so a task that finishes later reports to
        // no one.
        super.detach();
        listener = null;
    }

}
