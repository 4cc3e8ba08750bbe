/*
 * Holds one hop's long, double and boolean values in a Go-side record reached through refnum,
 * using native getters and setters for each field. Either constructor wraps an existing Go
 * reference or creates a record through __New, and both register the proxy with Seq. Because
 * nothing is cached in Java, equals, hashCode and toString read all nine fields afresh on every
 * call.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class TracerouteHop implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public TracerouteHop(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public TracerouteHop() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native long getTTL();
    public final native void setTTL(long v);
    
    public final native long getSent();
    public final native void setSent(long v);
    
    public final native long getReceived();
    public final native void setReceived(long v);
    
    public final native double getLast();
    public final native void setLast(double v);
    
    public final native double getBest();
    public final native void setBest(double v);
    
    public final native double getWorst();
    public final native void setWorst(double v);
    
    public final native double getAvg();
    public final native void setAvg(double v);
    
    public final native double getStDev();
    public final native void setStDev(double v);
    
    public final native boolean getUnreachable();
    public final native void setUnreachable(boolean v);
    
    /**
     * Compares the nine fields in declared order and stops at the first difference; refnum is
     * ignored, so distinct proxies holding matching values are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TracerouteHop)) {
            return false;
        }
        TracerouteHop that = (TracerouteHop)o;
        if (this.getTTL() != that.getTTL()) {
            return false;
        }
        if (this.getSent() != that.getSent()) {
            return false;
        }
        if (this.getReceived() != that.getReceived()) {
            return false;
        }
        // The double fields use exact primitive comparison, so timings such as 12.3 and 12.30001
        // count as different.
        if (this.getLast() != that.getLast()) {
            return false;
        }
        if (this.getBest() != that.getBest()) {
            return false;
        }
        if (this.getWorst() != that.getWorst()) {
            return false;
        }
        if (this.getAvg() != that.getAvg()) {
            return false;
        }
        if (this.getStDev() != that.getStDev()) {
            return false;
        }
        if (this.getUnreachable() != that.getUnreachable()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the same fields in the same order as equals, boxing each primitive first; since
        // every getter goes to Go, changing a field through a setter changes the hash.
        return Arrays.hashCode(new Object[] {getTTL(), getSent(), getReceived(), getLast(), getBest(), getWorst(), getAvg(), getStDev(), getUnreachable()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TracerouteHop").append("{");
        b.append("TTL:").append(getTTL()).append(",");
        b.append("Sent:").append(getSent()).append(",");
        b.append("Received:").append(getReceived()).append(",");
        b.append("Last:").append(getLast()).append(",");
        b.append("Best:").append(getBest()).append(",");
        b.append("Worst:").append(getWorst()).append(",");
        b.append("Avg:").append(getAvg()).append(",");
        b.append("StDev:").append(getStDev()).append(",");
        // Each entry, the last included, ends with a comma, giving output like
        // "TracerouteHop{TTL:3,...,Unreachable:false,}".
        b.append("Unreachable:").append(getUnreachable()).append(",");
        return b.append("}").toString();
    }
}
