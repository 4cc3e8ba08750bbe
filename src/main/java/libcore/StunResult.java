/*
 * The outcome of a STUN binding test, held in a native-side object.
 */
package libcore;

import go.Seq;

public final class StunResult implements Seq.Proxy {
    static { Libcore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public StunResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public StunResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
}
