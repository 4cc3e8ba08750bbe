/*
 * Stand-in for the native core's toolbox speed test (libcore.Libcore.listToolboxSpeedTestServers,
 * probeToolboxSpeedTest, startToolboxSpeedTest, cancelToolboxSpeedTest), which ShadowLibcore hands
 * to this class: HTTP latency, download and upload against the server the params name, over okhttp
 * and direct (there is no proxy engine). Servers speak either Speedtest's legacy HTTP paths
 * (/speedtest/latency.txt, /speedtest/random4000x4000.jpg, /speedtest/upload.php) or, for the
 * cloudflare provider, /__down?bytes=N and /__up. Speeds are in Mbit/s, latencies in ms.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import libcore.Libcore;
import libcore.ToolboxCallback;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Runs the toolbox speed test directly over okhttp. start builds a Run and registers it in current
 * under the class lock, so a second start fails while one is running; the run then does five
 * latency pings, a download phase and an upload phase. Each phase runs streams worker threads
 * until duration seconds pass, while the calling thread samples the shared byte counter every 250
 * ms and publishes the state JSON, with a rising serial, to the callback. cancel sets the run's
 * flag and cancels its client's calls. listServers fetches a server directory and pings each entry
 * on eight threads; probe pings one server.
 */
final class StandInSpeedTest {

    private static final String CLOUDFLARE = "https://speed.cloudflare.com";
    private static final long SAMPLE_MS = 250;
    private static final int LATENCY_PINGS = 5;
    private static final byte[] UPLOAD_BLOCK = new byte[64 * 1024];

