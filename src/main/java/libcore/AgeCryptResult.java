/*
 * Holds a data string and an error string in a native-side object, exposed through native
 * accessors on a refnum-tracked wrapper; equality, hashing and toString are built from the two
 * current field values.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class AgeCryptResult implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public AgeCryptResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AgeCryptResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getData();
    public final native void setData(String v);
    
    public final native String getError();
    public final native void setError(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AgeCryptResult)) {
            return false;
        }
        // Two wrappers are equal when both fields match, with null matching only null; refnums are
        // not compared.
        AgeCryptResult proxy = (AgeCryptResult) o;
        String Data = this.getData();
        String proxyData = proxy.getData();
        if (Data == null) {
            if (proxyData != null) {
                return false;
            }
        } else if (!Data.equals(proxyData)) {
            return false;
        }
        String Error = this.getError();
        String proxyError = proxy.getError();
        if (Error == null) {
            if (proxyError != null) {
                return false;
            }
        } else if (!Error.equals(proxyError)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Arrays.hashCode starts at 1 and folds each element in as 31*h + hash, with null giving
        // 0; with both fields null the result is 31*(31*1+0)+0 = 961.
        return Arrays.hashCode(new Object[] {getData(), getError()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgeCryptResult").append("{");
        // Produces, for example, AgeCryptResult{Data:x,Error:null,} with a comma after the last
        // field and null printed as text.
        b.append("Data:").append(getData()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
