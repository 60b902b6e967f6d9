/*
 * Tests the recorder screen opened from the main screen's toolbar menu, so it gets the intent and
 * extra the menu sends. Tests that record bind real GrabadoraService instances, and MPService for
 * playback, by hand and grant permissions first; recorderWithAudio records one file and leaves it
 * loaded in the player panel for the playback tests. Each step clicks a view, drains the main
 * looper, then checks service state, views, preferences or the next started activity. Looper time
 * is advanced in fixed amounts to check timed behaviour such as auto-play.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.widget.TextView;

import app.preferences.AppPreferences;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity;
import com.valrelin.vttvfullpro.gral.services.grabadora.GrabadoraService;
import com.valrelin.vttvfullpro.gral.services.mp.MPService;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** The recorder screen as the editor opens it: record, stop, hand over to the explorer, Back. */
@RunWith(RobolectricTestRunner.class)
public class GrabadoraActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the recorder from the main screen as its menu does; returns the intent that starts it. */
    private Intent openFromEditor() {
        // Built with the launcher intent, then idled so posted startup work runs before the menu
        // is used.
        VttvActivity editor = Robolectric.buildActivity(VttvActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_grabadora, 0);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(GrabadoraActivity.class.getName(), next.getComponent().getClassName());
        // The screen's simple name travels as an extra; backReturnsToTheScreenTheRecorderCameFrom
        // expects Back to start that screen.
        assertEquals("VttvActivity", next.getStringExtra("PARAM_CLASS_FROM_MAIN"));
        // Opening the recorder closes the main screen.
        assertTrue(editor.isFinishing());
        return next;
    }

    @Test
    public void recordsLoadsTheRecordingIntoThePlayerAndListsAudiosInTheExplorer() {
        // Granted before the screen is built; this test also lists audios, so it adds
        // READ_EXTERNAL_STORAGE, which the other recording tests do not grant.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        GrabadoraService service = Robolectric.buildService(GrabadoraService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GrabadoraService.class),
                new ComponentName(app, GrabadoraService.class), service.onBind(null));
        GrabadoraActivity recorder = Robolectric.buildActivity(GrabadoraActivity.class, openFromEditor()).setup().get();
        ShadowLooper.idleMainLooper();
        Button record = recorder.findViewById(R.id.btn_grabar_micro);
        // Before recording the button reads record; the first click turns it into pause and shows
        // the chronometer.
        assertEquals(app.getString(R.string.record), record.getText().toString());

        record.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isRecording());
        assertEquals(app.getString(R.string.pause), record.getText().toString());
        assertTrue(recorder.findViewById(R.id.chronometer).isShown());

        // A second click stops recording and loads the new file into the player panel.
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(service.isRecording());
        // the recording just made is loaded into the player panel
        assertTrue(recorder.findViewById(R.id.linear_container_mp).isShown());
        String name = ((TextView) recorder.findViewById(R.id.tv_filename)).getText().toString();
        // The file name must end with the extension the preferences currently give; the name is
        // the failure message.
        assertTrue(name, name.endsWith(new AppPreferences(app, app.getResources()).getAudioExtension()));

        recorder.findViewById(R.id.btn_list_audios_grabadora).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(recorder).getNextStartedActivity();
        assertEquals(ExplorerActivity.class.getName(), next.getComponent().getClassName());
        // Listing audios opens ExplorerActivity and closes the recorder.
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void settingsChooseTheFileTypeOfTheNextRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GrabadoraService service = Robolectric.buildService(GrabadoraService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GrabadoraService.class),
                new ComponentName(app, GrabadoraService.class), service.onBind(null));
        GrabadoraActivity recorder = Robolectric.buildActivity(GrabadoraActivity.class, openFromEditor()).setup().get();

        // The settings button opens a list dialog whose item 0 leads to the file type chooser.
        recorder.findViewById(R.id.ib_settings_grabadora).performClick();
        ShadowLooper.idleMainLooper();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, options.getCount()); // "hide recorder" is only offered on GrabVttvActivity
        options.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(null, 4, 4); // M4A
        // The choice is confirmed with the positive button before the preference is read.
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(".m4a", new AppPreferences(app, app.getResources()).getAudioExtension());

        // Two clicks with no idle in between start and stop a recording; the looper is drained
        // only after both.
        recorder.findViewById(R.id.btn_grabar_micro).performClick();
        recorder.findViewById(R.id.btn_grabar_micro).performClick();
        ShadowLooper.idleMainLooper();
        String name = ((TextView) recorder.findViewById(R.id.tv_filename)).getText().toString();
        // The new recording takes the extension just chosen.
        assertTrue(name, name.endsWith(".m4a"));
    }

    @Test
    public void backReturnsToTheScreenTheRecorderCameFrom() {
        // No service is bound and no permission granted here; only navigation is checked.
        GrabadoraActivity recorder = Robolectric.buildActivity(GrabadoraActivity.class, openFromEditor()).setup().get();

        recorder.onBackPressed();

        // Back starts VttvActivity, the screen named in the extra, and finishes the recorder.
        Intent next = shadowOf(recorder).getNextStartedActivity();
        assertEquals(VttvActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(recorder.isFinishing());
    }

    /**
     * Set by recorderWithAudio; since JUnit builds a new instance per test, each test gets its own
     * service.
     */
    private MPService player;

    /** The recorder screen with a recording (65 s) loaded in its player panel, as after recording one. */
    private GrabadoraActivity recorderWithAudio() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every data source reports 65000 ms, so the recording is playable with that length
        // whatever name it gets; 65000 ms is 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        GrabadoraService service = Robolectric.buildService(GrabadoraService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GrabadoraService.class),
                new ComponentName(app, GrabadoraService.class), service.onBind(null));
        // A second real service backs the player panel; its binder is registered the same way.
        player = Robolectric.buildService(MPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MPService.class),
                new ComponentName(app, MPService.class), player.onBind(null));
        GrabadoraActivity recorder = Robolectric.buildActivity(GrabadoraActivity.class, openFromEditor()).setup().get();
        ShadowLooper.idleMainLooper();
        // Record, then stop: the stopped recording is what the panel loads.
        recorder.findViewById(R.id.btn_grabar_micro).performClick();
        ShadowLooper.idleMainLooper();
        recorder.findViewById(R.id.btn_grabar_micro).performClick();
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    @Test
    public void audioInThePanelPlaysPausesSkipsAndShares() throws Exception {
        GrabadoraActivity recorder = recorderWithAudio();
        assertTrue(recorder.findViewById(R.id.linear_container_mp).isShown());
        // Loaded but not playing until the play button is pressed.
        assertTrue(player.isLoaded());
        assertFalse(player.isPlaying());

        recorder.findViewById(R.id.iv_play_pause_mp).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        String duration = ((TextView) recorder.findViewById(R.id.tv_duration_mp)).getText().toString();
        // 65000 ms shown as minutes and seconds is 1:05; only the end is checked, so any text
        // before it passes.
        assertTrue(duration, duration.endsWith("1:05"));
        // the forward button jumps the stored step (7 s)
        recorder.findViewById(R.id.iv_play_next_5_seconds).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        // The value setupNotificationHelper returns must be at least 7000 after one forward jump;
        // that value is the failure message.
        assertTrue(String.valueOf(player.setupNotificationHelper()), player.setupNotificationHelper() >= 7000);
        recorder.findViewById(R.id.iv_play_pause_mp).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "sharer";
        sharer.activityInfo.name = "sharer.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/*"), sharer);
        // Drops earlier started activities so the next one read comes from the share click.
        shadowOf(recorder).clearNextStartedActivities();
        recorder.findViewById(R.id.iv_share_mp).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(recorder).getNextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT holds the SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void okInTheSkipStepDialogKeepsTheStepShownAsChecked() throws Exception {
        GrabadoraActivity recorder = recorderWithAudio();

        // The info button opens a dialog; OK on it leads to a second dialog, and OK there must
        // leave the step at 7000 ms.
        recorder.findViewById(R.id.iv_info_mp).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7000, new AppPreferences(app, app.getResources()).getSecondsToStop());
    }

    @Test
    public void autoPlayPlaysInStepsWithPausesBetween() throws Exception {
        GrabadoraActivity recorder = recorderWithAudio();

        // Auto-play starts playing at once.
        recorder.findViewById(R.id.iv_mp_play_pause_automatic).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        // At 7500 ms one 7000 ms step has played, so playback is paused between steps.
        ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        // By 12500 ms in total the pause has ended and the next step plays.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertTrue(player.isPlaying());

        // A second press of the auto-play button stops it.
        recorder.findViewById(R.id.iv_mp_play_pause_automatic).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
    }
}
