/*
 * Shows a four-tab search-result screen with static content: four inflated layouts (all, albums,
 * tracks, announcers) become the pages of a ViewPager. A TabLayout is attached to the pager, and
 * ViewPagerAdapter serves the inflated views by index, with tabTitles supplying each tab's text.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritro.xiaobo.R;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LayoutInflater inflater;
    /**
     * Titles are matched to pageViews by index, so both lists must keep the same length and order.
     */
    private List<String> tabTitles = new ArrayList<>();
    private List<View> pageViews = new ArrayList<>();
    private View searchAllView;
    private View albumSearchView;
    private View trackSearchView;
    private View personSearchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ximalaya_search_result);
        viewPager = (ViewPager) findViewById(R.id.vp_view);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        inflater = LayoutInflater.from(this);
        searchAllView = inflater.inflate(R.layout.ximalaya_search_all, null);
        albumSearchView = inflater.inflate(R.layout.ximalaya_search_find_album, null);
        trackSearchView = inflater.inflate(R.layout.ximalaya_search_find_track, null);
        personSearchView = inflater.inflate(R.layout.ximalaya_search_find_person, null);
        pageViews.add(searchAllView);
        pageViews.add(albumSearchView);
        pageViews.add(trackSearchView);
        pageViews.add(personSearchView);

        tabTitles.add("全部");
        tabTitles.add("找专辑");
        tabTitles.add("找声音");
        tabTitles.add("找主播");
        // The tabs are added by hand, but setupWithViewPager below rebuilds them from the
        // adapter's getPageTitle, which also reads tabTitles.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(2)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(3)));

        ViewPagerAdapter adapter = new ViewPagerAdapter(pageViews);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);
    }

    /**
     * Works with a fixed list of views instead of fragments. Each view serves as its own page key,
     * which is why isViewFromObject compares by identity.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private List<View> views;
        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is detached from the pager when the page goes out of range. A view can have
            // only one parent, so this removal lets instantiateItem add it again later.
            container.removeView(views.get(position)
            );
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is added to the pager and then returned as the key that
            // isViewFromObject will match.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
