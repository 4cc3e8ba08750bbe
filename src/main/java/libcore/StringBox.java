/*
 * A string held in a native-side object, so that a nullable string can cross the boundary.
 */
package libcore;

import go.Seq;

public final class StringBox implements Seq.Proxy {
    static { Libcore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public StringBox(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public StringBox() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native String getValue();
    public final native void setValue(String v);
}
