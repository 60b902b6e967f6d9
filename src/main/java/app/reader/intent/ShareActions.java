/*
 * Runs the sharing and printing actions of a text screen and reports results through
 * ShareCallback. Printing first shows a confirmation dialog. On confirm, KitKat and later post a
 * notice and print the formatted HTML through WebPrinter, while older versions open
 * PrintDialogActivity with the current file as a PDF uri if the presenter accepts it.
 * handleSharedText needs a network connection and forwards only text containing an http or https
 * prefix, together with a shortened title. shareContent and shareText refuse text above fixed
 * length limits.
 */
package app.reader.intent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import app.explorer.file.FileEditorPresenter;
import app.preferences.DialogLayouts;
import app.preferences.FileNames;
import app.preferences.NetworkCheck;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.print.PrintDialogActivity;
import com.valrelin.vttvfullpro.gral.print.WebPrinter;

import java.io.File;

public class ShareActions {

    private final String logTag = ShareActions.class.getSimpleName();

    private ShareCallback callback;
    /**
     * Holds the printer created in printOrOpenFile until the next print or release.
     */
    private WebPrinter printHelper;

    private Activity activity;
    private Context appContext;
    /**
     * Source of the print strings; when it is null, getMessageNeedPrinter falls back to its fixed
     * English text.
     */
    private Resources resources;
    private MessageProvider textSource;

    public ShareActions(Activity activity,
                        Context appContext,
                        Resources resources,
                        MessageProvider textSource,
                        ShareCallback callback) {
        this.activity = activity;
        this.appContext = appContext;
        this.resources = resources;
        this.textSource = textSource;
        this.callback = callback;
    }

    /**
     * One-argument form shows a plain message; the overload below shows a message titled by a
     * resource.
     */
    private void showMessageRes(int messageResId) {
        if (callback != null) {
            callback.showMessageRes(messageResId);
        }
    }

    private void showMessageRes(int messageResId, String text) {
        if (callback != null) {
            callback.showTextTitled(messageResId, text);
        }
    }

    /**
     * Starts the print activity with a file uri typed application/pdf and the file name in the
     * "title" extra; a failed start is only printed to the stack trace.
     */
    private void openPrintDialog(Activity activity, File file) {
        Intent printIntent = new Intent(activity, PrintDialogActivity.class);
        printIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
        printIntent.putExtra("title", file.getName());
        try {
            activity.startActivity(printIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On KitKat and later the file is not used: the user is told that only the text box content is
     * printed, and a new WebPrinter prints the HTML. Below KitKat the file must pass the
     * presenter's validity check, and a null presenter prints nothing.
     */
    private void printOrOpenFile(FileEditorPresenter controller, File file, String formattedText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String text =
                    resources.getString(R.string.print_text) + "\n"
                    + resources.getString(R.string.text_only_from_text_box);
            sendText(text);
            printHelper = new WebPrinter(activity);
            printHelper.printHtml(formattedText);
        } else if (controller != null && controller.isFileValid(file, true)){
            openPrintDialog(activity, file);
        }
    }

    private String getMessageNeedPrinter() {
        String text = "You need the app Google Cloud Print.\n" +
                      "This features is experimental";
        if (resources != null) {
            text = resources.getString(R.string.you_need_to_download_google_cloud_print) + ":";
            text += "\n" + resources.getString(R.string.google_cloud_print);
            text += "\n";
            text += "\n" + resources.getString(R.string.google_cloud_print_experimental) + ".";
        }
        return text;
    }

    private void printOrOpenFile(FileEditorPresenter controller, String formattedText) {
        File file = controller != null ? controller.getCurrentFile() : null;
        printOrOpenFile(controller, file, formattedText);
    }

    /**
     * If cleaning throws, for example on a null url, the unchanged url is returned.
     */
    private String cleanUrlForTitle(String url) {
        try {
            url = getCleanUrl(url);
        } catch (Exception ignore) {}
        return url;
    }

    /**
     * The positive button runs the print path; the negative button only dismisses the dialog.
     */
    private void showDialogPrint(
            final FileEditorPresenter controller,
            final String formattedText) {

        int typeIcon = android.R.drawable.ic_menu_info_details;
        String message = getMessageNeedPrinter();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(typeIcon);
        builder.setTitle(R.string.print_text);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.print_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printOrOpenFile(controller, formattedText);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialogPrint = builder.create();
        if (dialogPrint != null) {
            dialogPrint.show();
            DialogLayouts.setFullWidth(dialogPrint);
        }

    }

    /**
     * When offline, returns true and shows the no-internet message so the caller returns early.
     */
    private boolean reportIfOffline() {
        boolean offline = false;
        boolean hasInternet = NetworkCheck.isOnline(appContext);
        if (!hasInternet) {
            offline = true;
            showMessageRes(R.string.no_internet_connection);
        }
        return offline;
    }

    private String getCleanUrl(String url) {
        String cleanUrl = url;
        if (cleanUrl.contains("https://")) {
            cleanUrl = cleanUrl.replace("https://", "");
        }
        if (cleanUrl.contains("http://")) {
            cleanUrl = cleanUrl.replace("http://", "");
        }
        if (cleanUrl.contains("www.")) {
            cleanUrl = cleanUrl.replace("www.", "");
        }
        if (cleanUrl.contains(".com")) {
            cleanUrl = cleanUrl.replace(".com", "");
        }
        return cleanUrl;
    }

    private void sendText(String text) {
        if (callback != null) {
            callback.showMessage2(text);
        }
    }

    public void release() {
        printHelper = null;
        callback = null;
        textSource = null;
        resources = null;
        appContext = null;
        activity = null;
    }

    public void showPrintOptions(
            final FileEditorPresenter controller,
            final String formattedText) {
        if (activity != null) {
            showDialogPrint(controller, formattedText);
        }
    }

    public void handleSharedText(String text) {
        if (reportIfOffline()) {
            return;
        }
        try {
            text = text.trim();
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }
        if (FileNames.isBlank(text)) {
            sendText(textSource.emptyTextMessage());
        }
        else  if (text.contains("https://") || text.contains("http://")) {
            if (callback != null) {
                callback.showFileName(cleanUrlForTitle(text));
                callback.onUrl(text);
            }
        } else {
            sendText(textSource.enterUrlPrompt());
        }
    }

    public interface ShareCallback {
        void showMessageRes(int messageResId);
        void showTextTitled(int messageResId, String text);
        void showFileName(String title);
        void onUrl(String url);
        void showMessage2(String text);
        void onShareContent(String title, String content);
    }

    /**
     * Content over 3850 characters is refused with a titled message that includes its length, for
     * example 4000; null content counts as length 0 and is passed on.
     */
    public void shareContent(String title, String content) {
        int len = content != null ? content.length() : 0;
        if (len > 3850) {
            showMessageRes(R.string.share_voice, textSource.shareVoiceMessage(len));
        } else {
            callback.onShareContent(title, content);
        }
    }

    /**
     * The limit is 15000 characters; at or below it the text goes to ShareIntents.shareText, and a
     * false return shows the sharing error.
     */
    public void shareText(String pdfText) {
        int len = pdfText.length();
        if (len > 15000) {
            showMessageRes(R.string.share_text, textSource.shareTextMessage(len));
        } else if (!ShareIntents.shareText(activity, pdfText)){
            showMessageRes(R.string.error_sharing_text);
        }
    }
}
