/*
 * Shows live radio stations grouped by province. The activity fetches the province list from the
 * Ximalaya open SDK and builds one tab and one pager page per province. Each page is a
 * ProvinceRadioFragment that gets its province code through its arguments and requests stations
 * one page at a time. It appends each new page to its list when the user pulls up from the bottom.
 * Tapping a station sends a play command, and every request callback hides the matching loading
 * view whether it succeeds, returns nothing or fails.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.orhanobut.logger.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.ui.ximalaya.adapter.RadioAdapter;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.live.provinces.Province;
import com.ximalaya.ting.android.opensdk.model.live.provinces.ProvinceList;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMRadioProvincesActivity extends BaseActivity {

    private TabLayout tabLayout; // 省份标签
    private ViewPager viewPager;

    private ProvincePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initAll looks up the tabs, pager and loading view.
        setContentView(R.layout.activity_xm_radio_provinces);

        titleBar.setTitle("省市台");

        initAll();
        // Called after initAll because the request callbacks use loadingView, viewPager and
        // tabLayout.
        loadProvinces();
    }

    private void initAll() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.vp_view);

        if (viewPager != null) {
            // Pages more than three away from the current one are destroyed; returning to one
            // makes getItem build a fresh fragment, which loads its stations again from page 1.
            viewPager.setOffscreenPageLimit(3);
        }
        loadingView = findViewById(R.id.loading);
    }

    private View loadingView; // 加载页面

    // 获得省市台数据，以及用那些省市数据来加载电台节目
    private void loadProvinces() {
        // No query parameters are sent for the province list.
        CommonRequest.getProvinces(new HashMap<String, String>(), new IDataCallBack<ProvinceList>() {
            @Override
            public void onSuccess(ProvinceList provinceList) {
                handleProvinces(provinceList);
            }

            private void handleProvinces(ProvinceList provinceList) {
                // With an empty list no adapter or tabs are created, so the screen stays blank
                // once the loading view is hidden.
                if (provinceList.getProvinceList().size() != 0) { //判断省份数据是否为空，不为空：加载fragment
                    showProvinces(provinceList.getProvinceList());
                    loadingView.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String message) {
                // On failure no tabs are created; only the loading view is hidden.
                loadingView.setVisibility(View.GONE);
                Logger.e("onError: " + "\n" +
                        "code:" + code + "," + "\n" +
                        "message" + message, new Object[0]);
            }
        });
    }

    private void showProvinces(List<Province> provinceList) {
        // The adapter keeps the list from the reply, so tab count and order follow the server's
        // order.
        adapter = new ProvincePagerAdapter(getSupportFragmentManager(), provinceList);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);//TabLayout加载完成Adapter数据之后，绑定Viewpager
        // Keeps the selected tab in step while pages are swiped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    //ViewPager适配器
    class ProvincePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * One entry per tab; pager position i maps to provinces.get(i).
         */
        private List<Province> provinces;

        public ProvincePagerAdapter(FragmentManager fm, List<Province> provinces) {
            super(fm);
            this.provinces = provinces;
        }

        @Override
        public int getCount() {
            return provinces.size();
        }

        /**
         * Called when the pager needs a page it does not hold; each call builds a new fragment
         * from that province's name and code, and nothing is cached here.
         */
        @Override
        public Fragment getItem(int position) {
            //调用对应fragment
            return ProvinceRadioFragment.newInstance(provinces.get(position).getProvinceName(), provinces.get(position).getProvinceCode());
        }

        //设置 TabLayout的标题标签
        @Override
        public CharSequence getPageTitle(int position) {
            Logger.d(provinces.get(position).getProvinceName());
            return provinces.get(position).getProvinceName();
        }


    }


    /**
     * 省市台节目 Fragment
     */
    public static class ProvinceRadioFragment extends Fragment {

        /**
         * Read from the arguments in onCreate and sent with every request and play command.
         */
        private long provinceCode;
        private int radioType; // 电台类型

        /**
         * 1-based number of the last requested batch; raised before each pull-up load and lowered
         * again if that load fails.
         */
        private int page = 1; // 默认是第一页
        /**
         * Total station count from the latest reply, passed along with each play command.
         */
        private int totalCount;

        /**
         * Holds every loaded page in order; it is handed to RadioAdapter once in initList, and
         * later pages are appended to it.
         */
        private List<Radio> radios = new ArrayList<>();

        XMRadioProvincesActivity hostActivity;

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast ties this fragment to XMRadioProvincesActivity; attaching it to any other
            // activity throws ClassCastException.
            hostActivity = (XMRadioProvincesActivity) context;
        }

        /**
         * The empty constructor lets the framework recreate the fragment, and its arguments bundle
         * is restored with it, which is why newInstance passes data through arguments.
         */
        public ProvinceRadioFragment() {
        }

        public static Fragment newInstance(String provinceName, long provinceCode) {
            Fragment fragment = new ProvinceRadioFragment();
            Bundle bundle = new Bundle();
            bundle.putString("province_name", provinceName);
            bundle.putLong("province_code", provinceCode);
            // Every province page uses radio type 2.
            bundle.putInt("radio_type", 2);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            // getArguments() is null unless the fragment carries an arguments bundle, as
            // newInstance sets, so a fragment built with the bare constructor fails here.
            provinceCode = arguments.getLong("province_code");
            radioType = arguments.getInt("radio_type");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_provinces, null);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view_radio); // 节目列表
            loadingView = rootView.findViewById(R.id.loading);
            // The request starts before initList, yet handleRadios uses adapter and listView, so
            // the reply must arrive after initList has run.
            loadRadios();
            // 初始化省市台节目列表
            initList();
            return rootView;
        }

        private PullToRefreshListView listView; // 节目列表
        private RadioAdapter adapter; // 节目列表 Adapter

        private View loadingView; // 省市台节目数据加载页面

        // 初始化省市台节目列表
        private void initList() {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // 只能上拉
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                // Left empty because the PULL_FROM_END mode never triggers a pull-down.
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The page number is raised before loading; onError lowers it again, so a
                    // failed pull retries the same page.
                    page++;
                    loadRadios();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the list's own adapter and is filtered with instanceof,
                    // so tapping any row that is not a Radio does nothing.
                    Object object = parent.getAdapter().getItem(position);
                    if (object instanceof Radio) {
                        Radio radio = (Radio) object;
                        // Sends the station's cover, program and station names and play URL, the
                        // total count, the tapped position and its page, plus type and province
                        // code as strings.
                        DeviceCommands.sendXimalayaPlay("play"
                                , XimalayaUtils.getRadioCover(radio)
                                , radio.getProgramName()
                                , radio.getRadioName()
                                , XimalayaUtils.getRadioPlayUrl(radio)
                                , ""
                                , totalCount
                                , position
                                , XimalayaUtils.getPageCount(position)
                                , "ximalaya"
                                , "radio"
                                , radioType+""
                                , provinceCode+"");
                    }
                }
            });
            adapter = new RadioAdapter(getActivity(), radios);
            listView.setAdapter(adapter);
        }

        // Fragment销毁
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        // Fragment取消绑定
        @Override
        public void onDetach() {
            super.onDetach();

        }

        // 加载省市台节目列表
        private void loadRadios() {

            // All values are sent as strings; for example, after two pull-ups the map holds
            // radio_type 2, this province's code and page 3.
            Map<String, String> map = new HashMap<>();
            map.put("radio_type", radioType + "");
            map.put("province_code", provinceCode + "");
            map.put("page", page + "");
            CommonRequest.getRadios(map, new IDataCallBack<RadioList>() {
                @Override
                public void onSuccess(RadioList radioList) {
                    handleRadios(radioList);
                }

                private void handleRadios(RadioList radioList) {
                    // Stops the pull-up indicator first, so it ends even when the reply adds
                    // nothing.
                    listView.onRefreshComplete();

                    totalCount = radioList.getTotalCount();

                    // An empty page leaves the list and pull mode unchanged and only hides the
                    // loading view.
                    if (radioList.getRadios().size() > 0) {
                        if (page >= radioList.getTotalPage()) { // 当最后一页到达时，去掉刷新功能
                            // For example, if getTotalPage() returns 3, the reply for page 3 turns
                            // pulling off, so page 4 is never requested.
                            listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                        // Appending rather than replacing keeps earlier pages above the new ones.
                        radios.addAll(radioList.getRadios());
                        adapter.notifyDataSetChanged();

                        loadingView.setVisibility(View.GONE);
                    } else {
                        loadingView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    listView.onRefreshComplete();
                    loadingView.setVisibility(View.GONE);
                    Logger.e("onError: " + "\n" +
                            "code:" + code + "," + "\n" +
                            "message" + message, new Object[0]);

                    // Only pages above the first are rolled back; a failed page 2 sets page to 1
                    // and the next pull asks for page 2 again, while a failed first load keeps
                    // page at 1.
                    if (page > 1) {
                        page--;
                    }
                }
            });
        }
    }
}
