/*
 * Stand-in for the native core's traceroute (Libcore.startTraceroute / cancelTraceroute), made
 * real with the JDK as far as it reaches. Plain Java cannot set the TTL of a unicast packet nor
 * read the ICMP "time exceeded" answers of the routers on the way, so the hops in between stay
 * unseen: the trace resolves the target and, each round, times a TCP connect to it (the port the
 * target names, else 80). An accepted or refused connect both mean the target answered. The state
 * therefore holds one hop, the target itself, with its per-round figures; reached is 1 once it
 * answered.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import libcore.ToolboxCallback;

final class StandInTraceroute {

    private static final int DEFAULT_PORT = 80;
    /** How long one round waits for the target's answer. */
    private static final int PROBE_TIMEOUT_MS = 2000;

    private static final AtomicInteger sessions = new AtomicInteger();
    private static volatile Run current;

    private StandInTraceroute() {
    }

    static String start(String paramsJSON, ToolboxCallback callback) throws JSONException {
        Run run = new Run(new JSONObject(paramsJSON));
        Run previous = current;
        if (previous != null) previous.cancel();
        current = run;
        try {
            return run.execute(callback);
        } finally {
            if (current == run) current = null;
        }
    }

    static boolean cancel() {
        Run run = current;
        if (run == null) return false;
        run.cancel();
        return true;
    }

    private static final class Run {
        private final int session = sessions.incrementAndGet();
        private final String target;
        private final int maxHops;
        private final int count;
        private final int interval;
        private final boolean continuous;
        private final CountDownLatch cancelled = new CountDownLatch(1);
        private final long startedAt = System.nanoTime();
        private volatile Socket probe;
        private String address = "";
        private int round;
        private int sent;
        private int received;
        private boolean unreachable;
        private double last, best, worst, sum, sumSquares;

        Run(JSONObject params) {
            target = params.optString("target", "").trim();
            maxHops = params.optInt("max-hops", 30);
            count = Math.max(params.optInt("count", 1), 1);
            interval = Math.max(params.optInt("interval", 1000), 0);
            continuous = params.optBoolean("continuous", false);
        }

        void cancel() {
            cancelled.countDown();
            Socket open = probe;
            if (open != null) try {
                open.close();
            } catch (IOException ignored) {
            }
        }

        boolean isCancelled() {
            return cancelled.getCount() == 0;
        }

        String execute(ToolboxCallback callback) throws JSONException {
            String host = target;
            int port = DEFAULT_PORT;
            int colon = target.lastIndexOf(':');
            if (target.startsWith("[") && target.contains("]")) {
                host = target.substring(1, target.indexOf(']'));
                String rest = target.substring(target.indexOf(']') + 1);
                if (rest.startsWith(":")) port = parsePort(rest.substring(1));
            } else if (colon > 0 && colon == target.indexOf(':')) {
                host = target.substring(0, colon);
                port = parsePort(target.substring(colon + 1));
            }
            if (host.isEmpty() || host.matches(".*\\s.*") || port <= 0) return state("done", "invalid").toString();
            callback.onUpdate(state("resolving", "").toString());
            InetAddress resolved;
            try {
                resolved = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                return state("done", "resolve").toString();
            }
            address = resolved.getHostAddress();
            while ((continuous || round < count) && !isCancelled()) {
                long roundStart = System.nanoTime();
                boolean answered = connect(new InetSocketAddress(resolved, port));
                if (isCancelled()) break;
                round++;
                sent++;
                if (answered) {
                    last = (System.nanoTime() - roundStart) / 1e6;
                    best = received == 0 ? last : Math.min(best, last);
                    worst = Math.max(worst, last);
                    sum += last;
                    sumSquares += last * last;
                    received++;
                }
                callback.onUpdate(state("running", "").toString());
                if (!continuous && round >= count) break;
                long waitMs = interval - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - roundStart);
                try {
                    if (waitMs > 0 && cancelled.await(waitMs, TimeUnit.MILLISECONDS)) break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return state("done", "").toString();
        }

        /** True when the target answered: it accepted the connect or refused it. */
        private boolean connect(InetSocketAddress destination) {
            try (Socket socket = new Socket()) {
                probe = socket;
                socket.connect(destination, PROBE_TIMEOUT_MS);
                return true;
            } catch (ConnectException e) {
                return true;
            } catch (NoRouteToHostException e) {
                unreachable = true;
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                probe = null;
            }
        }

        private static int parsePort(String text) {
            try {
                int port = Integer.parseInt(text);
                return port > 0 && port <= 65535 ? port : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private JSONObject state(String phase, String error) throws JSONException {
            JSONObject state = new JSONObject();
            state.put("session", session);
            state.put("phase", phase);
            state.put("target", target);
            state.put("address", address);
            state.put("max-hops", maxHops);
            state.put("count", count);
            state.put("interval", interval);
            state.put("continuous", continuous);
            state.put("round", round);
            state.put("reached", received > 0 ? 1 : 0);
            state.put("elapsed", (System.nanoTime() - startedAt) / 1e9);
            JSONArray hops = new JSONArray();
            if (sent > 0) {
                JSONObject hop = new JSONObject();
                double avg = received > 0 ? sum / received : 0.0;
                hop.put("ttl", 1);
                hop.put("addrs", received > 0 ? new JSONArray().put(address) : new JSONArray());
                hop.put("sent", sent);
                hop.put("received", received);
                hop.put("last", last);
                hop.put("best", best);
                hop.put("worst", worst);
                hop.put("avg", avg);
                hop.put("stdev", received > 0 ? Math.sqrt(Math.max(sumSquares / received - avg * avg, 0.0)) : 0.0);
                hop.put("unreachable", unreachable);
                hops.put(hop);
            }
            state.put("hops", hops);
            state.put("error", error);
            return state;
        }
    }
}
