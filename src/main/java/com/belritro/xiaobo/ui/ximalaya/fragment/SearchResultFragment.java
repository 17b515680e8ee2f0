/*
 * Hosts the search results as tabs: a ViewPager fed by the inner FragmentPagerAdapter and linked
 * to a TabLayout, with one page per entry in TAB_TITLES. The adapter creates each page fragment
 * the first time its position is requested and keeps it in a public field, so later calls return
 * the same instance and outer code can reach each page through those fields. The offscreen page
 * limit equals the number of titles, so the pager keeps every page it has created alive.
 */
package com.belritro.xiaobo.ui.ximalaya.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;

public class SearchResultFragment extends BaseFragment {
    // 标签标题
    private static final String[] TAB_TITLES = new String[]{
            "全部",
            "找专辑",
            "找声音"
    };
    private XimalayaSearchActivity searchActivity;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    public SearchResultPagerAdapter pagerAdapter;

    /**
     * These stay null until the pager first asks for their position through getItem.
     */
    public SearchAllFragment searchAllFragment;
    public SearchAlbumFragment searchAlbumFragment;
    public SearchTrackFragment searchTrackFragment;
    public PlaceholderFragment searchAnnouncerFragment;

    private View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ximalaya_search_result, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.vp_view);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Runs after the pager and tabs have been found, since both are dereferenced there.
        setupViewPager();
        return view;
    }

    public void setupViewPager() {
        // Uses the child fragment manager, so the pages are nested inside this fragment's
        // lifecycle.
        pagerAdapter = new SearchResultPagerAdapter(getChildFragmentManager(), TAB_TITLES);
        viewPager.setAdapter(pagerAdapter);
        // Builds the tabs from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        // A limit equal to the page count keeps all pages within reach of the current one, so
        // switching tabs does not destroy them.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        searchActivity = (XimalayaSearchActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, savedInstanceState);
    }

    /**
     * TabPager adapter
     */
    class SearchResultPagerAdapter extends FragmentPagerAdapter {
        private String[] pageTitles;

        public SearchResultPagerAdapter(FragmentManager fm, String[] pageTitles) {
            super(fm);
            this.pageTitles = pageTitles;
        }

        @Override
        public int getCount() {
            // Three titles means the pager requests only positions 0 to 2.
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions that no case matches return null.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    // Reuses the instance stored in the outer field, so that field and the page on
                    // screen are the same object.
                    if (searchAllFragment == null) {
                        searchAllFragment = new SearchAllFragment();
                    }
                    fragment = searchAllFragment;
                    break;
                case 1:
                    if (searchAlbumFragment == null) {
                        searchAlbumFragment = new SearchAlbumFragment();
                    }
                    fragment = searchAlbumFragment;
                    break;
                case 2:
                    if (searchTrackFragment == null) {
                        searchTrackFragment = new SearchTrackFragment();
                    }
                    fragment = searchTrackFragment;
                    break;
                case 3:
                    if (searchAnnouncerFragment == null) {
                        searchAnnouncerFragment = new PlaceholderFragment();
                    }
                    fragment = searchAnnouncerFragment;
                    break;

            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab text comes directly from the title array by position.
            return pageTitles[position];
        }
    }

}
