/*
 * Starts VttvActivity and checks its runtime permission flow: an explanation dialog comes first,
 * its positive button sends the request, and each result passed to onRequestPermissionsResult
 * shows a toast. The toast reads granted or denied, then ":\n", then the permission's description.
 * The microphone uses request code 125; storage uses 126 and asks for write and read together.
 */
package app.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runtime permissions asked by the main screen: explanation, request, result toast. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private VttvActivity activity;

    @Before
    public void startMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog explanation() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both tests expect the explanation dialog to be showing before they press its button.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void micTapExplainsAsksAndReportsTheResult() {
        // Tapping the mic raises the explanation rather than asking for the permission at once.
        activity.findViewById(R.id.fab_mic).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = explanation();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is checked only for the permission's description, since it may hold more
        // text around it.
        assertTrue(message, message.contains(activity.getString(R.string.microphone_record_audio)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 125 is how the result handler tells the microphone result apart from storage's 126.
        assertEquals(125, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // Results are fed to the handler directly; each one shows its own toast, so a later denial
        // replaces the earlier granted toast.
        activity.onRequestPermissionsResult(125, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_granted) + ":\n" + activity.getString(R.string.microphone_record_audio),
                ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(125, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied) + ":\n" + activity.getString(R.string.microphone_record_audio),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageIsExplainedAskedTogetherAndGrantedOnlyWhenBothAre() {
        PermissionHelper helper = new PermissionHelper(activity, activity.getResources());
        // Denying both storage permissions makes explainStorage show its dialog and return true.
        shadowOf(activity.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(helper.explainStorage());
        ShadowLooper.idleMainLooper();
        explanation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(126, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);

        String storage = activity.getString(R.string.write_and_read_external_storage);
        // One granted and one denied still reports the storage permissions as denied.
        activity.onRequestPermissionsResult(126, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied) + ":\n" + storage, ShadowToast.getTextOfLatestToast());
        // Only when both results are granted is storage reported as granted.
        activity.onRequestPermissionsResult(126, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_granted) + ":\n" + storage, ShadowToast.getTextOfLatestToast());
    }
}
