/*
 * Restartable timer that forwards restart events and expiry to an IdleListener, calling onExpired3
 * on expiry. dispose calls release, which drops the listener.
 */
package app.timer;

public class IdleTimer
        extends RestartableTimer {

    public interface IdleListener {
        void onRestart();

        void onExpired3();
    }

    private IdleListener listener;

    public IdleTimer(IdleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void release() {
        // Called by dispose after the countdown is cleared, so later events find no listener.
        listener = null;
    }

    @Override
    protected void onExpired() {
        if (listener != null) {
            listener.onExpired3();
        }
    }

    @Override
    protected void onRestart() {
        if (listener != null) {
            listener.onRestart();
        }
    }
}
