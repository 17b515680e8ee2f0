/*
 * Collects free-text feedback, checks its length and posts it to the server together with device
 * details. The submit button's click handler accepts text of at least 20 characters;
 * submitFeedback then builds a request through FeedbackApi and queues it with RequestManager. The
 * success and error callbacks post a message code to handler. The handler shows the matching toast
 * on the main thread and closes the screen after a successful reply. A TextWatcher keeps a
 * countdown toward the 400-character limit beside the input.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;
import com.belritro.xiaobo.model.ContentInfo;
import com.belritro.xiaobo.net.api.FeedbackApi;
import com.belritro.xiaobo.net.error.ToastErrorListener;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.RequestManager;
import com.belritro.xiaobo.util.ToastUtils;

public class FeedBackActivity extends BaseNoUpdateActivity {
    private EditText contentEdit;
    private Button submitButton;
    private TextView numberText;

    private Context context = this;
    /**
     * Message codes: 1001 means the server accepted the feedback and closes the screen, 1002 means
     * the request failed, and 1000 means the server replied with a false result; other codes are
     * ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    ToastUtils.showShortToast(context, "感谢您的反馈，我们将会努力改进！");
                    finish();
                    break;
                case 1002:
                    ToastUtils.showShortToast(context, "反馈失败，请检查网络情况！");
                    break;
                case 1000:
                    ToastUtils.showShortToast(context, "服务器异常！");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        titleBar.setTitle("意见反馈");
        initAll();
    }

    @Override
    protected void onDestroy() {
        // Asks RequestManager to cancel the requests tied to this activity before the base
        // teardown.
        RequestManager.cancelAll(this);
        super.onDestroy();
    }

    private void initAll() {
        findViews();
        addTextWatcher();
        setupListeners();
    }

    private void findViews() {
        contentEdit = (EditText) findViewById(R.id.ed_feedback_content);
        submitButton = (Button) findViewById(R.id.btn_submit);
        numberText = (TextView) findViewById(R.id.edit_number);
    }

    private void addTextWatcher() {
        contentEdit.addTextChangedListener(textWatcher);
    }

    private void setupListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length checks run in order: 20 or more submits, 0 shows the empty-content toast,
                // and 1 to 19 shows the too-short toast; for example, 19 characters reaches the
                // last branch.
                if (contentEdit.getText().length() >= 20) {
                    submitFeedback();
                } else if (contentEdit.getText().length() == 0) {
                    ToastUtils.showShortToast(context, "反馈内容不能为空哦！");
                } else if (contentEdit.getText().length() < 20) {
                    ToastUtils.showShortToast(context, "反馈内容不能少于20个字哦！");
                }
            }
        });
    }

    private void submitFeedback() {
        // Device identifiers come from values cached in PreferenceStore, falling back to an empty
        // string or 0 when nothing is stored; the casts assume the stored types are String and
        // Integer.
        String mac = (String) PreferenceStore.getPreference("device_mac", "");
        String imei = (String) PreferenceStore.getPreference("device_imei", "");
        String model = android.os.Build.MODEL;
        String androidSDK_INT = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String app_id = CommonUtils.getVersionName();
        int rom_version = (Integer) PreferenceStore.getPreference("device_version", 0);
        // 创建网络请求对象并加入请求队列
        RequestManager.addRequest(FeedbackApi.createFeedback(contentEdit.getText().toString(), "", "", "", model, androidSDK_INT, app_id, rom_version, mac, imei,
                new Response.Listener<ContentInfo>() {
                    @Override
                    public void onResponse(ContentInfo info) {
                        // A reply whose result is false still counts as an answer and is
                        // reported as a server error (1000), not a network error.
                        if (info.getResult()) {
                            handler.sendMessage(handler.obtainMessage(1001));
                        } else {
                            handler.sendMessage(handler.obtainMessage(1000));
                        }
                    }
                }, new ToastErrorListener(this) {
                    @Override
                    public void showError(int errorCode, String message) {
                        // The failure code is posted before the base listener runs, so the
                        // feedback-failed toast and ToastErrorListener's own handling both follow.
                        handler.sendMessage(handler.obtainMessage(1002));
                        super.showError(errorCode, message);
                    }
                }));
    }

    TextWatcher textWatcher = new TextWatcher() {

        private CharSequence previousText;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The remaining count is 400 minus the current length; for example, 385 characters
            // show 15 in grey, and only exactly 0 turns the counter red.
            int len = 400 - contentEdit.getText().length();// 还剩xx个字
            if (len != 0) {
                numberText.setTextColor(Color.rgb(116, 116, 116));
                numberText.setText(String.valueOf(len));
            } else {
                numberText.setText(String.valueOf(len));
                numberText.setTextColor(Color.RED);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the text seen before the edit so afterTextChanged can check it against the 400
            // limit.
            previousText = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            /** 得到光标开始和结束位置 */
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            // When the checked text is over 400 characters, deletes from one character before the
            // selection start through the selection end. With no selection, that is the character
            // just before the cursor. The text is then written back and the cursor is restored to
            // the saved start.
            if (previousText.length() > 400) {
                s.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionStart;
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    };
}
