/*
 * A function value that can cross to the native side and be invoked from either side.
 */
package libcore;

public interface Func {
    void invoke();
}
