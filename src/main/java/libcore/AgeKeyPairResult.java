/*
 * Holds a public string, a secret string, a key type and an error in a native-side object, all
 * reached through native accessors on a wrapper identified by refnum. A wrapper either allocates a
 * fresh native object through __New or adopts an existing one by refnum, and it registers itself
 * with Seq in both cases. Equality, hashing and the text form all walk the four fields in the same
 * order.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class AgeKeyPairResult implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    /**
     * Each call adds a native reference through Seq.incGoRef before returning the unchanged
     * refnum.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public AgeKeyPairResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AgeKeyPairResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getPublic();
    public final native void setPublic(String v);
    
    public final native String getSecret();
    public final native void setSecret(String v);
    
    public final native String getKeyType();
    public final native void setKeyType(String v);
    
    public final native String getError();
    public final native void setError(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AgeKeyPairResult)) {
            return false;
        }
        // Fields are checked in the order public, secret, key type, error, and the first mismatch
        // returns false without reading the rest.
        AgeKeyPairResult proxy = (AgeKeyPairResult) o;
        String Public = this.getPublic();
        String proxyPublic = proxy.getPublic();
        if (Public == null) {
            if (proxyPublic != null) {
                return false;
            }
        } else if (!Public.equals(proxyPublic)) {
            return false;
        }
        String Secret = this.getSecret();
        String proxySecret = proxy.getSecret();
        if (Secret == null) {
            if (proxySecret != null) {
                return false;
            }
        } else if (!Secret.equals(proxySecret)) {
            return false;
        }
        String KeyType = this.getKeyType();
        String proxyKeyType = proxy.getKeyType();
        if (KeyType == null) {
            if (proxyKeyType != null) {
                return false;
            }
        } else if (!KeyType.equals(proxyKeyType)) {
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
        // Uses the same four fields as equals, so equal wrappers always hash alike.
        return Arrays.hashCode(new Object[] {getPublic(), getSecret(), getKeyType(), getError()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgeKeyPairResult").append("{");
        b.append("Public:").append(getPublic()).append(",");
        // The secret is included in the output as returned by getSecret, and a null field prints
        // as null.
        b.append("Secret:").append(getSecret()).append(",");
        b.append("KeyType:").append(getKeyType()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
