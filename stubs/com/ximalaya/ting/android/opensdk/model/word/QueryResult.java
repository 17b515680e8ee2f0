// Stand-in for the online-audio content SDK (no server): a keyword suggested for typed text; the typed part is marked <em>...</em>.
package com.ximalaya.ting.android.opensdk.model.word;

public class QueryResult {
    private final String keyword;
    private final String highlightKeyword;

    public QueryResult(String keyword, String highlightKeyword) {
        this.keyword = keyword;
        this.highlightKeyword = highlightKeyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getHighlightKeyword() {
        return highlightKeyword;
    }
}
