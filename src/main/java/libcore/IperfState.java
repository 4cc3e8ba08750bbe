/*
 * Snapshot-style record of an iperf run that holds role, phase, peer, test settings, speeds, byte
 * counts, UDP loss figures and an error. Its nineteen fields live in a Go value, and the Java
 * object keeps only refnum, so every getter is a native call. equals walks the fields in
 * declaration order and returns at the first difference. hashCode and toString read the same
 * nineteen fields again, so a state the Go side is still updating can give different results on
 * successive calls.
 */
package libcore;

import go.Seq;

public final class IperfState implements Seq.Proxy {
    static {
        // Calls Libcore.touch once at class load, before either constructor can run.
        Libcore.touch();
    }

    private final int refnum;

    /**
     * Wraps an existing Go reference, such as a state passed back from native code, and registers
     * it with Seq.
     */
    public IperfState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof IperfState)) {
            return false;
        }
        IperfState that = (IperfState)o;
        // Each string field is compared null-safely, with two nulls counting as equal.
        String thisRole = this.getRole();
        String thatRole = that.getRole();
        if (thisRole == null) {
            if (thatRole != null)
                return false;
        } else if (!thisRole.equals(thatRole))
            return false;
        String thisPhase = this.getPhase();
        String thatPhase = that.getPhase();
        if (thisPhase == null) {
            if (thatPhase != null)
                return false;
        } else if (!thisPhase.equals(thatPhase))
            return false;
        String thisPeer = this.getPeer();
        String thatPeer = that.getPeer();
        if (thisPeer == null) {
            if (thatPeer != null)
                return false;
        } else if (!thisPeer.equals(thatPeer))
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
        // Parallel is a long compared by value. The double fields that follow it, Duration through
        // DownloadSpeed and JitterMs, use !=, so a NaN in any of them makes the state unequal to
        // itself.
        if (this.getParallel() != that.getParallel())
            return false;
        if (this.getDuration() != that.getDuration())
            return false;
        if (this.getElapsed() != that.getElapsed())
            return false;
        if (this.getSpeed() != that.getSpeed())
            return false;
        if (this.getAvgSpeed() != that.getAvgSpeed())
            return false;
        if (this.getUploadSpeed() != that.getUploadSpeed())
            return false;
        if (this.getDownloadSpeed() != that.getDownloadSpeed())
            return false;
        if (this.getBytes() != that.getBytes())
            return false;
        if (this.getUploadBytes() != that.getUploadBytes())
            return false;
        if (this.getDownloadBytes() != that.getDownloadBytes())
            return false;
        if (this.getJitterMs() != that.getJitterMs())
            return false;
        if (this.getLostPackets() != that.getLostPackets())
            return false;
        if (this.getPackets() != that.getPackets())
            return false;
        String thisError = this.getError();
        String thatError = that.getError();
        if (thisError == null) {
            if (thatError != null)
                return false;
        } else if (!thisError.equals(thatError))
            return false;
        return true;
    }

    public int hashCode() {
        // Boxes all nineteen values in equals order, which means nineteen native reads for each
        // hash computation.
        return java.util.Arrays.hashCode(new Object[] {getRole(), getPhase(), getPeer(), getProtocol(), getDirection(), getParallel(), getDuration(), getElapsed(), getSpeed(), getAvgSpeed(), getUploadSpeed(), getDownloadSpeed(), getBytes(), getUploadBytes(), getDownloadBytes(), getJitterMs(), getLostPackets(), getPackets(), getError()});
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IperfState").append("{");
        b.append("Role:").append(getRole()).append(",");
        b.append("Phase:").append(getPhase()).append(",");
        b.append("Peer:").append(getPeer()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("Direction:").append(getDirection()).append(",");
        b.append("Parallel:").append(getParallel()).append(",");
        b.append("Duration:").append(getDuration()).append(",");
        b.append("Elapsed:").append(getElapsed()).append(",");
        b.append("Speed:").append(getSpeed()).append(",");
        b.append("AvgSpeed:").append(getAvgSpeed()).append(",");
        b.append("UploadSpeed:").append(getUploadSpeed()).append(",");
        b.append("DownloadSpeed:").append(getDownloadSpeed()).append(",");
        b.append("Bytes:").append(getBytes()).append(",");
        b.append("UploadBytes:").append(getUploadBytes()).append(",");
        b.append("DownloadBytes:").append(getDownloadBytes()).append(",");
        b.append("JitterMs:").append(getJitterMs()).append(",");
        b.append("LostPackets:").append(getLostPackets()).append(",");
        b.append("Packets:").append(getPackets()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }

    /**
     * Raises the Go reference count for refnum and returns it, so native code that keeps the
     * number also keeps the value alive.
     */
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates a new zero-valued Go state through __New, with null strings until the setters fill
     * them in.
     */
    public IperfState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native String getRole();

    public final native void setRole(String v);

    public final native String getPhase();

    public final native void setPhase(String v);

    public final native String getPeer();

    public final native void setPeer(String v);

    public final native String getProtocol();

    public final native void setProtocol(String v);

    public final native String getDirection();

    public final native void setDirection(String v);

    public final native long getParallel();

    public final native void setParallel(long v);

    /**
     * Duration is a double here, whereas the client parameters store it as a long, so a value
     * copied between them must be converted.
     */
    public final native double getDuration();

    public final native void setDuration(double v);

    public final native double getElapsed();

    public final native void setElapsed(double v);

    public final native double getSpeed();

    public final native void setSpeed(double v);

    public final native double getAvgSpeed();

    public final native void setAvgSpeed(double v);

    public final native double getUploadSpeed();

    public final native void setUploadSpeed(double v);

    public final native double getDownloadSpeed();

    public final native void setDownloadSpeed(double v);

    public final native long getBytes();

    public final native void setBytes(long v);

    public final native long getUploadBytes();

    public final native void setUploadBytes(long v);

    public final native long getDownloadBytes();

    public final native void setDownloadBytes(long v);

    public final native double getJitterMs();

    public final native void setJitterMs(double v);

    public final native long getLostPackets();

    public final native void setLostPackets(long v);

    public final native long getPackets();

    public final native void setPackets(long v);

    /**
     * Error is compared and printed like the other strings, and a null error appears as "null" in
     * toString.
     */
    public final native String getError();

    public final native void setError(String v);

}
