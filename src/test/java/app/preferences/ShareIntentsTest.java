/*
 * Checks ShareIntents with a bare Activity and Robolectric's package manager. someAppTakes
 * registers a fake app for ACTION_SEND of one MIME type, and sharedIntent unwraps the send intent
 * from the chooser that was started. Each share returns whether it started anything, which the
 * tests compare with the activity's started intents.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Sharing text and files to other apps, and starting the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void someAppTakes(String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // A made-up package and class, only so that resolving a send intent finds a match.
        info.activityInfo.packageName = "com.example.share";
        info.activityInfo.name = "com.example.share.Target";
        // The match is on the send action and the MIME type only.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void textIsSharedThroughAChooserUnlessEmpty() {
        someAppTakes("text/plain");
        // Empty text returns false and starts nothing.
        assertFalse(ShareIntents.shareText(activity, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShareIntents.shareText(activity, "hello"));
        assertEquals("hello", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audioFileIsSharedAsAReadableContentUriOnlyWhenSomeAppTakesIt() throws Exception {
        // An empty file in the app's files folder, a place the file provider can serve.
        File file = new File(activity.getFilesDir(), "voice.mp3");
        new FileOutputStream(file).close();
        // With no app registered for audio the share returns false and no chooser is started.
        assertFalse(ShareIntents.shareAudioFile(activity, file));
        assertNull(shadowOf(activity).getNextStartedActivity());
        someAppTakes("audio/*");

        assertTrue(ShareIntents.shareAudioFile(activity, file));

        Intent shared = sharedIntent();
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI under the package name plus ".fileprovider", with
        // read permission granted so the receiving app can open it.
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anAudioFileOutsideTheProvidersFoldersIsNotShared() {
        someAppTakes("audio/*");
        // a memory card's folder is none of the FileProvider's paths: no app could open the file
        assertFalse(ShareIntents.shareAudioFile(activity, new File("/storage/1234-5678/voice.mp3")));
        // Nothing is started for a file the provider cannot map.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ownScreensStartOnTopAndUnknownIntentsSaySo() {
        ShareIntents.startActivityClass(activity, AboutActivity.class);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        // The app's own screens start with CLEAR_TOP, which finishes any screens above an existing
        // instance of the target.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // An action that no app handles shows the error toast instead of failing.
        ShareIntents.sendIntent(activity, new Intent("com.example.NOTHING"));
        assertEquals(activity.getString(R.string.error_sending_intent), ShadowToast.getTextOfLatestToast());
    }
}
