/*
 * Lists radio stations of one fixed radio type in a list that loads further pages when pulled up
 * from its end. onCreate sets the title, initAll binds the list and its listeners, and loadRadios
 * fetches the first page through the Ximalaya open SDK. The page and totalCount fields are shared
 * between the request callbacks and the listeners: each response refreshes totalCount, which is
 * sent with the play command when a station is tapped.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.orhanobut.logger.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.ui.ximalaya.adapter.RadioAdapter;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国家台
 * 
 */
public class XMRadioCountryActivity extends BaseActivity {

	private Context context = this;

	private PullToRefreshListView listView;
	private List<Radio> radios = new ArrayList<Radio>();
	private RadioAdapter adapter;
	private View loadingView;
	/**
	 * Sent as radio_type with every request and play command; nothing here changes it.
	 */
	private int radioType = 1;
	/**
	 * One-based page number; raised before each pull-up load and lowered again when that load
	 * fails.
	 */
	private int page = 1;
	/**
	 * Total station count from the latest response, zero until the first response arrives.
	 */
	private int totalCount;

	private void initAll() {
		loadingView = findViewById(R.id.loading);
		listView = (PullToRefreshListView) findViewById(R.id.list_view_radio_country);
		listView.setMode(Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				loadRadios();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = parent.getAdapter().getItem(position);
				if(obj instanceof Radio){
					Radio item = (Radio)obj; 
					// Sends the station with its position and the latest totalCount; the album id
					// is left empty and the radio type goes as text.
					DeviceCommands.sendXimalayaPlay("play",
							XimalayaUtils.getRadioCover(item), item.getProgramName(),
							item.getRadioName(), XimalayaUtils.getRadioPlayUrl(item),
							"", totalCount, position,
							XimalayaUtils.getPageCount(position),
							"ximalaya", "radio" ,""+radioType, "");
				}
			}
		});
		adapter = new RadioAdapter(context, radios);
		listView.setAdapter(adapter);
	}
	
	private void loadRadios(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("radio_type", "" + radioType);
		map.put("page", "" + page);
		CommonRequest.getRadios(map, new IDataCallBack<RadioList>() {
			
			@Override
			public void onSuccess(RadioList radioList) {
				listView.onRefreshComplete();
				totalCount = radioList.getTotalCount();
				// An empty page only hides the spinner; the list and the pull mode stay as they
				// were.
				if(radioList.getRadios().size() > 0){
					// Pulling is turned off once the requested page reaches the total page count.
					if(page >= radioList.getTotalPage()){
						listView.setMode(Mode.DISABLED);
					}
					radios.addAll(radioList.getRadios());
					adapter.notifyDataSetChanged();
					loadingView.setVisibility(View.GONE);
				}else{
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(int code, String message) {
				listView.onRefreshComplete();
				loadingView.setVisibility(View.GONE);
				Logger.e("onError: \ncode:" + code + ",\nmessage" + message, new Object[0]);
				// Undoes the failed pull's page increase so the next pull retries the same page;
				// page 1 is kept.
				if(page > 1){
					page--;
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xm_radio_country);
		titleBar.setTitle("国家台");
		// initAll must come first, since the callbacks use the list view, adapter and loading view
		// it sets.
		initAll();
		loadRadios();
	}

}
