/*
 * Mirrors twelve values of a Go-side record through native accessors keyed by refnum. These are a
 * session number, phase, target and address, the same four long and boolean settings
 * TracerouteParams carries, round and reached counts, an elapsed double and an error string. No
 * Java state exists beyond refnum, so proxies sharing a refnum always see the same values. Each
 * call to equals, hashCode or toString makes all twelve getter calls again.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class TracerouteState implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing reference: nothing is allocated in Go, and trackGoRef registers this proxy
     * for the given number, while the no-argument form below first obtains a new one from __New.
     */
    public TracerouteState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public TracerouteState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native long getSession();
    public final native void setSession(long v);
    
    public final native String getPhase();
    public final native void setPhase(String v);
    
    public final native String getTarget();
    public final native void setTarget(String v);
    
    public final native String getAddress();
    public final native void setAddress(String v);
    
    public final native long getMaxHops();
    public final native void setMaxHops(long v);
    
    public final native long getCount();
    public final native void setCount(long v);
    
    public final native long getInterval();
    public final native void setInterval(long v);
    
    public final native boolean getContinuous();
    public final native void setContinuous(boolean v);
    
    public final native long getRound();
    public final native void setRound(long v);
    
    public final native long getReached();
    public final native void setReached(long v);
    
    public final native double getElapsed();
    public final native void setElapsed(double v);
    
    public final native String getError();
    public final native void setError(String v);
    
    /**
     * Checks the session first, then the remaining fields in declared order, returning false at
     * the first mismatch so the rest of the native getters are skipped; refnum never takes part.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TracerouteState)) {
            return false;
        }
        TracerouteState that = (TracerouteState)o;
        if (this.getSession() != that.getSession()) {
            return false;
        }
        {
            // Two null phases match; a null on one side only, or differing text, makes the states
            // unequal, and the same rule applies to target, address and error.
            String thisPhase = this.getPhase();
            String thatPhase = that.getPhase();
            if (thisPhase == null) {
                if (thatPhase != null) {
                    return false;
                }
            } else if (!thisPhase.equals(thatPhase)) {
                return false;
            }
        }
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
        {
            String thisAddress = this.getAddress();
            String thatAddress = that.getAddress();
            if (thisAddress == null) {
                if (thatAddress != null) {
                    return false;
                }
            } else if (!thisAddress.equals(thatAddress)) {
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
        if (this.getRound() != that.getRound()) {
            return false;
        }
        if (this.getReached() != that.getReached()) {
            return false;
        }
        // Elapsed is a double compared exactly, so 1.5 and 1.5000001 differ.
        if (this.getElapsed() != that.getElapsed()) {
            return false;
        }
        {
            String thisError = this.getError();
            String thatError = that.getError();
            if (thisError == null) {
                if (thatError != null) {
                    return false;
                }
            } else if (!thisError.equals(thatError)) {
                return false;
            }
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Hash inputs match the equals fields in order; null strings add 0, primitives are boxed,
        // and any setter call can change the result.
        return Arrays.hashCode(new Object[] {getSession(), getPhase(), getTarget(), getAddress(), getMaxHops(), getCount(), getInterval(), getContinuous(), getRound(), getReached(), getElapsed(), getError()});
    }
    
    /**
     * Lists each field as Name:value, prints null strings as "null" and keeps a comma after the
     * last entry, e.g. "...Error:null,}".
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TracerouteState").append("{");
        b.append("Session:").append(getSession()).append(",");
        b.append("Phase:").append(getPhase()).append(",");
        b.append("Target:").append(getTarget()).append(",");
        b.append("Address:").append(getAddress()).append(",");
        b.append("MaxHops:").append(getMaxHops()).append(",");
        b.append("Count:").append(getCount()).append(",");
        b.append("Interval:").append(getInterval()).append(",");
        b.append("Continuous:").append(getContinuous()).append(",");
        b.append("Round:").append(getRound()).append(",");
        b.append("Reached:").append(getReached()).append(",");
        b.append("Elapsed:").append(getElapsed()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
