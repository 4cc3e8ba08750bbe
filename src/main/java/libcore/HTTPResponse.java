/*
 * The answer to an HTTPRequest: its body as bytes or text, a header, or the body written to a file.
 */
package libcore;

public interface HTTPResponse {
    byte[] getContent() throws Exception;
    StringBox getContentString() throws Exception;
    StringBox getHeader(String key);
    void writeTo(String path) throws Exception;
}
