/*
 * Wraps iperf server parameters that hold just a port number stored on the Go side. As in the
 * sibling classes, the Java object keeps only refnum, and each call to getPort or setPort goes
 * through native code.
 */
package libcore;

import go.Seq;

public final class IperfServerParams implements Seq.Proxy {
    static {
        Libcore.touch();
    }

    private final int refnum;

    public IperfServerParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof IperfServerParams)) {
            return false;
        }
        IperfServerParams that = (IperfServerParams)o;
        // Port is the only field, so two instances with the same port, e.g. 5201, are equal even
        // when their refnums differ.
        if (this.getPort() != that.getPort())
            return false;
        return true;
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {getPort()});
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IperfServerParams").append("{");
        b.append("Port:").append(getPort()).append(",");
        return b.append("}").toString();
    }

    /**
     * Adds a Seq reference before the number is handed on, which keeps the Go value alive while
     * the receiver holds it.
     */
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Creates a new Go value with Port 0 through __New and registers it with Seq.
     */
    public IperfServerParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native long getPort();

    public final native void setPort(long v);

}
