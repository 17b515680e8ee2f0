/*
 * Shows Ximalaya radio stations, one row each with cover, name, the program now on air and a
 * formatted listener count. The cover URL comes from XimalayaUtils.getRadioCover and is always
 * passed to Picasso, which uses the same drawable as placeholder and error image.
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
import com.belritro.xiaobo.util.XimalayaUtils;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;

import java.util.List;

public class RadioAdapter extends BaseAdapter {

    /**
     * Must not be null, because getCount reads its size directly.
     */
    private List<Radio> radios;
    private Context context;

    public RadioAdapter(Context context, List<Radio> radios){
        this.context = context;
        this.radios = radios;
    }

    @Override
    public int getCount() {
        return radios.size();
    }

    @Override
    public Object getItem(int position) {
        return radios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_province_content, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.image_radio_cover);
            holder.nameView = (TextView) view.findViewById(R.id.tv_radio_name);
            holder.programView = (TextView) view.findViewById(R.id.tv_radio_program);
            holder.playCountView = (TextView) view.findViewById(R.id.tv_play_count);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        Radio radio = (Radio) getItem(position);
        // A load starts on every bind, so a recycled row always requests its own station's cover.
        Picasso.with(context)
                .load(XimalayaUtils.getRadioCover(radio))
                .placeholder(R.drawable.hading)
                .error(R.drawable.hading)
                .into(holder.cover);
        holder.nameView.setText(radio.getRadioName());
        String programName = radio.getProgramName();
        // A non-empty program name follows a live-now prefix; a null or empty one gets a fixed
        // no-broadcast message, so the text never keeps an earlier row's value.
        if (!TextUtils.isEmpty(programName)) {
            holder.programView.setText("正在直播：" + programName);
        } else {
            holder.programView.setText("暂无直播，敬请期待！");
        }
        // Uses formatListenerCount, not the formatPlayCount that the album and track rows use.
        String playCount = CommonUtils.formatListenerCount(radio.getRadioPlayCount());
        holder.playCountView.setText(playCount);


        return view;
    }

    /**
     * Holds the row's views, found once at inflation and stored as the view tag for reuse.
     */
    class ViewHolder {
        ImageView cover;
        TextView nameView;
        TextView programView;
        TextView playCountView;
    }

}
