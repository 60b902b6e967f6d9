/*
 * Stretches an AlertDialog's window to the full screen width while its height still fits the
 * content; a null dialog or window is ignored.
 */
package app.preferences;

import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

public class DialogLayouts {

    private static void setWindowFullWidth(Window w) {
        if(w  != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setFullWidth(AlertDialog dialog) {
        if(dialog != null) {
            setWindowFullWidth(dialog.getWindow());
        }
    }
}
