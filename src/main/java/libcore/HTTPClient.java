/*
 * Declares a client that is set up through void calls (SOCKS5 port and credentials, direct mode,
 * keep-alive, TLS modes, a SHA-256 hex value, transport choices), then used through newRequest and
 * ended with close.
 */
package libcore;

public interface HTTPClient {
    
    
    void trySocks5(int port, String username, String password);
    
    
    void forceDirect();
    
    
    void keepAlive();
    
    
    
    
    void pinnedTLS12();
    
    
    void restrictedTLS();
    
    
    
    
    void modernTLS();
    
    
    
    
    void pinnedSHA256(String sha256Hex);
    
    
    
    void tryH3Direct();
    
    
    
    
    void tryBoxOutbound();
    
    
    void close();
    
    HTTPRequest newRequest();
}
