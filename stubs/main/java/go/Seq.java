/*
 * Stand-in for gomobile's go.Seq, the reference tracker between Java proxies and Go objects. The Go
 * library and its libgojni.so can't be had here, so there are no Go objects to track: the calls are
 * kept and do nothing. Libcore's natives are replaced under Robolectric by the shadows in
 * stubs/robolectric.
 */
package go;

public final class Seq {

    private Seq() {
    }

    /** Forces this class to load; the real one loads the native library here. */
    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }

    /** A Java object that stands for a Go object. */
    public interface Proxy {
        int incRefnum();
    }
}
