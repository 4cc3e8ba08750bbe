/*
 * A DNS transport the app provides to the native core: raw exchanges or lookups, each answered
 * through the ExchangeContext, on the network with the given handle.
 */
package libcore;

public interface LocalDNSTransport {
    boolean raw();
    long networkHandle();
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
}
