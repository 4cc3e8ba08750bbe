/*
 * Stand-in for the native core's iperf client and server (Libcore.startIperfClient /
 * cancelIperfClient, startIperfServer / stopIperfServer / getIperfServerStateJSON), made real
 * with JDK sockets: a TCP throughput test between this client and this server. It does not speak
 * the iperf3 protocol; its own is one header line per TCP stream from the client,
 * "OWNBOX-IPERF1 <test id> <send|recv> <duration ms>", answered "OK" or "BUSY" (another test
 * runs), then bulk data for the duration: client to server for send, server to client for recv.
 * A test opens parallel streams per direction (both directions for bidirectional). Speeds are
 * Mbit/s, reported once a second; UDP tests are not supported ("unsupported").
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import libcore.ToolboxCallback;

final class StandInIperf {

    private static final String MAGIC = "OWNBOX-IPERF1";
    private static final int BLOCK = 128 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static volatile Client client;
    private static volatile Server server;

    private StandInIperf() {
    }

    static String startClient(String configJSON, ToolboxCallback callback) throws JSONException {
        Client run = new Client(new JSONObject(configJSON));
        Client previous = client;
        if (previous != null) previous.cancel();
        client = run;
        try {
            return run.execute(callback);
        } finally {
            if (client == run) client = null;
        }
    }

    static boolean cancelClient() {
        Client run = client;
        if (run == null) return false;
        run.cancel();
        return true;
    }

    /** Starts listening and returns at once with the server's info; tests are reported through the callback. */
    static synchronized String startServer(String params, ToolboxCallback callback) throws JSONException {
        stopServer();
        String text = params == null ? "" : params.trim();
        int port = text.startsWith("{") ? new JSONObject(text).optInt("port", 5201) : text.isEmpty() ? 5201 : Integer.parseInt(text);
        try {
            server = new Server(port, callback);
        } catch (BindException e) {
            return info(port, false, "port-in-use");
        } catch (IOException e) {
            return info(port, false, "listen");
        }
        return serverState();
    }

    static synchronized boolean stopServer() {
        Server running = server;
        server = null;
        if (running == null) return false;
        running.close();
        return true;
    }

    static String serverState() throws JSONException {
        Server running = server;
        return running == null ? info(0, false, "") : info(running.listener.getLocalPort(), true, "");
    }

    private static String info(int port, boolean running, String error) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("port", port);
        info.put("running", running);
        info.put("udp", false);
        info.put("error", error);
        return info.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads one line of the header without buffering past it. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0 || line.length() > 200) throw new IOException("bad header");
            line.append((char) b);
        }
        return line.toString();
    }

    /** Byte counts of one test, split by direction (up: client to server), cut into one-second intervals. */
    private static final class Meter {
        final AtomicLong up = new AtomicLong();
        final AtomicLong down = new AtomicLong();
        final long startedAt = System.nanoTime();
        final JSONArray samples = new JSONArray();
        final JSONArray intervals = new JSONArray();
        long lastUp, lastDown, lastAt = startedAt;
        double speed, upSpeed, downSpeed;

        double elapsed() {
            return (System.nanoTime() - startedAt) / 1e9;
        }

        /** Closes the interval that ends now. */
        void tick() throws JSONException {
            long now = System.nanoTime();
            long nowUp = up.get(), nowDown = down.get();
            double seconds = Math.max((now - lastAt) / 1e9, 1e-3);
            long bytes = nowUp - lastUp + nowDown - lastDown;
            upSpeed = mbps(nowUp - lastUp, seconds);
            downSpeed = mbps(nowDown - lastDown, seconds);
            speed = mbps(bytes, seconds);
            samples.put(speed);
            intervals.put(new JSONObject().put("sec", intervals.length() + 1).put("speed", speed).put("bytes", bytes));
            lastUp = nowUp;
            lastDown = nowDown;
            lastAt = now;
        }

        JSONObject state(String role, String phase, String peer, String direction, int parallel, double duration,
                         String error) throws JSONException {
            boolean done = !"running".equals(phase);
            double elapsed = elapsed();
            long total = up.get() + down.get();
            JSONObject state = new JSONObject();
            state.put("role", role);
            state.put("phase", phase);
            state.put("peer", peer);
            state.put("protocol", "tcp");
            state.put("direction", direction);
            state.put("parallel", parallel);
            state.put("duration", duration);
            state.put("elapsed", elapsed);
            state.put("speed", speed);
            state.put("avgSpeed", mbps(total, elapsed));
            state.put("bytes", total);
            state.put("samples", samples);
            state.put("intervals", intervals);
            state.put("error", error);
            state.put("uploadSpeed", done ? mbps(up.get(), elapsed) : upSpeed);
            state.put("downloadSpeed", done ? mbps(down.get(), elapsed) : downSpeed);
            state.put("uploadBytes", up.get());
            state.put("downloadBytes", down.get());
            return state;
        }

        private static double mbps(long bytes, double seconds) {
            return seconds > 0 ? bytes * 8 / seconds / 1e6 : 0.0;
        }
    }

    private static final class Client {
        private final String host;
        private final int port;
        private final String protocol;
        private final String direction;
        private final int parallel;
        private final double duration;
        private final String peer;
        private final List<Socket> sockets = new ArrayList<>();
        private final CountDownLatch cancelled = new CountDownLatch(1);
        private Meter meter = new Meter();

        Client(JSONObject config) {
            host = config.optString("host", "").trim();
            port = config.optInt("port", 5201);
            protocol = config.optString("protocol", "tcp");
            direction = config.optString("direction", "upload");
            parallel = Math.max(config.optInt("parallel", 1), 1);
            duration = Math.max(config.optDouble("duration", 10.0), 0.1);
            peer = host.contains(":") ? "[" + host + "]:" + port : host + ":" + port;
        }

        void cancel() {
            cancelled.countDown();
            synchronized (sockets) {
                sockets.forEach(StandInIperf::closeQuietly);
            }
        }

        boolean isCancelled() {
            return cancelled.getCount() == 0;
        }

        JSONObject state(String phase, String error) throws JSONException {
            return meter.state("client", phase, peer, direction, parallel, duration, error);
        }

        String execute(ToolboxCallback callback) throws JSONException {
            if (!"tcp".equals(protocol)) return state("done", "unsupported").toString();
            if (host.isEmpty() || port <= 0 || port > 65535) return state("done", "invalid").toString();
            callback.onUpdate(state("connecting", "").toString());
            String testId = UUID.randomUUID().toString();
            long durationMs = (long) (duration * 1000);
            List<String> modes = new ArrayList<>();
            for (int i = 0; i < parallel; i++) {
                if (!"download".equals(direction)) modes.add("send");
                if ("download".equals(direction) || "bidirectional".equals(direction)) modes.add("recv");
            }
            List<Thread> workers = new ArrayList<>();
            try {
                for (String mode : modes) {
                    Socket socket = new Socket();
                    synchronized (sockets) {
                        if (isCancelled()) throw new IOException("cancelled");
                        sockets.add(socket);
                    }
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                    socket.getOutputStream().write((MAGIC + " " + testId + " " + mode + " " + durationMs + "\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    String answer = readLine(socket.getInputStream());
                    if ("BUSY".equals(answer)) return finish("busy");
                    if (!"OK".equals(answer)) throw new IOException("unexpected answer");
                }
            } catch (ConnectException e) {
                return finish("refused");
            } catch (SocketTimeoutException e) {
                return finish("timeout");
            } catch (UnknownHostException e) {
                return finish("resolve");
            } catch (IOException e) {
                return finish(isCancelled() ? "cancelled" : "network");
            }
            meter = new Meter();
            long endAt = meter.startedAt + TimeUnit.MILLISECONDS.toNanos(durationMs);
            for (int i = 0; i < modes.size(); i++) {
                Socket socket = sockets.get(i);
                boolean send = "send".equals(modes.get(i));
                Thread worker = new Thread(() -> pump(socket, send, endAt), "iperf-client-stream");
                worker.setDaemon(true);
                worker.start();
                workers.add(worker);
            }
            try {
                while (!isCancelled()) {
                    long left = endAt - System.nanoTime();
                    long step = Math.min(TimeUnit.SECONDS.toNanos(1), Math.max(left, 0));
                    if (step > 0 && cancelled.await(step, TimeUnit.NANOSECONDS)) break;
                    meter.tick();
                    if (System.nanoTime() >= endAt) break;
                    callback.onUpdate(state("running", "").toString());
                }
                for (Thread worker : workers) worker.join(CONNECT_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                cancel();
            }
            return finish(isCancelled() ? "cancelled" : "");
        }

        private String finish(String error) throws JSONException {
            synchronized (sockets) {
                sockets.forEach(StandInIperf::closeQuietly);
            }
            return state("done", error).toString();
        }

        /** Sends until the end of the test, or reads until the server closes. */
        private void pump(Socket socket, boolean send, long endAt) {
            byte[] block = new byte[BLOCK];
            try {
                if (send) {
                    OutputStream out = socket.getOutputStream();
                    while (System.nanoTime() < endAt) {
                        out.write(block);
                        meter.up.addAndGet(block.length);
                    }
                    socket.shutdownOutput();
                } else {
                    InputStream in = socket.getInputStream();
                    for (int n; (n = in.read(block)) > 0; ) meter.down.addAndGet(n);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** A test on the server: the streams that share a test id. */
    private static final class ServerTest {
        final String id;
        final String peer;
        final double duration;
        final Meter meter = new Meter();
        int streams, active;
        boolean sends, receives;

        ServerTest(String id, String peer, double duration) {
            this.id = id;
            this.peer = peer;
            this.duration = duration;
        }

        JSONObject state(String phase) throws JSONException {
            String direction = sends && receives ? "bidirectional" : receives ? "download" : "upload";
            return meter.state("server", phase, peer, direction, Math.max(sends && receives ? streams / 2 : streams, 1),
                    duration, "");
        }
    }

    private static final class Server {
        final ServerSocket listener;
        final ToolboxCallback callback;
        final Set<Socket> connections = ConcurrentHashMap.newKeySet();
        final AtomicInteger handlers = new AtomicInteger();
        volatile boolean closed;
        ServerTest test;

        Server(int port, ToolboxCallback callback) throws IOException {
            this.callback = callback;
            listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(port));
            Thread acceptor = new Thread(this::accept, "iperf-server");
            acceptor.setDaemon(true);
            acceptor.start();
            Thread reporter = new Thread(this::report, "iperf-server-report");
            reporter.setDaemon(true);
            reporter.start();
        }

        void close() {
            closed = true;
            closeQuietly(listener);
            connections.forEach(StandInIperf::closeQuietly);
        }

        private void accept() {
            while (!closed) {
                try {
                    Socket socket = listener.accept();
                    connections.add(socket);
                    Thread handler = new Thread(() -> serve(socket), "iperf-server-stream-" + handlers.incrementAndGet());
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException e) {
                    if (closed) return;
                }
            }
        }

        /** Once a second, reports the running test. */
        private void report() {
            while (!closed) {
                try {
                    Thread.sleep(1000);
                    JSONObject state = null;
                    synchronized (this) {
                        if (test != null && test.active > 0) {
                            test.meter.tick();
                            state = test.state("running");
                        }
                    }
                    if (state != null) callback.onUpdate(state.toString());
                } catch (InterruptedException | JSONException e) {
                    return;
                }
            }
        }

        private void serve(Socket socket) {
            ServerTest joined = null;
            try {
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                String[] header = readLine(in).split(" ");
                if (header.length != 4 || !MAGIC.equals(header[0])) return;
                boolean clientSends = "send".equals(header[2]);
                long durationMs = Long.parseLong(header[3]);
                synchronized (this) {
                    if (test != null && test.active > 0 && !test.id.equals(header[1])) {
                        out.write("BUSY\n".getBytes(StandardCharsets.US_ASCII));
                        return;
                    }
                    if (test == null || !test.id.equals(header[1])) {
                        String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                        test = new ServerTest(header[1], peer, durationMs / 1000.0);
                    }
                    joined = test;
                    joined.streams++;
                    joined.active++;
                    if (clientSends) joined.sends = true;
                    else joined.receives = true;
                }
                out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
                byte[] block = new byte[BLOCK];
                if (clientSends) {
                    for (int n; (n = in.read(block)) > 0; ) joined.meter.up.addAndGet(n);
                } else {
                    long endAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(durationMs);
                    while (System.nanoTime() < endAt) {
                        out.write(block);
                        joined.meter.down.addAndGet(block.length);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                closeQuietly(socket);
                connections.remove(socket);
                if (joined != null) leave(joined);
            }
        }

        /** The last stream of a test to end reports the test done. */
        private void leave(ServerTest joined) {
            JSONObject state = null;
            synchronized (this) {
                if (--joined.active == 0) try {
                    joined.meter.tick();
                    state = joined.state("done");
                } catch (JSONException ignored) {
                }
            }
            if (state != null && !closed) callback.onUpdate(state.toString());
        }
    }
}
