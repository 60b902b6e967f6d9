package com.valrelin.vttvfullpro.gral.ui_gral.tabbed;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import app.ui.base.BaseActivity;

import com.google.android.material.tabs.TabLayout;
import com.valrelin.vttvfullpro.R;

/**
 * Base for screens with swipeable tabs. Subclasses supply the pages, the pager setup and the
 * starting tab.
 */
public abstract class TabbedActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    protected int currentTab = 0;

    /**
     * Get the layout resource ID to be displayed in activity
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_tabs;
    }

    // region Methods to implement.

    /**
     * Add Extras to show on tabs
     */
    protected abstract void createFragments();

    /**
     * Add fragments to be used in the swipe tabs.
     * @param adapter The TabPagerAdapter to add the fragments
     */
    protected abstract void addTabs(TabPagerAdapter adapter);

    protected abstract void setupPager(ViewPager viewPager);

    //region Default callbacks default implementations

    /**
     * Method called after setContentView.
     * 1. Initialize any helper to be used.
     * 2. Setup the tabs titles and {@link TabPagerAdapter}.
     */
    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);

        // The index returned by getInitialTab becomes both the stored tab and the tab shown first,
        // so helpers are ready before the tabs are built.
        currentTab = getInitialTab();

        setupTabs(currentTab);
    }

    /**
     * Initialize any helpers used on this activity.
     * @return default selected tab.
     */
    protected abstract int getInitialTab();

    /**
     * Order matters here. The pager is configured before it gets an adapter, and createFragments
     * runs before addTabs so that subclasses can create the fragments that addTabs registers.
     */
    private void setupTabs(int defaultTab){
        TabLayout tabLayout    = findViewById(R.id.tab_layout_gral);
        if(null != tabLayout) tabLayout.addOnTabSelectedListener(this);

        final ViewPager viewPager = findViewById(R.id.viewpager_gral);
        setupPager(viewPager);

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        createFragments();
        addTabs(adapter);

        if(null != viewPager){
            viewPager.setAdapter(adapter);
            if(null != tabLayout) tabLayout.setupWithViewPager(viewPager);
        }

        // A new pager already shows item 0, so only a nonzero index needs an explicit jump.
        if(0 != defaultTab && null != viewPager){
            viewPager.setCurrentItem(defaultTab);
        }

    }

    /**
     * Show the home button.
     */
    @Override
    protected boolean showHomeButton() { return true; }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A null tab leaves currentTab unchanged.
        if(null != tab){
            currentTab = tab.getPosition();
        }
    }
}
