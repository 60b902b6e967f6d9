/*
 * Supplies a view pager with fragments and tab titles kept in two parallel lists. addFragment
 * appends to both at once, so one position picks a matching fragment and title in getItem and
 * getPageTitle.
 */
package com.valrelin.vttvfullpro.gral.ui_gral.tabbed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    // 1: only the current fragment is resumed
    public TabPagerAdapter(FragmentManager fm) { super(fm,  1); }

    @Override
    public int getCount() {
        return null != fragments ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null != fragments ? titles.get(position) : null;
    }

    /**
     * Tabs appear in call order, and nothing here removes or replaces an entry once it is added.
     */
    public void addFragment(Fragment fragment, String title) {
        if(null != fragments) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
