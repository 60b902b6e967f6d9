/*
 * Connects the activity's TabLayout and ViewPager through an ExplorerPagerAdapter and keeps a
 * reference to the ExplorerFragment on screen, forwarding list, selection and empty-view calls to
 * it. Tab selection drives the state: onTabSelected stores the position, moves the pager, reads
 * the fragment from the adapter cache and notifies the listener, while a page-change listener
 * moves the tab strip when the user swipes. Calls that act on the fragment do nothing, or return
 * null, while none is held; updateList, showEmptyMessage and restoreList first try to look it up.
 * Construction needs an activity whose layout already contains both views.
 */
package com.valrelin.vttvfullpro.explorer.ui.tabs;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.preferences.UiUtils;

import com.google.android.material.tabs.TabLayout;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.explorer.ExplorerFragment;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.List;

public class ExplorerTabController implements TabLayout.OnTabSelectedListener {

    private final String tag = ExplorerTabController.class.getSimpleName();

    private Activity activity;
    /**
     * Tab order fixes the positions 0 to 3, which the adapter turns into
     * ExplorerFragment.newInstance(position) for its four pages.
     */
    private final int tabTitles[] = {
            R.string.texts,
            R.string.voices,
            R.string.shared,
            R.string.recordings
    };

    private TabLayout tabLayout;

    private ViewPager viewPager;
    private ExplorerPagerAdapter pagerAdapter;

    /**
     * Set only in onTabSelected(); the constructor does not copy startTabIndex here.
     */
    private int currentTabIndex = 0;

    /**
     * Null until a cache lookup succeeds, which needs the pager to have instantiated the page for
     * currentTabIndex.
     */
    private ExplorerFragment currentFragment;

    public interface TabIndexListener {
        void onTabIndexChanged(int tabIndex);
    }

    private TabIndexListener tabIndexListener;

    public ExplorerTabController(
            Activity activity,
            FragmentManager fragmentManager,
            int startTabIndex,
            TabIndexListener tabIndexListener) {

        this.activity = activity;
        this.tabIndexListener = tabIndexListener;

        // tabLayout must be assigned before initViewPager hands it to the page-change listener.
        initTabs(this.activity);
        initViewPager(this.activity, fragmentManager, startTabIndex);
    }

