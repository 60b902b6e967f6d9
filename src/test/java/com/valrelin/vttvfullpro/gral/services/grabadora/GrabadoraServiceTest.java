/*
 * Checks the recording service through a RecorderConnection: an activity binds to a real service
 * instance, a recording starts in the foreground, and the Stop button in its notification ends it.
 * The bind is wired by hand so Robolectric hands this service's own binder to the connection. The
 * notifier passed in records each callback as a string. After the button click, the
 * started-service intent it produced is passed to onStartCommand by hand, since Robolectric only
 * records startService calls. The test then checks that the service, the connection and the
 * notifier all saw the stop.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrelin.vttvfullpro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrabadoraServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsInTheForegroundUntilTheNotificationButtonStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GrabadoraService service = Robolectric.buildService(GrabadoraService.class).create().get();
        // Any bindService with an intent equal to this one now gets the created service's binder,
        // so the connection talks to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, GrabadoraService.class),
                new ComponentName(app, GrabadoraService.class), service.onBind(null));
        final List<String> calls = new ArrayList<>();
        RecorderConnection connection = new RecorderConnection(activity, new RecorderNotifier() {
            @Override public void showStatus(String text) { calls.add(text); }
            @Override public void onNotificationStop() { calls.add("stopped"); }
        });

        connection.startRecorderService(tmp.newFile("rec.m4a"), true, 128000);
        // Runs pending main-thread work, such as delivering the bound connection, before any state
        // is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(connection.isRecording());
        ShadowService shadow = shadowOf(service);
        // The recorder posts its foreground notification under id 1; the player service test
        // expects 2.
        assertEquals(1, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        TextView button = notification.contentView.apply(app, null)
                .findViewById(R.id.tv_play_stop_notification);
        assertEquals(app.getString(R.string.stop), button.getText().toString());

        // Empties the started-service list so the next one read is the intent sent by the button.
        shadowOf(app).clearStartedServices();
        button.performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        assertFalse(service.isRecording());
        assertFalse(connection.isRecording());
        assertTrue(shadow.isStoppedBySelf());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Exactly one callback, the stop, reaches the notifier; no status text was shown.
        assertEquals(Arrays.asList("stopped"), calls);
    }
}
