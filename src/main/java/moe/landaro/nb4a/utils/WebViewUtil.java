/*
 * Serves WebView resource requests from a caller-supplied lookup keyed by URL path, and logs page
 * load errors. interceptRequest reduces the request to its path, asks getRes for a stream, picks a
 * MIME type from the extension and wraps the stream in a UTF-8 response. When getRes finds nothing
 * it still answers, with an empty text/plain body, so the request is always handled here.
 */
package moe.landaro.nb4a.utils;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.nekohasekai.sagernet.ktx.Logs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

@SuppressWarnings("unused")
public final class WebViewUtil {
    /**
     * Shared singleton; the private constructor below stops other instances, and no state is held,
     * so calls are independent.
     */
    public static final WebViewUtil INSTANCE = new WebViewUtil();

    private WebViewUtil() {
    }

    /**
     * Intercept request for web resources (API compatible with WebViewClient.shouldInterceptRequest).
     *
     * @param getRes WebRes provider function (e.g., { path -> webRes.get(path) })
     * @param wv     WebView host view
     * @param req    WebResourceRequest being intercepted
     * @return WebResourceResponse with the resource, or a blank one if not found
     */
    public WebResourceResponse interceptRequest(
            Function1<? super String, ? extends InputStream> getRes,
            WebView wv,
            WebResourceRequest req) {
        Uri url = req == null ? null : req.getUrl();
        String path = url == null ? null : url.getPath();
        if (path == null) {
            path = "404";
        }
        InputStream inputStream = getRes.invoke(path);
        String defaultContentType = "text/plain";
        // The match is case-sensitive, so "/index.HTML" keeps text/plain; any other extension also
        // stays text/plain.
        if (StringsKt.endsWith(path, ".js", false)) {
            defaultContentType = "application/javascript";
        }
        if (StringsKt.endsWith(path, ".html", false)) {
            defaultContentType = "text/html";
        }
        String encoding = "UTF-8";
        if (inputStream != null) {
            return new WebResourceResponse(defaultContentType, encoding, inputStream);
        } else {
            // return blank
            return new WebResourceResponse(
                    "text/plain", "UTF-8", new ByteArrayInputStream("".getBytes(Charsets.UTF_8))
            );
        }
    }

    /**
     * Log WebView errors via Logs.
     * Java-compatible against WebViewClient.onReceivedError signature.
     */
    public void onReceivedError(
            WebView view,
            WebResourceRequest request,
            WebResourceError error) {
        // The description is read only on API 23 and later; the next line logs the error object on
        // every version, even when it is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (error != null) {
                Logs.INSTANCE.e("WebView error description: " + error.getDescription());
            }
        }
        Logs.INSTANCE.e("WebView error: " + error);
    }
}
