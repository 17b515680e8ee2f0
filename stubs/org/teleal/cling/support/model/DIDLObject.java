// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.support.model;

import java.util.Arrays;
import java.util.List;

/**
 * An object of a content directory (a container or an item), as plain data.
 */
public abstract class DIDLObject {

    private String id;
    private String parentID;
    private String title;
    private String creator;
    private boolean restricted;
    private WriteStatus writeStatus;
    private Class clazz;
    private List<Res> resources;

    protected DIDLObject(String id, String parentID, String title, String creator, Class clazz, Res... resources) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.clazz = clazz;
        this.resources = Arrays.asList(resources);
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public void setWriteStatus(WriteStatus writeStatus) {
        this.writeStatus = writeStatus;
    }

    /**
     * The first resource, or null when there is none.
     */
    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }

    /**
     * The UPnP class of an object, such as "object.container".
     */
    public static class Class {

        private final String value;

        public Class(String value) {
            this.value = value;
        }
    }
}
