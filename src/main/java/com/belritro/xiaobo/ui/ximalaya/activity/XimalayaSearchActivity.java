/*
 * Drives the search screen by switching among three fragment containers: history and hot words
 * while the box is empty, suggestions while typing, and results after a search. A text watcher
 * picks the visible container and the cancel button's label from the current input. Pressing the
 * button with text saves the keyword to a history of at most six entries in preferences,
 * broadcasts it and shows the results. The back key steps from suggestions or results back to the
 * history view and closes the screen from there. finish() is overridden to do nothing, so closing
 * goes through super.finish().
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.ui.ximalaya.fragment.SearchHistoryHotWordFragment;
import com.belritro.xiaobo.ui.ximalaya.fragment.SearchResultFragment;
import com.belritro.xiaobo.ui.ximalaya.fragment.SearchSuggestWordFragment;

import java.util.Arrays;

/**
 * 搜索
 */
public class XimalayaSearchActivity extends FragmentActivity {

    public EditText searchEdit;
    private ImageView clearButton;
    private Button cancelButton;

    private View historyHotContainer;
    private View suggestWordContainer;
    private View searchResultContainer;

    /**
     * Assigned in initFragments, so they are null until then.
     */
    public SearchHistoryHotWordFragment historyHotWordFragment;
    public SearchSuggestWordFragment suggestWordFragment;
    public SearchResultFragment searchResultFragment;

    private Context context = XimalayaSearchActivity.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 状态栏透明
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.ximalaya_search);
        // Views and fragments are bound only after setContentView, since both are looked up in
        // that layout.
        initViews();

    }

    /**
     * Created with the activity but registered in bindViews; it uses cancelButton, clearButton and
     * suggestWordFragment, so it must not fire before initFragments has run.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty input returns to history and hot words, labels the button 取消 so a press closes
            // the screen, and hides the clear icon.
            if (s.length() == 0) {
                showFragment("fragment_history_hot_word");
                cancelButton.setText("取消");
                clearButton.setVisibility(View.GONE);
            } else {
                cancelButton.setText("搜索");
                // Suggestions are requested for the full current text on every change, after their
                // container is made visible.
                showFragment("fragment_suggest_word");
                suggestWordFragment.loadSuggestions(searchEdit.getText().toString());
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private void initViews() {
        bindViews();
        initFragments();
    }

    // 关闭自己
    private void closeActivity(int closeReason) {
        // finish() is overridden below with an empty body, so closing needs super.finish().
        super.finish();
    }

    private void bindViews() {
        searchEdit = (EditText) findViewById(R.id.edit_search);
        clearButton = (ImageView) findViewById(R.id.img_delete_text);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        searchEdit.addTextChangedListener(textWatcher); // 输入实时检测
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which switches back to the history view and
                // hides this icon.
                searchEdit.setText("");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button searches or closes depending on whether there is text, matching
                // the label the watcher set.
                if (searchEdit.getText().length() > 0) {
                    CommonUtils.hideKeyboard(context, v.getWindowToken());
                    // With text: hide the keyboard, store the keyword, send a broadcast whose
                    // action and extra are both key_word, then show the results container.
                    saveSearchHistory(searchEdit.getText().toString());
                    Intent intent = new Intent("key_word");
                    intent.putExtra("key_word", searchEdit.getText().toString());
                    sendBroadcast(intent);
                    showFragment("fragment_search_result");
                } else {
                    closeActivity(1);
                }
            }
        });
    }

    private void initFragments() {
        historyHotContainer = findViewById(R.id.history_hot_fragment);
        suggestWordContainer = findViewById(R.id.suggest_word_fragment);
        searchResultContainer = findViewById(R.id.search_result_fragment);
        FragmentManager fm = getSupportFragmentManager();
        // Each fragment is found by its container's id; a mismatched id gives null and a
        // mismatched type throws ClassCastException.
        historyHotWordFragment = (SearchHistoryHotWordFragment) fm.findFragmentById(R.id.history_hot_fragment);
        suggestWordFragment = (SearchSuggestWordFragment) fm.findFragmentById(R.id.suggest_word_fragment);
        searchResultFragment = (SearchResultFragment) fm.findFragmentById(R.id.search_result_fragment);


        // Starts on the history and hot-word view, the same state an empty search box maps to.
        showFragment("fragment_history_hot_word");
    }

    public void showFragment(String tag) {
        // Exactly one container is visible after each known tag; an unknown tag changes nothing.
        switch (tag) {
            case "fragment_history_hot_word":
                historyHotContainer.setVisibility(View.VISIBLE);
                suggestWordContainer.setVisibility(View.GONE);
                searchResultContainer.setVisibility(View.GONE);
                break;
            case "fragment_suggest_word":
                historyHotContainer.setVisibility(View.GONE);
                suggestWordContainer.setVisibility(View.VISIBLE);
                searchResultContainer.setVisibility(View.GONE);
                break;
            case "fragment_search_result":
                historyHotContainer.setVisibility(View.GONE);
                suggestWordContainer.setVisibility(View.GONE);
                searchResultContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    //保存最新的搜索记录
    public void saveSearchHistory(final String keyword) {
        StringBuffer keywords = new StringBuffer();
        // History is one comma-separated string with the newest keyword first.
        String history = (String) PreferenceStore.getPreference("search_history", "");

        // With no saved history, the keyword becomes the whole list, with no comma.
        if (history != null && history.length() <= 0) {
            keywords.append(keyword);
            PreferenceStore.putPreference("search_history", keywords);
            sendBroadcast(new Intent("history_change"));
        } else {
            // The duplicate check compares whole entries, so a keyword already stored is not
            // saved or broadcast again; one only contained in an entry, as 三 in 三国, is saved.
            if (!Arrays.asList(CommonUtils.splitCsv(history)).contains(keyword)) {
                // The new keyword goes in front of the old list, so entries run from newest to
                // oldest.
                keywords.append(keyword).append(",");
                keywords.append(history);
                String[] histories = keywords.toString().split(",");
                // 最多保留 6 条记录，超出时去掉最旧的一条
                if (histories.length > 6) {
                    // For example, stored a,b,c,d,e,f plus new g gives g,a,b,c,d,e,f, seven
                    // entries; cutting from the last comma drops f and leaves six. One removal is
                    // enough while the stored list holds at most six.
                    keywords = keywords.replace(keywords.lastIndexOf(","), keywords.length(), "");
                }
                PreferenceStore.putPreference("search_history", keywords.toString());
                sendBroadcast(new Intent("history_change"));
            }
        }
    }

    @Override
    public void finish() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // From the history view, back closes the screen; from suggestions or results it only
            // returns to the history view.
            if (historyHotContainer.getVisibility() == View.VISIBLE) {
                super.finish();
            } else if (suggestWordContainer.getVisibility() == View.VISIBLE) {
                historyHotContainer.setVisibility(View.VISIBLE);
                suggestWordContainer.setVisibility(View.GONE);
                searchResultContainer.setVisibility(View.GONE);
            } else if (searchResultContainer.getVisibility() == View.VISIBLE) {
                historyHotContainer.setVisibility(View.VISIBLE);
                suggestWordContainer.setVisibility(View.GONE);
                searchResultContainer.setVisibility(View.GONE);
            }
        }
        // The key event still goes to the superclass after the view change.
        return super.onKeyDown(keyCode, event);
    }
}
