/*
 * Feeds Ximalaya Album items to a list, showing title, intro, formatted play count, track count
 * and a cover loaded with Picasso. clear empties the list and addAlbums grows it, and each calls
 * notifyDataSetChanged so the list redraws. maxCount limits how many rows getCount reports, so
 * only the first maxCount albums ever reach getView.
 */
package com.belritro.xiaobo.ui.ximalaya.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.CommonUtils;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {

    private List<Album> albums;
    private Context context;
    private int maxCount;

    /**
     * The list is kept by reference, so clear and addAlbums change the caller's list too; a null
     * list is allowed and shows no rows.
     */
    public AlbumAdapter(Context context, List<Album> albums, int maxCount) {
        this.context = context;
        this.albums = albums;
        this.maxCount = maxCount;
    }

    /**
     * Does nothing, and sends no change notice, when no list is held.
     */
    public void clear() {
        if (albums != null) {
            albums.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * A null held list is first replaced by a new one, and a null argument adds nothing and skips
     * the notice. Albums are appended after earlier ones, so two pages of 20 give 40 items, still
     * capped by maxCount in getCount.
     */
    public void addAlbums(List<Album> albums) {
        if (this.albums == null) {
            this.albums = new ArrayList<>();
        }
        if (albums != null) {
            this.albums.addAll(albums);
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        // A null or empty list gives 0 rows whatever maxCount is. Otherwise maxCount 0 shows every
        // album, and any other value caps the rows: 20 albums with maxCount 6 gives 6, 3 albums
        // give 3.
        return albums == null || albums.isEmpty() ? 0 : maxCount == 0? albums.size() : Math.min(maxCount, albums.size());
    }

    @Override
    public Object getItem(int position) {
        // Positions come from getCount, so with a cap set only indexes below maxCount are asked
        // for.
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_album_content, null);
            holder = new ViewHolder();
            holder.root = (ViewGroup) convertView;
            holder.cover = convertView.findViewById(R.id.image_album_cover);
            holder.title = convertView.findViewById(R.id.album_name);
            holder.intro = convertView.findViewById(R.id.album_intro);
            holder.playCount = convertView.findViewById(R.id.tv_play_count);
            holder.episodeCount = convertView.findViewById(R.id.tv_play_all_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = (Album) getItem(position);
        holder.title.setText(album.getAlbumTitle());
        holder.intro.setText(album.getAlbumIntro());
        holder.playCount.setText(CommonUtils.formatPlayCount(album.getPlayCount()));
        // The count and the 期 suffix are joined into one string first; String.valueOf then returns
        // that string.
        holder.episodeCount.setText(String.valueOf(album.getIncludeTrackCount() + "期"));

        // 显示专辑封面，这里使用了第三方开源库picasso，大家可以根据喜好选择一些框架
        String coverUrl = album.getCoverUrlMiddle();
        // With an empty URL no request is made and the cover view is not touched.
        if (!TextUtils.isEmpty(coverUrl)) {
            Picasso.with(holder.cover.getContext())
                    .load(coverUrl)
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(holder.cover);
        }

        return convertView;
    }

    /**
     * Holds the row's views, found once at inflation and stored as the view tag for reuse.
     */
    class ViewHolder {
        public ViewGroup root;
        public ImageView cover;
        public TextView title;
        public TextView intro;
        public TextView playCount;
        public TextView episodeCount;
    }

}
