/*
 * Reports the state of an iperf server, namely port, running flag, UDP flag and error text, all
 * held in a Go value behind refnum. Getters read the native fields live, so equals and hashCode
 * reflect the state at the moment of the call. Both constructors register the proxy with Seq, and
 * incRefnum adds a Go-side count when the handle is shared.
 */
package libcore;

import go.Seq;

public final class IperfServerInfo implements Seq.Proxy {
    static {
        Libcore.touch();
    }

    private final int refnum;

    public IperfServerInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof IperfServerInfo)) {
            return false;
        }
        IperfServerInfo that = (IperfServerInfo)o;
        if (this.getPort() != that.getPort())
            return false;
        // Boolean flags compare directly, and a server that is running differs from one that is
        // stopped even on the same port.
        if (this.getRunning() != that.getRunning())
            return false;
        if (this.getUDP() != that.getUDP())
            return false;
        // A null error equals only another null, so a server with no error text differs from one
        // whose error is set.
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
        return java.util.Arrays.hashCode(new Object[] {getPort(), getRunning(), getUDP(), getError()});
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IperfServerInfo").append("{");
        b.append("Port:").append(getPort()).append(",");
        b.append("Running:").append(getRunning()).append(",");
        b.append("UDP:").append(getUDP()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }

    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates a new native value through __New with Running and UDP false and Port 0 until they
     * are set.
     */
    public IperfServerInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native long getPort();

    public final native void setPort(long v);

    public final native boolean getRunning();

    public final native void setRunning(boolean v);

    public final native boolean getUDP();

    public final native void setUDP(boolean v);

    public final native String getError();

    public final native void setError(String v);

}
