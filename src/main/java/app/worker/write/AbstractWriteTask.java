package app.worker.write;

import app.preferences.UiUtils;
import app.reader.model.ReadRequest;
import app.worker.AbstractWorker;
import app.worker.Worker;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Base write task that writes text to a file and reports the outcome to a callback.
 */
public abstract class AbstractWriteTask extends AbstractWorker implements Worker {


  public interface WriteCallback {

    void onWritten(ReadRequest request);
    void onWriteFailed(ReadRequest request);
  }
  private final WriteCallback callback;


  /**
   * Package-private, so only subclasses in this package can construct it.
   */
  AbstractWriteTask(ReadRequest request, WriteCallback callback) {
    super(request);
    this.callback = callback;
  }

  private void closeWriter(BufferedWriter writer) {
    try {
      if (writer != null) {
        writer.close();
      }
    } catch (IOException io) {
      UiUtils.logError(tag, "ko " + io);
    }
  }

  private boolean writeText(BufferedWriter writer, String content) {
    try {
      if (writer!=null) {
        writer.write(content);
      }
      return true;
    } catch (IOException e) {
      notifyWriteFailed();
      return false;
    }
  }

  private boolean flushText(BufferedWriter writer) {
    try {
      if (writer != null) {
        writer.flush();
      }
      return true;
    } catch (IOException e) {
      notifyWriteFailed();
      return false;
    }
  }

  private void closeFileWriter(FileWriter writer) {
    try {
      if (writer != null) {
        writer.close();
      }
    } catch (IOException io) {
      UiUtils.logError(tag, "ko " + io);
    }
  }

  /**
   * Clears the fresh flag before params are handed to the failure callback.
   */
  private ReadRequest detachParams() {
    params.setFresh(false);
    return params;
  }



  /**
   * Writes the content to the file at the given location and notifies the callback.
   */
  void writeFile(String location, String content) {

    FileWriter fileWriter = null;
    BufferedWriter writer = null;
    try {
      // FileWriter creates or truncates the file and encodes with the platform default charset. If
      // it cannot be opened, the callback gets onWriteFailed.
      fileWriter = new FileWriter(location);

      writer = new BufferedWriter(fileWriter);

      boolean written = writeText(writer, content) && flushText(writer);

      // The text was flushed above, so closing the buffered writer only closes it and the
      // FileWriter. The second close has no further effect.
      closeWriter(writer);

      closeFileWriter(fileWriter);

      // A failed write has already been reported, so it gets no success callback.
      if (!written) {
        return;
      }

      // The flush above got the text into the file, so a close error is only logged.
      params.setFresh(true);

      if (callback != null) {

        callback.onWritten(params);
      }


    } catch (IOException e) {
      UiUtils.logError(tag, "ko " + e.getMessage());

      notifyWriteFailed();
    }

  }

  @Override
  protected void onOutOfMemory() {
    // params are passed as they are here, without detachParams().
    if (callback != null) {
      callback.onWriteFailed(this.params);
    }
  }

  void notifyWriteFailed() {
    if (callback != null) {
      callback.onWriteFailed(this.detachParams());
    }
  }
}
