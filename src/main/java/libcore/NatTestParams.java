/*
 * Single-field Go struct whose Server is reached through native accessors. Its equality, hash and
 * text are all derived from that one field.
 */
package libcore;

import go.Seq;

public final class NatTestParams implements Seq.Proxy {
  static { Libcore.touch(); }

  private final int refnum;

  @Override public final int incRefnum() {
  	Seq.incGoRef(refnum, this);
      return refnum;
  }

  public NatTestParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  public NatTestParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
  private static native int __New();

  public final native void setServer(String v);
  public final native String getServer();

  /**
   * Two instances are equal when both servers are null or both strings match.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof NatTestParams)) {
      return false;
    }
    NatTestParams that = (NatTestParams)o;
    String thisServer = this.getServer();
    String thatServer = that.getServer();
    if (thisServer == null) {
      if (thatServer != null)  {
        return false;
      }
    } else if (!thisServer.equals(thatServer))  {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {getServer()});
  }

  /**
   * With Server s this prints NatTestParams{Server:s,}, keeping the trailing comma.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("NatTestParams").append("{");
    b.append("Server:").append(getServer()).append(",");
    return b.append("}").toString();
  }
}
