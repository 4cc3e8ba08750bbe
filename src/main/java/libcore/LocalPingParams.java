/*
 * Holds the settings for a local ping as a Java handle on a Go struct. Every getter and setter is
 * a native call that reads or writes the Go field, so the Java object keeps no copy. Equality,
 * hashing and text output are built only from those six getters, so wrappers over separate Go
 * structs compare equal when their fields match.
 */
package libcore;

import go.Seq;

public final class LocalPingParams implements Seq.Proxy {
  static { Libcore.touch(); }

  private final int refnum;

  @Override public final int incRefnum() {
  	Seq.incGoRef(refnum, this);
      return refnum;
  }

  /**
   * Wraps a Go struct that already exists, given its handle.
   */
  public LocalPingParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  /**
   * Creates a fresh Go struct through __New and registers the new handle with Seq.
   */
  public LocalPingParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
  private static native int __New();

  public final native void setTarget(String v);
  public final native String getTarget();

  public final native void setProtocol(String v);
  public final native String getProtocol();

  public final native void setPort(long v);
  public final native long getPort();

  public final native void setCount(long v);
  public final native long getCount();

  public final native void setInterval(long v);
  public final native long getInterval();

  public final native void setSize(long v);
  public final native long getSize();

  /**
   * Compares fields one by one, strings with null-safe equals and numbers with !=, and returns at
   * the first difference; each check costs two native reads. Setters change the outcome, so an
   * instance used as a hash key must not be modified afterwards.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof LocalPingParams)) {
      return false;
    }
    LocalPingParams that = (LocalPingParams)o;
    String thisTarget = this.getTarget();
    String thatTarget = that.getTarget();
    if (thisTarget == null) {
      if (thatTarget != null)  {
        return false;
      }
    } else if (!thisTarget.equals(thatTarget))  {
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
    if (this.getCount() != that.getCount())  {
      return false;
    }
    if (this.getInterval() != that.getInterval())  {
      return false;
    }
    long thisSize = this.getSize();
    long thatSize = that.getSize();
    if (thisSize != thatSize)  {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    // Boxes the six getter results in the same order equals checks them, so equal objects hash
    // equal; the value shifts whenever a setter runs.
    return java.util.Arrays.hashCode(new Object[] {getTarget(), getProtocol(), getPort(), getCount(), getInterval(), getSize()});
  }

  /**
   * Every field, the last included, is followed by a comma. With Target x and Protocol y it prints
   * LocalPingParams{Target:x,Protocol:y,Port:0,Count:0,Interval:0,Size:0,}, and null strings print
   * as null.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("LocalPingParams").append("{");
    b.append("Target:").append(getTarget()).append(",");
    b.append("Protocol:").append(getProtocol()).append(",");
    b.append("Port:").append(getPort()).append(",");
    b.append("Count:").append(getCount()).append(",");
    b.append("Interval:").append(getInterval()).append(",");
    b.append("Size:").append(getSize()).append(",");
    return b.append("}").toString();
  }
}
