/*
 * Carries the sequence, status, round-trip time, TTL and byte count of one ping reply in a Go
 * struct reached through native accessors. LocalPingState holds one of these as its reply, and
 * equals, hashCode and toString all read through the getters.
 */
package libcore;

import go.Seq;

public final class LocalPingReply implements Seq.Proxy {
  static { Libcore.touch(); }

  private final int refnum;

  @Override public final int incRefnum() {
  	Seq.incGoRef(refnum, this);
      return refnum;
  }

  public LocalPingReply(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  public LocalPingReply() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
  private static native int __New();

  public final native void setSeq(long v);
  public final native long getSeq();

  public final native void setStatus(String v);
  public final native String getStatus();

  public final native void setRTT(double v);
  public final native double getRTT();

  public final native void setTTL(long v);
  public final native long getTTL();

  public final native void setBytes(long v);
  public final native long getBytes();

  /**
   * Same field-by-field pattern as LocalPingParams: the double RTT is compared with !=, and the
   * first mismatch returns false.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof LocalPingReply)) {
      return false;
    }
    LocalPingReply that = (LocalPingReply)o;
    if (this.getSeq() != that.getSeq())  {
      return false;
    }
    String thisStatus = this.getStatus();
    String thatStatus = that.getStatus();
    if (thisStatus == null) {
      if (thatStatus != null)  {
        return false;
      }
    } else if (!thisStatus.equals(thatStatus))  {
      return false;
    }
    if (this.getRTT() != that.getRTT())  {
      return false;
    }
    if (this.getTTL() != that.getTTL())  {
      return false;
    }
    long thisBytes = this.getBytes();
    long thatBytes = that.getBytes();
    if (thisBytes != thatBytes)  {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    // Fields are boxed in the same order that equals and toString use them, five native reads per
    // call.
    return java.util.Arrays.hashCode(new Object[] {getSeq(), getStatus(), getRTT(), getTTL(), getBytes()});
  }

  /**
   * Prints, for example, LocalPingReply{Seq:1,Status:s,RTT:2.5,TTL:64,Bytes:32,}, with a comma
   * after the last field as well.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("LocalPingReply").append("{");
    b.append("Seq:").append(getSeq()).append(",");
    b.append("Status:").append(getStatus()).append(",");
    b.append("RTT:").append(getRTT()).append(",");
    b.append("TTL:").append(getTTL()).append(",");
    b.append("Bytes:").append(getBytes()).append(",");
    return b.append("}").toString();
  }
}
