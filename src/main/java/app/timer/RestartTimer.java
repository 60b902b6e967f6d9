/*
 * Restartable timer that forwards restart events and expiry to a RestartListener, calling its
 * onExpired on expiry. dispose calls release, which drops the listener.
 */
package app.timer;

public class RestartTimer
        extends RestartableTimer {

    public interface RestartListener {
        void onRestart();

        void onExpired();
    }

    private RestartListener listener;

    public RestartTimer(RestartListener listener) {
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
            listener.onExpired();
        }
    }

    @Override
    protected void onRestart() {
        if (listener != null) {
            listener.onRestart();
        }
    }
}
