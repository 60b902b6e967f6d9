/*
 * Reads the request's file as text and delivers it to the listener in parts of a fixed number of
 * lines, then calls onDone. execute checks the request and file, readFile opens the stream chain,
 * and readLines loops over the lines, checking after each one whether to stop. Each failure along
 * the way is reported through onFailed. The streams are closed either by readLines on an early
 * stop or by readFile afterwards.
 */
package app.worker.read;

import app.preferences.UiUtils;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.worker.Worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads a text file line by line and hands it to the listener in parts.
 */
public class FileReadTask extends AbstractReadTask implements Worker {


    public FileReadTask(ReadRequest params, ReadCallback listener) {
        super(params, listener);
    }


    private void closeBuffered(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException io) {
                UiUtils.logError(tag, "ko " + io);
            }
        }

    }

    private void closeAll(BufferedReader reader, InputStreamReader isr, FileInputStream fis) {
        closeBuffered(reader);
        closeStreamReader(isr);
        closeFileStream(fis);
    }

    /**
     * The second argument is a charset name; null or empty means the platform default.
     */
    private void readFile(File file, String code) {
        FileInputStream fis = null;
        BufferedReader br = null;

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            UiUtils.logError(tag, "ko " + e);
            e.printStackTrace();
        }
        InputStreamReader isr = null;

        if (fis != null) {
            try {
                // An unknown or illegal charset name makes Charset.forName throw, which leaves isr
                // null and leads to the isr null failure below.
                if (code != null && code.length() > 0) {
                    isr = new InputStreamReader(fis, Charset.forName(code));
                } else {
                    isr = new InputStreamReader(fis);
                }

            } catch (Exception ue) {
                UiUtils.logError(tag, "ko " + ue);
            }

            if (isr != null) {
                try {
                    br = new BufferedReader(isr);
                } catch (Exception e) {
                    UiUtils.logError(tag, "ko " + e);
                }

                if (br != null) {
                    // streams were already closed when reading stopped early
                    if (readLines(fis, isr, br)) {
                        return;
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(0, "br null");
                    }
                }
            } else {

                if (listener != null) {
                    listener.onFailed(0, "isr null");
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(0, "fis null");
            }
        }

        // Reached on every path except an early stop, including after readLines returns false from
        // a normal finish or a caught error; the close helpers skip null streams.
        closeAll(br, isr, fis);
    }

    private void closeFileStream(FileInputStream fis) {
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException io) {
            UiUtils.logError(tag, "ko " + io);
        }
    }

    private void closeStreamReader(InputStreamReader isr) {
        try {
            if (isr != null) {
                isr.close();
            }
        } catch (IOException io) {
            UiUtils.logError(tag, "ko " + io);
        }
    }

    private boolean checkStopAndClose(int index, FileInputStream fis, InputStreamReader isr,
                                      BufferedReader reader, StringBuilder result) {
        if (checkStop(index)) {
            closeAll(reader, isr, fis);
            return true;
        }

        return false;
    }

    /**
     * Returns true only when a stop check closed the streams; a normal end of file and caught
     * errors return false so the caller closes them. After a caught Exception or OutOfMemoryError
     * the listener gets onFailed but no onDone.
     */
    private boolean readLines(FileInputStream fis, InputStreamReader isr, BufferedReader reader) {

        StringBuilder buffer = new StringBuilder();
        int index = 0, count = this.priority;
        String line;

        try {
            while (null != (line = reader.readLine())) {

                buffer = buffer.append(line)
                        .append(spaceSeparated ? " " : "\n");

                index++;

                if (index == count) {
                    count += this.priority;
                    String part = buffer.toString();
                    if (this.listener != null) {
                        this.listener.onResult(Page.fromText(part));
                    }

                    // clear
                    buffer = new StringBuilder();
                }

                // Runs after any part for this line has been sent, so a stop keeps parts already
                // delivered, but lines still in buffer are never sent.
                if(checkStopAndClose(index, fis, isr, reader, buffer)) {
                    return true;
                }
            }


            String part = buffer.toString();
            if ((part != null && part.length() > 0) && this.listener != null) {
                this.listener.onResult(Page.fromText(part));
            }


            if (this.listener != null) {
                this.listener.onDone();
            }

            return false;
        } catch (Exception ex) {
            UiUtils.logError(tag, "ko " + ex.getMessage());

            if (listener != null) {
                listener.onFailed(0, "Exception");
            }
        } catch (OutOfMemoryError ome) {
            UiUtils.logError(tag, "ko" + ome);
            if (listener != null) {
                listener.onFailed(0, "OutOfMemoryError");
            }
        }

        return false;
    }


    @Override
    protected void execute() {
        if (params!=null) {
            File file = params.getFile();
            if (file != null) {
                readFile(file, params.getSearchText());
            } else {
                if (listener!=null) {
                    listener.onFailed(0, "file not found");
                }
            }
        }
    }


}
