/*
 * Base for the text tasks. It takes the lines-per-flush count and the join-with-space choice from
 * the request, and gives each task its own StringBuilder to collect the text it reads.
 */
package app.document.task.text;

import app.document.task.ItemAsyncTask;
import app.reader.model.ReadRequest;

abstract class TextLoadTask extends ItemAsyncTask {

    int pageSize = 10;
    boolean joinWithSpace = false;
    final StringBuilder buffer;

    TextLoadTask(ReadRequest document, ItemCallback callback) {
        super(document, callback);
        if(document != null) {
            pageSize = document.getCount();
            joinWithSpace = document.isChosen();
        }
        buffer = new StringBuilder();
    }
}
