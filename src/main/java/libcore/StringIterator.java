/*
 * Iteration over strings: a length plus hasNext/next traversal.
 */
package libcore;

public interface StringIterator {
    int length();
    boolean hasNext();
    String next();
}
