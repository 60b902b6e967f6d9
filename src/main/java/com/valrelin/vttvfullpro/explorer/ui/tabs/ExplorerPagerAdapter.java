package com.valrelin.vttvfullpro.explorer.ui.tabs;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.fragment.app.q;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.explorer.ui.explorer.ExplorerFragment;

/**
 * Keeps a map from position to fragment so the controller can reach a page's fragment without
 * creating a new one.
 */
class ExplorerPagerAdapter extends q {

    private final String tag = ExplorerPagerAdapter.class.getSimpleName();
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    ExplorerPagerAdapter(m fm) {
        super(fm, 1);
    }

    @Override
    public int a() {
        // Must equal the four titles in ExplorerTabController.tabTitles; change both together.
        return 4;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.a(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // The entry is dropped first, so getCachedFragment never returns this object after this
        // call.
        fragments.remove(position);
        super.a(container, position, object);
    }

    @Override
    public Fragment c(int position) {
        UiUtils.logDebug(tag, "getItem " + position);
        return ExplorerFragment.newInstance(position);
    }

    /**
     * Null when no fragment has been stored for this position, or after it was removed.
     */
    Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }


}
