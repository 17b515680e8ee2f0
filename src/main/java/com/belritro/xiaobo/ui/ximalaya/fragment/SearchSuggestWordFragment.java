/*
 * Shows live suggestions while the user types. loadSuggestions sends the text to
 * CommonRequest.getSuggestWord and fills two lists, one of matching albums and one of suggested
 * keywords. Choosing an entry hides the keyboard, saves the text to search history through the
 * host activity, puts it in the search box and switches the host to the results fragment. It then
 * clears both lists and broadcasts "key_word" with the text, which SearchAllFragment's receiver
 * turns into a new search. The click listeners are bound in onActivityCreated, once the views
 * exist.
 */
package com.belritro.xiaobo.ui.ximalaya.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;
import com.belritro.xiaobo.ui.ximalaya.adapter.AlbumResultAdapter;
import com.belritro.xiaobo.ui.ximalaya.adapter.QueryResultAdapter;
import com.belritro.xiaobo.util.CommonUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.word.AlbumResult;
import com.ximalaya.ting.android.opensdk.model.word.QueryResult;
import com.ximalaya.ting.android.opensdk.model.word.SuggestWords;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.orhanobut.logger.Logger;

public class SearchSuggestWordFragment extends BaseFragment {
    private ListView albumListView;
    private List<AlbumResult> albumResults;
    private ListView queryListView;
    private List<QueryResult> queryResults;
    private AlbumResultAdapter albumAdapter;
    private QueryResultAdapter queryAdapter;
    /**
     * Set in onAttach by a cast, so the host must be an XimalayaSearchActivity.
     */
    private XimalayaSearchActivity searchActivity;

    private View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ximalaya_search_suggest_word, container, false);
        albumListView = (ListView) view.findViewById(R.id.list_album_result);
        queryListView = (ListView) view.findViewById(R.id.list_query_result);
        return view;
    }

    private void bindItemClicks() {
        // 相关专辑点击事件
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                // Only AlbumResult items act on a tap; anything else from the adapter is ignored.
                if (object instanceof AlbumResult) {
                    // 隐藏键盘
                    CommonUtils.hideKeyboard(searchActivity, view.getWindowToken());
                    AlbumResult albumResult = (AlbumResult) object;
                    // The album title serves as the search keyword everywhere below: history,
                    // search box and broadcast.
                    searchActivity.saveSearchHistory(albumResult.getAlbumTitle());
                    searchActivity.searchEdit.setText(albumResult.getAlbumTitle());
                    searchActivity.searchEdit.setSelection(albumResult.getAlbumTitle().length());
                    searchActivity.showFragment("fragment_search_result");
                    // Clears the suggestions after switching pages, so stale entries are gone the
                    // next time this page is shown.
                    clearResults();
                    // 发送广播,进行搜索
                    Intent intent = new Intent("key_word");
                    intent.putExtra("key_word", albumResult.getAlbumTitle());
                    // Sent through the activity as an ordinary broadcast, which the receiver
                    // registered with an IntentFilter on "key_word" picks up.
                    getActivity().sendBroadcast(intent);
                }
            }
        });

        // 查询关键词点击事件
        queryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                // Same sequence as the album list, but the keyword text is used instead of an
                // album title.
                if (object instanceof QueryResult) {
                    // 隐藏键盘
                    CommonUtils.hideKeyboard(searchActivity, view.getWindowToken());
                    QueryResult queryResult = (QueryResult) object;
                    // 保存搜索历史
                    searchActivity.saveSearchHistory(queryResult.getKeyword());
                    searchActivity.searchEdit.setText(queryResult.getKeyword());
                    searchActivity.searchEdit.setSelection(queryResult.getKeyword().length());
                    searchActivity.showFragment("fragment_search_result");
                    // 清除原有数据
                    clearResults();
                    // 发送广播,进行搜索
                    Intent intent = new Intent("key_word");
                    intent.putExtra("key_word", queryResult.getKeyword());
                    getActivity().sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Empties the lists in place and notifies their adapters; the null checks cover the time
     * before the first response, and each adapter is set together with its list, so it is non-null
     * whenever its list is.
     */
    private void clearResults() {
        if (albumResults != null) {
            albumResults.clear();
            albumAdapter.notifyDataSetChanged();
        }
        if (queryResults != null) {
            queryResults.clear();
            queryAdapter.notifyDataSetChanged();
        }
    }

    public void loadSuggestions(CharSequence s) {
        Map<String, String> suggestMap = new HashMap<>();
        suggestMap.put("q", s.toString());
        // The request is asynchronous; errors are only logged, so the lists keep their current
        // contents.
        CommonRequest.getSuggestWord(suggestMap, new IDataCallBack<SuggestWords>() {
            @Override
            public void onSuccess(SuggestWords suggestWords) {
                handleSuggestWords(suggestWords);
            }

            @Override
            public void onError(int code, String message) {
                Logger.e("code: " + code + "\nmessage:" + message, new Object[0]);
            }
        });
    }

    private void handleSuggestWords(SuggestWords suggestWords) {
        // Clears first, so a list that comes back empty is shown empty rather than stale; for
        // example, 5 old albums followed by a response with 0 albums and 3 keywords leaves the
        // album list empty and the keyword list with 3 items.
        clearResults();

        // A new adapter is made only when the response has items; otherwise the cleared one stays
        // attached.
        if (suggestWords.getAlbumList().size() > 0) {
            albumResults = suggestWords.getAlbumList();
            Logger.d("albumResultList: " + albumResults.size());
            albumAdapter = new AlbumResultAdapter(getActivity(), albumResults);
            albumListView.setAdapter(albumAdapter);
        }

        if (suggestWords.getKeyWordList().size() > 0) {
            queryResults = suggestWords.getKeyWordList();
            Logger.d("queryResultList: " + queryResults.size());
            queryAdapter = new QueryResultAdapter(getActivity(), queryResults);
            queryListView.setAdapter(queryAdapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bound here because onCreateView has already created the list views.
        bindItemClicks();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity provides the search box, history saving and fragment switching used by the
        // click handlers.
        searchActivity = (XimalayaSearchActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
