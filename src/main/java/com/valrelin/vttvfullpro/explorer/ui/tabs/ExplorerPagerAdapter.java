/*
 * Supplies the four explorer pages, building one ExplorerFragment per position, and keeps a
 * position-indexed cache of the fragments the pager currently holds. instantiateItem records every
 * fragment the superclass returns, whether newly built by getItem or restored by the
 * FragmentManager, and destroyItem drops the entry before the superclass detaches it, so
 * getCachedFragment reflects only live pages.
 */
package com.valrelin.vttvfullpro.explorer.ui.tabs;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.explorer.ui.explorer.ExplorerFragment;

class ExplorerPagerAdapter extends FragmentPagerAdapter {

    private final String tag = ExplorerPagerAdapter.class.getSimpleName();
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    ExplorerPagerAdapter(FragmentManager fm) {
        // With this behavior only the visible page is resumed; the other attached pages stay at
        // most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        UiUtils.logDebug(tag, "getItem " + position);
        // Called only when the FragmentManager holds no fragment for this position, so restored
        // pages skip this path.
        return ExplorerFragment.newInstance(position);
    }

    Fragment getCachedFragment(int position) {
        // Null when that page has not been instantiated yet or has since been destroyed.
        return fragments.get(position);
    }


}
