/*
 * Checks that VttvActivity, opened from the explorer with a text file too large for its text box,
 * hands the file to TvPlusActivity with the same path and explorer flag and finishes itself.
 */
package app.reader.intent.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntentLauncherTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setClass points the intent at VttvActivity and keeps its extras. Idling after setup runs
     * posted work, so the redirect is in place when the test reads the next started activity.
     */
    private VttvActivity start(Intent intent) {
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class, intent.setClass(app, VttvActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aTextFileTooLargeForTheTextBoxIsHandedToTvPlusWithItsFlags() throws Exception {
        File big = tmp.newFile("big.txt");
        // The file is 100001 zero bytes; the test shows only that this size is sent to TV+ and
        // does not pin the exact cutoff.
        Files.write(big.toPath(), new byte[100001]);
        VttvActivity activity = start(new Intent().putExtra("PARAM_ABSOLUTE_PATH_SELECTED", big.getAbsolutePath())
                .putExtra("PARAM_IS_FROM_EXPLORER", true));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvPlusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(big.getAbsolutePath(), next.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED"));
        assertTrue(next.getBooleanExtra("PARAM_IS_FROM_EXPLORER", false));
        assertTrue(activity.isFinishing());
    }
}
