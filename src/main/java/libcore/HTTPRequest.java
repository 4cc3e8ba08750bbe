/*
 * One request of an HTTPClient, built through void setters and sent by execute.
 */
package libcore;

public interface HTTPRequest {
    void setURL(String link) throws Exception;
    void setMethod(String method);
    void setHeader(String key, String value);
    void setUserAgent(String userAgent);
    void setContent(byte[] content);
    void setContentString(String content);
    void allowInsecure();
    HTTPResponse execute() throws Exception;
}
