/*
 * Unchecked exception holding a balancer name; it sets no message, so handlers read
 * getBalancerName instead.
 */
package io.nekohasekai.sagernet.fmt;

final class EmptyUnselectedBalancerException extends RuntimeException {
    private final String balancerName;

    public EmptyUnselectedBalancerException(final String balancerName) {
        this.balancerName = balancerName;
    }

    public final String getBalancerName() {
        return balancerName;
    }
}