    private void initTabs(Activity activity) {
        tabLayout = activity.findViewById(R.id.tab_explorer);
        // Without the view no tabs or selection listener exist, so currentTabIndex stays 0.
        if (tabLayout == null) return;

        for (int tabTitle : tabTitles) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(tabTitle);
            tabLayout.addTab(tab);
        }
        // Registered after the tabs are added, so the automatic selection of the first tab does
        // not reach onTabSelected; the first fragment is looked up lazily instead.
        tabLayout.addOnTabSelectedListener(this);
    }

    private void initViewPager(
            Activity activity,
            FragmentManager fragmentManager,
            int startTabIndex) {

        viewPager = activity.findViewById(R.id.viewpager_gral);
        if (viewPager == null) return;

        // With four pages, a limit of 3 keeps every page alive once created, so cache entries are
        // not destroyed by swiping.
        viewPager.setOffscreenPageLimit(3);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pagerAdapter = new ExplorerPagerAdapter(fragmentManager);

        if (pagerAdapter != null) {
            viewPager.setAdapter(pagerAdapter);
        }

        // A non-zero start page is chosen through the pager, whose page-change listener selects
        // the matching tab; page 0 is already the default. Pages are usually not instantiated yet,
        // so currentFragment can stay null here.
        if (startTabIndex != 0 && viewPager != null) {
            viewPager.setCurrentItem(startTabIndex);
        }
    }

    private void updateEmptyState(final List<FileItem> items) {
        if (currentFragment != null) {
            // A null or empty list shows the empty view.
            if (items != null && !items.isEmpty()) {
                currentFragment.hideEmptyView();
            } else {
                currentFragment.showEmptyView();
            }
        }
    }

    private void initCurrentFragment() {
        UiUtils.logDebug(tag, "initCurrentFragment, currentIndexTab:" + currentTabIndex);

        Fragment fragment = null;

        if (pagerAdapter != null) {
            fragment = pagerAdapter.getCachedFragment(currentTabIndex);
        }

        // On a cache miss the previously held fragment is kept.
        if (fragment != null) {
            currentFragment = (ExplorerFragment) fragment;
        }
    }

    /**
     * Looks up the fragment only when none is held. Later tab changes refresh it through onTabSelected().
     */
    private void initCurrentFragmentIfNotInit() {
        UiUtils.logDebug(tag, "initCurrentFragmentIfNotInit, IndexTab:" + currentTabIndex);

        if (currentFragment == null) {
            initCurrentFragment();
        } else {
            UiUtils.logDebug(tag, "initCurrentFragmentIfNotInit, already init");
        }
    }

    public File getFileAt(int index) {
        // Null when no fragment is held yet.
        return currentFragment != null
                ? currentFragment.getFile(index)
                : null;
    }

    public void release() {
        tabIndexListener = null;
        // After this, tab changes notify no listener.
        activity = null;
    }

    public void handleFile(File file) {
        if (currentFragment != null) {
            currentFragment.addFile(file);
        }
    }

    public void showEmptyMessage(String message) {
        // Looking up first lets this work before any tab selection has happened.
        initCurrentFragmentIfNotInit();
        if (currentFragment != null) {
            currentFragment.showEmptyView();
        }
    }

    public void updateList(List<FileItem> itemsStatus) {
        initCurrentFragmentIfNotInit();
        if (currentFragment != null) {
            currentFragment.setItems(itemsStatus);
        }
        // Runs after setItems so the empty view matches the list just given; with no fragment both
        // steps do nothing.
        updateEmptyState(itemsStatus);
    }

    public void setEditMode(boolean enabled) {
        if (currentFragment != null) {
            currentFragment.setSelectionMode(enabled);
        }
    }

    public List<FileItem> getSelectedItems() {
        return currentFragment != null
                ? currentFragment.getSelectedItems()
                : null;
    }

    public void restoreList(List<FileItem> itemsStatus) {
        if (currentFragment == null) {
            UiUtils.logDebug(tag, "current fragment null(onViewCreated)");
            // updateList performs the lookup and then applies the same two steps as the other
            // branch.
            updateList(itemsStatus);
        } else {
            UiUtils.logDebug(tag, "current fragment not null(onViewCreated)");
            if (currentFragment != null)
                currentFragment.setItems(itemsStatus);
            updateEmptyState(itemsStatus);
        }
    }

    public void setDisplayMode(int displayMode) {
        if (currentFragment != null) {
            currentFragment.selectItem(displayMode);
        }
    }

    public List<File> getSelectedFiles() {
        return currentFragment != null
                ? currentFragment.getSelectedFiles()
                : null;
    }

    public void setSortOrder(int index) {
        if (currentFragment != null) {
            currentFragment.removeItem(index);
        }
    }

    public void refresh() {
        if (currentFragment != null) {
            currentFragment.copySelected();
        }
    }

    public void resume() {
        if (currentFragment != null) {
            currentFragment.moveSelected();
        }
    }

    public void pause() {
        if (currentFragment != null) {
            currentFragment.deleteSelected();
        }
    }

    public void destroyView() {
        if (currentFragment != null) {
            currentFragment.shareSelected();
        }
    }

    public void stopAll() {
        if (currentFragment != null) {
            currentFragment.refreshList();
        }
    }

    // interface TabLayout.OnTabSelectedListener (Controlador de seleccion de pestañas) --

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A null tab keeps the previous index, which the pager is then moved to again.
        if (tab != null) {
            currentTabIndex = tab.getPosition();
        }

        UiUtils.logDebug(tag, "onTabSelected " + currentTabIndex);

        // Swipes also reach here, through the tab strip, so this may target the page already
        // shown.
        if (viewPager != null) {
            viewPager.setCurrentItem(currentTabIndex);
        }

        // Runs before the listener call, so a listener calling back into this controller reaches
        // the new tab's fragment when it is cached.
        initCurrentFragment();

        if(tabIndexListener != null) {
            tabIndexListener.onTabIndexChanged(currentTabIndex);
        }

    }
    /// interface TabLayout.OnTabSelectedListener --

}
