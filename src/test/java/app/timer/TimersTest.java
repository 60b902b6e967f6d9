/*
 * Tests the timer helpers on the main looper's clock: each listener appends to the shared events
 * list, and waitFor advances that clock so callbacks due by then run, which lets the order of
 * events be checked exactly. ExpireTimer keeps its first deadline when restarted while running,
 * RestartTimer stays silent once disposed, and ActivityCountdown reports remaining time as text
 * until it finishes or is stopped.
 */
package app.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private final List<String> events = new ArrayList<>();

    private final ExpireTimer.ExpireListener expireListener = new ExpireTimer.ExpireListener() {
        @Override public void onRestart() { events.add("restart"); }
        @Override public void onExpired2() { events.add("expired"); }
    };

    private void waitFor(long millis) {
        // Moves the paused main looper's clock forward and runs the tasks due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aRestartWhileRunningIsReportedAndDoesNotPostponeTheExpiry() {
        ExpireTimer timer = new ExpireTimer(expireListener);

        // Due at 3000 ms; the restart at 2000 ms is reported at once, yet it still expires at
        // 3000, inside the next 1500 ms wait.
        timer.restart(3000);
        waitFor(2000);
        assertTrue(events.isEmpty());
        timer.restart(10000);
        waitFor(1500);
        assertEquals(Arrays.asList("restart", "expired"), events);

        // Once expired, a restart starts a new countdown with the last duration given.
        timer.restart(10000);
        waitFor(9000);
        assertEquals(2, events.size());
        waitFor(1500);
        assertEquals(Arrays.asList("restart", "expired", "expired"), events);
    }

    @Test
    public void aDisposedTimerReportsNothing() {
        RestartTimer timer = new RestartTimer(new RestartTimer.RestartListener() {
            @Override public void onRestart() { events.add("restart"); }
            @Override public void onExpired() { events.add("expired"); }
        });

        timer.restart(1000);
        // After dispose, neither the pending countdown nor a new restart reports anything within
        // 5000 ms.
        timer.dispose();
        timer.restart(1000);
        waitFor(5000);

        assertTrue(events.isEmpty());
    }

    @Test
    public void theCountdownShowsMinutesAndSecondsLeftUntilItIsDoneOrStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityCountdown.CountdownListener listener = new ActivityCountdown.CountdownListener() {
            @Override public void showTime(String time) { events.add(time); }
            @Override public void onDone2() { events.add("done"); }
        };

        ActivityCountdown countdown = new ActivityCountdown(activity, 125000, listener);
        countdown.begin();
        waitFor(130000);
        // 125000 ms shows as 2 minutes 5 seconds, the seconds not zero-padded.
        assertEquals("Countdown 2 : 5", events.get(0));
        assertEquals("done", events.get(events.size() - 1));
        assertFalse(countdown.isRunning());

        events.clear();
        ActivityCountdown stopped = new ActivityCountdown(activity, 5000, listener);
        stopped.begin();
        assertTrue(stopped.isRunning());
        // Stopping right after begin means no time is shown and done is never reported.
        stopped.stop();
        waitFor(10000);
        assertFalse(stopped.isRunning());
        assertTrue(events.isEmpty());
    }
}
