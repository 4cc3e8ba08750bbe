/*
 * Wraps a record that lives on the Go side of the Seq bridge and exposes its string, double, long,
 * boolean and ToolboxSpeedServer fields through native getters and setters. No field is cached in
 * Java, so every accessor reads or writes the Go value directly. For the same reason, equals,
 * hashCode and toString rebuild their results from fresh getter calls each time. A proxy either
 * wraps a reference number handed over from Go or is backed by a new Go record from __New, and
 * both paths register it with Seq.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class ToolboxSpeedTestState implements Seq.Proxy {
    static { Libcore.touch(); }
    
    /**
     * The only state held in Java, fixed for the proxy's life; equals ignores it, so two proxies
     * with different refnums still compare equal when their field values match.
     */
    private final int refnum;
    
    /**
     * Raises Seq's count for this refnum and returns the number, so each call adds one more Go
     * reference on top of the one tracked at construction.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a record Go already holds: nothing new is allocated, and trackGoRef ties the given
     * number to this proxy.
     */
    public ToolboxSpeedTestState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Asks Go for a new record through __New and registers the returned number the same way, so
     * every field starts at whatever value Go gives a new record until a setter changes it.
     */
    public ToolboxSpeedTestState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    /**
     * Each accessor is a native call on the record named by refnum, so a set value is seen by
     * later getters on this proxy and on any other proxy holding the same refnum.
     */
    public final native String getRequestID();
    public final native void setRequestID(String v);
    
    public final native String getPhase();
    public final native void setPhase(String v);
    
    public final native double getProgress();
    public final native void setProgress(double v);
    
    public final native String getProvider();
    public final native void setProvider(String v);
    
    public final native String getProtocol();
    public final native void setProtocol(String v);
    
    public final native boolean getFallback();
    public final native void setFallback(boolean v);
    
    public final native long getStreams();
    public final native void setStreams(long v);
    
    public final native long getDuration();
    public final native void setDuration(long v);
    
    public final native boolean getDirect();
    public final native void setDirect(boolean v);
    
    public final native String getOutbound();
    public final native void setOutbound(String v);
    
    public final native String getExitIP();
    public final native void setExitIP(String v);
    
    public final native ToolboxSpeedServer getServer();
    public final native void setServer(ToolboxSpeedServer v);
    
    public final native double getSpeed();
    public final native void setSpeed(double v);
    
    public final native double getLatency();
    public final native void setLatency(double v);
    
    public final native double getJitter();
    public final native void setJitter(double v);
    
    public final native double getDownload();
    public final native void setDownload(double v);
    
    public final native double getUpload();
    public final native void setUpload(double v);
    
    public final native double getDownloadLatency();
    public final native void setDownloadLatency(double v);
    
    public final native double getUploadLatency();
    public final native void setUploadLatency(double v);
    
    public final native long getRpm();
    public final native void setRpm(long v);
    
    public final native long getBytes();
    public final native void setBytes(long v);
    
    public final native String getError();
    public final native void setError(String v);
    
    /**
     * Compares all 22 fields in declared order and returns false at the first mismatch, so the
     * remaining native getters are skipped; the instanceof test already rejects null.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ToolboxSpeedTestState)) {
            return false;
        }
        ToolboxSpeedTestState that = (ToolboxSpeedTestState)o;
        {
            // Null-safe match used for every string field: two nulls are equal, null against a
            // value is not, and otherwise String.equals decides.
            String thisRequestID = this.getRequestID();
            String thatRequestID = that.getRequestID();
            if (thisRequestID == null) {
                if (thatRequestID != null) {
                    return false;
                }
            } else if (!thisRequestID.equals(thatRequestID)) {
                return false;
            }
        }
        {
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
        // Doubles are compared with primitive != and no tolerance, so a Progress of 0.5 against
        // 0.5000001 makes the states unequal; the same holds for every double below.
        if (this.getProgress() != that.getProgress()) {
            return false;
        }
        {
            String thisProvider = this.getProvider();
            String thatProvider = that.getProvider();
            if (thisProvider == null) {
                if (thatProvider != null) {
                    return false;
                }
            } else if (!thisProvider.equals(thatProvider)) {
                return false;
            }
        }
        {
            String thisProtocol = this.getProtocol();
            String thatProtocol = that.getProtocol();
            if (thisProtocol == null) {
                if (thatProtocol != null) {
                    return false;
                }
            } else if (!thisProtocol.equals(thatProtocol)) {
                return false;
            }
        }
        if (this.getFallback() != that.getFallback()) {
            return false;
        }
        if (this.getStreams() != that.getStreams()) {
            return false;
        }
        if (this.getDuration() != that.getDuration()) {
            return false;
        }
        if (this.getDirect() != that.getDirect()) {
            return false;
        }
        {
            String thisOutbound = this.getOutbound();
            String thatOutbound = that.getOutbound();
            if (thisOutbound == null) {
                if (thatOutbound != null) {
                    return false;
                }
            } else if (!thisOutbound.equals(thatOutbound)) {
                return false;
            }
        }
        {
            String thisExitIP = this.getExitIP();
            String thatExitIP = that.getExitIP();
            if (thisExitIP == null) {
                if (thatExitIP != null) {
                    return false;
                }
            } else if (!thisExitIP.equals(thatExitIP)) {
                return false;
            }
        }
        {
            // Nulls on both sides count as a match; otherwise ToolboxSpeedServer's own equals
            // decides, and it receives null when only this side has a server.
            ToolboxSpeedServer thisServer = this.getServer();
            ToolboxSpeedServer thatServer = that.getServer();
            if (thisServer == null) {
                if (thatServer != null) {
                    return false;
                }
            } else if (!thisServer.equals(thatServer)) {
                return false;
            }
        }
        if (this.getSpeed() != that.getSpeed()) {
            return false;
        }
        if (this.getLatency() != that.getLatency()) {
            return false;
        }
        if (this.getJitter() != that.getJitter()) {
            return false;
        }
        if (this.getDownload() != that.getDownload()) {
            return false;
        }
        if (this.getUpload() != that.getUpload()) {
            return false;
        }
        if (this.getDownloadLatency() != that.getDownloadLatency()) {
            return false;
        }
        if (this.getUploadLatency() != that.getUploadLatency()) {
            return false;
        }
        if (this.getRpm() != that.getRpm()) {
            return false;
        }
        if (this.getBytes() != that.getBytes()) {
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
        // Hashes the same 22 getters in the same order as equals, boxing primitives into Long,
        // Double or Boolean, with a null element adding 0. A setter call changes the hash, so the
        // object should not be mutated while it is a key in a hash-based collection.
        return Arrays.hashCode(new Object[] {getRequestID(), getPhase(), getProgress(), getProvider(), getProtocol(), getFallback(), getStreams(), getDuration(), getDirect(), getOutbound(), getExitIP(), getServer(), getSpeed(), getLatency(), getJitter(), getDownload(), getUpload(), getDownloadLatency(), getUploadLatency(), getRpm(), getBytes(), getError()});
    }
    
    @Override public String toString() {
        // Renders each field as Name:value in declared order; a null string or server prints as
        // "null", and the server appears through its own toString.
        StringBuilder b = new StringBuilder();
        b.append("ToolboxSpeedTestState").append("{");
        b.append("RequestID:").append(getRequestID()).append(",");
        b.append("Phase:").append(getPhase()).append(",");
        b.append("Progress:").append(getProgress()).append(",");
        b.append("Provider:").append(getProvider()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("Fallback:").append(getFallback()).append(",");
        b.append("Streams:").append(getStreams()).append(",");
        b.append("Duration:").append(getDuration()).append(",");
        b.append("Direct:").append(getDirect()).append(",");
        b.append("Outbound:").append(getOutbound()).append(",");
        b.append("ExitIP:").append(getExitIP()).append(",");
        b.append("Server:").append(getServer()).append(",");
        b.append("Speed:").append(getSpeed()).append(",");
        b.append("Latency:").append(getLatency()).append(",");
        b.append("Jitter:").append(getJitter()).append(",");
        b.append("Download:").append(getDownload()).append(",");
        b.append("Upload:").append(getUpload()).append(",");
        b.append("DownloadLatency:").append(getDownloadLatency()).append(",");
        b.append("UploadLatency:").append(getUploadLatency()).append(",");
        b.append("Rpm:").append(getRpm()).append(",");
        b.append("Bytes:").append(getBytes()).append(",");
        // The last entry also gets a comma, so output ends like "Error:null,}".
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
