package com.lordetro.workstation.kaixin;

import android.app.FragmentManager;
import android.support.v4.b.l;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Hands the fragments to the pager as its pages, in list order. Each page is a frame that the
 * fragment manager fills with its fragment's view.
 */
public class MainPagerAdapter extends BaseAdapter {
    private final FragmentManager fragmentManager;
    private final List<l> fragments;

    public MainPagerAdapter(FragmentManager fragmentManager, List<l> fragments) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setId(View.generateViewId());
        fragmentManager.beginTransaction().add(page.getId(), fragments.get(position)).commit();
        return page;
    }
}
