/*
 * Carries one iperf interval report, with all six fields stored in a Go value reached through the
 * refnum handle. The class loads through Libcore.touch, and both constructors register the handle
 * with Seq. Equality, hashing and printing each fetch every field again through native getters.
 * incRefnum is the way to pass the same Go value on with an extra reference count.
 */
package libcore;

import go.Seq;

// IperfInterval contains the info of an iperf interval report.
public final class IperfInterval implements Seq.Proxy {
    static {
        Libcore.touch();
    }

    private final int refnum;

    /**
     * Adopts a Go-side reference produced elsewhere instead of allocating a new one, and tracks it
     * with Seq.
     */
    public IperfInterval(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof IperfInterval)) {
            return false;
        }
        IperfInterval that = (IperfInterval)o;
        if (this.getSec() != that.getSec())
            return false;
        if (this.getSpeed() != that.getSpeed())
            return false;
        if (this.getBytes() != that.getBytes())
            return false;
        // Speed and JitterMs are doubles compared with !=, so a NaN in either makes the report
        // unequal to itself, while their boxed hash stays the same.
        if (this.getJitterMs() != that.getJitterMs())
            return false;
        if (this.getLostPackets() != that.getLostPackets())
            return false;
        if (this.getPackets() != that.getPackets())
            return false;
        return true;
    }

    public int hashCode() {
        // Boxes the six live values, so two reports with equal fields hash alike, e.g. Sec 3 and
        // Bytes 1000 in both give the same hash whichever instance made the call.
        return java.util.Arrays.hashCode(new Object[] {getSec(), getSpeed(), getBytes(), getJitterMs(), getLostPackets(), getPackets()});
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IperfInterval").append("{");
        b.append("Sec:").append(getSec()).append(",");
        b.append("Speed:").append(getSpeed()).append(",");
        b.append("Bytes:").append(getBytes()).append(",");
        b.append("JitterMs:").append(getJitterMs()).append(",");
        b.append("LostPackets:").append(getLostPackets()).append(",");
        b.append("Packets:").append(getPackets()).append(",");
        return b.append("}").toString();
    }

    /**
     * Increments the Go reference count for refnum and returns it for native code that stores its
     * own handle.
     */
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Creates a new zero-valued Go report through __New; its fields are set afterwards with the
     * setters.
     */
    public IperfInterval() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    // sec is the interval second.
    public final native long getSec();

    public final native void setSec(long v);

    // speed is the bandwidth speed.
    public final native double getSpeed();

    public final native void setSpeed(double v);

    // bytes is the bytes transferred.
    public final native long getBytes();

    public final native void setBytes(long v);

    // jitterMs is the jitter in milliseconds.
    public final native double getJitterMs();

    public final native void setJitterMs(double v);

    // lostPackets is the packet lost count.
    public final native long getLostPackets();

    public final native void setLostPackets(long v);

    // packets is the packet count.
    public final native long getPackets();

    public final native void setPackets(long v);

}
