/*
 * Drives one native speed-test run. The eight-argument constructor creates it natively from
 * provider key, mode, a LocalDNSTransport, server ID, stream count, direction, request ID and
 * outbound tag. start, cancel, getResult and close then act on that object, and getResult hands
 * back a SpeedTestResult wrapper.
 */
package libcore;

import go.Seq;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class SpeedTestSession implements Seq.Proxy {
    static { Libcore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public SpeedTestSession(String providerKey, String mode, LocalDNSTransport localDNS, String serverID, int streams, String direction, String requestID, String outboundTag) {
        this.refnum = __NewSpeedTestSession(providerKey, mode, localDNS, serverID, streams, direction, requestID, outboundTag);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSpeedTestSession(String providerKey, String mode, LocalDNSTransport localDNS, String serverID, int streams, String direction, String requestID, String outboundTag);

    public native void start();
    public native void cancel();
    public native SpeedTestResult getResult();
    public native void close();

    public SpeedTestSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    // The session exposes no readable fields, so any two sessions are equal. hashCode is always 1,
    // the value Arrays.hashCode returns for an empty array, and toString is always
    // SpeedTestSession{}.
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SpeedTestSession)) {
            return false;
        }
        SpeedTestSession that = (SpeedTestSession)o;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SpeedTestSession").append("{");
        return b.append("}").toString();
    }
}
