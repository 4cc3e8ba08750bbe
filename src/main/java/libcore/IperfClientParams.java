/*
 * Holds iperf client settings whose fields live on the Go side, with this Java object keeping only
 * an integer reference number to them. Every getter and setter crosses into native code, so
 * nothing is cached in Java and a change made from either side is seen at once by the other. An
 * instance either wraps an existing reference or allocates a new Go value through __New, and both
 * paths register the proxy with Seq. equals, hashCode and toString read all seven fields live, so
 * their results follow the current native state and can change between calls.
 */
package libcore;

import go.Seq;

public final class IperfClientParams implements Seq.Proxy {
    static {
        // Runs Libcore.touch once when the class loads, before any constructor or native method of
        // this class can be used.
        Libcore.touch();
    }

    private final int refnum;

    /**
     * Wraps a reference the native side already holds, such as one returned from a Go call, and
     * registers this proxy for it with Seq.trackGoRef.
     */
    public IperfClientParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof IperfClientParams)) {
            return false;
        }
        IperfClientParams that = (IperfClientParams)o;
        // Strings are compared null-safely: two nulls match, while a null paired with any non-null
        // value is unequal.
        String thisHost = this.getHost();
        String thatHost = that.getHost();
        if (thisHost == null) {
            if (thatHost != null)
                return false;
        } else if (!thisHost.equals(thatHost))
            return false;
        if (this.getPort() != that.getPort())
            return false;
        String thisProtocol = this.getProtocol();
        String thatProtocol = that.getProtocol();
        if (thisProtocol == null) {
            if (thatProtocol != null)
                return false;
        } else if (!thisProtocol.equals(thatProtocol))
            return false;
        String thisDirection = this.getDirection();
        String thatDirection = that.getDirection();
        if (thisDirection == null) {
            if (thatDirection != null)
                return false;
        } else if (!thisDirection.equals(thatDirection))
            return false;
        if (this.getParallel() != that.getParallel())
            return false;
        if (this.getDuration() != that.getDuration())
            return false;
        // Bandwidth is a double compared with !=, so a NaN bandwidth makes an object unequal even
        // to itself, although hashCode still gives both sides the same hash.
        if (this.getBandwidth() != that.getBandwidth())
            return false;
        return true;
    }

    public int hashCode() {
        // Re-reads all seven fields through native calls and boxes the numbers, in the same field
        // order that equals compares.
        return java.util.Arrays.hashCode(new Object[] {getHost(), getPort(), getProtocol(), getDirection(), getParallel(), getDuration(), getBandwidth()});
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IperfClientParams").append("{");
        b.append("Host:").append(getHost()).append(",");
        b.append("Port:").append(getPort()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("Direction:").append(getDirection()).append(",");
        b.append("Parallel:").append(getParallel()).append(",");
        b.append("Duration:").append(getDuration()).append(",");
        b.append("Bandwidth:").append(getBandwidth()).append(",");
        return b.append("}").toString();
    }

    /**
     * Adds one Go-side reference through Seq before handing the number out, so a receiver of the
     * number holds its own count on the same Go value.
     */
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates a fresh zero-valued Go struct via __New and tracks it exactly as the wrapping
     * constructor does.
     */
    public IperfClientParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native String getHost();

    public final native void setHost(String v);

    public final native long getPort();

    public final native void setPort(long v);

    public final native String getProtocol();

    public final native void setProtocol(String v);

    public final native String getDirection();

    public final native void setDirection(String v);

    public final native long getParallel();

    public final native void setParallel(long v);

    public final native long getDuration();

    public final native void setDuration(long v);

    public final native double getBandwidth();

    public final native void setBandwidth(double v);

}
