/*
 * Shows a fixed list of ready-made views as ViewPager pages. Each page is added to the container
 * when it is created and removed when it is destroyed. The view itself serves as the page's key,
 * so isViewFromObject only checks identity.
 */
package com.milatra.www.mrchemistry.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private ArrayList<View> pages;

    public ViewPagerAdapter(ArrayList<View> views) {
        pages = views;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
