/*
 * Stand-in for the native profile speed test behind libcore.Libcore.newSpeedTestSession and
 * libcore.SpeedTestSession: HTTP over okhttp through the main box (BoxInstance.setAsMain, the
 * profile's engine; directly when there is none). The mode picks the URLs: "simple" downloads the
 * simple download URL; "auto" downloads it and uploads to it when it is set, else works like
 * "cloudflare" (/__down and /__up on the Cloudflare base URLs); "speedtest" takes the first server
 * of the server list (else the fallback list) and its legacy paths. Each direction runs for a fifth
 * of the timeout (0.5 to 5 s); getResult reads the latency, the rates and bytes so far, the stage,
 * and done, cancelled or the error at the end.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import libcore.Libcore;
import libcore.SpeedTestResult;
import libcore.SpeedTestSession;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Implements(value = SpeedTestSession.class, isInAndroidSdk = false)
public class ShadowSpeedTestSession {

    private String provider = "", serverListURL = "", fallbackServerListURL = "", simpleDownloadURL = "", cloudflareDownload = "", cloudflareUpload = "";
    private int timeoutMs = Libcore.DefaultSpeedTestTimeoutMs;
    private final ShadowSpeedTestResult state = new ShadowSpeedTestResult();
    private volatile boolean cancelled;
    private volatile Call call;
    private Thread thread;

    /** Libcore.newSpeedTestSession: a session over the main box, not started. */
    static SpeedTestSession create(String mode, String serverListURL, String fallbackServerListURL, int timeoutMs,
                                   String simpleDownloadURL, String cloudflareDownloadBaseURL, String cloudflareUploadBaseURL) {
        SpeedTestSession session = new SpeedTestSession(0);
        ShadowSpeedTestSession shadow = Shadow.extract(session);
        shadow.provider = mode == null || mode.isEmpty() ? "auto" : mode;
        shadow.serverListURL = nonNull(serverListURL);
        shadow.fallbackServerListURL = nonNull(fallbackServerListURL);
        shadow.timeoutMs = timeoutMs > 0 ? timeoutMs : Libcore.DefaultSpeedTestTimeoutMs;
        shadow.simpleDownloadURL = nonNull(simpleDownloadURL).trim();
        shadow.cloudflareDownload = nonNull(cloudflareDownloadBaseURL).replaceAll("/+$", "");
        shadow.cloudflareUpload = nonNull(cloudflareUploadBaseURL).replaceAll("/+$", "");
        shadow.state.stage = Libcore.SpeedTestStagePending;
        return session;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    @Implementation
    protected synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "speed-test-session");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) running.cancel();
        synchronized (this) {
            if (thread == null) finish(Libcore.SpeedTestStageCancelled, "");
        }
    }

    @Implementation
    protected void close() {
        cancel();
    }

    @Implementation
    protected SpeedTestResult getResult() {
        SpeedTestResult result = new SpeedTestResult();
        ShadowSpeedTestResult copy = Shadow.extract(result);
        synchronized (state) {
            copy.mode = state.mode;
            copy.stage = state.stage;
            copy.error = state.error;
            copy.serverName = state.serverName;
            copy.downloadBitsPerSecond = state.downloadBitsPerSecond;
            copy.uploadBitsPerSecond = state.uploadBitsPerSecond;
            copy.downloadBytes = state.downloadBytes;
            copy.uploadBytes = state.uploadBytes;
            copy.latencyMs = state.latencyMs;
            copy.cancelled = state.cancelled;
            copy.done = state.done;
        }
        return result;
    }

    private void finish(String stage, String error) {
        synchronized (state) {
            state.stage = stage;
            state.error = error;
            state.cancelled = stage.equals(Libcore.SpeedTestStageCancelled);
            state.done = true;
        }
    }

    private OkHttpClient client() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        ShadowBoxInstance main = ShadowBoxInstance.main;
        if (main != null && main.port() > 0) {
            builder.proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", main.port())));
        }
        return builder.build();
    }

    private void run() {
        try {
            OkHttpClient client = client();
            String latencyUrl, downloadUrl, uploadUrl;
            String mode = Libcore.SpeedTestModeDownloadUpload;
            if (provider.equals("simple") || (provider.equals("auto") && !simpleDownloadURL.isEmpty())) {
                if (simpleDownloadURL.isEmpty()) throw new IOException("no download URL is set");
                latencyUrl = downloadUrl = simpleDownloadURL;
                uploadUrl = provider.equals("simple") ? null : simpleDownloadURL;
                if (uploadUrl == null) mode = Libcore.SpeedTestModeSimpleDownload;
            } else if (provider.equals("speedtest")) {
                String base = firstServer(client);
                latencyUrl = base + "/speedtest/latency.txt";
                downloadUrl = base + "/speedtest/random4000x4000.jpg";
                uploadUrl = base + "/speedtest/upload.php";
            } else {
                latencyUrl = cloudflareDownload + "/__down?bytes=0";
                downloadUrl = cloudflareDownload + "/__down?bytes=25000000";
                uploadUrl = cloudflareUpload + "/__up";
            }
            synchronized (state) {
                state.mode = mode;
                state.stage = Libcore.SpeedTestStageLatency;
            }
            long start = System.nanoTime();
            try (Response response = execute(client, new Request.Builder().url(latencyUrl).head().build())) {
                response.close();
            }
            synchronized (state) {
                state.latencyMs = Math.max(1, (System.nanoTime() - start) / 1_000_000);
            }
            long phaseNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(500, Math.min(5000, timeoutMs / 5)));
            transfer(client, true, downloadUrl, phaseNanos);
            if (uploadUrl != null) transfer(client, false, uploadUrl, phaseNanos);
            finish(Libcore.SpeedTestStageComplete, "");
        } catch (Exception e) {
            if (cancelled) finish(Libcore.SpeedTestStageCancelled, "");
            else finish(Libcore.SpeedTestStageError, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private Response execute(OkHttpClient client, Request request) throws IOException {
        if (cancelled) throw new IOException("cancelled");
        Call next = client.newCall(request);
        call = next;
        Response response = next.execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " from " + request.url());
        }
        return response;
    }

    /** The first server of the list (else the fallback list) as a base URL. */
    private String firstServer(OkHttpClient client) throws Exception {
        IOException last = null;
        for (String url : new String[]{serverListURL, fallbackServerListURL}) {
            if (url.isEmpty()) continue;
            try (Response response = execute(client, new Request.Builder().url(url).build())) {
                JSONArray servers = new JSONArray(response.body().string());
                for (int i = 0; i < servers.length(); i++) {
                    String host = servers.getJSONObject(i).optString("host");
                    if (host.isEmpty()) continue;
                    synchronized (state) {
                        state.serverName = servers.getJSONObject(i).optString("name");
                    }
                    host = host.replaceAll("/+$", "");
                    return host.contains("://") ? host : "http://" + host;
                }
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("no speed test server");
    }

    /** Downloads from (or uploads to) url again and again for phaseNanos, keeping the rate current. */
    private void transfer(OkHttpClient client, boolean download, String url, long phaseNanos) throws IOException {
        synchronized (state) {
            state.stage = download ? Libcore.SpeedTestStageDownload : Libcore.SpeedTestStageUpload;
        }
        long start = System.nanoTime(), deadline = start + phaseNanos;
        long[] bytes = {0};
        while (!cancelled && System.nanoTime() < deadline) {
            if (download) {
                try (Response response = execute(client, new Request.Builder().url(url).build())) {
                    InputStream in = response.body().byteStream();
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; !cancelled && System.nanoTime() < deadline && (n = in.read(buffer)) != -1; ) {
                        bytes[0] += n;
                        record(true, bytes[0], start);
                    }
                }
            } else {
                RequestBody body = StandInSpeedTest.uploadBody(() -> cancelled, sent -> {
                    bytes[0] += sent;
                    record(false, bytes[0], start);
                });
                try (Response response = execute(client, new Request.Builder().url(url).post(body).build())) {
                    response.close();
                }
            }
        }
        if (cancelled) throw new IOException("cancelled");
    }

    private void record(boolean download, long bytes, long start) {
        long nanos = Math.max(1, System.nanoTime() - start);
        long bps = (long) (bytes * 8 / (nanos / 1e9));
        synchronized (state) {
            if (download) {
                state.downloadBytes = bytes;
                state.downloadBitsPerSecond = bps;
            } else {
                state.uploadBytes = bytes;
                state.uploadBitsPerSecond = bps;
            }
        }
    }
}
