/*
 * Iteration contract over NetworkInterface values: a length plus hasNext/next traversal.
 */
package libcore;

public interface NetworkInterfaceIterator {
    int length();
    boolean hasNext();
    NetworkInterface next();
}
