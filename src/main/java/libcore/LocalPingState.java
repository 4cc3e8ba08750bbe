/*
 * Progress snapshot of a local ping kept in a Go struct behind native accessors. It holds session
 * and phase, the target, address, protocol and port, the size, count and interval settings, a sent
 * count, elapsed time, a nested LocalPingReply and an error text. Many of its fields repeat those
 * of LocalPingParams. Equality, hashing and toString cover all thirteen fields and recurse into
 * the reply.
 */
package libcore;

import go.Seq;

public final class LocalPingState implements Seq.Proxy {
  static { Libcore.touch(); }

  private final int refnum;

  @Override public final int incRefnum() {
  	Seq.incGoRef(refnum, this);
      return refnum;
  }

  /**
   * Wraps a Go struct that already exists, given its handle.
   */
  public LocalPingState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  /**
   * Creates a new Go struct through __New and registers it with Seq.
   */
  public LocalPingState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
  private static native int __New();

  public final native void setSession(long v);
  public final native long getSession();

  public final native void setPhase(String v);
  public final native String getPhase();

  public final native void setTarget(String v);
  public final native String getTarget();

  public final native void setAddress(String v);
  public final native String getAddress();

  public final native void setProtocol(String v);
  public final native String getProtocol();

  public final native void setPort(long v);
  public final native long getPort();

  public final native void setSize(long v);
  public final native long getSize();

  public final native void setCount(long v);
  public final native long getCount();

  public final native void setInterval(long v);
  public final native long getInterval();

  public final native void setSent(long v);
  public final native long getSent();

  public final native void setElapsed(double v);
  public final native double getElapsed();

  /**
   * The reply is itself a proxy, so comparing two states depends on LocalPingReply.equals rather
   * than on handle identity.
   */
  public final native void setReply(LocalPingReply v);
  public final native LocalPingReply getReply();

  public final native void setError(String v);
  public final native String getError();

  /**
   * Checks the thirteen fields in declaration order and stops at the first mismatch, so a
   * different session returns after only two native reads.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof LocalPingState)) {
      return false;
    }
    LocalPingState that = (LocalPingState)o;
    if (this.getSession() != that.getSession())  {
      return false;
    }
    String thisPhase = this.getPhase();
    String thatPhase = that.getPhase();
    if (thisPhase == null) {
      if (thatPhase != null)  {
        return false;
      }
    } else if (!thisPhase.equals(thatPhase))  {
      return false;
    }
    String thisTarget = this.getTarget();
    String thatTarget = that.getTarget();
    if (thisTarget == null) {
      if (thatTarget != null)  {
        return false;
      }
    } else if (!thisTarget.equals(thatTarget))  {
      return false;
    }
    String thisAddress = this.getAddress();
    String thatAddress = that.getAddress();
    if (thisAddress == null) {
      if (thatAddress != null)  {
        return false;
      }
    } else if (!thisAddress.equals(thatAddress))  {
      return false;
    }
    String thisProtocol = this.getProtocol();
    String thatProtocol = that.getProtocol();
    if (thisProtocol == null) {
      if (thatProtocol != null)  {
        return false;
      }
    } else if (!thisProtocol.equals(thatProtocol))  {
      return false;
    }
    if (this.getPort() != that.getPort())  {
      return false;
    }
    if (this.getSize() != that.getSize())  {
      return false;
    }
    if (this.getCount() != that.getCount())  {
      return false;
    }
    if (this.getInterval() != that.getInterval())  {
      return false;
    }
    if (this.getSent() != that.getSent())  {
      return false;
    }
    if (this.getElapsed() != that.getElapsed())  {
      return false;
    }
    // A null reply matches only another null reply. Otherwise the check delegates to
    // LocalPingReply.equals, which compares the reply's five fields.
    LocalPingReply thisReply = this.getReply();
    LocalPingReply thatReply = that.getReply();
    if (thisReply == null) {
      if (thatReply != null)  {
        return false;
      }
    } else if (!thisReply.equals(thatReply))  {
      return false;
    }
    String thisError = this.getError();
    String thatError = that.getError();
    if (thisError == null) {
      if (thatError != null)  {
        return false;
      }
    } else if (!thisError.equals(thatError))  {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    // Includes getReply(), so hashing also runs LocalPingReply.hashCode and its native reads.
    // Arrays.hashCode counts a null reply as 0.
    return java.util.Arrays.hashCode(new Object[] {getSession(), getPhase(), getTarget(), getAddress(), getProtocol(), getPort(), getSize(), getCount(), getInterval(), getSent(), getElapsed(), getReply(), getError()});
  }

  /**
   * The reply prints through its own toString, so braces nest, as in
   * Reply:LocalPingReply{Seq:1,...,},Error:null,} near the end; a missing reply prints as null.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("LocalPingState").append("{");
    b.append("Session:").append(getSession()).append(",");
    b.append("Phase:").append(getPhase()).append(",");
    b.append("Target:").append(getTarget()).append(",");
    b.append("Address:").append(getAddress()).append(",");
    b.append("Protocol:").append(getProtocol()).append(",");
    b.append("Port:").append(getPort()).append(",");
    b.append("Size:").append(getSize()).append(",");
    b.append("Count:").append(getCount()).append(",");
    b.append("Interval:").append(getInterval()).append(",");
    b.append("Sent:").append(getSent()).append(",");
    b.append("Elapsed:").append(getElapsed()).append(",");
    b.append("Reply:").append(getReply()).append(",");
    b.append("Error:").append(getError()).append(",");
    return b.append("}").toString();
  }
}
