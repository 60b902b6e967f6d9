/*
 * Restartable timer that forwards restart events and expiry to a ReleaseListener, calling
 * onExpired4 on expiry. dispose calls release, which drops the listener.
 */
package app.timer;

public class ReleaseTimer
        extends RestartableTimer {

    public interface ReleaseListener {
        void onRestart();

        void onExpired4();
    }

    private ReleaseListener listener;

    public ReleaseTimer(ReleaseListener listener) {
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
            listener.onExpired4();
        }
    }

    @Override
    protected void onRestart() {
        if (listener != null) {
            listener.onRestart();
        }
    }
}
