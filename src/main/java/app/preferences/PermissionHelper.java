/*
 * Asks the user for microphone or external storage access and reports the outcome in toasts. Each
 * public explain method first checks whether access is held; if not, it collects the missing
 * permissions, then either shows an explanation dialog whose OK button starts the system request
 * or requests at once, and returns true. The system's answer arrives later through
 * onRequestPermissionsResult, which the host Activity must forward, and request codes 125 and 126
 * route it to the microphone or storage toast. Below Android M nothing is requested and access
 * counts as held.
 */
package app.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.widget.Toast;

import com.valrelin.vttvfullpro.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private final Activity activity;
    private final Resources resources;

    /**
     * Returns -1 for a missing index or a null array; -1 equals PackageManager.PERMISSION_DENIED,
     * so absent results read as denied.
     */
    private int elementAt(int[] values, int index) {
        try {
            return values[index];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    private String getPermissionStatusText(boolean granted) {
        if (granted) {
            // The label ends in ":\n" so the permission name appended by the caller lands on its
            // own line.
            return resources.getString(R.string.permission_granted) + ":\n";
        } else {
            return resources.getString(R.string.permission_denied) + ":\n";
        }
    }

    private void requestPermissionsWithRationale(final String message) {
        // Runtime permissions start at API 23 (M); earlier versions grant them at install, so
        // there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        List<String> toShowPermissionNames = new ArrayList<>();
        final List<String> permissionsToAsk = new ArrayList<>();

        String explanation = resources.getString(R.string.you_need_to_grant_access_to_the_permission) + ":\n";

        String permName = resources.getString(R.string.microphone_record_audio);
        final String denied_explanation = resources.getString(R.string.permission_denied) + ":\n" + "-" + permName;

        // addIfNotGranted returns false when the permission is missing and the rationale flag is
        // off; only then is the explanation dialog shown, otherwise the system request is made
        // directly.
        if (!addIfNotGranted(permissionsToAsk, Manifest.permission.RECORD_AUDIO)) {
            toShowPermissionNames.add(permName);
        }

        // If the microphone is already granted the list stays empty and nothing happens.
        if (permissionsToAsk.size() > 0) {
            if (toShowPermissionNames.size() > 0) {
                StringBuilder permissionNamesBuilder = new StringBuilder(explanation);

                for (int i = 0; i < toShowPermissionNames.size(); i++) {
                    permissionNamesBuilder.append("\n-").append(toShowPermissionNames.get(i));
                }
                permissionNamesBuilder.append("\n\n").append(message);
                // The request runs only after OK; Cancel just toasts the denied text.
                showPermissionDialog(permissionNamesBuilder.toString(), denied_explanation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissionsToAsk);
                    }
                });
            } else {
                requestPermissions(permissionsToAsk);
            }
        }
    }

    private void showPermissionDialog(String explanation, final String denied_explanation, DialogInterface.OnClickListener posAction) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(explanation);
        builder.setPositiveButton(R.string.ok, posAction);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showToast(denied_explanation);
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        // Touching outside cannot close the dialog, so the user must pick OK or Cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        DialogLayouts.setFullWidth(dialog);
    }

    private void requestPermissions(List<String> permissionsToAsk) {
        String[] permissionArray = new String[permissionsToAsk.size()];
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissionsToAsk.toArray(permissionArray), MICROPHONE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is not
     * granted and shouldShowRequestPermissionRationale is false; a granted permission, or one with
     * the rationale flag set, returns true.
     */
    private boolean addIfNotGranted(List<String> permissionsToAsk, String permission) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToAsk.add(permission);
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean isAllGranted(int[] grantResults) {
        // Needs results at indices 0 and 1 both granted; with a single result elementAt gives -1
        // for index 1 and the check fails.
        return isGranted(grantResults) && elementAt(grantResults, 1) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStorageWithRationale(final String message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        List<String> toShowPermissionNames = new ArrayList<>();
        final List<String> permissionsToAsk = new ArrayList<>();

        String explanation = resources.getString(R.string.you_need_to_grant_access_to_the_permission) + ":\n";

        String permName = resources.getString(R.string.write_and_read_external_storage);
        final String denied_explanation =
                resources.getString(R.string.permission_denied) + ":\n" + "-" + permName;

        // Only the write permission decides whether the dialog appears; read is added below
        // regardless of its return value.
        if (!addIfNotGranted(permissionsToAsk, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            toShowPermissionNames.add(resources.getString(R.string.write_and_read_external_storage));
        }

        addIfNotGranted(permissionsToAsk, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionsToAsk.size() > 0) {
            if (toShowPermissionNames.size() > 0) {
                StringBuilder permissionNamesBuilder = new StringBuilder(explanation);

                for (int i = 0; i < toShowPermissionNames.size(); i++) {
                    permissionNamesBuilder.append("\n-").append(toShowPermissionNames.get(i));
                }
                permissionNamesBuilder.append("\n\n").append(message);
                showPermissionDialog(permissionNamesBuilder.toString(), denied_explanation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermissions(permissionsToAsk);
                    }
                });
            } else {
                requestStoragePermissions(permissionsToAsk);
            }
        }
    }

    private void requestStoragePermissions(List<String> permissionsToAsk) {
        String[] permissionArray = new String[permissionsToAsk.size()];
        // Tagged with the storage code so the answer is routed to showStorageResult rather than
        // the microphone toast.
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissionsToAsk.toArray(permissionArray), STORAGE_PERMISSION_REQUEST_CODE);
    }

    private void showMicrophoneResult(int[] permissionResult) {
        // Only the first result counts.
        boolean granted = isGranted(permissionResult);
        showToast(getPermissionStatusText(granted) + resources.getString(R.string.microphone_record_audio));
    }

    private void showToast(String toast_msg) {
        Toast.makeText(activity, toast_msg, Toast.LENGTH_SHORT).show();
    }

    private void showStorageResult(int[] permissionResult) {
        boolean granted = isAllGranted(permissionResult);

        showToast(
                getPermissionStatusText(granted)
                        + resources.getString(R.string.write_and_read_external_storage));
    }

    private boolean isGranted(int[] permissionResult) {
        // Null or empty results count as not granted.
        return (permissionResult != null)
                && (permissionResult.length > 0)
                && (elementAt(permissionResult, 0) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasMicrophonePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * These codes are the only link between a request and its answer in
     * onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int MICROPHONE_PERMISSION_REQUEST_CODE = 125;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 126;

    public PermissionHelper(Activity activity, Resources resources) {
        this.activity = activity;
        this.resources = resources;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes other than the two constants are ignored.
        if (requestCode == MICROPHONE_PERMISSION_REQUEST_CODE) {
            showMicrophoneResult(grantResults); // voiceToText
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE)
            showStorageResult(grantResults);
    }

    public boolean hasStoragePermission() {
        // Either read or write being granted is enough.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
                androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                        androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true when a request was started or offered through the dialog, and false when the
     * microphone is already usable, including below M.
     */
    public boolean explainGoogleMicrophone() {
        if (!hasMicrophonePermission()) {
            requestPermissionsWithRationale(
                    resources.getString(R.string.record_voice_to_text_by_google)
                            + "\n"
                            + resources.getString(R.string.google_micro_permission));
            return true;
        }

        return false;
    }

    /**
     * Same flow as the method above, with a different explanation text.
     */
    public boolean explainMicrophone() {
        if (!hasMicrophonePermission()) {
            requestPermissionsWithRationale(
                    resources.getString(R.string.micro_grabadora_permission_explanation));
            return true;
        }

        return false;
    }

    /**
     * Returns true when a storage request was started or offered, and false when read or write
     * access is already held.
     */
    public boolean explainStorage() {
        if (!hasStoragePermission()) {
            requestStorageWithRationale(resources.getString(R.string.write_read_permiss_explanation));
            return true;
        }

        return false;
    }
}