    /**
     * An upload of 16 blocks of UPLOAD_BLOCK's size, flushed block by block: each block written goes
     * to [sent] with its length; a cancel seen before a block ends the upload with an IOException.
     */
    static RequestBody uploadBody(BooleanSupplier cancelled, LongConsumer sent) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return 16L * UPLOAD_BLOCK.length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                for (int i = 0; i < 16; i++) {
                    if (cancelled.getAsBoolean()) throw new IOException("cancelled");
                    sink.write(UPLOAD_BLOCK);
                    sink.flush();
                    sent.accept(UPLOAD_BLOCK.length);
                }
            }
        };
    }

    private static volatile Run current;

    private StandInSpeedTest() {
    }

    private static OkHttpClient client(int timeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    /** "host:port" or a URL → the server's base URL. */
    private static String base(String host) {
        String trimmed = host.trim().replaceAll("/+$", "");
        return trimmed.contains("://") ? trimmed : "http://" + trimmed;
    }

    private static String latencyUrl(String provider, String base) {
        return provider.equals("cloudflare") ? base + "/__down?bytes=0" : base + "/speedtest/latency.txt";
    }

    /** One GET of the latency path; its time in ms. */
    private static double ping(OkHttpClient client, String url) throws IOException {
        long start = System.nanoTime();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + url);
            response.body().bytes();
        }
        return (System.nanoTime() - start) / 1e6;
    }

    // ---- server list and probe ----

    /** params: a list URL, or {url, search}; result: {status, count, usable, servers[{host, name, cc, sponsor, latency, distance, ready}]}. */
    static String listServers(String params) {
        try {
            String url = params == null ? "" : params.trim();
            String search = "";
            if (url.startsWith("{")) {
                JSONObject json = new JSONObject(url);
                url = json.optString("url", "");
                search = json.optString("search", "").trim();
            }
            if (url.isEmpty()) url = Libcore.DefaultSpeedTestServerListURL;
            HttpUrl listUrl = HttpUrl.get(url);
            if (!search.isEmpty()) listUrl = listUrl.newBuilder().setQueryParameter("search", search).build();
            OkHttpClient client = client(Libcore.DefaultSpeedTestTimeoutMs);
            JSONArray directory;
            try (Response response = client.newCall(new Request.Builder().url(listUrl).build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                directory = new JSONArray(response.body().string());
            }
            ExecutorService pool = Executors.newFixedThreadPool(8);
            try {
                List<Future<JSONObject>> probes = new ArrayList<>();
                for (int i = 0; i < directory.length(); i++) {
                    JSONObject item = directory.optJSONObject(i);
                    if (item == null || item.optString("host").isEmpty()) continue;
                    probes.add(pool.submit(() -> probeServer(client, item)));
                }
                JSONArray servers = new JSONArray();
                int usable = 0;
                for (Future<JSONObject> probe : probes) {
                    JSONObject server = probe.get();
                    if (server.optBoolean("ready")) usable++;
                    servers.put(server);
                }
                return new JSONObject().put("status", search.isEmpty() ? "ok" : "nearby").put("count", servers.length())
                        .put("usable", usable).put("servers", servers).toString();
            } finally {
                pool.shutdownNow();
            }
        } catch (Exception e) {
            return status("unavailable", e);
        }
    }

    private static JSONObject probeServer(OkHttpClient client, JSONObject item) throws JSONException {
        JSONObject server = new JSONObject().put("host", item.optString("host"));
        for (String key : new String[]{"name", "cc", "sponsor", "country"}) {
            if (item.has(key)) server.put(key, item.optString(key));
        }
        if (item.has("distance")) server.put("distance", item.optDouble("distance"));
        try {
            server.put("latency", ping(client, latencyUrl("speedtest", base(item.optString("host"))))).put("ready", true);
        } catch (IOException e) {
            server.put("ready", false);
        }
        return server;
    }

    /** params: a host or URL, or {server: {host}, provider}; result: {host, latency, ready, error}. */
    static String probe(String params) {
        try {
            String host = params == null ? "" : params.trim();
            String provider = "speedtest";
            if (host.startsWith("{")) {
                JSONObject json = new JSONObject(host);
                JSONObject server = json.optJSONObject("server");
                host = server != null ? server.optString("host", "") : json.optString("host", "");
                provider = json.optString("provider", provider);
            }
            if (host.isEmpty()) throw new IllegalArgumentException("no server");
            JSONObject result = new JSONObject().put("host", host);
            try {
                result.put("latency", ping(client(Libcore.DefaultSpeedTestTimeoutMs), latencyUrl(provider, base(host)))).put("ready", true);
            } catch (IOException e) {
                result.put("ready", false).put("error", message(e));
            }
            return result.toString();
        } catch (Exception e) {
            return status("error", e);
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static String status(String status, Exception e) {
        try {
            return new JSONObject().put("status", status).put("error", message(e)).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // ---- the run ----

    static boolean cancel() {
        Run run = current;
        if (run == null) return false;
        run.cancelled = true;
        run.client.dispatcher().cancelAll();
        return true;
    }

    /**
     * params: provider, streams, duration (s, per direction), request-id, server {host, name, cc,
     * country, city, colo, sponsor}; reports the state to callback as it goes and returns the last.
     */
    static String start(String paramsJson, ToolboxCallback callback) {
        Run run;
        try {
            run = new Run(new JSONObject(paramsJson), callback);
        } catch (JSONException e) {
            return status("error", e);
        }
        synchronized (StandInSpeedTest.class) {
            if (current != null) return run.fail("a speed test is already running");
            current = run;
        }
        try {
            return run.execute();
        } finally {
            current = null;
        }
    }

    private static final class Run {
        final JSONObject params;
        final ToolboxCallback callback;
        final String provider;
        final int streams;
        final int duration;
        final String base;
        final OkHttpClient client = client(Libcore.DefaultSpeedTestTimeoutMs);
        volatile boolean cancelled;
        final JSONObject state = new JSONObject();
        final JSONArray samples = new JSONArray();
        long serial;

        Run(JSONObject params, ToolboxCallback callback) throws JSONException {
            this.params = params;
            this.callback = callback;
            provider = params.optString("provider", "cloudflare");
            streams = Math.max(1, params.optInt("streams", (int) Libcore.DefaultSpeedTestConnections));
            duration = Math.max(1, params.optInt("duration", 10));
            JSONObject server = params.optJSONObject("server");
            String host = server != null ? server.optString("host", "") : "";
            base = host.isEmpty() && provider.equals("cloudflare") ? CLOUDFLARE : base(host);
            state.put("request-id", params.optString("request-id", "")).put("provider", provider).put("protocol", "http")
                    .put("streams", streams).put("duration", duration).put("direct", true).put("fallback", false);
            if (server != null) state.put("server", server);
        }

        String fail(String error) {
            try {
                state.put("phase", Libcore.SpeedTestStageError).put("error", error);
                return publish();
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        private String publish() throws JSONException {
            state.put("serial", ++serial);
            String json = state.toString();
            if (callback != null) callback.onUpdate(json);
            return json;
        }

        String execute() {
            try {
                if (base.equals("http://")) throw new IllegalArgumentException("no server");
                state.put("phase", Libcore.SpeedTestStageLatency).put("progress", 0.0);
                publish();
                List<Double> pings = new ArrayList<>();
                for (int i = 0; i < LATENCY_PINGS && !cancelled; i++) pings.add(ping(client, latencyUrl(provider, base)));
                double sum = 0, jitter = 0;
                for (int i = 0; i < pings.size(); i++) {
                    sum += pings.get(i);
                    if (i > 0) jitter += Math.abs(pings.get(i) - pings.get(i - 1));
                }
                if (!pings.isEmpty()) {
                    state.put("latency", sum / pings.size()).put("jitter", pings.size() > 1 ? jitter / (pings.size() - 1) : 0.0);
                }
                AtomicLong total = new AtomicLong();
                state.put("download", transfer(Libcore.SpeedTestStageDownload, total, 0.1));
                state.put("upload", transfer(Libcore.SpeedTestStageUpload, total, 0.55));
                if (cancelled) return cancelled();
                state.put("phase", Libcore.SpeedTestStageComplete).put("progress", 1.0).put("speed", state.optDouble("download"));
                return publish();
            } catch (Exception e) {
                return cancelled ? cancelled() : fail(message(e));
            }
        }

        private String cancelled() {
            try {
                state.put("phase", Libcore.SpeedTestStageCancelled);
                return publish();
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        /** Runs one direction over the streams for duration seconds; its mean speed in Mbit/s. */
        private double transfer(String phase, AtomicLong total, double progressFrom) throws Exception {
            if (cancelled) return 0;
            boolean download = phase.equals(Libcore.SpeedTestStageDownload);
            JSONArray phaseSamples = new JSONArray();
            state.put("phase", phase).put(download ? "download-samples" : "upload-samples", phaseSamples);
            AtomicLong bytes = new AtomicLong();
            long start = System.nanoTime();
            long deadline = start + TimeUnit.SECONDS.toNanos(duration);
            ExecutorService pool = Executors.newFixedThreadPool(streams);
            List<Future<?>> workers = new ArrayList<>();
            for (int i = 0; i < streams; i++) {
                workers.add(pool.submit(() -> {
                    while (!cancelled && System.nanoTime() < deadline) {
                        if (download) download(bytes, deadline);
                        else upload(bytes, deadline);
                    }
                    return null;
                }));
            }
            pool.shutdown();
            long lastBytes = 0, lastTime = start;
            while (!pool.awaitTermination(SAMPLE_MS, TimeUnit.MILLISECONDS)) {
                long now = System.nanoTime(), count = bytes.get();
                double speed = mbps(count - lastBytes, now - lastTime);
                lastBytes = count;
                lastTime = now;
                samples.put(speed);
                phaseSamples.put(speed);
                state.put("speed", speed).put("bytes", total.get() + count).put("samples", samples)
                        .put("progress", progressFrom + 0.45 * Math.min(1.0, (now - start) / (double) (deadline - start)));
                publish();
            }
            for (Future<?> worker : workers) {
                try {
                    worker.get();
                } catch (java.util.concurrent.ExecutionException e) {
                    if (!cancelled && bytes.get() == 0) throw (Exception) e.getCause();
                }
            }
            total.addAndGet(bytes.get());
            state.put("bytes", total.get());
            return mbps(bytes.get(), System.nanoTime() - start);
        }

        private void download(AtomicLong bytes, long deadline) throws IOException {
            String url = provider.equals("cloudflare") ? base + "/__down?bytes=25000000" : base + "/speedtest/random4000x4000.jpg";
            Call call = client.newCall(new Request.Builder().url(url).build());
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + url);
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[64 * 1024];
                for (int n; !cancelled && System.nanoTime() < deadline && (n = in.read(buffer)) != -1; ) bytes.addAndGet(n);
            }
        }

        private void upload(AtomicLong bytes, long deadline) throws IOException {
            String url = provider.equals("cloudflare") ? base + "/__up" : base + "/speedtest/upload.php";
            RequestBody body = uploadBody(() -> cancelled, bytes::addAndGet);
            try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + url);
            }
        }

        private static double mbps(long bytes, long nanos) {
            return nanos <= 0 ? 0 : bytes * 8 / (nanos / 1e9) / 1e6;
        }
    }
}
