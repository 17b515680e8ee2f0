/*
 * Binds a list of AlarmConfig memos to list rows, reusing inflated rows through a ViewHolder kept
 * in each row's tag. For every row it splits the four-character split date into month and day and
 * the dashed date into year, month and day. It then picks the date label from sentinel date values
 * and the repeat label plus tag icon from the repeat string and day mask. The list passed to the
 * constructor is kept by reference, so changes to it show up after the adapter is notified.
 */
package com.belritro.xiaobo.ui.memo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.AlarmConfig;

import java.util.List;

public class MemoAdapter extends BaseAdapter {

    private Context context;
    private List<AlarmConfig> memos;

    public MemoAdapter(Context c, List<AlarmConfig> memos) {
        this.context = c;
        this.memos = memos;
    }

    @Override
    public int getCount() {
        return memos.size();
    }

    @Override
    public Object getItem(int position) {
        return memos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_memo, null);
            viewHolder = new ViewHolder();
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
            viewHolder.weekText = (TextView) convertView.findViewById(R.id.tv_memo_week);
            viewHolder.eventText = (TextView) convertView.findViewById(R.id.tv_memo_event);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_memo_date);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.tv_memo_time);
            viewHolder.tag = (ImageView) convertView.findViewById(R.id.tag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AlarmConfig memo = (AlarmConfig) getItem(position);
        // extra holds month and day as "MMdd"
        StringBuffer monthDayBuffer = new StringBuffer(memo.getSplitDate());
        // Inserting a dash after the first two characters makes the split work, e.g. "0315"
        // becomes "03-15", giving month "03" and day "15"; the split date needs at least two
        // characters or insert throws.
        StringBuffer extraBuffer = monthDayBuffer.insert(2, "-");
        String extraStr = extraBuffer.toString();
        String[] extraParts = extraStr.split("-");
        String month = extraParts[0];
        String day = extraParts[1];
        day.substring(day.length());

        // cover url holds a date as "yyyy-MM-dd"
        String[] dateParts = memo.getDate().split("-");
        // Indexing up to [2] requires the date to have three dash-separated parts, otherwise this
        // throws.
        String year = dateParts[0];
        String dateMonth = dateParts[1];
        String dateDay = dateParts[2];

        viewHolder.eventText.setText(memo.getEvent());

        // These year values mean the memo has no specific date, so the label comes from the split
        // date: month "00" reads as every month on that day, and "0000" hides the label.
        if (TextUtils.equals(memo.getDate(), "2000-00-00")
                || TextUtils.equals(year, "2000")
                || TextUtils.equals(year, "0000")
                || TextUtils.equals(memo.getDate(), "0000-00-00")) {

            if (!TextUtils.equals(memo.getSplitDate(), "0000")) {

                viewHolder.dateText.setVisibility(View.VISIBLE);
                if (!TextUtils.equals(month, "00"))
                    viewHolder.dateText.setText(month + "月" + day + "日");
                else
                    viewHolder.dateText.setText("每月" + day + "日");
            } else
                viewHolder.dateText.setVisibility(View.GONE);

        } else {
            viewHolder.dateText.setVisibility(View.VISIBLE);
            // With dashes removed the date is eight digits; each insert counts the characters
            // already added, so 年 goes after the four year digits (index 4), 月 after the month
            // (index 7) and 日 after the day (index 10).
            String date = memo.getDate().replace("-", "");
            StringBuffer dateBuffer = new StringBuffer(date);
            dateBuffer = dateBuffer.insert(4, "年");
            dateBuffer = dateBuffer.insert(7, "月");
            dateBuffer = dateBuffer.insert(10, "日");
            viewHolder.dateText.setText(dateBuffer);
        }

        // An all-zero repeat string means a one-time memo; otherwise the day mask picks yearly or
        // monthly (all zero), daily (all ones), a fixed weekday label, or the memo's own day text.
        if (!TextUtils.equals(memo.getRepeat(), "00000000000")) {

            //day mask
            if (TextUtils.equals(memo.getDayMask(), "0000000")) {
                if (!TextUtils.equals(memo.getSplitDate(), "0000")) {
                    if (!TextUtils.equals(month, "00")) {
                        viewHolder.weekText.setText("每年" + month + "月" + day + "日" + memo.getTime() + "提醒");
                        viewHolder.tag.setImageResource(R.drawable.ic_tag_memo_yearly);
                    } else {
                        viewHolder.weekText.setText("每月" + day + "日" + memo.getTime() + "提醒");
                        viewHolder.tag.setImageResource(R.drawable.ic_tag_memo_monthly);
                    }
                }

            } else if (TextUtils.equals(memo.getDayMask(), "1111111")) {
                viewHolder.weekText.setText("每天" + memo.getTime() + "提醒");
                viewHolder.tag.setImageResource(R.drawable.ic_tag_memo_everyday);
            } else if (TextUtils.equals(memo.getDayMask(), "1111100")) {
                // Unlike the other repeat labels, this one has no time appended; the time still
                // appears in timeText.
                viewHolder.weekText.setText("周一至周五");
                viewHolder.tag.setImageResource(R.drawable.ic_tag_memo_weekly);
            } else {
                viewHolder.weekText.setText(memo.getDaysText());
                viewHolder.tag.setImageResource(R.drawable.ic_tag_memo_weekly);
            }
        } else {
            viewHolder.weekText.setText("仅一次");
            viewHolder.tag.setImageResource(R.drawable.ic_tag_memo_once_only);
        }

        viewHolder.timeText.setText(memo.getTime());

        return convertView;
    }

    private final class ViewHolder {
        ImageView cover = null;
        TextView eventText = null;//各种事件 标题
        TextView weekText = null;
        TextView dateText = null;
        TextView timeText = null;
        ImageView extraImage = null;
        ImageView tag = null;
    }
}
