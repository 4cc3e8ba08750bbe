/*
 * One network interface as the platform reports it to the native core; the Java side holds only its
 * refnum.
 */
package libcore;

import go.Seq;

public final class NetworkInterface implements Seq.Proxy {
    static { Libcore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public NetworkInterface(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public NetworkInterface() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
}
