/*
 * Stand-in for the native core's local ping (Libcore.startLocalPing / cancelLocalPing), made real
 * with the JDK. TCP probes time a connect to the port: "ok" when it is accepted, "closed" when the
 * host refuses it. UDP probes send size bytes to the port: "ok" when anything comes back, "closed"
 * when the host reports the port unreachable. ICMP probes use InetAddress.isReachable, which sends
 * ICMP echo where the process may open a raw socket and otherwise connects to the echo port (7),
 * so there a refused connect counts as a reply; TTL and reply size are not visible from Java and
 * stay 0. Each reply goes out through the callback as it comes; the return value is the final
 * state with every reply.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import libcore.ToolboxCallback;

/**
 * Runs one ping session at a time through OneRunAtATime, and each Run takes its number from a
 * shared counter. A Run checks its parameters, resolves the target, then probes until it has sent
 * count probes, or without end when count is 0 or less, or until cancel is called. Cancel releases
 * the latch that the wait between probes blocks on and closes the socket of any probe in flight. A
 * probe cut short that way is taken back out of sent and never added to the replies.
 */
final class StandInPing {

    /** How long one probe waits for its answer. */
    private static final int PROBE_TIMEOUT_MS = 2000;

    private static final AtomicInteger sessions = new AtomicInteger();
    private static final OneRunAtATime runs = new OneRunAtATime();

    private StandInPing() {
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
        private final String protocol;
        private final int port;
        private final int count;
        private final int interval;
        private final int size;
        private final JSONArray replies = new JSONArray();
        private final CountDownLatch cancelled = new CountDownLatch(1);
        private final long startedAt = System.nanoTime();
        private volatile Closeable probe;
        private String address = "";
        private int sent;

        Run(JSONObject params) {
            target = params.optString("target", "").trim();
            protocol = params.optString("protocol", "icmp");
            port = params.optInt("port", 0);
            count = params.optInt("count", 0);
            interval = Math.max(params.optInt("interval", 1000), 0);
            size = Math.max(params.optInt("size", 0), 0);
        }

        @Override
        public void cancel() {
            cancelled.countDown();
            Closeable open = probe;
            if (open != null) try {
                open.close();
            } catch (IOException ignored) {
            }
        }

        boolean isCancelled() {
            return cancelled.getCount() == 0;
        }

        @Override
        public String execute(ToolboxCallback callback) throws JSONException {
            if (target.isEmpty() || target.matches(".*\\s.*")
                    || (!"icmp".equals(protocol) && (port <= 0 || port > 65535))) {
                return state("done", null, "invalid").toString();
            }
            callback.onUpdate(state("resolving", null, "").toString());
            InetAddress resolved;
            try {
                resolved = InetAddress.getByName(target);
            } catch (UnknownHostException e) {
                return state("done", null, "resolve").toString();
            }
            address = resolved.getHostAddress();
            while ((count <= 0 || sent < count) && !isCancelled()) {
                long probeStart = System.nanoTime();
                JSONObject reply = probe(resolved, ++sent);
                if (isCancelled()) {
                    sent--;
                    break;
                }
                replies.put(reply);
                callback.onUpdate(state("running", reply, "").toString());
                if (count > 0 && sent >= count) break;
                long waitMs = interval - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - probeStart);
                try {
                    if (waitMs > 0 && cancelled.await(waitMs, TimeUnit.MILLISECONDS)) break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            JSONObject last = replies.length() > 0 ? replies.getJSONObject(replies.length() - 1) : null;
            JSONObject done = state("done", last, "");
            done.put("replies", replies);
            return done.toString();
        }

        private JSONObject probe(InetAddress resolved, int seq) throws JSONException {
            String status;
            int bytes = 0;
            try {
                switch (protocol) {
                    case "tcp":
                        try (Socket socket = new Socket()) {
                            probe = socket;
                            socket.connect(new InetSocketAddress(resolved, port), PROBE_TIMEOUT_MS);
                        }
                        status = "ok";
                        break;
                    case "udp":
                        try (DatagramSocket socket = new DatagramSocket()) {
                            probe = socket;
                            socket.connect(resolved, port);
                            socket.setSoTimeout(PROBE_TIMEOUT_MS);
                            socket.send(new DatagramPacket(new byte[size], size));
                            DatagramPacket answer = new DatagramPacket(new byte[65535], 65535);
                            socket.receive(answer);
                            bytes = answer.getLength();
                        }
                        status = "ok";
                        break;
                    default:
                        status = resolved.isReachable(PROBE_TIMEOUT_MS) ? "ok" : "timeout";
                }
            } catch (PortUnreachableException | ConnectException e) {
                status = "closed";
            } catch (SocketTimeoutException e) {
                status = "timeout";
            } catch (NoRouteToHostException e) {
                status = "unreachable";
            } catch (IOException e) {
                status = "error";
            } finally {
                probe = null;
            }
            JSONObject reply = new JSONObject();
            reply.put("seq", seq);
            reply.put("status", status);
            reply.put("ttl", 0);
            reply.put("bytes", bytes);
            return reply;
        }

        private JSONObject state(String phase, JSONObject reply, String error) throws JSONException {
            JSONObject state = new JSONObject();
            state.put("session", session);
            state.put("phase", phase);
            state.put("target", target);
            state.put("address", address);
            state.put("protocol", protocol);
            state.put("port", port);
            state.put("size", size);
            state.put("count", count);
            state.put("interval", interval);
            state.put("sent", sent);
            state.put("elapsed", (System.nanoTime() - startedAt) / 1e9);
            if (reply != null) state.put("reply", reply);
            state.put("error", error);
            return state;
        }
    }
}
