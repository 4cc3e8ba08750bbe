/*
 * Holds the outcome of one query in a native-side object: domain, type, mode and server strings, a
 * direct flag, an rcode string, a double elapsed value, route and outbound strings, and an error
 * string. Every field is read and written through native accessors keyed by refnum, and the Java
 * wrapper stores nothing else. The wrapper either allocates its native object through __New or
 * adopts an existing refnum, registering with Seq in both cases. equals, hashCode and toString
 * walk all ten fields in one fixed order, so each makes ten or more native calls per use.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class DnsQueryResult implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    /**
     * Bumps the native reference count via Seq and returns the same refnum, so the object can be
     * passed to native code again.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public DnsQueryResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DnsQueryResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getDomain();
    public final native void setDomain(String v);
    
    public final native String getType();
    public final native void setType(String v);
    
    public final native String getMode();
    public final native void setMode(String v);
    
    public final native String getServer();
    public final native void setServer(String v);
    
    public final native boolean getDirect();
    public final native void setDirect(boolean v);
    
    public final native String getRcode();
    public final native void setRcode(String v);
    
    public final native double getElapsed();
    public final native void setElapsed(double v);
    
    public final native String getRoute();
    public final native void setRoute(String v);
    
    public final native String getOutbound();
    public final native void setOutbound(String v);
    
    public final native String getError();
    public final native void setError(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsQueryResult)) {
            return false;
        }
        // Strings are compared null-safely and the direct flag and elapsed value as primitives;
        // the first differing field ends the check with false.
        DnsQueryResult proxy = (DnsQueryResult) o;
        String Domain = this.getDomain();
        String proxyDomain = proxy.getDomain();
        if (Domain == null) {
            if (proxyDomain != null) {
                return false;
            }
        } else if (!Domain.equals(proxyDomain)) {
            return false;
        }
        String Type = this.getType();
        String proxyType = proxy.getType();
        if (Type == null) {
            if (proxyType != null) {
                return false;
            }
        } else if (!Type.equals(proxyType)) {
            return false;
        }
        String Mode = this.getMode();
        String proxyMode = proxy.getMode();
        if (Mode == null) {
            if (proxyMode != null) {
                return false;
            }
        } else if (!Mode.equals(proxyMode)) {
            return false;
        }
        String Server = this.getServer();
        String proxyServer = proxy.getServer();
        if (Server == null) {
            if (proxyServer != null) {
                return false;
            }
        } else if (!Server.equals(proxyServer)) {
            return false;
        }
        // Direct is a primitive boolean, so no null check is needed.
        boolean Direct = this.getDirect();
        boolean proxyDirect = proxy.getDirect();
        if (Direct != proxyDirect) {
            return false;
        }
        String Rcode = this.getRcode();
        String proxyRcode = proxy.getRcode();
        if (Rcode == null) {
            if (proxyRcode != null) {
                return false;
            }
        } else if (!Rcode.equals(proxyRcode)) {
            return false;
        }
        double Elapsed = this.getElapsed();
        double proxyElapsed = proxy.getElapsed();
        // Elapsed is compared numerically with !=, so any difference, however small, makes the
        // results unequal.
        if (Elapsed != proxyElapsed) {
            return false;
        }
        String Route = this.getRoute();
        String proxyRoute = proxy.getRoute();
        if (Route == null) {
            if (proxyRoute != null) {
                return false;
            }
        } else if (!Route.equals(proxyRoute)) {
            return false;
        }
        String Outbound = this.getOutbound();
        String proxyOutbound = proxy.getOutbound();
        if (Outbound == null) {
            if (proxyOutbound != null) {
                return false;
            }
        } else if (!Outbound.equals(proxyOutbound)) {
            return false;
        }
        String Error = this.getError();
        String proxyError = proxy.getError();
        if (Error == null) {
            if (proxyError != null) {
                return false;
            }
        } else if (!Error.equals(proxyError)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Boxes Direct to Boolean (1231 for true, 1237 for false) and Elapsed to Double, whose
        // hash folds its 64-bit pattern as (int)(bits ^ (bits >>> 32)); the ten element hashes are
        // combined as 31*h + hash, starting from 1.
        return Arrays.hashCode(new Object[] {getDomain(), getType(), getMode(), getServer(), getDirect(), getRcode(), getElapsed(), getRoute(), getOutbound(), getError()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsQueryResult").append("{");
        b.append("Domain:").append(getDomain()).append(",");
        b.append("Type:").append(getType()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Server:").append(getServer()).append(",");
        b.append("Direct:").append(getDirect()).append(",");
        b.append("Rcode:").append(getRcode()).append(",");
        // Elapsed is printed with Java's double formatting, so 1.5 appears as 1.5 and 2 as 2.0.
        b.append("Elapsed:").append(getElapsed()).append(",");
        b.append("Route:").append(getRoute()).append(",");
        b.append("Outbound:").append(getOutbound()).append(",");
        // Error is the last field and is still followed by a comma before the closing brace.
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
