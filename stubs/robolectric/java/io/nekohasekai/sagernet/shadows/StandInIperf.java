/*
 * Stand-in for the native core's iperf client and server (Libcore.startIperfClient /
 * cancelIperfClient, startIperfServer / stopIperfServer / getIperfServerStateJSON): it hands the
 * test to Debian's iperf3 program (client "iperf3 -c", server "iperf3 -s", TCP or UDP, parallel
 * streams, reverse and bidirectional) and turns its one-second report lines into the state JSON
 * the app reads: speeds in Mbit/s, bytes split by direction (up: client to server), UDP jitter
 * and loss from the receiver's summary.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import libcore.ToolboxCallback;

/**
 * Keeps at most one client run and one server, each in a static field; a new client cancels the
 * one before it. The client runs iperf3 on the caller's thread until iperf3 exits. The server
 * constructor waits for "Server listening" and leaves a daemon thread reading the rest of the
 * output. Both sides feed iperf3's per-stream lines to a Meter, which counts bytes as up or down
 * by the line's role. The Meter closes an interval into a sample when a line of a new interval or
 * a summary line arrives, and the state then goes to the callback.
 */
final class StandInIperf {

    /** A stream's report line: id (or SUM), role tag of bidirectional tests, interval, transfer, then the rest. */
    private static final Pattern LINE = Pattern.compile(
            "^\\[\\s*(\\d+|SUM)\\](?:\\[(TX|RX)-[CS]\\])?\\s+([0-9.]+)-([0-9.]+)\\s+sec\\s+([0-9.]+) ([KMGT]?)Bytes\\s+[0-9.]+ [KMG]?bits/sec(.*)$");
    /** A UDP receiver's jitter and lost/total datagrams. */
    private static final Pattern LOSS = Pattern.compile("([0-9.]+) ms\\s+(\\d+)/(\\d+)");
    private static final Pattern PEER = Pattern.compile("^Accepted connection from (\\S+), port (\\d+)");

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
            return info(port, false, false, "port-in-use");
        } catch (IOException e) {
            return info(port, false, false, "listen");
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
        if (running == null) return info(0, false, false, "");
        Meter test = running.test;
        return info(running.port, true, test != null && test.udp, "");
    }

    private static String info(int port, boolean running, boolean udp, String error) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("port", port);
        info.put("running", running);
        info.put("udp", udp);
        info.put("error", error);
        return info.toString();
    }

    private static BufferedReader output(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** One test's figures, read from iperf3's report lines and cut into its one-second intervals. */
    private static final class Meter {
        long up, down, lastUp, lastDown;
        double elapsed, speed, upSpeed, downSpeed, jitter;
        long lost, packets;
        int streams;
        boolean udp;
        final JSONArray samples = new JSONArray();
        final JSONArray intervals = new JSONArray();
        /** The interval whose stream lines are being added up ("start-end"), and its length. */
        private String interval;
        private double seconds;

        /** Takes one line of the side that runs it; true when the line closed an interval. */
        boolean take(String line, boolean clientSide) throws JSONException {
            if (line.contains("] local ") && line.contains(" connected to ")) streams++;
            Matcher m = LINE.matcher(line);
            if (!m.matches() || m.group(1).equals("SUM")) return false;
            String rest = m.group(7);
            if (rest.contains("sender") || rest.contains("receiver")) {
                Matcher loss = LOSS.matcher(rest);
                if (rest.contains("receiver") && loss.find()) {
                    jitter = Math.max(jitter, Double.parseDouble(loss.group(1)));
                    lost += Long.parseLong(loss.group(2));
                    packets += Long.parseLong(loss.group(3));
                }
                return close();
            }
            String key = m.group(3) + "-" + m.group(4);
            boolean closed = !key.equals(interval) && close();
            if (interval == null) {
                interval = key;
                seconds = Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(3));
            }
            udp |= rest.contains(" ms ") || rest.trim().matches("\\d+");
            // Bidirectional lines name their role; otherwise a sender's line has more columns
            // (TCP retransmits and window, UDP datagrams) and a receiver's none or jitter and loss.
            boolean sender = m.group(2) != null ? m.group(2).equals("TX") : !rest.isBlank() && !rest.contains(" ms ");
            long bytes = (long) (Double.parseDouble(m.group(5)) * Math.pow(1024, " KMGT".indexOf(m.group(6).isEmpty() ? " " : m.group(6))));
            if (sender == clientSide) up += bytes;
            else down += bytes;
            return closed;
        }

        /** Closes the interval being added up, if any. */
        boolean close() throws JSONException {
            if (interval == null) return false;
            double length = Math.max(seconds, 1e-3);
            long bytes = up - lastUp + down - lastDown;
            upSpeed = mbps(up - lastUp, length);
            downSpeed = mbps(down - lastDown, length);
            speed = mbps(bytes, length);
            elapsed += seconds;
            samples.put(speed);
            intervals.put(new JSONObject().put("sec", intervals.length() + 1).put("speed", speed).put("bytes", bytes));
            lastUp = up;
            lastDown = down;
            interval = null;
            return true;
        }

        String direction() {
            return up > 0 && down > 0 ? "bidirectional" : down > 0 ? "download" : "upload";
        }

        JSONObject state(String role, String phase, String peer, String protocol, String direction, int parallel,
                         double duration, String error) throws JSONException {
            boolean done = !"running".equals(phase);
            JSONObject state = new JSONObject();
            state.put("role", role);
            state.put("phase", phase);
            state.put("peer", peer);
            state.put("protocol", protocol);
            state.put("direction", direction);
            state.put("parallel", parallel);
            state.put("duration", duration);
            state.put("elapsed", elapsed);
            state.put("speed", speed);
            state.put("avgSpeed", mbps(up + down, elapsed));
            state.put("bytes", up + down);
            state.put("jitter", jitter);
            state.put("lost-packets", lost);
            state.put("packets", packets);
            state.put("samples", samples);
            state.put("intervals", intervals);
            state.put("error", error);
            state.put("uploadSpeed", done ? mbps(up, elapsed) : upSpeed);
            state.put("downloadSpeed", done ? mbps(down, elapsed) : downSpeed);
            state.put("uploadBytes", up);
            state.put("downloadBytes", down);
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
        private final double bandwidth;
        private final String peer;
        private final Meter meter = new Meter();
        private volatile boolean cancelled;
        private volatile Process process;

        Client(JSONObject config) {
            host = config.optString("host", "").trim();
            port = config.optInt("port", 5201);
            protocol = config.optString("protocol", "tcp");
            direction = config.optString("direction", "upload");
            parallel = Math.max(config.optInt("parallel", 1), 1);
            duration = Math.max(config.optDouble("duration", 10.0), 1.0);
            bandwidth = config.optDouble("bandwidth", 0.0);
            peer = host.contains(":") ? "[" + host + "]:" + port : host + ":" + port;
        }

        void cancel() {
            cancelled = true;
            Process running = process;
            if (running != null) running.destroy();
        }

        JSONObject state(String phase, String error) throws JSONException {
            return meter.state("client", phase, peer, protocol, direction, parallel, duration, error);
        }

        String execute(ToolboxCallback callback) throws JSONException {
            if (host.isEmpty() || port <= 0 || port > 65535) return state("done", "invalid").toString();
            callback.onUpdate(state("connecting", "").toString());
            List<String> command = new ArrayList<>(Arrays.asList("iperf3", "-c", host, "-p", String.valueOf(port),
                    "-t", String.valueOf((int) Math.round(duration)), "-P", String.valueOf(parallel),
                    "-i", "1", "-f", "m", "--forceflush"));
            if ("udp".equals(protocol)) command.addAll(Arrays.asList("-u", "-b", String.format(Locale.ROOT, "%.0fM", bandwidth)));
            if ("download".equals(direction)) command.add("-R");
            if ("bidirectional".equals(direction)) command.add("--bidir");
            String error = "";
            try {
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                if (cancelled) process.destroy();
                try (BufferedReader lines = output(process)) {
                    for (String line; (line = lines.readLine()) != null; ) {
                        if (meter.take(line, true)) callback.onUpdate(state("running", "").toString());
                        if (line.startsWith("iperf3: error")) error = error(line);
                    }
                }
                if (process.waitFor() != 0 && error.isEmpty()) error = "network";
            } catch (IOException e) {
                error = "network";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                cancel();
            }
            meter.close();
            return state("done", cancelled ? "cancelled" : error).toString();
        }

        private static String error(String line) {
            if (line.contains("refused")) return "refused";
            if (line.contains("busy")) return "busy";
            if (line.contains("timed out")) return "timeout";
            if (line.contains("resolve") || line.contains("not known")) return "resolve";
            return "network";
        }
    }

    private static final class Server {
        final int port;
        final ToolboxCallback callback;
        final Process process;
        volatile boolean closed;
        volatile Meter test;

        /** Starts iperf3 -s and returns once it listens; a port in use ends it with a BindException. */
        Server(int port, ToolboxCallback callback) throws IOException {
            this.port = port;
            this.callback = callback;
            // This also needs iperf3 on the PATH. A failed start throws IOException, and so does
            // output that ends before "Server listening"; startServer reports both as error
            // "listen".
            process = new ProcessBuilder("iperf3", "-s", "-p", String.valueOf(port), "-i", "1", "-f", "m", "--forceflush")
                    .redirectErrorStream(true).start();
            BufferedReader lines = output(process);
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.startsWith("Server listening")) {
                    Thread reporter = new Thread(() -> report(lines), "iperf-server");
                    reporter.setDaemon(true);
                    reporter.start();
                    return;
                }
                if (line.contains("Address already in use")) {
                    process.destroy();
                    throw new BindException(line);
                }
            }
            throw new IOException("iperf3 ended before it listened");
        }

        void close() {
            closed = true;
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Reports each test the server runs: its intervals while it runs, its figures once it ends. */
        private void report(BufferedReader lines) {
            String peer = "";
            try (lines) {
                for (String line; (line = lines.readLine()) != null && !closed; ) {
                    Matcher accepted = PEER.matcher(line);
                    if (accepted.find()) {
                        test = new Meter();
                        peer = accepted.group(1) + ":" + accepted.group(2);
                    } else if (test != null && line.startsWith("Server listening")) {
                        test.close();
                        callback.onUpdate(serverState(test, "done", peer));
                        test = null;
                    } else if (test != null && test.take(line, false)) {
                        callback.onUpdate(serverState(test, "running", peer));
                    }
                }
            } catch (IOException | JSONException ignored) {
            }
        }

        private static String serverState(Meter test, String phase, String peer) throws JSONException {
            String direction = test.direction();
            int parallel = Math.max("bidirectional".equals(direction) ? test.streams / 2 : test.streams, 1);
            return test.state("server", phase, peer, test.udp ? "udp" : "tcp", direction, parallel, test.elapsed, "")
                    .toString();
        }
    }
}
