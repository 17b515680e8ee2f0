/*
 * Shows one album's details and a paged list of its tracks. onCreate copies the album fields from
 * the launching Intent's extras, initAll binds them to the views and wires the listeners, and
 * loadTracks fetches the first page through the Ximalaya open SDK. The page field is shared
 * between the pull-up listener and the request callbacks: a pull raises it before loading, a
 * failed load lowers it again, and reaching the last page turns pulling off. Tapping a track sends
 * a play command carrying the album id and the tapped position.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.AvatarTransform;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.ui.ximalaya.adapter.TrackAdapter;
import com.belritro.xiaobo.widget.blurring.BlurringView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

public class TracksActivity extends BaseActivity {

	private ImageView backButton;
	private TextView titleView;
	private ImageView coverView;
	private ImageView authorAvatarView;
	private TextView nickNameView;
	private TextView trackCountView;
	private TextView introView;
	private TagGroup tagGroup;
	private PullToRefreshListView refreshListView;
	private View loadingView;
	private TextView remindView;
	
	private TrackAdapter adapter;

	/**
	 * Album fields, all filled from the Intent extras in onCreate before initAll reads them.
	 */
	private String coverUrl;
	private String albumTitle;
	private String albumTags;
	private String announcerNick;
	private String announcerAvatarUrl;
	private String albumIntro;
	private String albumId;
	/**
	 * Total track count, shown in the episode label and sent, cast to int, with every play
	 * command.
	 */
	private long includeTrackCount;
	private List<Track> tracks = new ArrayList<Track>();
	/**
	 * One-based page number sent with each request; raised before a pull-up load and lowered back
	 * when that load fails, so it names the last page successfully asked for.
	 */
	private int page = 1;
	
	private void initAll() {
		backButton = (ImageView) contentView.findViewById(R.id.back_btn);
		titleView = (TextView) contentView.findViewById(R.id.title);
		coverView = (ImageView) contentView.findViewById(R.id.sound_cover);
		authorAvatarView = (ImageView) contentView.findViewById(R.id.cover_author);
		nickNameView = (TextView) contentView.findViewById(R.id.nick_name);
		trackCountView = (TextView) contentView.findViewById(R.id.tv_include_trackCount);
		introView = (TextView) contentView.findViewById(R.id.intro);
		tagGroup = (TagGroup) contentView.findViewById(R.id.tag_group);
		// The tag group is hidden here and nothing in this class shows it again, so the tags set
		// further down stay invisible.
		tagGroup.setVisibility(View.GONE);
		loadingView = findViewById(R.id.loading);
		remindView = (TextView) findViewById(R.id.tv_remind);
		refreshListView = (PullToRefreshListView) contentView.findViewById(R.id.listView);
		
		//标题
		titleView.setText(albumTitle);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TracksActivity.this.finish();
			}
		});
		
		//背景
		final ImageView backgroundView = (ImageView)contentView.findViewById(R.id.cover_image);
		final BlurringView blurringView = (BlurringView) contentView.findViewById(R.id.blurringView);
		// The blurred background uses the album cover when there is one, otherwise the hading
		// drawable; the blur source is attached only in Picasso's success callback, once the image
		// is in place, so a failed load leaves the background unblurred.
		if(!TextUtils.isEmpty(coverUrl)){
			Picasso.with(this).load(coverUrl).into(backgroundView, new Callback() {
				
				@Override
				public void onSuccess() {
					blurringView.setBlurredView(backgroundView);
					blurringView.invalidate();
				}
				
				@Override
				public void onError() {
					
				}
			});
		}else{
			Picasso.with(this).load(R.drawable.hading).into(backgroundView, new Callback() {
				
				@Override
				public void onSuccess() {
					blurringView.setBlurredView(backgroundView);
					blurringView.invalidate();
				}
				
				@Override
				public void onError() {
					
				}
			});
		}
		//封面
		if(!TextUtils.isEmpty(coverUrl)){
			Picasso.with(this).load(coverUrl).placeholder(R.drawable.hading)
			.error(R.drawable.hading).into(coverView);
		}
		//作者头像
		String avatarSuffix = null;
		// Only a URL ending in jpg is kept: the last three characters are compared, so a.png gives
		// png and falls back to the hading drawable, as does a missing URL, because a null suffix
		// never equals jpg.
		if(!(TextUtils.isEmpty(announcerAvatarUrl) || announcerAvatarUrl.length() == 0)){
			avatarSuffix = announcerAvatarUrl.substring(announcerAvatarUrl.length() - 3,announcerAvatarUrl.length());
		}
		if(!TextUtils.equals(avatarSuffix, "jpg")){
			announcerAvatarUrl = null;
		}
		if(!TextUtils.isEmpty(announcerAvatarUrl)){
			Picasso.with(this).load(announcerAvatarUrl).transform(new AvatarTransform())
			.placeholder(R.drawable.hading).error(R.drawable.hading).into(authorAvatarView);
		}else{
			Picasso.with(this).load(R.drawable.hading).placeholder(R.drawable.hading)
			.error(R.drawable.hading).into(authorAvatarView);
		}
		//作者名字
		nickNameView.setText(announcerNick);
		//介绍
		introView.setText(albumIntro);
		//标签
		if(!TextUtils.isEmpty(albumTags)){
			// Tags arrive as one comma-separated string; a,b becomes two tags.
			String[] tags = albumTags.split(",");
			tagGroup.setTags(tags);
		}
		//集数
		trackCountView.setText("共"+includeTrackCount+"集");
		//跳转到介绍页面
		introView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TracksActivity.this,HimalayaIntroActivity.class);
				// The intro screen opens only when a title is present; otherwise the tap does
				// nothing.
				if(!TextUtils.isEmpty(albumTitle)){
					intent.putExtra("album_title", albumTitle);
					intent.putExtra("announcer_nick", announcerNick);
					intent.putExtra("album_tags", albumTags);
					intent.putExtra("album_intro", albumIntro);
					startActivity(intent);
				}
			}
		});
		//声音列表
		refreshListView.setMode(Mode.PULL_FROM_END);
		refreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is raised before the request is sent; onError lowers it again if the
				// request fails.
				page++;
				loadTracks();
			}
		});
		refreshListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = parent.getAdapter().getItem(position);
				// Rows whose item is not a Track are ignored.
				if(obj instanceof Track){
					Track item = (Track)obj; 
					// Sends the tapped position together with the page value XimalayaUtils derives
					// from it, plus the album id and total count.
					DeviceCommands.sendXimalayaPlay("play",
							XimalayaUtils.getTrackCover(item), item.getTrackTitle(),
							item.getAnnouncer().getNickname(), XimalayaUtils.getTrackPlayUrl(item),
							albumId, (int)includeTrackCount, position, 
							XimalayaUtils.getPageCount(position), 
							"ximalaya","track", "", "");
				}
			}
		});
		
		adapter = new TrackAdapter(this, tracks,0);
		refreshListView.setAdapter(adapter);
		
	}
	
	/**
	 * Asks for page number page of the album's tracks in ascending order; the SDK answers through
	 * onSuccess or onError, which update the list and the loading and remind views.
	 */
	private void loadTracks(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("album_id", albumId);
		map.put("sort", "asc");
		map.put("page", ""+page);
		CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
			
			@Override
			public void onSuccess(TrackList trackList) {
				refreshListView.onRefreshComplete();
				// A null or empty result hides the spinner and shows the remind text without
				// touching the list.
				if(trackList == null || trackList.getTracks().size() == 0){
					loadingView.setVisibility(View.GONE);
					remindView.setVisibility(View.VISIBLE);
					return ;
				}
				// Once the requested page reaches the reported total, for example page 4 of 4,
				// pulling is switched off so no further page is requested.
				if(page >= trackList.getTotalPage()){
					refreshListView.setMode(Mode.DISABLED);
				}
				if(tracks == null){
					tracks = new ArrayList<Track>();
				}
				// New tracks are appended after those already loaded, then the adapter is told to
				// redraw.
				tracks.addAll(trackList.getTracks());
				adapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
			}
			
			@Override
			public void onError(int code, String message) {
				refreshListView.onRefreshComplete();
				loadingView.setVisibility(View.GONE);
				remindView.setText("获取失败 " + code);
				remindView.setVisibility(View.VISIBLE);
				Logger.e("onError: \ncode:" + code + ",\nmessage" + message, new Object[0]);
				// Rolls the page back so the next pull asks for the same page: a failed page 3
				// returns page to 2 and the next pull requests 3 again. Page 1 is never lowered.
				if(page > 1){
					page--;
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_himalaya_tracks);
		
		Bundle extras = getIntent().getExtras();
		// album_id is read as a long and kept as text; Bundle.getLong gives 0 when the key is
		// absent.
		albumId = String.valueOf(extras.getLong("album_id"));
		coverUrl = extras.getString("coverUrlMiddle");
		albumTitle = extras.getString("album_title");
		albumTags = extras.getString("album_tags");
		includeTrackCount = extras.getLong("include_track_count");
		albumIntro = extras.getString("album_intro");
		announcerNick = extras.getString("announcer_nick");
		announcerAvatarUrl = extras.getString("announcer_avatar_url");
		titleBar.setTitle(albumTitle);
		// The base title bar is hidden; the layout's own title view, filled in initAll, shows the
		// album title instead.
		titleBar.setVisibility(View.GONE);
		
		// initAll must run before loadTracks, because the callbacks use the list view, adapter and
		// loading views it binds.
		initAll();
		loadTracks();
	}

}
