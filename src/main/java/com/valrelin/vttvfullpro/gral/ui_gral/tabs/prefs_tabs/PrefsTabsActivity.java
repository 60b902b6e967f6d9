/*
 * Hosts the four preference tabs in a pager. createFragments builds the fragment instances,
 * addTabs registers them at fixed positions, and setupPager keeps them alive offscreen.
 * getInitialTab picks the starting tab from an intent extra; if there is none, it uses the
 * position onPause saved, and otherwise 0. Choosing an item in the action list stores its position
 * as the colour index and relaunches this activity.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import app.preferences.AppPreferences;
import app.preferences.ShareIntents;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionItem;
import com.valrelin.vttvfullpro.explorer.ui.actions.list.ActionListFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabbed.TabPagerAdapter;
import com.valrelin.vttvfullpro.gral.ui_gral.tabbed.TabbedActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.AppPrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.OthersPrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.TextToVoicePrefsFragment;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.fragments.VoiceToTextPrefsFragment;

import app.ui.dialog.choice.UpdateDialogFragment;

public class PrefsTabsActivity extends TabbedActivity
        implements ActionListFragment.ActionSelectedListener, UpdateDialogFragment.UpdateListener {

    private AppPrefsFragment appPrefsFragment;
    private VoiceToTextPrefsFragment voiceToTextPrefsFragment;
    private TextToVoicePrefsFragment textToVoicePrefsFragment;
    private OthersPrefsFragment othersPrefsFragment;

    /**
     * Static entry point; AppPrefsFragment's theme listener and onActionSelected both use it to
     * relaunch the screen.
     */
    public static void start(Activity activity) {
        ShareIntents.startActivityClass(activity, PrefsTabsActivity.class);
    }

    @Override
    protected void setupPager(ViewPager pager) {
        // A limit of 4 keeps up to four pages on each side of the current one, so none of the four
        // tabs is torn down while switching.
        if (pager != null) pager.setOffscreenPageLimit(4);
    }

    @Override
    public void onActionSelected(ActionItem action, int position) {
        if (action != null) {
            // The list position is stored directly as the colour index; for example, tapping the
            // third item stores 2.
            AppPreferences appPreferences = new AppPreferences(getApplicationContext(), getResources());
            appPreferences.setColorPrimaryIndex(position);

            if (activity != null) {
                // A new instance is started before this one finishes, so the screen is recreated
                // and reads the stored index. If activity is null, only the index is saved.
                start(activity);
                activity.finish();
            }
        }
    }

    @Override
    protected void addTabs(TabPagerAdapter adapter) {
        if (adapter != null) {
            // Fixed positions: 0 app, 1 voice to text, 2 text to voice, 3 others. The fields are
            // passed as they are, so createFragments must have filled them first.
            adapter.addFragment(appPrefsFragment, resources.getString(R.string.app));
            adapter.addFragment(voiceToTextPrefsFragment, resources.getString(R.string.voice_to_text));
            adapter.addFragment(textToVoicePrefsFragment, resources.getString(R.string.text_to_voice));
            adapter.addFragment(othersPrefsFragment, resources.getString(R.string.others));
        }
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.preferences;
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause, so getInitialTab can reopen the tab that was showing when
        // the user left.
        if (prefs != null) prefs.setTapPosition(currentTab);
        super.onPause();
    }

    @Override
    protected void createFragments() {
        appPrefsFragment = new AppPrefsFragment();
        voiceToTextPrefsFragment = new VoiceToTextPrefsFragment();
        textToVoicePrefsFragment = new TextToVoicePrefsFragment();
        othersPrefsFragment = new OthersPrefsFragment();
    }

    @Override
    protected int getInitialTab() {
        // The extra takes priority over the saved position. The key has already been checked, so
        // getIntExtra falls back to 0 only when the extra does not hold an int.
        if (intent != null && intent.hasExtra("TAB_POSITION_TO_OPEN"))
            return intent.getIntExtra("TAB_POSITION_TO_OPEN", 0);
        if (prefs != null) return prefs.getTapPosition();
        return 0;
    }

    @Override
    public void onUpdateCancelled() {
    }
}
