/*
 * Holds one directory node. The container constructor leaves item and file path null, and the item
 * constructor leaves the container null, so callers tell the two kinds apart by which getter
 * returns non-null.
 */
package com.belritro.xiaobo.ui.music.dlna;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * A node of the local content directory: a container, or an item with the path of its file.
 */
public class DlnaContentItem {

    private final String id;
    private Container container;
    private Item item;
    /**
     * The file server reads this path to find an item's bytes. It is null for containers, so their
     * ids get a 404.
     */
    private String filePath;

    public DlnaContentItem(String id, Container container) {
        this.id = id;
        this.container = container;
    }

    public DlnaContentItem(String id, Item item, String filePath) {
        this.id = id;
        this.item = item;
        this.filePath = filePath;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getFilePath() {
        return filePath;
    }
}
