/*
 * Checks, under Robolectric with no active network, the alert the main screen shows when offline.
 * The first test follows the alert's negative button to the info screen and clicks that screen's
 * three buttons, reading the component of each intent it starts. The second test ticks the alert's
 * checkbox and checks that a later start shows no new dialog. Both rely on startMainScreen idling
 * the main looper so the alert is posted before ShadowDialog is read.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;
import app.preferences.NetworkCheck;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The offline alert of the main screen and the offline-voice info screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class InfoOffLineActivityTest {

    /**
     * Application context from Robolectric; its connectivity service is the one goOffline changes
     * and NetworkCheck reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private VttvActivity startMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, post-create, resume and visible, so the screen's startup
        // work has run when this returns.
        VttvActivity main = Robolectric.buildActivity(VttvActivity.class, launcher).setup().get();
        // Flushes posted work, such as a dialog shown after a post, so getLatestDialog can see it.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadowed manager report no connection, which turns
        // NetworkCheck.isOnline false below.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void offlineStartShowsTheAlertWhoseButtonOpensTheInfoScreen() {
        // Robolectric reports a connected network by default, so the alert can only come from
        // goOffline.
        assertTrue(NetworkCheck.isOnline(app));
        goOffline();
        assertFalse(NetworkCheck.isOnline(app));

        VttvActivity main = startMainScreen();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A click launches nothing under Robolectric: the started intent is only recorded on the
        // shadow, and here it is reused to build the info screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoOffLineActivity.class.getName(), next.getComponent().getClassName());

        InfoOffLineActivity info = Robolectric.buildActivity(InfoOffLineActivity.class, next).setup().get();
        String explanation = ((TextView) info.findViewById(R.id.tv_explanation_in_info_off_line)).getText().toString();
        // Uses startsWith rather than equals, since the shown explanation may carry more text
        // after this string.
        assertTrue(explanation.startsWith(info.getString(R.string.without_internet_tts_need_)));

        info.findViewById(R.id.btn_vt_settings_gral_ok).performClick();
        assertEquals("com.google.android.apps.gsa.settingsui.VoiceSearchPreferences",
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.btn_vt_check_languages_downloaded).performClick();
        assertEquals("com.google.android.voicesearch.greco3.languagepack.InstallActivity",
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.btn_vt_settings_gral_old).performClick();
        assertEquals("com.android.settings.LanguageSettings",
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notShowAgainTurnsTheAlertOff() {
        goOffline();
        startMainScreen();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) alert.findViewById(R.id.checkbox_dialog)).performClick();
        // The checkbox click writes the preference at once, before the dialog is dismissed.
        assertFalse(new AppPreferences(app, app.getResources()).isAlertOffLine());
        alert.dismiss();
        // Counts every dialog shown so far in this test, so an alert on the next start would raise
        // the count by one.
        int shown = ShadowDialog.getShownDialogs().size();

        startMainScreen();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
