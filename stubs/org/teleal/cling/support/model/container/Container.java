// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A container of other containers and items. Its child count is a plain value that the owner
 * keeps; adding a child doesn't change it.
 */
public class Container extends DIDLObject {

    private Integer childCount;
    private final List<Container> containers = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public Container(String id, String parentID, String title, String creator, DIDLObject.Class clazz,
                     Integer childCount) {
        super(id, parentID, title, creator, clazz);
        this.childCount = childCount;
    }

    public Integer getChildCount() {
        return childCount;
    }

    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    public void addContainer(Container container) {
        containers.add(container);
    }

    public void addItem(Item item) {
        items.add(item);
    }
}
