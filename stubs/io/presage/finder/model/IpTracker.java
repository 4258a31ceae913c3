// Stand-in for the Presage SDK class io.presage.finder.model.IpTracker: the connection type seen
// at a time.
package io.presage.finder.model;

import java.io.Serializable;

public class IpTracker implements Serializable {

    private String connectionType;
    private long timestamp;

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
