/*
 * Holds four strings (domain, type, mode and server) in a native-side object reached only through
 * native accessors keyed by refnum. A new wrapper either allocates that object through __New or
 * adopts an existing refnum, and both paths register the wrapper with Seq. equals compares the
 * four strings null-safely and hashCode mixes the same four, so the two stay consistent.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class DnsQueryParams implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public DnsQueryParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DnsQueryParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getDomain();
    public final native void setDomain(String v);
    
    public final native String getType();
    public final native void setType(String v);
    
    public final native String getMode();
    public final native void setMode(String v);
    
    public final native String getServer();
    public final native void setServer(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsQueryParams)) {
            return false;
        }
        // Each getter is a native call, so comparing two wrappers reads up to eight values across
        // the boundary and stops at the first mismatch.
        DnsQueryParams proxy = (DnsQueryParams) o;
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
        return true;
    }
    
    @Override public int hashCode() {
        // For fields "a", null, null, null the hash is (31*1+97)*31*31*31 = 128*29791 = 3813248.
        return Arrays.hashCode(new Object[] {getDomain(), getType(), getMode(), getServer()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsQueryParams").append("{");
        b.append("Domain:").append(getDomain()).append(",");
        b.append("Type:").append(getType()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        // Output ends with a trailing comma before the closing brace, for example
        // DnsQueryParams{Domain:x,Type:A,Mode:null,Server:null,}.
        b.append("Server:").append(getServer()).append(",");
        return b.append("}").toString();
    }
}
