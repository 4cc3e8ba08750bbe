/*
 * Describes one speed-test server as a native record with host, name, cc, country, city, colo and
 * sponsor fields. The record is reached through a Seq-tracked refnum and paired native accessors.
 * ToolboxSpeedTestParams embeds one through getServer/setServer. Its equals, hashCode and toString
 * call this class's versions, so these content-based methods also decide how whole parameter sets
 * compare and print.
 */
package libcore;

import go.Seq;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class ToolboxSpeedServer implements Seq.Proxy {
    static { Libcore.touch(); }

    // Seq handle for the wrapped record. It is fixed at construction.
    private final int refnum;

    // Raises the Seq reference through incGoRef before returning the number.
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    // Wraps a record whose refnum already exists, for example one returned from
    // ToolboxSpeedTestParams.getServer, and registers it with Seq.
    public ToolboxSpeedServer(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    // Creates an empty native record with __New and tracks the returned refnum.
    public ToolboxSpeedServer() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getHost();
    public final native void setHost(String v);
    public final native String getName();
    public final native void setName(String v);
    public final native String getCc();
    public final native void setCc(String v);
    public final native String getCountry();
    public final native void setCountry(String v);
    public final native String getCity();
    public final native void setCity(String v);
    public final native String getColo();
    public final native void setColo(String v);
    public final native String getSponsor();
    public final native void setSponsor(String v);

    // Compares the seven strings in order and stops at the first mismatch. Two servers with
    // identical text fields are equal even when they are different native records.
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ToolboxSpeedServer)) {
            return false;
        }
        ToolboxSpeedServer that = (ToolboxSpeedServer)o;
        String p0 = getHost();
        String p1 = that.getHost();
        // Both null is a match, one null is a mismatch, and otherwise String.equals decides.
        if (p0 == null) {
        if (p1 != null)
            return false;
        } else if (!p0.equals(p1)) {
            return false;
        }
        String p2 = getName();
        String p3 = that.getName();
        if (p2 == null) {
        if (p3 != null)
            return false;
        } else if (!p2.equals(p3)) {
            return false;
        }
        String p4 = getCc();
        String p5 = that.getCc();
        if (p4 == null) {
        if (p5 != null)
            return false;
        } else if (!p4.equals(p5)) {
            return false;
        }
        String p6 = getCountry();
        String p7 = that.getCountry();
        if (p6 == null) {
        if (p7 != null)
            return false;
        } else if (!p6.equals(p7)) {
            return false;
        }
        String p8 = getCity();
        String p9 = that.getCity();
        if (p8 == null) {
        if (p9 != null)
            return false;
        } else if (!p8.equals(p9)) {
            return false;
        }
        String p10 = getColo();
        String p11 = that.getColo();
        if (p10 == null) {
        if (p11 != null)
            return false;
        } else if (!p10.equals(p11)) {
            return false;
        }
        String p12 = getSponsor();
        String p13 = that.getSponsor();
        if (p12 == null) {
        if (p13 != null)
            return false;
        } else if (!p12.equals(p13)) {
            return false;
        }
        return true;
    }

    // Folds the seven strings with Arrays.hashCode, where a null counts as 0.
    // ToolboxSpeedTestParams.hashCode includes this value for its server.
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{getHost(), getName(), getCc(), getCountry(), getCity(), getColo(), getSponsor()});
    }

    // A server with host h and the other fields null prints as
    // ToolboxSpeedServer{Host:h,Name:null,...,Sponsor:null,}, and the trailing comma is kept.
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ToolboxSpeedServer").append("{");
        b.append("Host:").append(getHost()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("Cc:").append(getCc()).append(",");
        b.append("Country:").append(getCountry()).append(",");
        b.append("City:").append(getCity()).append(",");
        b.append("Colo:").append(getColo()).append(",");
        b.append("Sponsor:").append(getSponsor()).append(",");
        return b.append("}").toString();
    }
}
