/*
 * Feeds a ViewPager a fixed number of card pages. Each page is built on demand as a
 * views.CardListView tagged "page" plus its position, and is removed again when the pager discards
 * it. count is set once in the constructor and never changed, so showing a different number of
 * pages needs a new adapter. The controller.CardListView passed in is a different type from the
 * page class and is handed to every page it builds.
 */
package com.milatra.www.mrchemistry.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.milatra.www.mrchemistry.controller.CardListView;

public class CardListPagerAdapter extends PagerAdapter {
    private int count;
    private Context context;
    private CardListView callback;

    public CardListPagerAdapter(Context context, int count, CardListView callback) {
        this.count = count;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is a new CardListView given its position as a string; the "page" plus position
        // tag lets callers find it with findViewWithTag.
        com.milatra.www.mrchemistry.views.CardListView view = new com.milatra.www.mrchemistry.views
                .CardListView(context,
                callback, String.valueOf(position));
        // For example, position 2 gives the tag "page2".
        view.setTag("page" + position);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view added in instantiateItem; the pager calls this for pages it no longer
        // keeps.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is the match.
        return view == object;
    }
}
