/*
 * Serves a fixed list of fragments to the pager, one page per entry, so the page count and page
 * order always match the list.
 */
package com.lordetro.workstation.kaixin;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Hands the fragments to the pager as its pages, in list order.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * An empty list gives a pager with no pages.
     */
    private final List<Fragment> fragments;

    public MainPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
