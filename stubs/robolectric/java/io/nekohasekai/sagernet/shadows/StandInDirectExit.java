/*
 * Stand-in for the native core's direct exit lookup (Libcore.queryDirectExitIPJSON), for
 * Robolectric: the address this device leaves from without the proxy, asked from ip-api.com over a
 * direct connection (no proxy), as JSON with ip, country, country_code, region, city, isp, org,
 * asn, source and latency_ms, or with an error field when the lookup fails.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONObject;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class StandInDirectExit {

    private StandInDirectExit() {
    }

    static String query(int timeoutMs) {
        long start = System.currentTimeMillis();
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url("http://ip-api.com/json/?fields=status,message,country,countryCode,regionName,city,isp,org,as,query")
                .build();
        try {
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) return error("HTTP " + response.code());
                JSONObject body = new JSONObject(response.body().string());
                if (!"success".equals(body.optString("status"))) return error(body.optString("message", "lookup failed"));
                String as = body.optString("as");
                return new JSONObject()
                        .put("ip", body.optString("query"))
                        .put("country", body.optString("country"))
                        .put("country_code", body.optString("countryCode"))
                        .put("region", body.optString("regionName"))
                        .put("city", body.optString("city"))
                        .put("isp", body.optString("isp"))
                        .put("org", body.optString("org"))
                        .put("asn", as.contains(" ") ? as.substring(0, as.indexOf(' ')) : as)
                        .put("source", "ip-api.com")
                        .put("latency_ms", System.currentTimeMillis() - start)
                        .toString();
            }
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
