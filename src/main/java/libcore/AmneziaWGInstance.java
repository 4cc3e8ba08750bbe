/*
 * Wraps a native object by refnum and exposes only close and pollHandshake, with no readable
 * fields on the Java side.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class AmneziaWGInstance implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public AmneziaWGInstance(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AmneziaWGInstance() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public native void close();
    
    public native String pollHandshake();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AmneziaWGInstance)) {
            return false;
        }
        // No fields are compared, so any two AmneziaWGInstance wrappers are equal whatever their
        // refnums.
        AmneziaWGInstance proxy = (AmneziaWGInstance) o;
        return true;
    }
    
    @Override public int hashCode() {
        // Hashing an empty array always yields 1, which matches equals treating all instances
        // alike.
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AmneziaWGInstance").append("{");
        // Always returns AmneziaWGInstance{}.
        return b.append("}").toString();
    }
}
