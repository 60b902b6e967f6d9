/*
 * Restartable timer that forwards restart events and expiry to an ExpireListener, calling
 * onExpired2 on expiry. dispose calls release, which drops the listener.
 */
package app.timer;

public class ExpireTimer
        extends RestartableTimer {

    public interface ExpireListener {
        void onRestart();

        void onExpired2();
    }

    private ExpireListener listener;

    public ExpireTimer(ExpireListener listener) {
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
            listener.onExpired2();
        }
    }

    @Override
    protected void onRestart() {
        if (listener != null) {
            listener.onRestart();
        }
    }
}
