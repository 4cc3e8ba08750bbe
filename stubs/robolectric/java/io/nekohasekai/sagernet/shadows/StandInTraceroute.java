/*
 * Stand-in for the native core's traceroute (Libcore.startTraceroute / cancelTraceroute): it hands
 * each round to Debian's traceroute program (UDP probes, numeric output, one probe per hop) and
 * gathers the hops of every round into per-hop figures (sent, received, last, best, worst,
 * average, deviation). A port in the target ("host:port") is accepted and left to traceroute's
 * own. reached is 1 once the target itself answered a probe.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import libcore.ToolboxCallback;

final class StandInTraceroute {

    /** How long traceroute waits for each probe's answer, in seconds. */
    private static final int PROBE_WAIT_S = 2;
    /** One hop line of traceroute -n -q 1: its TTL, then "*" or the address and the round trip in ms. */
    private static final Pattern HOP =
            Pattern.compile("^\\s*(\\d+)\\s+(?:\\*|(\\S+)\\s+([0-9.]+) ms(?:\\s+(!\\S*))?).*$");

    private static final AtomicInteger sessions = new AtomicInteger();
    private static final OneRunAtATime runs = new OneRunAtATime();

    private StandInTraceroute() {
    }

    static String start(String paramsJSON, ToolboxCallback callback) throws JSONException {
        return runs.start(new Run(new JSONObject(paramsJSON)), callback);
    }

    static boolean cancel() {
        return runs.cancel();
    }

    private static final class Run implements OneRunAtATime.Run {
        private final int session = sessions.incrementAndGet();
        private final String target;
        private final int maxHops;
        private final int count;
        private final int interval;
        private final boolean continuous;
        private final CountDownLatch cancelled = new CountDownLatch(1);
        private final long startedAt = System.nanoTime();
        private volatile Process probe;
        private String address = "";
        private int round;
        private boolean reached;
        private final Map<Integer, Hop> hops = new TreeMap<>();

        Run(JSONObject params) {
            target = params.optString("target", "").trim();
            maxHops = params.optInt("max-hops", 30);
            count = Math.max(params.optInt("count", 1), 1);
            interval = Math.max(params.optInt("interval", 1000), 0);
            continuous = params.optBoolean("continuous", false);
        }

        @Override
        public void cancel() {
            cancelled.countDown();
            Process open = probe;
            if (open != null) open.destroy();
        }

        boolean isCancelled() {
            return cancelled.getCount() == 0;
        }

        @Override
        public String execute(ToolboxCallback callback) throws JSONException {
            String host = target;
            int port = 0;
            int colon = target.lastIndexOf(':');
            if (target.startsWith("[") && target.contains("]")) {
                host = target.substring(1, target.indexOf(']'));
                String rest = target.substring(target.indexOf(']') + 1);
                if (rest.startsWith(":")) port = parsePort(rest.substring(1));
            } else if (colon > 0 && colon == target.indexOf(':')) {
                host = target.substring(0, colon);
                port = parsePort(target.substring(colon + 1));
            }
            if (host.isEmpty() || host.matches(".*\\s.*") || port < 0) return state("done", "invalid").toString();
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
                try {
                    trace();
                } catch (IOException e) {
                    return state("done", isCancelled() ? "" : "network").toString();
                }
                if (isCancelled()) break;
                round++;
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

        /** One round: runs traceroute to the resolved address and adds each hop's answer to its figures. */
        private void trace() throws IOException {
            Process process = new ProcessBuilder("traceroute", "-n", "-q", "1", "-w", String.valueOf(PROBE_WAIT_S),
                    "-m", String.valueOf(maxHops), address).redirectErrorStream(true).start();
            probe = process;
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    Matcher hop = HOP.matcher(line);
                    if (hop.matches()) hops.computeIfAbsent(Integer.parseInt(hop.group(1)), Hop::new)
                            .add(hop.group(2), hop.group(3), hop.group(4));
                    if (hop.matches() && address.equals(hop.group(2))) reached = true;
                }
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
            state.put("reached", reached ? 1 : 0);
            state.put("elapsed", (System.nanoTime() - startedAt) / 1e9);
            JSONArray list = new JSONArray();
            for (Hop hop : hops.values()) list.put(hop.toJSON());
            state.put("hops", list);
            state.put("error", error);
            return state;
        }
    }

    /** One hop's figures over the rounds. */
    private static final class Hop {
        private final int ttl;
        private final Set<String> addrs = new LinkedHashSet<>();
        private int sent, received;
        private boolean unreachable;
        private double last, best, worst, sum, sumSquares;

        Hop(int ttl) {
            this.ttl = ttl;
        }

        /** A probe's answer: the address and round trip, both null when none came; a "!" flag marks unreachable. */
        void add(String addr, String rtt, String flag) {
            sent++;
            if (flag != null) unreachable = true;
            if (addr == null) return;
            addrs.add(addr);
            last = Double.parseDouble(rtt);
            best = received == 0 ? last : Math.min(best, last);
            worst = Math.max(worst, last);
            sum += last;
            sumSquares += last * last;
            received++;
        }

        JSONObject toJSON() throws JSONException {
            JSONObject hop = new JSONObject();
            double avg = received > 0 ? sum / received : 0.0;
            hop.put("ttl", ttl);
            hop.put("addrs", new JSONArray(addrs));
            hop.put("sent", sent);
            hop.put("received", received);
            hop.put("last", last);
            hop.put("best", best);
            hop.put("worst", worst);
            hop.put("avg", avg);
            hop.put("stdev", received > 0 ? Math.sqrt(Math.max(sumSquares / received - avg * avg, 0.0)) : 0.0);
            hop.put("unreachable", unreachable);
            return hop;
        }
    }
}
