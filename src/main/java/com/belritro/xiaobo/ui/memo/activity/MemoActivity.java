/*
 * Shows a list of memos kept on a device and lets the user add memos by hand or by voice.
 * refreshMemos clears the list and sends a "memo get" command through DeviceCommands. Replies
 * arrive one memo per call in onEventMainThread, which adds, removes or replaces entries in
 * memoList, the list that MemoAdapter shows. Voice input runs through checkPermissionAndRecognize
 * and then toggleRecognition. That either drives the in-process SpeechRecognizer, tracked by
 * mState and updated by the RecognitionListener callbacks, or launches a recognition activity
 * whose result comes back through onActivityResult. onResults parses the recognition JSON with
 * CommandParser and, for an alarm result, opens MemoAddActivity with the date and time filled in.
 */
package com.belritro.xiaobo.ui.memo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.baidu.speech.VoiceRecognitionService;
import com.handmark.pulltorefresh.library.SwipeMenuListView.SwipeMenu;
import com.handmark.pulltorefresh.library.SwipeMenuListView.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.SwipeMenuListView.SwipeMenuItem;
import com.handmark.pulltorefresh.library.SwipeMenuListView.SwipeMenuListView;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.AlarmConfig;
import com.belritro.xiaobo.ui.memo.adapter.MemoAdapter;
import com.belritro.xiaobo.util.TimeUtils;
import com.belritro.xiaobo.util.CommandParser;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoActivity extends BaseActivity implements RecognitionListener {
    /**
     * Holds the activity itself, so anonymous listeners below can pass it where a Context is
     * needed; inside them "this" would be the listener object.
     */
    private Context context = this;
    // 识别状态：0 空闲，2 等待就绪，3 就绪，4 说话中，5 说话结束
    private int mState = 0;//初始化按键状态
    private TextView tvhint;
    /**
     * Backing list of the adapter; each change made below is followed by
     * adapter.notifyDataSetChanged so the rows match.
     */
    private List<AlarmConfig> memoList = new ArrayList<>();
    private FloatingActionButton fabRefresh;
    private SwipeMenuListView listView;
    private MemoAdapter adapter;
    /**
     * Counts memos accepted since the last complete batch and is reset to 0 only when it reaches
     * the total that the device reports.
     */
    private int receivedMemoCount = 0;//记录从后台返回备忘数量
    /**
     * Used as a set, with each key and value both being the memo id, so a memo sent twice
     * (onCreate requests the list twice) is added only once.
     */
    private Map<Integer, Integer> loadedMemoIds = new HashMap<>();//记录从后台返回备忘ID
    private SpeechRecognizer speechRecognizer;
    private View btn_add, btn_voice;

    /**
     * Reset to -1 before each in-process start and set to the wall-clock time in milliseconds in
     * onEndOfSpeech.
     */
    private long speechEndTime = -1;//语音识别
    /**
     * Copies the default SharedPreferences into recognizer extras. Several preferences keep only
     * the text before the first comma, so "abc,xyz" becomes "abc". For "sample" and "prop" that
     * text goes through Integer.parseInt, which throws NumberFormatException if it is not an
     * integer.
     */
    public void putRecognizerParams(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // "tips_sound" defaults to true, so the five cue sounds are sent unless the user turned
        // the setting off.
        if (sp.getBoolean("tips_sound", true)) {
            intent.putExtra("sound_start", R.raw.bdspeech_recognition_start);
            intent.putExtra("sound_end", R.raw.bdspeech_speech_end);
            intent.putExtra("sound_success", R.raw.bdspeech_recognition_success);
            intent.putExtra("sound_error", R.raw.bdspeech_recognition_error);
            intent.putExtra("sound_cancel", R.raw.bdspeech_recognition_cancel);
        }

        // 设置识别参数
        if (sp.contains("infile")) {
            // onCreate removes "infile", so this branch runs only if the preference was written
            // again after the activity started.
            String tmp = sp.getString("infile", "").replaceAll(",.*", "").trim();
            intent.putExtra("infile", tmp);
        }
        if (sp.getBoolean("outfile", false)) {
            intent.putExtra("outfile", "sdcard/outfile.pcm");
        }
        if (sp.getBoolean("grammar", false)) {
            intent.putExtra("grammar", "assets:///baidu_speech_grammar.bsg");
        }
        if (sp.contains("sample")) {
            String tmp = sp.getString("sample", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("sample", Integer.parseInt(tmp));
            }
        }
        if (sp.contains("language")) {
            String tmp = sp.getString("language", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("language", tmp);
            }
        }
        // These two extras are sent on every call, whatever the preferences say.
        intent.putExtra("nlu", "enable");

        intent.putExtra("decoder", 0);

        if (sp.contains("vad")) {
            String tmp = sp.getString("vad", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("vad", tmp);
            }
        }

        // Keeps the raw prop text so the language-model path can be chosen after the base path is
        // set.
        String prop = null;
        if (sp.contains("prop")) {
            String tmp = sp.getString("prop", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("prop", Integer.parseInt(tmp));
                prop = tmp;
            }
        }

        //设置离在线的资源文件
        intent.putExtra("asr-base-file-path", "/sdcard/easr/s_1");
        // Only these two prop values add a "lm-res-file-path". Any other value, or no prop, sends
        // only the base file path.
        if(prop != null) {
            int propInt = Integer.parseInt(prop);
            if (propInt == 10060) {
                intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_Navi");
            } else if (propInt == 20000) {
                intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_InputMethod");
            }
        }
        //构建插槽的内容
        intent.putExtra("slot-data", buildSlotData());
    }

    /**
     * Builds a JSON object with five keys, each holding a two-element array of fixed phrases. A
     * JSONException from put leaves the object as filled so far, and that text is still returned.
     */
    private String buildSlotData() {
        JSONObject jsonObject = new JSONObject();

        JSONArray name = new JSONArray().put("张明远").put("赵可欣");
        JSONArray song = new JSONArray().put("七里香").put("发如雪");
        JSONArray artist = new JSONArray().put("周杰伦").put("王立新");
        JSONArray app = new JSONArray().put("手机百度").put("百度地图");
        JSONArray usercommand = new JSONArray().put("关灯").put("开门");
        try {
            jsonObject.put("name",name);
            jsonObject.put("song", song);
            jsonObject.put("artist", artist);
            jsonObject.put("app", app);
            jsonObject.put("usercommand", usercommand);

        } catch (JSONException e) {

        }
        return jsonObject.toString();
    }

    /**
     * With the "api" preference on, the in-process recognizer is used, so setupListeners must
     * already have created it. Otherwise a recognition activity is started with request code 1,
     * and its OK result reaches onResults through onActivityResult.
     */
    private void startRecognition() {
        Intent intent = new Intent();
        putRecognizerParams(intent);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is "", so the "args" extra is always added, as an empty string when the
        // preference is unset.
        String args = sp.getString("args", "");

        if (null != args) {
            intent.putExtra("args", args);
        }
        if(sp.getBoolean("api" ,false)) {
            speechEndTime = -1;
            speechRecognizer.startListening(intent);
        } else{
            intent.setAction("com.baidu.action.RECOGNIZE_SPEECH");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * stopListening ends audio capture but still lets results arrive. That is why
     * toggleRecognition uses it while the user is speaking.
     */
    private void stopRecognition() {
        speechRecognizer.stopListening();
    }

    /**
     * cancel drops any pending result, so mState goes straight back to idle.
     */
    private void cancelRecognition() {
        speechRecognizer.cancel();
        mState = 0;
    }

    /**
     * Called by the recognizer and also from onActivityResult with the result extras; both paths
     * read the "origin_result" JSON string. When that string is null, nothing happens.
     */
    @Override
    public void onResults(Bundle results) {

        mState = 0;
        String json_res = results.getString("origin_result");
        Logger.d("onResults: " + "\n" + json_res);
        if (json_res != null) {
            // A help dialog is shown when the parsed domain is not "alarm" or when the time text
            // is the string "null". Otherwise the add screen opens.
            AlarmConfig memo = CommandParser.parseRecognition(json_res);
            //没有识别出结果时，显示请用户重新提问
            if (!TextUtils.equals(memo.getDomain(),"alarm") || memo.getDomain() == null || memo.getTime().length()<0 || TextUtils.equals(memo.getTime(),"null")) {
                Logger.d(json_res);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage("你说的啥？小播没听清~\n试试讲“提醒我三点钟喝下午茶~~”")
                        .show();
            } else {
                // The whole memo is passed, and its fields are also passed as separate extras for
                // MemoAddActivity.
                Intent intent = new Intent(this, MemoAddActivity.class);
                intent.putExtra("memo", memo);
                intent.putExtra("id", memo.getId()); //key，用来记录备忘编号
                intent.putExtra("event", memo.getEvent());//event事件
                // The parsed time is compared with 3600*24 = 86400, one day in seconds. Above
                // that, one day is taken off and the parsed date is kept. Exactly 86400 becomes
                // 00:00 on tomorrow's date. Below it, the spoken time is passed through unchanged.
                // For example, 88200 would be sent as "00:30".
                long time = TimeUtils.parseHoursMinutes(memo.getTime() + ":00");
                if (time - 3600*24L > 0) {
                    Logger.d("(time - 86400 > 0: "+(time-3600*24L) + "\n(time - 86400 > 0: "+TimeUtils.formatHourMinute(time-3600*24L));
                    intent.putExtra("date", memo.getDate());
                    // formatHourMinute takes epoch ms, so the seconds are added to today's midnight.
                    intent.putExtra("time", TimeUtils.formatHourMinute(TimeUtils.parseDateMillis(TimeUtils.todayDate()) + (time-3600*24L) * 1000));
                } else if(time - 3600*24L == 0) {
                    Logger.d("(time - 86400 == 0: "+time + "\n(time - 86400 == 0: "+TimeUtils.formatHourMinute(time));
                    intent.putExtra("time", "00:00");
                    intent.putExtra("date", TimeUtils.tomorrowDate());
                } else {
                    intent.putExtra("date", memo.getDate());
                    intent.putExtra("time", memo.getTime());
                }
                // The "splitWeek" extra carries getDayMask, not a value with a matching name.
                intent.putExtra("type", memo.getType());
                intent.putExtra("repeat", memo.getRepeat());
                intent.putExtra("splitDate", memo.getSplitDate());
                intent.putExtra("splitWeek", memo.getDayMask());
                startActivity(intent);
            }
        }
    }

    //dp 转 px
    private int pxByDp(int dp) {
        // Converts using the screen density and truncates; at a density of 2.0, pxByDp(90) returns
        // 180.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo);
        titleBar.setTitle("备忘录");
        // commit writes right away, so the next putRecognizerParams call already sees no "infile".
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("infile").commit();
        // The list is requested here and again by refreshMemos below. Replies with a repeated
        // id are dropped in onEventMainThread.
        DeviceCommands.sendCommand("memo", "get");
        // Must run before refreshMemos, which needs tvhint from findViews.
        initAll();
        refreshMemos();
    }

    /**
     * findViews has to come first, because setupAdapter and setupListeners use the views it
     * assigns.
     */
    private void initAll() {
        findViews();
        setupAdapter();
        setupListeners();
    }

    private void findViews() {
        tvhint      = (TextView)    contentView.findViewById(R.id.tv);
        btn_add     =               contentView.findViewById(R.id.button_manually_add);
        btn_voice   =               contentView.findViewById(R.id.button_voice_add);
        listView    = (SwipeMenuListView) contentView.findViewById(R.id.list_memo);
        // Looked up in the activity's whole view tree rather than in contentView.
        fabRefresh  = (FloatingActionButton) findViewById(R.id.fab_btn_memo_refresh);
    }

    /**
     * Every list change below is made to memoList, which is the list this adapter is built over.
     */
    private void setupAdapter() {
        adapter = new MemoAdapter(this, memoList);
        listView.setAdapter(adapter);
        // A manual refresh clears the list and asks the device for it again.
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshMemos();
            }
        });
    }

    private void setupListeners() {
        // create "打开" menu item
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(context);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(201, 201,
                        206)));
                // set item width
                openItem.setWidth(pxByDp(90));
                // set item title
                openItem.setTitle("打开");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);
                // create "删除" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        context);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                        37)));
                deleteItem.setWidth(pxByDp(90));
                deleteItem.setIcon(R.drawable.menu_delete_pressed);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The menu position is used directly as an index into memoList.
                AlarmConfig memo = memoList.get(position);
                switch (index) {
                    case 0:
                        // open
                        Intent intent = new Intent(context, MemoModifyActivity.class);
                        intent.putExtra("memo", memo );
                        startActivityForResult(intent,12);
                        break;
                    case 1:
                        // delete
                        DeviceCommands.sendDeleteMemo(memo.getId());
                        break;
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here the item is taken from the adapter, while the swipe menu reads memoList
                // directly.
                AlarmConfig memo = (AlarmConfig)parent.getAdapter().getItem(position);

                //传送数据到修改Activity

                Intent intent = new Intent(getApplicationContext(), MemoModifyActivity.class);
                intent.putExtra("memo", memo);
                Logger.d("A-type: "+memo.getType() + "\n" + "A-repeat: "+memo.getRepeat());
                startActivityForResult(intent,12);
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // 初始化识别引擎
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this,new ComponentName(this, VoiceRecognitionService.class));
        // This activity is the listener, so the callbacks below receive recognizer events and keep
        // mState up to date.
        speechRecognizer.setRecognitionListener(this);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_add = new Intent();
                intent_add.setClass(MemoActivity.this,MemoAddActivity.class);
                startActivity(intent_add);
            }
        });
        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndRecognize();
            }
        });
    }

    /**
     * 刷新备忘列表
     */
    private void refreshMemos() {
        // The ids and list are cleared before the request, so memos the device sends again are
        // accepted as new.
        loadedMemoIds.clear();
        tvhint.setVisibility(View.VISIBLE);
        memoList.clear();
        DeviceCommands.sendCommand("memo", "get");
        tvhint.setText("正在刷新...");
        //5秒后仍在显示则隐藏提示
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides the hint after 5000 ms if it is still showing, even if not every memo has
                // arrived.
                if (tvhint.getVisibility() == View.VISIBLE)
                    tvhint.setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * 检查录音权限后开始语音识别
     */
    private void checkPermissionAndRecognize() {
        // On API 22 and lower the permission is granted at install, so recognition starts without
        // a runtime check.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){
            toggleRecognition();
        } else {
            //版本在6.0以上，检查录音权限
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the one handlePermissionResult checks. The result arrives
                // later in onRequestPermissionsResult, not here.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},1);
            } else {
                toggleRecognition();//开始录音
            }
        }
    }
    /**
     * 根据当前状态切换语音识别
     */
    private void toggleRecognition() {
        // With "api" on, each button press toggles the in-process recognizer. Idle starts it;
        // waiting, ready or ended cancels it; speaking stops it so results can still arrive. Any
        // other state is ignored. With "api" off, the recognizer activity is launched every time
        // and mState is left alone.
        //用户手动设置
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("api" ,false)){
            switch (mState) {
                case 0:
                    startRecognition();
                    mState = 2;
                    break;
                case 2:
                    cancelRecognition();
                    mState = 0;
                    break;
                case 3:
                    cancelRecognition();
                    mState = 0;
                    break;
                case 4:
                    stopRecognition();
                    mState = 5;
                    break;
                case 5:
                    cancelRecognition();
                    mState = 0;
                    break;
            }
        }else{
            startRecognition();
        }
    }

    /**
     * The recognizer is ready, so a button press now cancels instead of starting again.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
        mState = 3;
    }

    @Override
    public void onBeginningOfSpeech() {
        // Speech has started, so a button press now stops capture and keeps the result.
        mState = 4;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        // Marks the end of speech. A button press in state 5 cancels the pending result.
        speechEndTime = System.currentTimeMillis();
        mState = 5;
    }

    /**
     * Any error returns to idle, so the next press starts a fresh session. Each case appends a
     * reason and then ":" plus the code; for ERROR_NETWORK (2) the text ends up "网络问题:2".
     * ERROR_NO_MATCH is the one case that is not logged.
     */
    @Override
    public void onError(int error) {
        mState = 0;
        StringBuilder sb = new StringBuilder();
        Logger.e("onError: " + error);
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                sb.append("音频问题");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:

                sb.append("没有语音输入");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                sb.append("其它客户端错误");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append("权限不足");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                sb.append("网络问题");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                sb.append("没有匹配的识别结果");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sb.append("引擎忙");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
            case SpeechRecognizer.ERROR_SERVER:
                sb.append("服务端错误");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append("连接超时");
                Logger.e("onError: " + error + "\n" + "append" + sb);
                break;
        }
        sb.append(":" + error);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        // Only event types 11 and 12 are read, into locals; other types fall through.
        switch (eventType) {
            case 11:
                String reasonStr = "" + params.get("reason");
                break;
            case 12:
                int type = params.getInt("engine_type");
                break;
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Reads the n-best list of partial texts under RESULTS_RECOGNITION.
        ArrayList<String> nbest = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (nbest.size() > 0) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer created in setupListeners, since it stays bound to the service
        // until destroyed.
        loadedMemoIds.clear();
        speechRecognizer.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Only requestCode 1 is handled, which matches the request in checkPermissionAndRecognize.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == 1){
            // Only RECORD_AUDIO was requested, so the first result is the one to check. On grant
            // the check runs again and now reaches toggleRecognition.
            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                checkPermissionAndRecognize();
            }else{
                // The dialog cannot be cancelled, so the user must choose. "允许" runs the check
                // again, which asks for the permission again, and "拒绝" just closes it.
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setMessage("\t\t由于您拒绝应用使用麦克风权限，语音备忘功能将不可使用。" +
                                "如果您想继续使用“语音备忘”功能，请点击“允许”按钮也可以在手机“系统设置-应用”中找到“" + getResources().getString(R.string.app_name) + "”打开权限的“麦克风”开关。" +
                                "不想使用点击“拒绝”。")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkPermissionAndRecognize();
                            }
                        })
                        .setNegativeButton("拒绝",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * 接收备忘事件
     *
     * @param memo
     */
    public void onEventMainThread(AlarmConfig memo) {
        // Memo events from the device arrive here. Only those with ack 1 are handled, and
        // the command picks the action. For "get", each event carries one memo, with the total
        // count and the memo id.
        if (memo.getAck() == 1) {
            switch (memo.getCommand()) {
                case "get":
                    // A total of 0 means the device holds no memos, so the hint is hidden and a
                    // toast says the list is empty.
                    if (memo.getTotal() == 0) {
                        tvhint.setVisibility(View.GONE);
                        ToastUtils.showShortToast(context,"还没有添加备忘哦！");

                    } else {
                        final int sum = memo.getTotal();
                        final int id = memo.getId();
                        // A memo is accepted only if its id has not been seen yet and the list
                        // does not already exceed the total, which drops duplicate replies.
                        if (memoList.size() <= sum && !loadedMemoIds.containsKey(memo.getId())) {
                            memoList.add(memo);
                            receivedMemoCount++;
                            adapter.notifyDataSetChanged();
                            loadedMemoIds.put(id, id);
                        }
                        // For example, with a total of 3 and three distinct ids, the counter goes
                        // 1, 2, 3; the hint is then hidden and the counter returns to 0 for the
                        // next batch.
                        if (receivedMemoCount == sum) {
                            tvhint.setVisibility(View.GONE);
                            receivedMemoCount = 0;
                        }
                    }
                    break;
                case "add":
                    // After an add is acknowledged, the whole list is fetched again instead of
                    // inserting the one memo.
                    refreshMemos();
                    break;
                case "delete":
                    // indexOf finds the entry through AlarmConfig equality with the memo in the
                    // reply. If there is no match, only the toast appears.
                    int deletedIndex = memoList.indexOf(memo);
                    if (deletedIndex >= 0 && deletedIndex <= memoList.size()) {
                        memoList.remove(deletedIndex);
                        loadedMemoIds.remove(memo.getId());
                        adapter.notifyDataSetChanged();
                    }
                    adapter.notifyDataSetChanged();
                    ToastUtils.showShortToast(context,"已删除");
                    break;
                case "change":
                    // Replaces the matching entry in place with the changed memo from the device.
                    int changedIndex = memoList.indexOf(memo);
                    if (changedIndex >= 0 && changedIndex <= memoList.size()) {
                        memoList.set(changedIndex, memo);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 12 comes from MemoModifyActivity with the edited memo. Any other OK result, such as
        // the recognition activity's code 1, goes to onResults with the result extras.
        if(resultCode == RESULT_OK && (requestCode ==12)){
            AlarmConfig memo = (AlarmConfig)data.getSerializableExtra("memo");
            // The returned memo is matched against the list by equality and replaces that entry
            // when it is found.
            int position = memoList.indexOf(memo);
            if(position >=0 && position <=memoList.size()){
                memoList.set(position,memo);
                adapter.notifyDataSetChanged();
            }
        } else if (resultCode == RESULT_OK) {
                onResults(data.getExtras());
        }

    }
}
