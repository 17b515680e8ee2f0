/*
 * Renders album search results: each row shows a cover, the category name and the title. If the
 * highlighted title contains an <em> marker, the title is split into a highlighted keyword and the
 * rest. Rows reuse a ViewHolder stored in the view tag. Both branches set the highlight visibility
 * and the cover image, so a recycled row carries no old state there.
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
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.model.word.AlbumResult;

import java.util.List;

public class AlbumResultAdapter extends BaseAdapter {

    /**
     * Must not be null, because getCount calls size on it directly.
     */
    private List<AlbumResult> results;
    private Context context;

    public AlbumResultAdapter(Context context, List<AlbumResult> results){
        this.context = context;
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_album_result, null);
            holder = new ViewHolder();
            holder.root = (ViewGroup) view;
            holder.cover = view.findViewById(R.id.image_album_cover);
            holder.highlightView = view.findViewById(R.id.tv_highlight);
            holder.titleView = view.findViewById(R.id.tv_album);
            holder.categoryView = view.findViewById(R.id.tv_category);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        AlbumResult result = (AlbumResult) getItem(position);
        String coverUrl = result.getCoverUrlSmall();
        String title = result.getAlbumTitle();
        String categoryName = result.getCategoryName();
        String embTitle = result.getHightlightAlbumTitle();
        // Only a non-empty highlighted title containing <em> takes the split path; otherwise the
        // whole title is shown and the highlight view is hidden.
        if (!TextUtils.isEmpty(embTitle) && embTitle.contains("<em>")) {
            // 返回结果中包含 <em>搜索词</em>，提取出搜索词用于高亮显示
            String hightlightText = embTitle.replace("<em>", "");
            // Once <em> is removed, the text before the first < is the keyword: "<em>abc</em>def"
            // becomes "abc</em>def", and cutting at index 3 gives "abc".
            hightlightText = hightlightText.substring(0, hightlightText.indexOf("<"));
            int hightlightLength =hightlightText.length();

            holder.highlightView.setVisibility(View.VISIBLE);
            holder.highlightView.setText(hightlightText);
            // The keyword's length is cut off the plain title, so a title "abcdef" with keyword
            // "abc" shows "def" next to the highlight view; this relies on the plain title
            // starting with the keyword.
            title = title.substring(hightlightLength, title.length());

            holder.titleView.setText(title);

        } else {
            holder.titleView.setText(title);
            holder.highlightView.setVisibility(View.GONE);
        }
        // An empty URL sets the launcher icon directly, so a recycled row never keeps an older
        // cover.
        if (!TextUtils.isEmpty(coverUrl)) {
            Picasso.with(context)
                    .load(coverUrl)
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(holder.cover);

        } else {
            holder.cover.setImageResource(R.mipmap.ic_launcher);
        }
        holder.categoryView.setText(categoryName);
        return view;
    }

    /**
     * Holds the row's views, found once at inflation and stored as the view tag for reuse.
     */
    class ViewHolder {
        ViewGroup root;
        ImageView cover;
        TextView highlightView;
        TextView titleView;
        TextView categoryView;
    }

}
