// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

/**
 * A resource of a content object: where its bytes are, their MIME type, size and duration.
 */
public class Res {

    private final MimeType mimeType;
    private final Long size;
    private final String value;
    private String duration;

    public Res(MimeType mimeType, Long size, String uri) {
        this.mimeType = mimeType;
        this.size = size;
        this.value = uri;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
