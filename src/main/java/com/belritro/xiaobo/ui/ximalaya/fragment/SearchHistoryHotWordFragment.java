/*
 * Shows the search start page, with a tag group of past searches and a tag group of hot words. The
 * past searches are read from the "search_history" preference as one string, which
 * CommonUtils.splitCsv turns into tags, and they are reloaded on every "history_change" broadcast.
 * The hot words are requested through CommonRequest, asking for twenty, and are joined with commas
 * before going through the same split. Tapping any tag copies its text into the host activity's
 * search box with the cursor at the end, and the clear button removes the stored history and hides
 * the clear row.
 */
package com.belritro.xiaobo.ui.ximalaya.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.word.HotWord;
import com.ximalaya.ting.android.opensdk.model.word.HotWordList;

import java.util.HashMap;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

import com.orhanobut.logger.Logger;

public class SearchHistoryHotWordFragment extends BaseFragment {
    private View clearHistoryLayout;
    private Button emptyHistoryButton;
    private TagGroup searchHistoryTags;
    private TagGroup hotWordTags;
    private XimalayaSearchActivity searchActivity;
    // 订阅历史数据更新广播接收者
    private BroadcastReceiver historyChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // New history exists, so the clear row is shown again before the tags are reloaded.
            if (TextUtils.equals(intent.getAction(), "history_change")) {
                clearHistoryLayout.setVisibility(View.VISIBLE);
                refreshSearchHistory();
            }
        }
    };

    private View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ximalaya_search_history_hotword, container, false);
        clearHistoryLayout = view.findViewById(R.id.layout_clear_history);
        emptyHistoryButton = (Button) view.findViewById(R.id.btn_empty_history);
        searchHistoryTags = (TagGroup) view.findViewById(R.id.tag_search_history);
        hotWordTags = (TagGroup) view.findViewById(R.id.tag_hot_search);

        // Falls back to an empty string when no history has been saved yet.
        String history = (String) PreferenceStore.getPreference("search_history", "");
        searchHistoryTags.setTags(CommonUtils.splitCsv(history));

        String tagString = (String) PreferenceStore.getPreference("search_history", "");
        // With no stored history there is nothing to clear, so the clear row starts hidden.
        if (TextUtils.isEmpty(tagString) || tagString.length() <= 0) {
            clearHistoryLayout.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Called from onActivityCreated, after onCreateView has found the button and tag groups.
     */
    private void bindListeners() {
        emptyHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the row first, then removes the stored history.
                clearHistoryLayout.setVisibility(View.GONE);
                clearSearchHistory();
            }
        });
        searchHistoryTags.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                searchActivity.searchEdit.setText(tag);
                // Moving the selection to the tag's length puts the cursor after its last
                // character.
                searchActivity.searchEdit.setSelection(tag.length());
            }
        });
        hotWordTags.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                searchActivity.searchEdit.setText(tag);
                searchActivity.searchEdit.setSelection(tag.length());
            }
        });
    }

    /**
     * 清除搜索历史
     */
    private void clearSearchHistory() {
        // Removes the key, so later reads fall back to the empty default.
        PreferenceStore.removePreference("search_history");
    }

    private void loadHotWords() {
        Map<String, String> hotWordMap = new HashMap<>();
        // 期望返回热门关键词条数
        hotWordMap.put("top", "20");
        // The request is asynchronous; on error it only logs, so the hot-word tags keep what they
        // showed before.
        CommonRequest.getHotWords(hotWordMap, new IDataCallBack<HotWordList>() {
            @Override
            public void onSuccess(HotWordList hotWordList) {
                handleHotWords(hotWordList);
            }

            @Override
            public void onError(int code, String message) {
                Logger.e("toLoadHotWords\ncode: " + code + "\nmessage: " + message, new Object[0]);
            }
        });
    }

    /**
     * Joins the hot words into one comma-separated string; for example, the words a, b and c
     * become "a,b,c", and an empty list gives "".
     */
    private void handleHotWords(HotWordList hotWordList) {
        StringBuffer sb = new StringBuffer();
        int length = hotWordList.getHotWordList().size();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                HotWord hotWord = hotWordList.getHotWordList().get(i);

                // Only the first word is added without a comma, so separators appear only between
                // words.
                if (sb.length() <= 0) {
                    sb.append(hotWord.getSearchword());
                } else {
                    sb.append(",").append(hotWord.getSearchword());
                }
            }
        }
        hotWordTags.setTags(CommonUtils.splitCsv(sb.toString()));
    }

    private void refreshSearchHistory() {
        String history = (String) PreferenceStore.getPreference("search_history", "");
        searchHistoryTags.setTags(CommonUtils.splitCsv(history));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are bound before the hot words load, and both run after the views exist.
        bindListeners();
        loadHotWords();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        searchActivity = (XimalayaSearchActivity) context;
        // 注册广播
        IntentFilter filter = new IntentFilter("history_change");
        // Registered on the activity and paired with the unregister in onDestroy.
        searchActivity.registerReceiver(historyChangeReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        searchActivity.unregisterReceiver(historyChangeReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
