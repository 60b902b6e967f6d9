/*
 * Hands the given Runnable straight to ThreadHolder, adding no behaviour.
 */
package app.task;

import app.worker.ThreadHolder;

public class BackgroundTask extends ThreadHolder {

	public BackgroundTask(Runnable runnable) {
		super(runnable);
	}

}
