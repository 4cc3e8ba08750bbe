/*
 * Carries the settings for a speed test in a native record: provider, stream count, duration,
 * protocol, the system-DNS flag, server country and city, request ID and an embedded
 * ToolboxSpeedServer. Values are set and read through native accessors keyed by a Seq-tracked
 * refnum. Streams here is a long, whereas the SpeedTestSession constructor takes its stream count
 * as an int. equals, hashCode and toString cover all nine values and hand the embedded server to
 * ToolboxSpeedServer's own versions.
 */
package libcore;

import go.Seq;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class ToolboxSpeedTestParams implements Seq.Proxy {
    static { Libcore.touch(); }

    // Handle registered with Seq. It is final, so one wrapper always stands for one record.
    private final int refnum;

    // Raises the Seq reference count and only then returns the handle.
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    // Adopts an existing record's refnum without allocating, then tracks it.
    public ToolboxSpeedTestParams(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    // Builds a new native record via __New and registers this wrapper under its refnum.
    public ToolboxSpeedTestParams() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getProvider();
    public final native void setProvider(String v);
    public final native long getStreams();
    public final native void setStreams(long v);
    public final native long getDuration();
    public final native void setDuration(long v);
    public final native String getProtocol();
    public final native void setProtocol(String v);
    public final native boolean getUseSystemDns();
    public final native void setUseSystemDns(boolean v);
    public final native String getServerCountry();
    public final native void setServerCountry(String v);
    public final native String getServerCity();
    public final native void setServerCity(String v);
    public final native String getRequestID();
    public final native void setRequestID(String v);
    // Getter and setter pass a ToolboxSpeedServer wrapper across the native boundary. Comparisons
    // on the result rely on ToolboxSpeedServer.equals, not on identity.
    public final native ToolboxSpeedServer getServer();
    public final native void setServer(ToolboxSpeedServer v);

    // Checks the nine values in declaration order, returning false at the first difference. The
    // refnum is ignored, so two parameter sets with the same contents are equal.
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ToolboxSpeedTestParams)) {
            return false;
        }
        ToolboxSpeedTestParams that = (ToolboxSpeedTestParams)o;
        String p0 = getProvider();
        String p1 = that.getProvider();
        // String values treat two nulls as a match and a single null as a mismatch.
        if (p0 == null) {
        if (p1 != null)
            return false;
        } else if (!p0.equals(p1)) {
            return false;
        }
        // Streams and duration are longs compared by value. For example, 4 streams against 8
        // returns false at once.
        long p2 = getStreams();
        long p3 = that.getStreams();
        if (p2 != p3) {
            return false;
        }
        long p4 = getDuration();
        long p5 = that.getDuration();
        if (p4 != p5) {
            return false;
        }
        String p6 = getProtocol();
        String p7 = that.getProtocol();
        if (p6 == null) {
        if (p7 != null)
            return false;
        } else if (!p6.equals(p7)) {
            return false;
        }
        boolean p8 = getUseSystemDns();
        boolean p9 = that.getUseSystemDns();
        if (p8 != p9) {
            return false;
        }
        String p10 = getServerCountry();
        String p11 = that.getServerCountry();
        if (p10 == null) {
        if (p11 != null)
            return false;
        } else if (!p10.equals(p11)) {
            return false;
        }
        String p12 = getServerCity();
        String p13 = that.getServerCity();
        if (p12 == null) {
        if (p13 != null)
            return false;
        } else if (!p12.equals(p13)) {
            return false;
        }
        String p14 = getRequestID();
        String p15 = that.getRequestID();
        if (p14 == null) {
        if (p15 != null)
            return false;
        } else if (!p14.equals(p15)) {
            return false;
        }
        ToolboxSpeedServer p16 = getServer();
        ToolboxSpeedServer p17 = that.getServer();
        // The embedded server is compared null-safely. When both are present the decision passes
        // to ToolboxSpeedServer.equals, which compares its seven strings.
        if (p16 == null) {
        if (p17 != null)
            return false;
        } else if (!p16.equals(p17)) {
            return false;
        }
        return true;
    }

    // Hashes the nine values in equals order. The server contributes its own content-based
    // hashCode, or 0 when getServer returns null, so changing any server field also changes this
    // hash.
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{getProvider(), getStreams(), getDuration(), getProtocol(), getUseSystemDns(), getServerCountry(), getServerCity(), getRequestID(), getServer()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ToolboxSpeedTestParams").append("{");
        b.append("Provider:").append(getProvider()).append(",");
        b.append("Streams:").append(getStreams()).append(",");
        b.append("Duration:").append(getDuration()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("UseSystemDns:").append(getUseSystemDns()).append(",");
        b.append("ServerCountry:").append(getServerCountry()).append(",");
        b.append("ServerCity:").append(getServerCity()).append(",");
        b.append("RequestID:").append(getRequestID()).append(",");
        // Appends the nested server's toString, so the output holds ToolboxSpeedServer{...} inside
        // this record's braces, or null when no server is set.
        b.append("Server:").append(getServer()).append(",");
        return b.append("}").toString();
    }
}
