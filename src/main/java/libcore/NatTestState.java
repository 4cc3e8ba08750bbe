/*
 * Wraps a native record of NAT test values, such as phase, progress, addresses, ports, mapping and
 * filtering, latency, jitter, packet loss and an error, so Java can read and write each one
 * through paired native getters and setters. Every instance carries a refnum that is registered
 * with Seq when it is constructed. Nothing is cached on the Java side, so every accessor call
 * crosses into native code. equals, hashCode and toString are built only from those getters, so
 * they reflect the field values at the moment of the call and not the identity of the native
 * object.
 */
package libcore;

import go.Seq;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class NatTestState implements Seq.Proxy {
    static { Libcore.touch(); }

    // Handle passed to Seq and returned by incRefnum. It is final, so a wrapper stays tied to one
    // tracked object for its whole life.
    private final int refnum;

    // Seq.Proxy hook that raises the reference through Seq.incGoRef before handing out the number,
    // so the count is already raised when the caller gets the refnum.
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    // Wraps an object whose refnum was obtained elsewhere. Unlike the no-argument constructor it
    // allocates nothing and only registers this wrapper with Seq.trackGoRef.
    public NatTestState(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    // Allocates a fresh native record through __New, stores the returned refnum first, then tracks
    // it, so the wrapper is registered under the number it will use.
    public NatTestState() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getPhase();
    public final native void setPhase(String v);
    public final native double getProgress();
    public final native void setProgress(double v);
    public final native String getServer();
    public final native void setServer(String v);
    public final native String getAddress();
    public final native void setAddress(String v);
    public final native boolean getDirect();
    public final native void setDirect(boolean v);
    public final native String getOutbound();
    public final native void setOutbound(String v);
    public final native String getNatType();
    public final native void setNatType(String v);
    public final native String getMapping();
    public final native void setMapping(String v);
    public final native String getFiltering();
    public final native void setFiltering(String v);
    public final native boolean getPublic();
    // The parameter is named _public because public is a reserved Java keyword.
    public final native void setPublic(boolean _public);
    public final native boolean getSupported();
    public final native void setSupported(boolean v);
    public final native String getExternalIP();
    public final native void setExternalIP(String v);
    public final native long getExternalPort();
    public final native void setExternalPort(long v);
    public final native String getLocalIP();
    public final native void setLocalIP(String v);
    public final native long getLocalPort();
    public final native void setLocalPort(long v);
    public final native long getPortPreserved();
    public final native void setPortPreserved(long v);
    public final native String getOtherAddress();
    public final native void setOtherAddress(String v);
    public final native String getSoftware();
    public final native void setSoftware(String v);
    public final native double getLatency();
    public final native void setLatency(double v);
    public final native double getJitter();
    public final native void setJitter(double v);
    public final native double getPacketLoss();
    public final native void setPacketLoss(double v);
    public final native String getError();
    public final native void setError(String v);

    // Compares all 22 values in declaration order and returns false at the first mismatch. Refnums
    // are never compared, so two distinct native records with the same contents are equal.
    @Override
    public boolean equals(Object o) {
        // A null or non-NatTestState argument returns false before any native getter is called.
        if (o == null || !(o instanceof NatTestState)) {
            return false;
        }
        NatTestState that = (NatTestState)o;
        String p0 = getPhase();
        String p1 = that.getPhase();
        // String values are compared null-safely: both null counts as a match, one null counts as
        // a mismatch, and otherwise String.equals decides.
        if (p0 == null) {
        if (p1 != null)
            return false;
        } else if (!p0.equals(p1)) {
            return false;
        }
        // Each getter is a native call, so a full match costs two calls per field, which is 44
        // calls in total.
        double p2 = getProgress();
        double p3 = that.getProgress();
        if (p2 != p3) {
            return false;
        }
        String p4 = getServer();
        String p5 = that.getServer();
        if (p4 == null) {
        if (p5 != null)
            return false;
        } else if (!p4.equals(p5)) {
            return false;
        }
        String p6 = getAddress();
        String p7 = that.getAddress();
        if (p6 == null) {
        if (p7 != null)
            return false;
        } else if (!p6.equals(p7)) {
            return false;
        }
        boolean p8 = getDirect();
        boolean p9 = that.getDirect();
        if (p8 != p9) {
            return false;
        }
        String p10 = getOutbound();
        String p11 = that.getOutbound();
        if (p10 == null) {
        if (p11 != null)
            return false;
        } else if (!p10.equals(p11)) {
            return false;
        }
        String p12 = getNatType();
        String p13 = that.getNatType();
        if (p12 == null) {
        if (p13 != null)
            return false;
        } else if (!p12.equals(p13)) {
            return false;
        }
        String p14 = getMapping();
        String p15 = that.getMapping();
        if (p14 == null) {
        if (p15 != null)
            return false;
        } else if (!p14.equals(p15)) {
            return false;
        }
        String p16 = getFiltering();
        String p17 = that.getFiltering();
        if (p16 == null) {
        if (p17 != null)
            return false;
        } else if (!p16.equals(p17)) {
            return false;
        }
        boolean p18 = getPublic();
        boolean p19 = that.getPublic();
        if (p18 != p19) {
            return false;
        }
        boolean p20 = getSupported();
        boolean p21 = that.getSupported();
        if (p20 != p21) {
            return false;
        }
        String p22 = getExternalIP();
        String p23 = that.getExternalIP();
        if (p22 == null) {
        if (p23 != null)
            return false;
        } else if (!p22.equals(p23)) {
            return false;
        }
        long p24 = getExternalPort();
        long p25 = that.getExternalPort();
        if (p24 != p25) {
            return false;
        }
        String p26 = getLocalIP();
        String p27 = that.getLocalIP();
        if (p26 == null) {
        if (p27 != null)
            return false;
        } else if (!p26.equals(p27)) {
            return false;
        }
        long p28 = getLocalPort();
        long p29 = that.getLocalPort();
        if (p28 != p29) {
            return false;
        }
        long p30 = getPortPreserved();
        long p31 = that.getPortPreserved();
        if (p30 != p31) {
            return false;
        }
        String p32 = getOtherAddress();
        String p33 = that.getOtherAddress();
        if (p32 == null) {
        if (p33 != null)
            return false;
        } else if (!p32.equals(p33)) {
            return false;
        }
        String p34 = getSoftware();
        String p35 = that.getSoftware();
        if (p34 == null) {
        if (p35 != null)
            return false;
        } else if (!p34.equals(p35)) {
            return false;
        }
        double p36 = getLatency();
        double p37 = that.getLatency();
        if (p36 != p37) {
            return false;
        }
        double p38 = getJitter();
        double p39 = that.getJitter();
        if (p38 != p39) {
            return false;
        }
        double p40 = getPacketLoss();
        double p41 = that.getPacketLoss();
        if (p40 != p41) {
            return false;
        }
        String p42 = getError();
        String p43 = that.getError();
        if (p42 == null) {
        if (p43 != null)
            return false;
        } else if (!p42.equals(p43)) {
            return false;
        }
        return true;
    }

    // Boxes the same 22 values, in the order equals reads them, and folds them with
    // Arrays.hashCode: it starts at 1, then takes 31 times the running value plus each element's
    // hash, with null giving 0. The values are read live, so any setter call changes the hash. Do
    // not mutate an instance while it is a key in a HashMap or HashSet.
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{getPhase(), getProgress(), getServer(), getAddress(), getDirect(), getOutbound(), getNatType(), getMapping(), getFiltering(), getPublic(), getSupported(), getExternalIP(), getExternalPort(), getLocalIP(), getLocalPort(), getPortPreserved(), getOtherAddress(), getSoftware(), getLatency(), getJitter(), getPacketLoss(), getError()});
    }

    // Produces one line of Name:value pairs, each followed by a comma. With phase "run" and
    // progress 0.5 it begins NatTestState{Phase:run,Progress:0.5, and it ends with Error:<value>,}
    // with the trailing comma kept. A null string prints as null.
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("NatTestState").append("{");
        b.append("Phase:").append(getPhase()).append(",");
        b.append("Progress:").append(getProgress()).append(",");
        b.append("Server:").append(getServer()).append(",");
        b.append("Address:").append(getAddress()).append(",");
        b.append("Direct:").append(getDirect()).append(",");
        b.append("Outbound:").append(getOutbound()).append(",");
        b.append("NatType:").append(getNatType()).append(",");
        b.append("Mapping:").append(getMapping()).append(",");
        b.append("Filtering:").append(getFiltering()).append(",");
        b.append("Public:").append(getPublic()).append(",");
        b.append("Supported:").append(getSupported()).append(",");
        b.append("ExternalIP:").append(getExternalIP()).append(",");
        b.append("ExternalPort:").append(getExternalPort()).append(",");
        b.append("LocalIP:").append(getLocalIP()).append(",");
        b.append("LocalPort:").append(getLocalPort()).append(",");
        b.append("PortPreserved:").append(getPortPreserved()).append(",");
        b.append("OtherAddress:").append(getOtherAddress()).append(",");
        b.append("Software:").append(getSoftware()).append(",");
        b.append("Latency:").append(getLatency()).append(",");
        b.append("Jitter:").append(getJitter()).append(",");
        b.append("PacketLoss:").append(getPacketLoss()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
