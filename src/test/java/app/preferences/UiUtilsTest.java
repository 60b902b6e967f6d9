/*
 * Checks that formatDuration takes milliseconds and always shows minutes and seconds, adding hours
 * only when there are any.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback times shown by the audio panels. */
@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        assertEquals("02:05", UiUtils.formatDuration(125000));
        assertEquals("01:02:03", UiUtils.formatDuration(3723000));
        // 90,000,000 ms is 90,000 s, which is exactly 25 hours, so the hour field goes past 24 and
        // does not roll into days.
        assertEquals("25:00:00", UiUtils.formatDuration(90000000));
        // 999 ms is under one second and is dropped, not rounded up.
        assertEquals("00:00", UiUtils.formatDuration(999));
    }
}
