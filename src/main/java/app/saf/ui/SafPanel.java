/*
 * Shows a panel for working with files through a SafController and passes events between its
 * buttons, the host activity and that controller. Button clicks go straight out to the
 * SafListener. File requests and activity results go to the controller, which reports back through
 * the SafViewCallback methods. This class turns those reports into listener calls or confirmation
 * dialogs. The panel's views exist only after setVisible first inflates the view stub, and after
 * release the other methods find null references and do nothing.
 */
package app.saf.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import app.preferences.DialogLayouts;
import app.preferences.UiUtils;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;

public class SafPanel implements View.OnClickListener, SafController.SafViewCallback {

    /**
     * Receives everything the panel does not handle itself: the five button actions, messages to
     * show, and the Intent the controller hands over through showIntent.
     */
    public interface SafListener {

        void showMessageRes(@StringRes int messageResId);

        void onClose();

        void onIntentPicked(Intent intent);

        void showMessage2(String message);

        void showSnack(String message);

        void onDelete();

        void onSave();

        void onNewFile();

        void onOpenFile();
    }

    private final String TAG = SafPanel.class.getSimpleName();

    private Activity activity;
    private MessageProvider formatter;
    private SafListener listener;
    /**
     * Created in the constructor with this panel as its callback and set to null by release, so
     * every method that forwards to it checks for null first.
     */
    private SafController fileManager;

    private RelativeLayout container;
    /**
     * Set only after stub.inflate returns without throwing, so a failed inflation is tried again
     * on the next setVisible call.
     */
    private boolean inflated;

    /**
     * The controller gets this panel as its view callback, so its results come back through
     * showMessage, showError, showText, showUri and showSaveResult.
     */
    public SafPanel(Activity activity, MessageProvider formatter, SafListener listener) {
        this.activity = activity;
        this.formatter = formatter;
        this.listener = listener;
        fileManager = new SafController(this.activity, this);
    }

    /**
     * Passes the name to the controller's createFile; it does nothing once release has run.
     */
    public void openFile(final String filename) {
        if (fileManager != null) {
            fileManager.createFile(filename);
        }
    }

    /**
     * Forwards to the controller's openFileSAF, and resume forwards to showOpenedFile; both do
     * nothing after release.
     */
    public void pause() {
        if (fileManager != null) {
            fileManager.openFileSAF();
        }
    }

    public void resume() {
        if (fileManager != null) {
            fileManager.showOpenedFile();
        }
    }

    /**
     * Looks up the container and the buttons in the freshly inflated view. The container is made
     * visible right away, and any button missing from the layout is skipped rather than failing.
     */
    private void bindViews(View rootView) {
        container = rootView.findViewById(R.id._saf_view_container);
        setContainerVisible(true);

        ImageView ivCloseTTsUI = rootView.findViewById(R.id.btn_saf_close_ui);
        if (ivCloseTTsUI != null)
            ivCloseTTsUI.setOnClickListener(this);

        TextView tvOpen = rootView.findViewById(R.id.tv_saf_open_file);
        if (tvOpen != null) tvOpen.setOnClickListener(this);

        TextView tvNew = rootView.findViewById(R.id.tv_saf_new_file);
        if (tvNew != null) tvNew.setOnClickListener(this);

        TextView tvSave = rootView.findViewById(R.id.tv_saf_save);
        if (tvSave != null) tvSave.setOnClickListener(this);

        TextView tvDelete = rootView.findViewById(R.id.tv_saf_delete);
        if (tvDelete != null) tvDelete.setOnClickListener(this);
    }

    private void inflateStub() {
        if (activity != null) {
            View newInflatedView = null;
            // If the stub cannot be found, inflate throws and the catch below logs it and shows a
            // toast, leaving inflated false.
            ViewStub stub = activity.findViewById(R.id.view_stub_saf);
            try {
                newInflatedView = stub.inflate();
                inflated = true;
                UiUtils.logDebug(TAG, "OK inflate stub SAF");
            } catch (Exception e) {
                UiUtils.logError(TAG, "error inflate stub SAF " + e);
                UiUtils.showToast(activity, "error inflate stub SAF");
            }
            // Views are bound only when inflation actually produced a view.
            if (newInflatedView != null)
                bindViews(newInflatedView);
        }
    }

