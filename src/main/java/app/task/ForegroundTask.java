/*
 * Hands the given Runnable straight to ThreadHolder, adding no behaviour.
 */
package app.task;

import app.worker.ThreadHolder;

public class ForegroundTask extends ThreadHolder {

	public ForegroundTask(Runnable runnable) {
		super(runnable);
	}
	
}
