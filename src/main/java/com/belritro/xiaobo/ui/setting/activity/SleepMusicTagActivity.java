/*
 * Lists the tags of category "2" in a grid and opens SleepMusicAlbumActivity when one is tapped.
 * initAll starts CommonRequest.getTags, then finds the grid and sets its click listener, and the
 * success callback puts the returned tags into a new TagAdapter on that grid. The album screen is
 * opened for a result, and a RESULT_OK coming back is forwarded to this screen's caller before it
 * closes.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.ItemViewHolder;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.tag.Tag;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SleepMusicTagActivity extends BaseActivity {

    private GridView tagGrid;
    /**
     * The activity itself, kept for the listeners and the adapter that need a Context.
     */
    private Context context = this;
    /**
     * Replaced as a whole by the fetched tag list in onSuccess rather than filled in place.
     */
    private List<Tag> tags = new ArrayList<>();
    private TagAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        titleBar.setTitle("睡前专辑");
        initAll();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK with request code 1 comes from the album screen, which has itself passed on
        // the track screen's data; it is handed up unchanged and this screen closes.
        if(resultCode==RESULT_OK&&requestCode==1){
            setResult(resultCode,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void initAll() {
        Map<String, String> params = new HashMap<>();
        // Tags are fetched for category "2" with type "0", the same category the album screen
        // queries.
        params.put("category_id", "2");
        params.put("type", "0");

        // The request starts before tagGrid is found below, so onSuccess relies on the callback
        // arriving after initAll has set tagGrid.
        CommonRequest.getTags(params, new IDataCallBack<TagList>() {
            @Override
            public void onSuccess(TagList tagList) {
                tags = tagList.getTagList();
                // A fresh adapter is made on each success around the newly returned list and set
                // on the grid.
                adapter = new TagAdapter(context, tags);
                tagGrid.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Failures are only logged; the grid is left without an adapter and nothing is
                // shown.
                Logger.e("onError: " + "\ncode:" + errorCode + ",\nmessage" + errorMsg);
            }
        });

        tagGrid = (GridView) contentView.findViewById(R.id.list_view);
        tagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemAtPosition = parent.getAdapter().getItem(position);
                if (itemAtPosition instanceof Tag) {
                    Tag tag = (Tag) itemAtPosition;
                    Intent intent = new Intent(context, SleepMusicAlbumActivity.class);
                    intent.putExtra("category_id", "2");
                    intent.putExtra("tag_name", tag.getTagName());
                    intent.putExtra("kind", tag.getKind());
                    // Request code 1 is the one onActivityResult checks when the album screen
                    // reports a pick.
                    SleepMusicTagActivity.this.startActivityForResult(intent, 1);
                }
            }
        });
    }
    /**
     * Shows each tag's name in a grid cell, reading the list it was given by reference; an item's
     * id is its position.
     */
    class TagAdapter extends BaseAdapter {
        private Context context;
        private List<Tag> tags;

        public TagAdapter(Context context, List<Tag> tags) {
            this.context = context;
            this.tags = tags;
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ItemViewHolder holder;
            // Inflates a cell and caches its title view in an ItemViewHolder only when no recycled
            // view is supplied.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.tag_content, null);
                holder = new ItemViewHolder();
                holder.container = (ViewGroup) view;
                holder.title = (TextView) view.findViewById(R.id.textview);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemViewHolder) view.getTag();
            }
            Tag tag = (Tag) getItem(position);
            holder.title.setText(tag.getTagName());
            return view;
        }
    }


}
