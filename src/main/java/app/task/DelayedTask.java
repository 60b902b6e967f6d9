/*
 * Hands the given Runnable straight to ThreadHolder, adding no behaviour.
 */
package app.task;

import app.worker.ThreadHolder;

public class DelayedTask extends ThreadHolder {

	public DelayedTask(Runnable runnable) {
		super(runnable);
	}

}
