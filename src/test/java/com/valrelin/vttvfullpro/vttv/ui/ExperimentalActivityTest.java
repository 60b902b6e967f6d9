/*
 * Robolectric tests that drive the audio-to-text screen through its lifecycle and check what it
 * leaves in preferences and on screen. The first test seeds the default shared preferences with
 * mute on, reopen-last-file on and the path of a temporary text file. It then launches the screen
 * with an audio path and a tab index, polls until the text box shows that file's content, and
 * checks that mute is off while the screen is open and on again after destroy. The second test
 * creates a recording on external storage and registers a player service for it with playerFor. It
 * converts the recording to text from the explorer's long-click menu and builds the screen from
 * the intent the explorer started.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivity;
import com.valrelin.vttvfullpro.explorer.ui.ExplorerActivityTest;
import com.valrelin.vttvfullpro.gral.services.mp.MPService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import app.preferences.AppPreferences;

/**
 * The audio-to-text screen: sound on while it is open, the mute setting back afterwards, and the
 * last small text file reopened (J-vttv-5).
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentalActivityTest {

    /**
     * TemporaryFolder gives each test a fresh directory, deleted afterwards, so notes.txt and the
     * audio path never carry over between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void soundIsOnWhileOpenAndTheMuteSettingComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File last = folder.newFile("notes.txt");
        Files.write(last.toPath(), "Notes from yesterday".getBytes("UTF-8"));
        // commit() writes synchronously, so all three values are stored before setup() lets the
        // activity read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.mute_sound_key), true)
                .putBoolean(app.getString(R.string.open_last_file_on_create_key), true)
                .putString(app.getString(R.string.last_file_opened_path_key), last.getAbsolutePath())
                .commit();
        // The mute assertions below read the flag through this object, once while the screen is
        // open and once after it is destroyed.
        AppPreferences prefs = new AppPreferences(app, app.getResources());

        // talk.mp3 is never created; only its path is handed to the screen.
        Intent intent = new Intent(app, ExperimentalActivity.class)
                .putExtra("PARAM_ABSOLUTE_PATH_SELECTED_AUDIO", new File(folder.getRoot(), "talk.mp3").getAbsolutePath())
                .putExtra("PARAM_TAB_INDEX", 1);
        ActivityController<ExperimentalActivity> controller =
                Robolectric.buildActivity(ExperimentalActivity.class, intent).setup();
        EditText textBox = controller.get().findViewById(R.id.et_main);
        // The file's text can arrive after setup() returns, so this idles the main looper and
        // sleeps 50 ms up to 200 times (about 10 s) until "Notes" appears. On timeout it simply
        // stops, and the equality check below fails.
        for (int i = 0; i < 200 && !textBox.getText().toString().contains("Notes"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertFalse(prefs.isMuteSound());
        // trim() keeps the check independent of whitespace around the loaded text.
        assertEquals("Notes from yesterday", textBox.getText().toString().trim());

        // The mute flag must be on again once the activity has gone all the way to destroy, not
        // merely while it is paused.
        controller.pause().stop().destroy();
        assertTrue(prefs.isMuteSound());
    }

    @Test
    public void convertToTextLoadsTheRecordingInThePlayer() throws Exception {
        // InlineExecutorService runs AsyncTask background work on the calling thread, so one idle
        // of the main looper is enough for its results to land.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        File recordings = new File(Environment.getExternalStorageDirectory(), "VozTextoTextoVoz/recorderAudio");
        // mkdirs() must return true, which needs the folder to be absent in the fresh test
        // storage.
        assertTrue(recordings.mkdirs());
        File audio = new File(recordings, "memo.3gp");
        // Creates the empty audio file, gives it a known duration and makes the screen's
        // bindService reach this player.
        MPService player = GrabVttvActivityTest.playerFor(audio);
        ExplorerActivity explorer = ExplorerActivityTest.start(3);
        ExplorerActivityTest.row(explorer, "memo.3gp").performLongClick();
        ShadowLooper.idleMainLooper();
        ExplorerActivityTest.chooseAction(explorer, "RootPathsDialog_tag", R.string.convert_to_text);
        // Building from the explorer's started intent means the screen gets exactly the extras the
        // explorer put in.
        ExperimentalActivity activity = Robolectric.buildActivity(ExperimentalActivity.class,
                shadowOf(explorer).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("memo.3gp", ((TextView) activity.findViewById(R.id.tv_filename)).getText().toString());
        assertTrue(activity.findViewById(R.id.iv_mp_play_pause_automatic).isShown());
        // Playback means the screen bound to the service that playerFor registered and started the
        // recording on its own.
        assertTrue(player.isPlaying());
    }
}
