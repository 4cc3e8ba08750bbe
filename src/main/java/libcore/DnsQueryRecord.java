/*
 * Holds one record as name, type and data strings in a native-side object, read and written
 * through native accessors on a refnum-tracked wrapper; equality, hashing and text output are
 * derived from those three current values.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class DnsQueryRecord implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an already existing native object; trackGoRef ties this wrapper to that refnum in Seq.
     */
    public DnsQueryRecord(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DnsQueryRecord() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getName();
    public final native void setName(String v);
    
    public final native String getType();
    public final native void setType(String v);
    
    public final native String getData();
    public final native void setData(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsQueryRecord)) {
            return false;
        }
        // Name, type and data must each match, with null equal only to null; the refnums
        // themselves are never compared, so two wrappers over distinct native objects can be
        // equal.
        DnsQueryRecord proxy = (DnsQueryRecord) o;
        String Name = this.getName();
        String proxyName = proxy.getName();
        if (Name == null) {
            if (proxyName != null) {
                return false;
            }
        } else if (!Name.equals(proxyName)) {
            return false;
        }
        String Type = this.getType();
        String proxyType = proxy.getType();
        if (Type == null) {
            if (proxyType != null) {
                return false;
            }
        } else if (!Type.equals(proxyType)) {
            return false;
        }
        String Data = this.getData();
        String proxyData = proxy.getData();
        if (Data == null) {
            if (proxyData != null) {
                return false;
            }
        } else if (!Data.equals(proxyData)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Same three fields, in the same order as equals, so equal records always share a hash
        // code.
        return Arrays.hashCode(new Object[] {getName(), getType(), getData()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsQueryRecord").append("{");
        // A null field appears as the text null.
        b.append("Name:").append(getName()).append(",");
        b.append("Type:").append(getType()).append(",");
        b.append("Data:").append(getData()).append(",");
        return b.append("}").toString();
    }
}
