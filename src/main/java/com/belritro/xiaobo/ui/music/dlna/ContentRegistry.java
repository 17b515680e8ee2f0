/*
 * Keeps a static map from node id to DlnaContentItem, seeded with the root container under id "0".
 * Nodes are added and looked up by id, and a later addNode with the same id replaces the earlier
 * node.
 */
package com.belritro.xiaobo.ui.music.dlna;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local content directory, by node id, for the whole process. The file server looks the
 * requested ids up here from its own threads.
 */
public class ContentRegistry {

    private static final DlnaContentItem rootNode = new DlnaContentItem("0",
            new Container("0", "-1", "Root", "GNaP MediaServer", new DIDLObject.Class("object.container"), 0));
    /**
     * A ConcurrentHashMap, so puts from the app and gets from the file server's client threads
     * need no extra locking. It rejects null keys and null values.
     */
    private static final Map<String, DlnaContentItem> nodes = new ConcurrentHashMap<>();

    static {
        nodes.put("0", rootNode);
    }

    public static DlnaContentItem getRootNode() {
        return rootNode;
    }

    public static void addNode(String id, DlnaContentItem node) {
        nodes.put(id, node);
    }

    /**
     * The node of the given id, or null when none is published under it.
     */
    public static DlnaContentItem getNode(String id) {
        return nodes.get(id);
    }
}
