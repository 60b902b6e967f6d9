/*
 * Base for timers that call onExpired once after a duration, 5000 ms unless changed by restart.
 * When idle, restart starts a fresh countdown; while one is running, it only stores the new
 * duration and calls onRestart, and the current countdown runs on. dispose cancels the countdown
 * and then calls release.
 */
package app.timer;

import android.os.CountDownTimer;

public abstract class RestartableTimer {

    private long durationMs = 1000 * 5;
    private CountDownTimer timer;
    private boolean running = false;

    RestartableTimer() {
    }

    abstract void onRestart();

    protected abstract void onExpired();

    protected abstract void release();

    private void clearTimer() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        timer = null;
        running = false;
    }

    /**
     * A new duration takes effect at the next start, not for a countdown already running.
     */
    public void restart(long durationMs) {
        this.durationMs = durationMs;
        if (running) {
            onRestart();
        } else {
            startTimer();
        }
    }

    private void startTimer() {
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(durationMs, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // onExpired runs before clearTimer, so running is still true inside it; a restart
                // called from that handler goes to onRestart, and no new countdown starts.
                onExpired();
                clearTimer();
            }
        };

        running = true;
        if (timer != null) {
            timer.start();
        }
    }

    public void dispose() {
        clearTimer();
        release();
    }
}
