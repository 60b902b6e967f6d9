/*
 * Chooses which main screen to show on resume and on pause from a fixed screen preference and the
 * hosting activity's class, reporting progress through NavigatorListener callbacks. onResume may
 * start the preferred screen in a new task and then reports onComplete. onPause sends each screen
 * to its own handler. That handler either launches another screen between onPrepare and
 * onComplete, or calls onRestore and/or onBack when the current screen is the preferred one. After
 * release, both onResume and onPause do nothing.
 */
package app.reader.intent.launch;

import android.app.Activity;

import com.valrelin.vttvfullpro.gral.ui_gral.GrabadoraActivity;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

public class ScreenNavigator {

    /**
     * Must be non-null, because every handler switches on it and a switch on a null String throws.
     */
    private final String screenPref;
    private Activity activity;
    private NavigatorListener listener;

    public interface NavigatorListener {
        void onPrepare();
        void onComplete();
        void onBack();
        void onRestore();
        void setSearchVisible(boolean visible);
    }


    public ScreenNavigator(
            Activity activity,
            String screenPref,
            NavigatorListener listener
    ) {
        this.activity = activity;
        this.listener = listener;
        this.screenPref = screenPref;
    }

    // ---------- helpers seguros ----------

    private void callPrepare() {
        // Each callback is skipped when the listener is null, which is always the case after
        // release.
        if (listener != null) listener.onPrepare();
    }

    private void callComplete() {
        if (listener != null) listener.onComplete();
    }

    private void callBack() {
        if (listener != null) listener.onBack();
    }

    private void callRestore() {
        if (listener != null) listener.onRestore();
    }

    private void showSearch() {
        if (listener != null) listener.setSearchVisible(true);
    }

    // ---------- ciclo de vida ----------

    public void release() {
        listener = null;
        // Clearing the activity makes the null checks in onResume and onPause return early from
        // then on.
        activity = null;
    }

    public void onResume() {
        if (null == activity) return;

        String activityName = activity.getClass().getSimpleName();

        // Example: on VttvActivity with preference MAIN_SCREEN_PREF_TV_PLUS, TvPlusActivity is
        // started in a new task and then onComplete fires.
        if (activityName.equals(VttvActivity.class.getSimpleName()))
            launchOnResume();

        if (activityName.equals(TvPlusActivity.class.getSimpleName()))
            launchScreenAfterKill();

        if (activityName.equals(GrabVttvActivity.class.getSimpleName()))
            launchScreen();

        // onComplete runs on every resume with a live activity, even when nothing was launched.
        callComplete();
    }

    public void onPause() {
        if (null == activity) return;

        String activityName = activity.getClass().getSimpleName();

        // Only the first matching screen is handled; each branch returns.
        if (activityName.equals(VttvActivity.class.getSimpleName())) {
            handleBack();
            return;
        }

        if (activityName.equals(TvPlusActivity.class.getSimpleName())) {
            handleReturn();
            return;
        }

        if (activityName.equals(GrabVttvActivity.class.getSimpleName())) {
            handleCancel();
            return;
        }

        //Cuando se va a la grabadora.
        if (activityName.equals(GrabadoraActivity.class.getSimpleName()))
            return;

        // Activities not named above get the same handling as VttvActivity.
        handleBack();
    }


    /**
     * Used when leaving VttvActivity. With the VTTV preference the listener only gets onBack; the
     * other two preferences show search and launch their screen; an unknown preference only
     * completes.
     */
    private void handleBack() {
        switch (screenPref) {
            case "MAIN_SCREEN_PREF_VTTV":
                callBack();
                break;
            case "MAIN_SCREEN_PREF_TV_PLUS":
                callPrepare();
                showSearch();
                TvPlusActivity.launch(activity);
                callComplete();
                break;
            case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
                callPrepare();
                showSearch();
                GrabVttvActivity.launch(activity);
                callComplete();
                break;
            default:
                callComplete();
                break;
        }
    }

    /**
     * Used when leaving TvPlusActivity. When TvPlus is itself the preferred screen, the listener
     * gets onRestore followed by onBack instead of a launch.
     */
    private void handleReturn() {

        switch (screenPref) {
            case "MAIN_SCREEN_PREF_VTTV":
                callPrepare();
                VttvActivity.launch(activity);
                callComplete();
                break;

            case "MAIN_SCREEN_PREF_TV_PLUS":
                callRestore();
                callBack();
                break;

            case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
                callPrepare();
                GrabVttvActivity.launch(activity);
                callComplete();
                break;

            default:
                callComplete();
                break;
        }
    }

    /**
     * Used when leaving GrabVttvActivity. It mirrors handleReturn, with restore and back applying
     * to the recorder preference.
     */
    private void handleCancel() {
        switch (screenPref) {
            case "MAIN_SCREEN_PREF_VTTV":
                callPrepare();
                VttvActivity.launch(activity);
                callComplete();
                break;

            case "MAIN_SCREEN_PREF_TV_PLUS":
                callPrepare();
                TvPlusActivity.launch(activity);
                callComplete();
                break;

            case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
                callRestore();
                callBack();
                break;

            default:
                callComplete();
                break;
        }
    }

    /**
     * Each resume launcher returns without launching when the current activity is already the
     * preferred screen; an unknown preference also launches nothing.
     */
    private void launchOnResume() {
        switch (screenPref) {
            case "MAIN_SCREEN_PREF_VTTV":
                return;
            case "MAIN_SCREEN_PREF_TV_PLUS":
                TvPlusActivity.launchNewTask(activity);
                break;
            case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
                GrabVttvActivity.launchNewTask(activity);
                break;
        }
    }

    /**
     * Resume handling for GrabVttvActivity.
     */
    private void launchScreen() {
        switch (screenPref) {
            case "MAIN_SCREEN_PREF_VTTV":
                VttvActivity.launchNewTask(activity);
                break;
            case "MAIN_SCREEN_PREF_TV_PLUS":
                TvPlusActivity.launchNewTask(activity);
                break;
            case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
                return;
        }
    }

    /**
     * Resume handling for TvPlusActivity.
     */
    private void launchScreenAfterKill() {
        switch (screenPref) {
            case "MAIN_SCREEN_PREF_VTTV":
                VttvActivity.launchNewTask(activity);
                break;
            case "MAIN_SCREEN_PREF_TV_PLUS":
                return;
            case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
                GrabVttvActivity.launchNewTask(activity);
                break;
        }
    }

}