    private void setContainerVisible(boolean visible) {
        if (container != null)
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * On the first call this inflates first, and bindViews makes the container visible. For
     * example, setVisible(false) inflates, shows and then hides the container in one pass.
     */
    public void setVisible(final boolean isShow) {
        ensureInflated();
        setContainerVisible(isShow);
    }

    private void ensureInflated() {
        if (!inflated) {
            inflateStub();
        }
    }

    /**
     * Asks the user to confirm a save. The title joins the save and in_saf strings with a space,
     * and the positive button hands the filename to the controller's openTextFile. It does nothing
     * after release.
     */
    public void showSaveDialog(final String filename) {

        if (activity == null) return;

        String msgBold = activity.getResources().getString(R.string.save);
        msgBold += " " + activity.getResources().getString(R.string.in_saf);

        final String message2 = activity.getResources().getString(R.string.save_file_in_saf_explanation);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_save);
        builder.setTitle(msgBold);
        builder.setMessage(message2);

        builder.setPositiveButton(R.string.chose_file_to_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                saveToFile(filename);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final AlertDialog dialog = builder.create();

        if (dialog != null) {
            dialog.show();
        }

        // Width adjustment runs after show; any failure is only printed, and the dialog stays open
        // at its default width.
        try {
            DialogLayouts.setFullWidth(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveToFile(String filename) {
        if (fileManager != null) {
            fileManager.openTextFile(filename);
        }
    }

    /**
     * Formats the controller's name and size pair through the MessageProvider. It returns an empty
     * string when either the controller or the formatter is gone.
     */
    private String getFileInfo() {
        if (fileManager != null) {
            String[] fileSelected = fileManager.getNameAndSize();
            if (formatter != null) {
                return formatter.fileInfoMessage(fileSelected);
            }
        }
        return "";
    }

    /**
     * Clearing the listener first turns onClick and every callback into a no-op. The controller is
     * released before its reference is dropped.
     */
    public void release() {
        listener = null;
        if (fileManager != null) {
            fileManager.release();
        }
        fileManager = null;
        formatter = null;
        activity = null;
    }

    /**
     * The host activity must forward its results here so the controller can match them by
     * requestCode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (fileManager != null) {
            fileManager.handleActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Clicks are ignored once release has cleared the listener. The close button hides the
     * container before telling the listener, and unknown ids fall through the switch unhandled.
     */
    @Override
    public void onClick(final View v) {

        if (listener == null) return;

        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_saf_close_ui:
                    setContainerVisible(false);
                    listener.onClose();
                    break;
                case R.id.tv_saf_open_file:
                    listener.onOpenFile();
                    break;
                case R.id.tv_saf_new_file:
                    listener.onNewFile();
                    break;
                case R.id.tv_saf_save:
                    listener.onSave();
                    break;
                case R.id.tv_saf_delete:
                    listener.onDelete();
                    break;
            }
        }
    }

    // INTERFACE

    @Override
    public void showMessage(@StringRes int messageResId) {
        // The controller's string-resource messages reach the listener as showMessageRes; errors
        // go to showMessage2 and plain text to showSnack.
        if (listener != null)
            listener.showMessageRes(messageResId);
    }

    @Override
    public void showIntent(Intent intent) {
        if (listener != null)
            listener.onIntentPicked(intent);
    }

    @Override
    public void showError(String message) {
        if (listener != null)
            listener.showMessage2(message);
    }

    @Override
    public void showText(String message) {
        if (listener != null)
            listener.showSnack(message);
    }

    /**
     * Builds a delete confirmation for the given uri. The title joins the delete and from_saf
     * strings, and the body is the controller's file info followed by the explanation text. The
     * positive button deletes that uri through the controller.
     */
    @Override
    public void showUri(final Uri uri) {
        if (activity == null || fileManager == null) return;
        String msgBold = activity.getResources().getString(R.string.delete);
        msgBold += " " + activity.getResources().getString(R.string.from_saf);

        String message = getFileInfo() + "\n";
        message += activity.getResources().getString(R.string.delete_file_in_saf_explanation);

        if (message == null || message.length() <= 0) {
            showMessage(R.string.error_uri_null);
            return;
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setIcon(android.R.drawable.ic_menu_delete);
        dialogBuilder.setTitle(msgBold);
        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                deleteFile(uri);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        if (dialog != null) {
            dialog.show();
        }
        try {
            DialogLayouts.setFullWidth(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the success or failure text and appends the file name on a new line. For example,
     * success with "notes.txt" gives the ok_file_saved text, a newline and "notes.txt", which goes
     * to the listener's showMessage2.
     */
    @Override
    public void showSaveResult(final boolean success, final String filename) {
        if (activity == null) return;

        String message = activity.getResources().getString(success ? R.string.ok_file_saved : R.string.error_file_save);
        message += "\n" + filename;

        if (listener != null)
            listener.showMessage2(message);
    }

    private void deleteFile(Uri uri) {
        if (fileManager != null) {
            fileManager.deleteFile(uri);
        }
    }
}
