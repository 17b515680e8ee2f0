// Stand-in for the online-audio content SDK (no server): one category of the catalog.
package com.ximalaya.ting.android.opensdk.model.category;

public class Category {
    private final long id;
    private final String categoryName;
    private final String coverUrl;

    public Category(long id, String categoryName, String coverUrl) {
        this.id = id;
        this.categoryName = categoryName;
        this.coverUrl = coverUrl;
    }

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCoverUrlSmall() {
        return coverUrl;
    }
}
