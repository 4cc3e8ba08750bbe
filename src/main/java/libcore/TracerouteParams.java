/*
 * Carries five input values in a Go-side record addressed by refnum: a string target, three longs
 * and a boolean, each read and written through native accessors. The no-argument constructor gets
 * a new Go record, while the int constructor wraps one Go already holds. Equality, hashing and the
 * text form are computed from live getter calls.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class TracerouteParams implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public TracerouteParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public TracerouteParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getTarget();
    public final native void setTarget(String v);
    
    public final native long getMaxHops();
    public final native void setMaxHops(long v);
    
    public final native long getCount();
    public final native void setCount(long v);
    
    public final native long getInterval();
    public final native void setInterval(long v);
    
    public final native boolean getContinuous();
    public final native void setContinuous(boolean v);
    
    /**
     * Field values decide equality, not refnums: a null target matches only another null target,
     * and the long and boolean fields must match exactly, checked in declared order.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TracerouteParams)) {
            return false;
        }
        TracerouteParams that = (TracerouteParams)o;
        {
            String thisTarget = this.getTarget();
            String thatTarget = that.getTarget();
            if (thisTarget == null) {
                if (thatTarget != null) {
                    return false;
                }
            } else if (!thisTarget.equals(thatTarget)) {
                return false;
            }
        }
        if (this.getMaxHops() != that.getMaxHops()) {
            return false;
        }
        if (this.getCount() != that.getCount()) {
            return false;
        }
        if (this.getInterval() != that.getInterval()) {
            return false;
        }
        if (this.getContinuous() != that.getContinuous()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Hash inputs follow the same order as equals; a null target adds 0, and the longs and the
        // boolean are boxed before hashing.
        return Arrays.hashCode(new Object[] {getTarget(), getMaxHops(), getCount(), getInterval(), getContinuous()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TracerouteParams").append("{");
        b.append("Target:").append(getTarget()).append(",");
        b.append("MaxHops:").append(getMaxHops()).append(",");
        b.append("Count:").append(getCount()).append(",");
        b.append("Interval:").append(getInterval()).append(",");
        b.append("Continuous:").append(getContinuous()).append(",");
        // A comma stays after the last entry before the closing brace, as in
        // "TracerouteParams{Target:null,...,Continuous:true,}".
        return b.append("}").toString();
    }
}
