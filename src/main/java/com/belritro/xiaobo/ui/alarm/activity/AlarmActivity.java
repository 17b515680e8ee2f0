/*
 * Shows the alarms stored on the device and lets the user add, open, refresh and delete them.
 * Requests go out as "alarm" commands through DeviceCommands, or as JSON over UdpClient. The
 * device's answers come back as AlarmSchedule events on the main thread, one event per alarm for
 * "get". The alarms list is shared with the adapter, so every change to it is followed by
 * notifyDataSetChanged. Deletion happens in two steps: the long-click dialog records the row view
 * and position, and only a successful "delete" answer collapses that row and removes the alarm.
 */
package com.belritro.xiaobo.ui.alarm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.AlarmSchedule;
import com.belritro.xiaobo.ui.ximalaya.adapter.AlarmAdapter;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.util.UdpClient;
import com.belritro.xiaobo.base.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟管理
 * 列表、添加、删除、修改操作
 */
public class AlarmActivity extends BaseActivity {
    private Context context = this;
    private ArrayList<AlarmSchedule> alarms = new ArrayList<>();
    /**
     * The long-click dialog shows this single option, so any choice made in it is a delete.
     */
    private static final String[] deleteOptions = new String[]{"删除"};
    private TextView totalText;
    private ImageView addButton;
    private View loadingView;
    private SwipeRefreshLayout swipeContainer;
    private ListView alarmList;
    private AlarmAdapter alarmAdapter;
    /**
     * Set when delete is chosen and read when the device confirms, so the row collapsed is the one
     * from the latest delete request.
     */
    private View selectedView;
    private int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        titleBar.setTitle(R.string.alarm);

        // Answers arrive as main-thread events, which cannot be handled until onCreate returns and
        // the views below are set.
        DeviceCommands.sendCommand("alarm", "get");
        findViews();
        setupListeners();
    }

    private void findViews() {
        totalText = (TextView) contentView.findViewById(R.id.tv_total);
        addButton = (ImageView) contentView.findViewById(R.id.image_alarm_add);
        loadingView = contentView.findViewById(R.id.include_refresh_layout);
        alarmList = (ListView) contentView.findViewById(R.id.list_alarm);
        swipeContainer = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
        totalText.setText("总数：0条");
        // The count text starts at zero and hidden. Later answers only change its text.
        totalText.setVisibility(View.GONE);
        // The adapter holds this same alarms list, so changes made here show after
        // notifyDataSetChanged.
        alarmAdapter = new AlarmAdapter(AlarmActivity.this, alarms);
        alarmList.setAdapter(alarmAdapter);
    }

    private void setupListeners() {
        //新增闹钟
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlarmActivity.this, AlarmAddActivity.class);
                startActivity(intent);
            }
        });

        //刷新闹钟列表
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAlarms();
            }
        });

        //闹钟被选择
        alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlarmSchedule alarmSchedule = (AlarmSchedule) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getApplicationContext(), AlarmModifyActivity.class);
                // The selected AlarmSchedule goes to AlarmModifyActivity as an intent extra.
                intent.putExtra("alarm", alarmSchedule);
                startActivity(intent);
            }
        });

        //删除闹钟
        alarmList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                final AlarmSchedule alarm = (AlarmSchedule) parent.getAdapter().getItem(position);
                new AlertDialog.Builder(context)
                        .setItems(deleteOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Kept in fields because the deletion completes only when the
                                // device's answer event arrives.
                                selectedView = view;
                                selectedPosition = position;
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("command_type", "alarm");
                                    jsonObject.put("command", "delete");
                                    // The request carries the MAC from NetworkUtils.getDeviceMac
                                    // and the id of the alarm.
                                    jsonObject.put("mac", NetworkUtils.getDeviceMac());
                                    jsonObject.put("id", alarm.getId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Sent as the bytes of the JSON text. No answer is awaited here.
                                UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
                            }
                        })
                        .show();
                // Returning true consumes the long press, so a normal item click is not fired as
                // well.
                return true;
            }
        });
    }

    /**
     * 刷新闹钟
     */
    private void refreshAlarms() {
        // The pull indicator stops at once. loadingView is shown instead and hidden after a fixed
        // 2 seconds, whether or not answers have arrived.
        swipeContainer.setRefreshing(false);
        loadingView.setVisibility(View.VISIBLE);
        // The list is emptied before the new request, because each "get" answer appends one alarm.
        alarms.clear();
        DeviceCommands.sendCommand("alarm", "get");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * EventBus接收方法
     */
    public void onEventMainThread(AlarmSchedule alarmSchedule) {
        // ack 1 is a successful answer and ack 0 a failed one. Any other value is ignored.
        if (alarmSchedule.getAck() == 1) {
            switch (alarmSchedule.getCommand()) {
                case "add":
                    // After a successful add, the whole list is fetched again.
                    refreshAlarms();
                    dismissLoadingDialog();
                    break;
                case "get":
                    // 0 means the device has no alarms.
                    if (alarmSchedule.getTotal() != 0) {
                        totalText.setText("总数：" + alarmSchedule.getTotal() + "条");
                        alarms.add(alarmSchedule);
                        alarmAdapter.notifyDataSetChanged();
                        // The loading dialog closes on the alarm whose id is one less than the
                        // total, for example total 3 and id 2.
                        if (alarmSchedule.getTotal() - alarmSchedule.getId() == 1) {
                            dismissLoadingDialog();
                        } else if (alarmSchedule.getTotal() == 0) {
                            dismissLoadingDialog();
                        }
                    } else {
                        ToastUtils.showShortToast(context, "还没添加闹钟");
                        totalText.setText("闹钟为空");
                    }
                    break;
                case "change":
                    break;
                case "delete":
                    // The row view collapses, and the alarm leaves alarms when it has collapsed.
                    collapseView(selectedView, selectedPosition);
                    // The count shown is the total that the device reports after the deletion.
                    totalText.setText("总数：" + alarmSchedule.getTotal() + "条");
                    ToastUtils.showShortToast(context, "已删除");
                    break;
            }
        } else if (alarmSchedule.getAck() == 0) {
            switch (alarmSchedule.getCommand()) {
                case "add":
                    break;
                case "get":
                    break;
                case "change":
                    break;
                case "delete":
                    // On a failed delete the row stays in place, and only the loading dialog
                    // closes and a message is shown.
                    dismissLoadingDialog();
                    ToastUtils.showShortToast(context, "删除失败");
                    break;
            }
        }
    }

    private void collapseView(final View view, final int position) {
        collapseViewWithListener(view, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list binds the row view to another alarm next, so it is shown again at its
                // own height.
                view.setVisibility(View.VISIBLE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // position is the row index taken from the long click, and the alarm at that index
                // is the one removed.
                alarms.remove(position);
                alarmAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 收起列表项
     */
    private void collapseViewWithListener(final View view, final Animation.AnimationListener animationListener) {
        // The row's height as last measured is where the shrink starts.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the row is hidden rather than given height 0.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // The height shrinks linearly: a 120 px row at interpolatedTime 0.25 becomes
                    // 120 - 30 = 90 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the animation changes the view's bounds, so layout
                // follows each frame.
                return true;
            }
        };
        if (animationListener != null) {
            animation.setAnimationListener(animationListener);
        }
        // The collapse takes 500 ms, after which the listener's onAnimationEnd runs.
        animation.setDuration(500);
        view.startAnimation(animation);
    }
}
