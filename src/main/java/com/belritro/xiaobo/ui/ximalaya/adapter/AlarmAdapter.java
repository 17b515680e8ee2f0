/*
 * Shows a list of AlarmSchedule entries, one row each with label, time, repeat text and an on/off
 * switch, reusing a ViewHolder kept in the row's tag so recycled rows skip view lookups. Toggling
 * a row's switch builds a JSON "alarm"/"change" command that carries that alarm's fields plus the
 * new on/off value, and sends it through UdpClient. The list given to the constructor is read
 * directly and is never changed here.
 */
package com.belritro.xiaobo.ui.ximalaya.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.AlarmSchedule;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.UdpClient;
import com.belritro.xiaobo.widget.button.SwitchButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept by reference; list positions map straight to indexes, and getItemId returns the same
     * index.
     */
    private List<AlarmSchedule> alarms;
    private Context context;

    public AlarmAdapter(Context context, List<AlarmSchedule> alarms) {
        inflater = LayoutInflater.from(context);
        this.alarms = alarms;
        this.context = context;
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflated with a null parent, so the row root gets no LayoutParams from the ListView
            // at this point.
            view = inflater.inflate(R.layout.item_alarm, null);
            holder = new ViewHolder();
            holder.labelView = view.findViewById(R.id.tv_alarm_label);
            holder.timeView = view.findViewById(R.id.tv_alarm_time);
            holder.repetitionView = view.findViewById(R.id.tv_alarm_repetition);
            holder.actionSwitch = view.findViewById(R.id.sw_alarm_action);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final AlarmSchedule alarm = (AlarmSchedule) getItem(position);
        holder.labelView.setText(alarm.getLabel());
        holder.timeView.setText(alarm.getTime());
        // A day mask equal to the ONCE preset's pattern shows that preset's label; any other mask
        // shows the alarm's own day text.
        if (TextUtils.equals(alarm.getDayMask(), AlarmSchedule.RepeatPreset.ONCE.getPattern())) {
            holder.repetitionView.setText(AlarmSchedule.RepeatPreset.ONCE.getLabel());
        } else {
            holder.repetitionView.setText(alarm.getDaysText());
        }
        // An action of 1 means on; any other value shows the switch off.
        if (alarm.getAction() == 1) {
            holder.actionSwitch.setChecked(true,false);
        } else {
            holder.actionSwitch.setChecked(false,false);
        }
        /* 开关事件 */
        holder.actionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // A new listener is set on every getView and replaces the one a recycled row carried,
            // so alarm is always this row's item; it is attached only after the switch state above
            // is set.
            @Override
            public void onCheckedChanged(CompoundButton button, boolean state) {

                // The switch state maps back to the same 1/0 action that binding reads.
                int action = state?1:0;
                // Every field of the alarm is sent again, and only action comes from the switch,
                // so the receiver gets the whole alarm keyed by id and this device's MAC.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("command_type", "alarm");
                    jsonObject.put("command", "change");
                    jsonObject.put("id",alarm.getId());
                    jsonObject.put("mac", NetworkUtils.getDeviceMac());
                    jsonObject.put("time",alarm.getTime());
                    jsonObject.put("repeat", alarm.getDayMask());
                    jsonObject.put("delay", alarm.getDelay());
                    jsonObject.put("label", alarm.getLabel());
                    jsonObject.put("action", action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String json = String.valueOf(jsonObject);
                // Only the UDP message goes out; the AlarmSchedule in the list keeps its old
                // action value here.
                UdpClient.sendBytes(json.getBytes());
            }
        });

        return view;
    }

    /**
     * Holds the row's views, found once at inflation and stored as the view tag for reuse.
     */
    class ViewHolder {
        TextView timeView;
        TextView labelView;
        TextView repetitionView;
        SwitchButton actionSwitch;
    }
}
