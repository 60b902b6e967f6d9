/*
 * Writes each tag string to the file whose path is the line at the same index, then marks the
 * request fresh only if every attempted write succeeded.
 */
package app.file.task;

import app.preferences.UiUtils;

import app.reader.model.ReadRequest;

import java.util.List;

public class LinesPairWriteTask extends FileTask {

    public LinesPairWriteTask(ReadRequest rl, ItemCallback ic, FileTaskListener l) {
        super(rl, ic, l);
    }

    /**
     * Returns null when the index runs past the list, so tags beyond the line count are skipped.
     */
    private String getLineAt(List<String> lines, int index) {
        String line = null;
        try {
            line = lines.get(index);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko2 " + e);
        }
        return line;
    }

    private String getItemAt(String[] items, int index) {
        String item = "";
        try {
            item = items[index];
        } catch (Exception e) {
            UiUtils.logError(tag, "ko3 " + e);
        }
        return item;
    }

    @Override
    protected ReadRequest compute() {

        if (document != null) {

            String[] tags = document.getTags();
            List<String> lines = document.getLines();

            if (tags == null || lines == null) {
                document.setFresh(false);
                return null;
            }

            int tagLength = tags.length;
            boolean written = true;

            for (int i = 0; i < tagLength; i++) {

                String line = getLineAt(lines, i);
                String item = getItemAt(tags, i);

                if (line != null && item != null) {
                    // &= does not short-circuit, so every pair is written; isFresh reads the flag
                    // that call just set. Example: tags [x,y,z] and lines [p,q] write x to p and y
                    // to q, and skip z.
                    written &= writeFile(line, item).isFresh();
                }

            }
            // Replaces the last write's flag with the combined result; a failed write's
            // "IOException" query stays set.
            document.setFresh(written);
        }
        return document;
    }


    @Override
    protected void onPostExecute(ReadRequest readRequest) {
        super.onPostExecute(readRequest);
        if (listener != null) listener.onPairsWritten(readRequest);
    }
}
