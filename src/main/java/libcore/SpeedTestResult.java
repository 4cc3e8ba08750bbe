/*
 * Holds a native speed-test result record behind native getters and setters keyed by a Seq-tracked
 * refnum. The record covers profile key, mode and stage, download and upload rates and byte
 * counts, latency, server details, an error string and the cancelled/done flags.
 * SpeedTestSession.getResult returns values of this type to Java. equals, hashCode and toString
 * read every field afresh through the getters, so two wrappers compare by their contents at the
 * moment of the call.
 */
package libcore;

import go.Seq;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class SpeedTestResult implements Seq.Proxy {
    static { Libcore.touch(); }

    // Number under which Seq tracks this wrapper. It is never reassigned, so the wrapper cannot be
    // pointed at another record.
    private final int refnum;

    // Raises the Seq reference count for this wrapper first, then exposes the refnum to the
    // caller.
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    // Adopts a refnum that already exists instead of allocating one, then registers this wrapper
    // for it.
    public SpeedTestResult(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    // Obtains a new native record from __New and registers this wrapper under the returned refnum.
    public SpeedTestResult() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getProfileKey();
    public final native void setProfileKey(String v);
    public final native String getMode();
    public final native void setMode(String v);
    public final native String getStage();
    public final native void setStage(String v);
    public final native long getDownloadBitsPerSecond();
    public final native void setDownloadBitsPerSecond(long v);
    public final native long getUploadBitsPerSecond();
    public final native void setUploadBitsPerSecond(long v);
    public final native long getDownloadBytes();
    public final native void setDownloadBytes(long v);
    public final native long getUploadBytes();
    public final native void setUploadBytes(long v);
    public final native long getLatencyMs();
    public final native void setLatencyMs(long v);
    public final native String getServerID();
    public final native void setServerID(String v);
    public final native String getServerName();
    public final native void setServerName(String v);
    public final native String getServerCountry();
    public final native void setServerCountry(String v);
    public final native String getServerSponsor();
    public final native void setServerSponsor(String v);
    public final native String getError();
    public final native void setError(String v);
    public final native boolean getCancelled();
    public final native void setCancelled(boolean v);
    public final native boolean getDone();
    public final native void setDone(boolean v);

    // Walks the 15 fields in declaration order and stops at the first difference. The refnum takes
    // no part, so results read from different records are equal when every field matches.
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SpeedTestResult)) {
            return false;
        }
        SpeedTestResult that = (SpeedTestResult)o;
        String p0 = getProfileKey();
        String p1 = that.getProfileKey();
        // String fields treat two nulls as equal and a single null as different; only non-null
        // pairs reach String.equals.
        if (p0 == null) {
        if (p1 != null)
            return false;
        } else if (!p0.equals(p1)) {
            return false;
        }
        String p2 = getMode();
        String p3 = that.getMode();
        if (p2 == null) {
        if (p3 != null)
            return false;
        } else if (!p2.equals(p3)) {
            return false;
        }
        String p4 = getStage();
        String p5 = that.getStage();
        if (p4 == null) {
        if (p5 != null)
            return false;
        } else if (!p4.equals(p5)) {
            return false;
        }
        // The rate, byte and latency values are longs compared by value. For example, 1000000 bits
        // per second on both sides passes and 1000000 against 999999 returns false.
        long p6 = getDownloadBitsPerSecond();
        long p7 = that.getDownloadBitsPerSecond();
        if (p6 != p7) {
            return false;
        }
        long p8 = getUploadBitsPerSecond();
        long p9 = that.getUploadBitsPerSecond();
        if (p8 != p9) {
            return false;
        }
        long p10 = getDownloadBytes();
        long p11 = that.getDownloadBytes();
        if (p10 != p11) {
            return false;
        }
        long p12 = getUploadBytes();
        long p13 = that.getUploadBytes();
        if (p12 != p13) {
            return false;
        }
        long p14 = getLatencyMs();
        long p15 = that.getLatencyMs();
        if (p14 != p15) {
            return false;
        }
        String p16 = getServerID();
        String p17 = that.getServerID();
        if (p16 == null) {
        if (p17 != null)
            return false;
        } else if (!p16.equals(p17)) {
            return false;
        }
        String p18 = getServerName();
        String p19 = that.getServerName();
        if (p18 == null) {
        if (p19 != null)
            return false;
        } else if (!p18.equals(p19)) {
            return false;
        }
        String p20 = getServerCountry();
        String p21 = that.getServerCountry();
        if (p20 == null) {
        if (p21 != null)
            return false;
        } else if (!p20.equals(p21)) {
            return false;
        }
        String p22 = getServerSponsor();
        String p23 = that.getServerSponsor();
        if (p22 == null) {
        if (p23 != null)
            return false;
        } else if (!p22.equals(p23)) {
            return false;
        }
        String p24 = getError();
        String p25 = that.getError();
        if (p24 == null) {
        if (p25 != null)
            return false;
        } else if (!p24.equals(p25)) {
            return false;
        }
        // The cancelled and done flags are checked last, so records that differ only in these
        // flags still read every other field before the comparison fails.
        boolean p26 = getCancelled();
        boolean p27 = that.getCancelled();
        if (p26 != p27) {
            return false;
        }
        boolean p28 = getDone();
        boolean p29 = that.getDone();
        if (p28 != p29) {
            return false;
        }
        return true;
    }

    // Uses the same 15 values as equals in the same order, boxed and folded by Arrays.hashCode
    // with a null string contributing 0. Because the values are read live, setting any field
    // changes the hash.
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{getProfileKey(), getMode(), getStage(), getDownloadBitsPerSecond(), getUploadBitsPerSecond(), getDownloadBytes(), getUploadBytes(), getLatencyMs(), getServerID(), getServerName(), getServerCountry(), getServerSponsor(), getError(), getCancelled(), getDone()});
    }

    // Lists each field as Name:value followed by a comma, and null strings print as null. With
    // Done true the text ends Done:true,} because the last comma is kept.
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SpeedTestResult").append("{");
        b.append("ProfileKey:").append(getProfileKey()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Stage:").append(getStage()).append(",");
        b.append("DownloadBitsPerSecond:").append(getDownloadBitsPerSecond()).append(",");
        b.append("UploadBitsPerSecond:").append(getUploadBitsPerSecond()).append(",");
        b.append("DownloadBytes:").append(getDownloadBytes()).append(",");
        b.append("UploadBytes:").append(getUploadBytes()).append(",");
        b.append("LatencyMs:").append(getLatencyMs()).append(",");
        b.append("ServerID:").append(getServerID()).append(",");
        b.append("ServerName:").append(getServerName()).append(",");
        b.append("ServerCountry:").append(getServerCountry()).append(",");
        b.append("ServerSponsor:").append(getServerSponsor()).append(",");
        b.append("Error:").append(getError()).append(",");
        b.append("Cancelled:").append(getCancelled()).append(",");
        b.append("Done:").append(getDone()).append(",");
        return b.append("}").toString();
    }
}
