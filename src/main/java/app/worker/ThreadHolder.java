/*
 * Owns one worker and the thread that runs it. startThread makes a fresh Thread each time, first
 * destroying any running one. destroyThread asks the task to shut down, interrupts its thread,
 * calls the task's destroy and drops both references, so the holder cannot start that task again.
 */
package app.worker;

import app.preferences.UiUtils;

/**
 * Runs a Worker on its own thread and stops or destroys it on request.
 */
public class ThreadHolder {
    private final String tag = this.getClass().getSimpleName();
    private Thread thread;
    private Worker task;
    private boolean running;

    protected ThreadHolder(Runnable task) {
        // The argument must be a Worker; any other Runnable makes this cast throw
        // ClassCastException.
        this.task = (Worker) task;
        this.running = false;
    }

    private void stopThread() {
        UiUtils.logDebug(tag, "stopThread, isThreadOn " + running);

        try {
            if (task != null) {
                task.shutdown();
            }
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }



        // Interrupting sets the flag that isCurrentThreadInterrupted() reads. That lets a task
        // blocked or looping between shutdown checks stop too.
        if (thread != null && !thread.isInterrupted()) {
            try {

                UiUtils.logDebug(tag, "isInterrupted false, interrupt...");

                this.thread.interrupt();
            } catch (SecurityException se) {
                UiUtils.logError(tag, "ko " + se);
            }
        }
        else {
            UiUtils.logDebug(tag, "isInterrupted true or thread null");
        }

        // Cleared even if the interrupt failed, so the next startThread does not try to destroy
        // this thread again.
        running = false;
    }

    public void startThread() {
        UiUtils.logDebug(tag, "createStartNewThread... isThreadOn " + running);


        if (running) {
            destroyThread();
        }

        if (thread != null) {
            thread = null;
        }

        // A Thread can be started only once, so each start needs a new instance.
        thread = new Thread(task);

        try {
            running = true;
            thread.start();
        } catch (IllegalThreadStateException e) {
            UiUtils.logError(tag, "ko" + e);
            running = false;
        }
    }

    public void destroyThread() {
        UiUtils.logDebug(tag, "destroyThread");
        stopThread();
        if (task != null) {
            task.destroy();
        }
        task = null;
        thread = null;
    }

}
