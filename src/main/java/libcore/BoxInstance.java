/*
 * Wraps a native object by refnum and forwards every operation to native code: lifecycle calls
 * such as preStart, start, sleep, wake, setAsMain and close, connection and group management, and
 * diagnostics that mostly return JSON text. The Java side keeps no state besides refnum. Every
 * result, including counts such as getActiveConnectionCount and byte totals from
 * getCoreMemoryBytes and queryStats, comes back straight from native code.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class BoxInstance implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    /**
     * Adds a reference to the native object through Seq, then returns refnum unchanged.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts a native object that already exists; the no-argument constructor below allocates a
     * new one with __New instead.
     */
    public BoxInstance(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public BoxInstance() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public native void close();
    
    public native boolean closeConnection(String id);
    
    public native void closeAllConnections();
    
    public native void closeIdleConnections();
    
    public native String checkGroupOutboundsJSON(String groupTag);
    
    public native String consumeToolboxTrafficDeltasJSON();
    
    public native void preStart();
    
    public native String traceDNSJSON(String domain);
    
    public native String getGroupSnapshotJSON(String groupTag);
    
    public native String traceRouteJSON(String target);
    
    public native String listToolboxSpeedTestServersJSON(String region);
    
    public native String probeToolboxSpeedTestJSON(String id);
    
    public native boolean startToolboxSpeedTestAsync(String id);
    
    public native String getToolboxSpeedTestStateJSON();
    
    public native String getActiveOutboundTag(String groupTag);
    
    public native String probeTopologyExitIP(String tag);
    
    public native String probeTopologyExitJSON(String tag, String domain);
    
    public native boolean pinGroupOutbound(String groupTag, String outboundTag);
    
    public native void clearClosedConnections();
    
    public native String getConnectionsJSON();
    
    public native long getCoreMemoryBytes();
    
    public native int getActiveConnectionCount();
    
    public native String drainAppTrafficDeltaJSON();
    
    public native String runNatTestJSON(String mode);
    
    public native String queryDnsJSON(String payload);
    
    public native boolean selectOutbound(String tag);
    
    public native long queryStats(String outbound, String direction);
    
    public native void start();
    
    public native void sleep();
    
    public native void setAsMain();
    
    public native void wake();
    
    public native void setV2rayStats(String outbounds);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof BoxInstance)) {
            return false;
        }
        // Compares no state, so every BoxInstance equals every other, and hashCode below is the
        // constant 1 from an empty array.
        BoxInstance proxy = (BoxInstance) o;
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BoxInstance").append("{");
        return b.append("}").toString();
    }
}
