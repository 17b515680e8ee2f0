/*
 * Lists search keyword suggestions from QueryResult items. A highlighted keyword marked with <em>
 * tags is split into the matched word, shown in its own view, and the remaining text, shown in the
 * result view. Without the marker the whole keyword string is shown and the highlight view is
 * hidden.
 */
package com.belritro.xiaobo.ui.ximalaya.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.ximalaya.ting.android.opensdk.model.word.QueryResult;

import java.util.List;

public class QueryResultAdapter extends BaseAdapter {

    /**
     * Must not be null, because getCount reads its size directly.
     */
    private List<QueryResult> results;
    private Context context;

    public QueryResultAdapter(Context context, List<QueryResult> results){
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
            view = LayoutInflater.from(context).inflate(R.layout.item_query_result, null);
            holder = new ViewHolder();
            holder.root = (ViewGroup) view;
            holder.highlightView = view.findViewById(R.id.tv_highlight);
            holder.resultView = view.findViewById(R.id.tv_result);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        QueryResult result = (QueryResult) getItem(position);

        String highlightKeyword = result.getHighlightKeyword();
        if (!TextUtils.isEmpty(highlightKeyword) && highlightKeyword.contains("<em>")) {
            // 返回结果中包含 <em>搜索词</em>，提取出搜索词用于高亮显示
            String hightlightText = highlightKeyword.replace("<em>", "");
            // With "<em>abc</em>def", removing <em> gives "abc</em>def", and the text before the
            // first < is "abc".
            hightlightText = hightlightText.substring(0, hightlightText.indexOf("<"));

            holder.highlightView.setVisibility(View.VISIBLE);
            holder.highlightView.setText(hightlightText);

            // Everything after the first > is the rest: in "abc</em>def" the > sits at index 7, so
            // the result view shows "def".
            String text = result.getHighlightKeyword().replace("<em>", "");
            text = text.substring(text.indexOf(">") + 1, text.length());
            holder.resultView.setText(text);

        } else {
            holder.highlightView.setVisibility(View.GONE);
            // Shows the raw keyword string unchanged, which may be null or empty on this path.
            holder.resultView.setText(result.getHighlightKeyword());
        }
        return view;
    }


    /**
     * Holds the row's views, found once at inflation and stored as the view tag for reuse.
     */
    class ViewHolder {
        ViewGroup root;
        TextView highlightView;
        TextView resultView;
    }

}
