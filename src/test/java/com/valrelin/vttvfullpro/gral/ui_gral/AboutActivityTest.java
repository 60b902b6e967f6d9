/*
 * Walks from the main screen's drawer to AboutActivity and checks its content. The main screen is
 * started with a launcher intent, the about item is fired on the drawer menu, and the intent it
 * starts is used to build the about screen. The test then reads the version line, finds the
 * underlined text, opens the credits dialog and clicks the policy link, expecting a browser view
 * intent.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The about screen, opened from the drawer: name and version, credits, privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionCreditsAndOpensThePrivacyPolicy() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        VttvActivity main = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the item's action as a tap would, without opening the
        // drawer.
        drawer.getMenu().performIdentifierAction(R.id.nav_item_about, 0);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();

        String version = ((TextView) about.findViewById(R.id.tv_app_name_and_version)).getText().toString();
        // The text is passed as the failure message, so a wrong version shows what was displayed.
        assertTrue(version, version.contains("14.4"));

        TextView policy = about.findViewById(R.id.tv_private_policy);
        Spanned policyText = (Spanned) policy.getText();
        // Takes the first underline span; the test fails with an index error if there is none.
        UnderlineSpan underline = policyText.getSpans(0, policyText.length(), UnderlineSpan.class)[0];
        String underlined = policyText.subSequence(policyText.getSpanStart(underline), policyText.getSpanEnd(underline)).toString();
        // Trimming lets the underlined span include spaces around the words.
        assertEquals(about.getString(R.string.privacy_policy), underlined.trim());

        about.findViewById(R.id.tv_credits).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog credits = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        // The credits dialog must carry a non-empty message.
        assertTrue(((TextView) credits.findViewById(android.R.id.message)).getText().length() > 0);

        policy.performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme is checked, not the address.
        assertEquals("https", browser.getData().getScheme());
    }
}
