/*
 * Pages a fixed list of fragments held by reference: the count is the list size and each page
 * returns the fragment already at that index instead of creating one.
 */
package com.pririto.custom.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ListPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    public ListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }
    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
