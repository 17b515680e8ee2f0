/*
 * Hosts the online-program home screen: a search box that opens XimalayaSearchActivity when
 * tapped, and a two-tab pager. The tab titles come from TITLES, and the pages are a category
 * fragment and a broadcast fragment. The adapter creates each fragment once and keeps it in the
 * activity's fields, and the pager's offscreen limit keeps both pages alive.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.ximalaya.fragment.BroadcastFragment;
import com.belritro.xiaobo.ui.ximalaya.fragment.CategoryFragment;

public class XimalayaMainActivity extends BaseActivity {

    /**
     * Its length sets the page count, and its order must match the cases in getItem: index 0 is
     * category, index 1 is broadcast.
     */
    private static final String[] TITLES = {"分类", "广播"};
    private EditText searchEdit;
    private ViewPager viewPager; // 分类、广播ViewPage
    private TabLayout tabLayout; // 分类、广播标题
    private MainPagerAdapter pagerAdapter;

    private CategoryFragment categoryFragment;
    private BroadcastFragment broadcastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ximalaya_main);

        titleBar.setTitle("在线节目");

        initAll();
    }

    private void initAll() {
        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context is the field at the end of the class; it is set when the activity object
                // is constructed, so it is ready before any click arrives.
                Intent intent = new Intent(context, XimalayaSearchActivity.class);
                startActivity(intent);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        tabLayout = (TabLayout) findViewById(R.id.main_tab);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), TITLES);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager); // TabLayout加载完成Adapter数据之后，绑定Viewpager

        // A limit of 4 exceeds the two pages, so neither fragment is destroyed while swiping.
        viewPager.setOffscreenPageLimit(4); // 预加载页面数

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    private class MainPagerAdapter extends FragmentStatePagerAdapter {

        private String[] titles;

        public MainPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0: // 分类
                    // Fragments are cached in activity fields, so a repeated getItem call for the
                    // same position returns the same instance.
                    if (categoryFragment == null) {
                        categoryFragment = new CategoryFragment();
                    }
                    fragment = categoryFragment;
                    break;
                case 1: // 广播
                    if (broadcastFragment == null) {
                        broadcastFragment = new BroadcastFragment();
                    }
                    fragment = broadcastFragment;
                    break;
                // Unreachable while getCount is 2; any other position would return null.
                default:
                    break;
            }
            return fragment;
        }

        //设置 TabLayout的标题标签
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    private Context context = XimalayaMainActivity.this;

}
