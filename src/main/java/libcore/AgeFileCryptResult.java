/*
 * Reports a file operation's outcome as a byte count and an error string, both stored in a
 * native-side object reached through refnum and native accessors; equality and hashing follow
 * those two values.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class AgeFileCryptResult implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public AgeFileCryptResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AgeFileCryptResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native long getBytes();
    public final native void setBytes(long v);
    
    public final native String getError();
    public final native void setError(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AgeFileCryptResult)) {
            return false;
        }
        AgeFileCryptResult proxy = (AgeFileCryptResult) o;
        // Bytes is a primitive long, so equality is a plain numeric comparison with no null case.
        long Bytes = this.getBytes();
        long proxyBytes = proxy.getBytes();
        if (Bytes != proxyBytes) {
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
        // getBytes() is boxed to Long, whose hash is (int)(v ^ (v >>> 32)); for 5 bytes that is 5,
        // so with a null error the result is 31*(31*1+5)+0 = 1116.
        return Arrays.hashCode(new Object[] {getBytes(), getError()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgeFileCryptResult").append("{");
        b.append("Bytes:").append(getBytes()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
