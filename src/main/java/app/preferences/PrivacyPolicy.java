package app.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.TextView;

import com.valrelin.vttvfullpro.R;

/**
 * Utility for the privacy policy: open it in the browser and show its text.
 */
public class PrivacyPolicy {

    /** Opens the privacy policy in a browser. */
    public static void openPrivacyPolicy(Activity activity) {
        openUrl("https://policy.example/privacy_policy.txt", activity);
    }

    /**
     * Shows the policy message in a [TextView], centered and with the private policy
     * underlined.
     *
     * @param rsc                 [Resources] for the message strings.
     * @param showAlwaysAvailable appends the "always available in menu about" sentence.
     */
    public static void showPolicyText(final TextView policyTextView, Resources rsc, boolean showAlwaysAvailable) {
        // A null view does nothing. A null rsc uses the built-in English text instead.
        if (policyTextView != null) {

            String text = "";
            policyTextView.setGravity(Gravity.CENTER);

            if (rsc != null) {
                text = rsc.getString(R.string.by_using_the_app_you_accept_);
                text += "\n";
                text += rsc.getString(R.string.privacy_policy);
                text += "\n\n";
                if (showAlwaysAvailable) {
                    text += rsc.getString(R.string.always_available_in_menu_about);
                }
            } else {
                text = "By using the app you accept the Private Policy";
                text += "\n";
                text += "(Always available inside the app)";
            }

            try {
                SpannableString spanString = new SpannableString(text);
                // The underline runs from the first newline up to the character before the last
                // newline. For "Accept\nPolicy\n\n" that is start 6, end 14, span [6,13), which
                // covers "\nPolicy".
                int start = text.indexOf("\n");
                int end = text.lastIndexOf("\n");
                // The fallback text has a single newline, so end - 1 falls before start and
                // setSpan throws. The catch then shows the text without the underline.
                spanString.setSpan(new UnderlineSpan(), start, end - 1, 0);
                policyTextView.setText(spanString);
            } catch (Exception ex) {
                ex.printStackTrace();
                policyTextView.setText(text);
            }
        }
    }

    /** Opens an URL (used for the privacy policy). */
    private static void openUrl(String url, final Activity context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK opens the browser in its own task.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            showNoBrowserError(context);
        }
    }

    private static void showNoBrowserError(final Activity context) {
        // Posted to the UI thread so the toast can be shown whichever thread startActivity failed
        // on.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtils.showToast(context, R.string.error_no_app_can_perform_this_action);
            }
        });
    }
}
