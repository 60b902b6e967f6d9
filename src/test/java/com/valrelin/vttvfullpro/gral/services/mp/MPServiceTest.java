/*
 * Exercises the media player service through an MPServiceConnection and its notification. setUp
 * registers a 3-second fake media file, collects every shadow player created, binds a real service
 * instance and starts playback of the file, so each test begins with the service playing. A proxy
 * stands in for the UI listener and logs each method name into events, which the tests search for
 * onStopped, onProgress, onCompleted, onError and onFinished. Notification buttons are inflated
 * from the notification's RemoteViews and clicked, and the resulting start intent is passed to
 * onStartCommand by hand.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrelin.vttvfullpro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MPServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so events and players start empty every
     * time.
     */
    private final List<String> events = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MPService service;
    private MPServiceConnection connection;

    @Before
    public void setUp() throws Exception {
        File file = tmp.newFile("song.mp3");
        // MediaInfo(3000, 0) gives 3000 ms of duration and no preparation delay; it is keyed by a
        // data source built from the file's path, so a player opening that path finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Collects the shadow of each player as it is created, so a test can fire listeners on the
        // latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        service = Robolectric.buildService(MPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(activity, MPService.class), new ComponentName(app, MPService.class), service.onBind(null));
        // records the name of each PlayerUiListener call the connection passes on
        connection = new MPServiceConnection(activity, (PlayerUiListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PlayerUiListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
        connection.playFileAndStart(file);
        // Lets the bind callback and the start of playback run before any test looks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Inflates the notification's content view fresh on each call, so the result shows that
     * notification's state at the time.
     */
    private TextView playPauseButton(Notification notification) {
        return notification.contentView.apply(app, null).findViewById(R.id.tv_play_stop_notification);
    }

    private int leftIcon(TextView button) {
        // Index 0 of the compound drawables is the left one; its source resource id is compared
        // with the platform play and pause icons.
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void playingShowsPauseInTheForegroundNotificationAndPausingShowsPlay() {
        assertTrue(service.isPlaying());
        // Playback runs as a foreground service with notification id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        TextView button = playPauseButton(shadowOf(service).getLastForegroundNotification());
        assertEquals(app.getString(R.string.pause), button.getText().toString());
        assertEquals(android.R.drawable.ic_media_pause, leftIcon(button));

        connection.pauseService();

        assertFalse(service.isPlaying());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The paused state is read from the notification posted under id 2 through
        // NotificationManager, not from the last foreground one.
        button = playPauseButton(shadowOf(manager).getNotification(2));
        assertEquals(app.getString(R.string.play), button.getText().toString());
        assertEquals(android.R.drawable.ic_media_play, leftIcon(button));
        assertTrue(events.contains("onStopped"));
    }

    @Test
    public void reportsProgressEverySecondThenTheEndAndTheNotificationButtonFinishesTheUi() {
        // One second of looper time is enough for at least one progress report.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(events.contains("onProgress"));

        // Four seconds in all passes the 3000 ms length, so completion is reported and playback
        // has stopped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(events.contains("onCompleted"));
        assertFalse(service.isPlaying());

        shadowOf(app).clearStartedServices();
        // After completion the same notification button, once its intent is delivered, must make
        // onFinished the latest event.
        playPauseButton(shadowOf(service).getLastForegroundNotification()).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals("onFinished", events.get(events.size() - 1));
    }

    @Test
    public void aPlaybackErrorReachesTheUiInsteadOfAnEndOfFile() {
        // Fires the error listener on the most recently created player.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(events.contains("onError"));
        // An error must not also be reported as reaching the end.
        assertFalse(events.contains("onCompleted"));
    }
}
