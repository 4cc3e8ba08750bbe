/*
 * Carries mode, data and passphrase strings in an object held on the native side, which this
 * wrapper reaches only through refnum and native accessors. The no-argument constructor allocates
 * that object through __New, and the int constructor wraps an existing one; both register the
 * wrapper with Seq. equals, hashCode and toString reread every field through the getters on each
 * call.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class AgeCryptParams implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    /**
     * Raises the native reference count for this object through Seq and hands back the same
     * refnum, so the object can be passed across again.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public AgeCryptParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AgeCryptParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getMode();
    public final native void setMode(String v);
    
    public final native String getData();
    public final native void setData(String v);
    
    public final native String getPassphrase();
    public final native void setPassphrase(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AgeCryptParams)) {
            return false;
        }
        AgeCryptParams proxy = (AgeCryptParams) o;
        String Mode = this.getMode();
        String proxyMode = proxy.getMode();
        if (Mode == null) {
            if (proxyMode != null) {
                return false;
            }
        } else if (!Mode.equals(proxyMode)) {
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
        String Passphrase = this.getPassphrase();
        String proxyPassphrase = proxy.getPassphrase();
        if (Passphrase == null) {
            if (proxyPassphrase != null) {
                return false;
            }
        } else if (!Passphrase.equals(proxyPassphrase)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Matches equals: two wrappers with equal field values hash alike even when their refnums
        // differ.
        return Arrays.hashCode(new Object[] {getMode(), getData(), getPassphrase()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgeCryptParams").append("{");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Data:").append(getData()).append(",");
        b.append("Passphrase:").append(getPassphrase()).append(",");
        return b.append("}").toString();
    }
}
