/*
 * Stand-in for the native core's HTTP client (libcore.HTTPClient and its requests and responses),
 * made real with okhttp: requests go out directly, or through the local SOCKS5 port that trySocks5
 * names. The engine's own outbound (tryBoxOutbound) and HTTP/3 (tryH3Direct) are not there: those
 * calls leave the client as it is.
 */
package io.nekohasekai.sagernet.shadows;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import libcore.HTTPClient;
import libcore.HTTPRequest;
import libcore.HTTPResponse;
import libcore.StringBox;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

/**
 * Collects client settings in one okhttp builder that all requests of this client share. The
 * proxy, retry and TLS calls change that builder in place, so they apply to every request executed
 * after them. Each execute copies the builder, then adds two things when asked: a trust-all socket
 * factory when the request allowed insecure, and a network interceptor that checks the first peer
 * certificate's SHA-256 hex against the pin. The whole body is read before the status is checked,
 * so a non-2xx answer throws IOException with its code and message and is never returned.
 */
public class StandInHttpClient implements HTTPClient {

    private OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private String pinnedSha256;

    @Override public void trySocks5(int port, String username, String password) {
        builder.proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)));
    }

    @Override public void forceDirect() {
        builder.proxy(Proxy.NO_PROXY);
    }

    @Override public void keepAlive() {
        builder.retryOnConnectionFailure(true);
    }

    @Override public void pinnedTLS12() {
        builder.connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build()));
    }

    @Override public void restrictedTLS() {
        builder.connectionSpecs(Collections.singletonList(ConnectionSpec.RESTRICTED_TLS));
    }

    @Override public void modernTLS() {
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
    }

    /** The server's certificate must have this SHA-256 (hex). */
    @Override public void pinnedSHA256(String sha256Hex) {
        pinnedSha256 = sha256Hex;
    }

    @Override public void tryH3Direct() {
    }

    @Override public void tryBoxOutbound() {
    }

    @Override public void close() {
    }

    @Override public HTTPRequest newRequest() {
        return new StandInRequest();
    }

    private class StandInRequest implements HTTPRequest {
        private final Request.Builder request = new Request.Builder();
        private String method = "GET";
        private RequestBody body;
        private boolean insecure;

        @Override public void setURL(String link) {
            request.url(link);
        }

        @Override public void setMethod(String method) {
            this.method = method;
        }

        @Override public void setHeader(String key, String value) {
            request.header(key, value);
        }

        @Override public void setUserAgent(String userAgent) {
            request.header("User-Agent", userAgent);
        }

        @Override public void setContent(byte[] content) {
            body = RequestBody.create(content, (MediaType) null);
        }

        @Override public void setContentString(String content) {
            body = RequestBody.create(content, (MediaType) null);
        }

        @Override public void allowInsecure() {
            insecure = true;
        }

        @Override public HTTPResponse execute() throws Exception {
            OkHttpClient.Builder call = builder.build().newBuilder();
            if (insecure) {
                X509TrustManager all = new X509TrustManager() {
                    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[]{all}, new SecureRandom());
                call.sslSocketFactory(tls.getSocketFactory(), all).hostnameVerifier((host, session) -> true);
            }
            if (pinnedSha256 != null) {
                call.addNetworkInterceptor(chain -> {
                    List<Certificate> peer = chain.connection().handshake() == null ? Collections.emptyList()
                            : chain.connection().handshake().peerCertificates();
                    try {
                        if (peer.isEmpty() || !ShadowLibcore.sha256Hex(peer.get(0).getEncoded()).equalsIgnoreCase(pinnedSha256)) {
                            throw new IOException("certificate pin mismatch");
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    return chain.proceed(chain.request());
                });
            }
            Response response = call.build().newCall(request.method(method, body).build()).execute();
            byte[] content;
            try (Response r = response) {
                content = r.body().bytes();
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            return new StandInResponse(response, content);
        }
    }

    private static class StandInResponse implements HTTPResponse {
        private final Response response;
        private final byte[] content;

        StandInResponse(Response response, byte[] content) {
            this.response = response;
            this.content = content;
        }

        private static StringBox box(String value) {
            StringBox box = new StringBox();
            box.setValue(value);
            return box;
        }

        @Override public byte[] getContent() {
            return content;
        }

        @Override public StringBox getContentString() {
            return box(new String(content, java.nio.charset.StandardCharsets.UTF_8));
        }

        @Override public StringBox getHeader(String key) {
            return box(response.header(key, ""));
        }

        @Override public void writeTo(String path) throws IOException {
            java.nio.file.Files.write(new File(path).toPath(), content);
        }
    }
}
