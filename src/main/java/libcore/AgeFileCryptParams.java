/*
 * Describes a file operation in a native-side object: a mode string, input and output paths, a
 * passphrase and an armor flag, each read and written through native accessors keyed by refnum.
 * Constructing with no argument allocates a new native object through __New, while the int
 * constructor wraps one already known to Seq. equals and hashCode both cover all five fields, so
 * wrappers around separate native objects with the same values compare equal.
 */
package libcore;

import go.Seq;

import java.util.Arrays;

public final class AgeFileCryptParams implements Seq.Proxy {
    static { Libcore.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing native object rather than allocating one; trackGoRef registers this
     * wrapper with Seq for that refnum.
     */
    public AgeFileCryptParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AgeFileCryptParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getMode();
    public final native void setMode(String v);
    
    public final native String getInputPath();
    public final native void setInputPath(String v);
    
    public final native String getOutputPath();
    public final native void setOutputPath(String v);
    
    public final native String getPassphrase();
    public final native void setPassphrase(String v);
    
    public final native boolean getArmor();
    public final native void setArmor(boolean v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AgeFileCryptParams)) {
            return false;
        }
        AgeFileCryptParams proxy = (AgeFileCryptParams) o;
        String Mode = this.getMode();
        String proxyMode = proxy.getMode();
        if (Mode == null) {
            if (proxyMode != null) {
                return false;
            }
        } else if (!Mode.equals(proxyMode)) {
            return false;
        }
        String InputPath = this.getInputPath();
        String proxyInputPath = proxy.getInputPath();
        if (InputPath == null) {
            if (proxyInputPath != null) {
                return false;
            }
        } else if (!InputPath.equals(proxyInputPath)) {
            return false;
        }
        String OutputPath = this.getOutputPath();
        String proxyOutputPath = proxy.getOutputPath();
        if (OutputPath == null) {
            if (proxyOutputPath != null) {
                return false;
            }
        } else if (!OutputPath.equals(proxyOutputPath)) {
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
        // The armor flag is a primitive boolean, so it is compared directly rather than through
        // the null-aware string checks used above.
        boolean Armor = this.getArmor();
        boolean proxyArmor = proxy.getArmor();
        if (Armor != proxyArmor) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // getArmor() is boxed to Boolean here, adding 1231 for true or 1237 for false to the
        // running 31-based hash.
        return Arrays.hashCode(new Object[] {getMode(), getInputPath(), getOutputPath(), getPassphrase(), getArmor()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgeFileCryptParams").append("{");
        b.append("Mode:").append(getMode()).append(",");
        b.append("InputPath:").append(getInputPath()).append(",");
        b.append("OutputPath:").append(getOutputPath()).append(",");
        // The passphrase is written into the string exactly as the getter returns it, without
        // masking.
        b.append("Passphrase:").append(getPassphrase()).append(",");
        b.append("Armor:").append(getArmor()).append(",");
        return b.append("}").toString();
    }
}
