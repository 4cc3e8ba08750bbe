/*
 * A native-side object that a LocalDNSTransport answers a lookup or exchange through; the Java side
 * holds only its refnum.
 */
package libcore;

import go.Seq;

public final class ExchangeContext implements Seq.Proxy {
    static { Libcore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public ExchangeContext(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public ExchangeContext() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
}
