// Stand-in for the online-audio content SDK (no server): a tag of a category.
package com.ximalaya.ting.android.opensdk.model.tag;

public class Tag {
    private final String tagName;
    private final String kind;

    public Tag(String tagName, String kind) {
        this.tagName = tagName;
        this.kind = kind;
    }

    public String getTagName() {
        return tagName;
    }

    public String getKind() {
        return kind;
    }
}
