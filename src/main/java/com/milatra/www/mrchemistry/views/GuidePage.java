/*
 * Shows a five-page swipeable guide with a row of five dots that follows the current page.
 * onFinishInflate inflates each page layout, wires the controls on the last page and hands the
 * pages to a ViewPagerAdapter, and onPageSelected moves the lit dot. The "first" preference sets
 * the mode. While it is false, the back button, title and ad are hidden, and the last page offers
 * start controls that set it to true and open tab 2. Once it is true, back, title and ad are shown
 * and those start controls are hidden.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.adapter.ViewPagerAdapter;

import java.util.ArrayList;

public class GuidePage
extends ConstraintLayout
implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private ViewPager pager;
    private View dotView1, dotView2, dotView3, dotView4, dotView5;
    /**
     * One layout per page, in swipe order; the last entry is the page whose start, bar and more
     * controls get wired, and the five dots in updatePoints match these five pages.
     */
    private static final int[] pageLayouts = {
            R.layout.guide_page_1_layout,
            R.layout.guide_page_2_layout,
            R.layout.guide_page_3_layout,
            R.layout.guide_page_4_layout,
            R.layout.guide_page_5_layout
    };

    public GuidePage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Highlights the dot of the given (1-based) page and clears its neighbours
    private void updatePoints(int current) {
        // Each case touches only the current dot and the dots beside it. Moving from page 2 to
        // page 3 calls updatePoints(3), which clears dots 2 and 4 and lights dot 3. Values outside
        // 1 to 5 change nothing.
        switch (current) {
            case 1:
                dotView1.setActivated(true);
                dotView2.setActivated(false);
                break;
            case 2:
                dotView1.setActivated(false);
                dotView2.setActivated(true);
                dotView3.setActivated(false);
                break;
            case 3:
                dotView2.setActivated(false);
                dotView3.setActivated(true);
                dotView4.setActivated(false);
                break;
            case 4:
                dotView3.setActivated(false);
                dotView4.setActivated(true);
                dotView5.setActivated(false);
                break;
            case 5:
                dotView4.setActivated(false);
                dotView5.setActivated(true);
                break;
        }
    }

    @Override
    public void onPageScrolled(int p1, float p2, int p3)
    {
    }

    @Override
    public void onPageSelected(int index)
    {
        // The pager index is 0-based and updatePoints is 1-based, so index 4 lights dot 5.
        updatePoints(index + 1);
    }

    @Override
    public void onPageScrollStateChanged(int p1)
    {
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.txtStart :
                // Marking the guide as seen makes LogoPage.refresh stop choosing tab 7.
                AppContext.putBooleanPref("first", true);
                ((MainActivity) getContext()).getLayoutContainer().setTab(2);
                break;

            // The bar does the same as the start button.
            case R.id.vBarInGuide :
                AppContext.putBooleanPref("first", true);
                ((MainActivity) getContext()).getLayoutContainer().setTab(2);
                break;

            case R.id.txtMore :
                // The type is stored before the tab switch, so it is already set when tab 9 is
                // shown.
                AppState.setWebPageType(4);
                ((MainActivity) getContext()).getLayoutContainer().setTab(9);
                break;
            case R.id.txtBackInGuide:
                ((MainActivity) getContext()).getLayoutContainer().handleBack();
                break;
        }
    }

    // init
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        pager = findViewById(R.id.vpGuide);
        TextView back = findViewById(R.id.txtBackInGuide);
        TextView title = findViewById(R.id.txtTitleInGuide);
        ViewGroup adLayout = findViewById(R.id.ad_layout);
        dotView1 = findViewById(R.id.vPoint1);
        dotView2 = findViewById(R.id.vPoint2);
        dotView3 = findViewById(R.id.vPoint3);
        dotView4 = findViewById(R.id.vPoint4);
        dotView5 = findViewById(R.id.vPoint5);
        // Only back is wired here; the other controls live inside the inflated pages and are wired
        // in the loop below.
        back.setOnClickListener(this);

        // Dot 1 starts lit to match the page opened by setCurrentItem(0) at the end.
        dotView1.setActivated(true);

        // Back button, title and ad appear only once the guide has been completed.
        if (AppContext.getBooleanPref("first"))
        {
            back.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);

            AppState.loadAd(adLayout);
        } else {
            back.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            adLayout.setVisibility(View.GONE);
        }

        ArrayList<View> viewList = new ArrayList<>();

        for(int i = 0; i < pageLayouts.length; i ++){
            // Inflated with no parent, so the root's layout params are not applied here; the views
            // reach the pager through the adapter.
            View view = LayoutInflater.from(getContext()).inflate(pageLayouts[i],null);

            // Only the last page has the start, bar and more controls.
            if(i == (pageLayouts.length - 1)){
                TextView start = view.findViewById(R.id.txtStart);
                start.setOnClickListener(this);

                View bar = view.findViewById(R.id.vBarInGuide);
                bar.setOnClickListener(this);

                // After the guide is completed, start and bar are hidden, but more stays
                // available.
                if(AppContext.getBooleanPref("first")){
                    start.setVisibility(View.GONE);
                    bar.setVisibility(View.GONE);
                }

                TextView more = view.findViewById(R.id.txtMore);
                more.setOnClickListener(this);
            }

            // Localized background for the first page
            if(i == 0) {
                // zh with any other country, and every language other than zh and ja, keep the
                // layout's own background.
                if ("zh".equals(AppState.getLocaleLanguage())) {

                    if ("TW".equals(AppState.getLocaleCountry())) {
                        view.setBackgroundResource(R.drawable.note01_tw_v4_2x);
                    } else if("CN".equals(AppState.getLocaleCountry())) {
                        view.setBackgroundResource(R.drawable.note01_ch_v4_2x);
                    }
                } else if("ja".equals(AppState.getLocaleLanguage())) {
                    view.setBackgroundResource(R.drawable.note01_jp_v4_2x);
                }
            }
            viewList.add(view);
        }

        // The adapter gets the five views in order, so pager index i shows pageLayouts[i].
        pager.setAdapter(new ViewPagerAdapter(viewList));
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(0);
    }
}
