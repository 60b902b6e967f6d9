/*
 * Robolectric tests for the text-and-recorder screen's player panel. playerFor is a shared helper,
 * also used by ExperimentalActivityTest. It creates an empty audio file, tells ShadowMediaPlayer
 * the file lasts 65000 ms with no preparation delay, and makes any bindService for MPService
 * deliver one service instance. One test taps the position label to write bracketed time notes
 * into the text, then removes them with a menu item. The other opens an audio from the explorer,
 * toggles play and pause, and renames the file through the panel's dialog.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivityTest;
import com.valrelin.vttvfullpro.gral.services.mp.MPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/**
 * The text and recorder screen: bracketed player notes and their removal (J-vttv-4).
 */
@RunWith(RobolectricTestRunner.class)
public class GrabVttvActivityTest {

    @Test
    public void removeBracketsDropsEveryPlayerNote() throws Exception {
        // An audio opened in the screen's player, as the explorer hands it on.
        File audio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo.mp3");
        // The returned service is not needed here; what matters is that binding and media info are
        // registered before the screen starts.
        playerFor(audio);
        GrabVttvActivity activity = Robolectric.buildActivity(GrabVttvActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GrabVttvActivity.class)
                        .putExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO", audio.getAbsolutePath())).setup().get();
        ShadowLooper.idleMainLooper();
        // The screen stays open, so it accepted the audio path handed to it.
        assertFalse(activity.isFinishing());
        EditText textBox = activity.findViewById(R.id.et_main);

        // Tapping the player's position puts it into the text as a note.
        textBox.setText("Dictated words");
        // The first tap records position 0 as " [00:00]", appended after the text with a leading
        // space.
        activity.findViewById(R.id.tv_current_pos_mp).performClick();
        activity.findViewById(R.id.iv_play_next_5_seconds).performClick();
        ShadowLooper.idleMainLooper();
        // The second tap records the position reached after the skip key and the idle, which the
        // assertion fixes at 00:07.
        activity.findViewById(R.id.tv_current_pos_mp).performClick();
        assertEquals("Dictated words [00:00] [00:07]", textBox.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_remove_brackets);
        // Removal also drops the space before each note, so "Dictated words [00:00] [00:07]" ends
        // as "Dictated words" with no trailing space.
        assertEquals("Dictated words", textBox.getText().toString());

        // A note at the very start goes too, and so do the ones after it.
        textBox.setText("[00:01] first [00:05] second");
        shadowOf(activity).clickMenuItem(R.id.menu_item_remove_brackets);
        // Worked case: "[00:01] first [00:05] second" becomes " first second". The leading note
        // goes but the space after it stays, while " [00:05]" goes with the space before it.
        assertEquals(" first second", textBox.getText().toString());
    }

    /** The player service the screen binds to, with AUDIO's media info known to the player shadow. */
    static MPService playerFor(File audio) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // createNewFile() must return true, so each call needs a path that does not exist yet;
        // calling twice with one path fails here.
        assertTrue(audio.createNewFile());
        // ShadowMediaPlayer looks media info up by data source. This keys the 65000 ms duration
        // and 0 ms preparation delay to the absolute path parsed as a Uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        // create() runs the service's onCreate directly; no real connection is made.
        MPService player = Robolectric.buildService(MPService.class).create().get();
        // From now on, bindService with this intent delivers this player's binder, which
        // onBind(null) supplies, so the test and the screen share one service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MPService.class),
                new ComponentName(app, MPService.class), player.onBind(null));
        return player;
    }

    @Test
    public void anAudioTappedInTheExplorerIsLoadedInThePlayerWithItsAutoPlayButton() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        File voices = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/voices");
        // mkdirs() must succeed, which needs the voices folder to be absent.
        assertTrue(voices.mkdirs());
        File audio = new File(voices, "memo.mp3");
        MPService player = playerFor(audio);
        ExplorerActivity explorer = ExplorerActivityTest.start(1);
        ExplorerActivityTest.row(explorer, "memo.mp3").performClick();
        ShadowLooper.idleMainLooper();
        GrabVttvActivity activity = Robolectric.buildActivity(GrabVttvActivity.class,
                shadowOf(explorer).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("memo.mp3", ((TextView) activity.findViewById(R.id.tv_filename)).getText().toString());
        assertTrue(activity.findViewById(R.id.iv_mp_play_pause_automatic).isShown());
        // Playback has already begun without the user pressing play.
        assertTrue(player.isPlaying());
        // The same button pauses and resumes; each click is followed by an idle so the service's
        // state is read after the click has been handled.
        activity.findViewById(R.id.iv_play_pause_mp).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.iv_play_pause_mp).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());

        // the panel's rename button renames the audio
        activity.findViewById(R.id.iv_rename_mp).performClick();
        ShadowLooper.idleMainLooper();
        // The rename button's name dialog is the most recent dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_alert)).setText("talk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(audio.exists());
        // The new name is matched anywhere in the folder listing, so extra text around "talk.mp3"
        // or other files there do not fail the check.
        assertTrue(Arrays.toString(audio.getParentFile().list()).matches(".*talk\\.mp3.*"));
    }
}
