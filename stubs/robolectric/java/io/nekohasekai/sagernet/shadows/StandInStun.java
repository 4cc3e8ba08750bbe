/*
 * Stand-in for the native core's NAT test (Libcore.startNatTest / cancelNatTest), made real with
 * a JDK UDP socket that goes out directly: STUN binding requests (RFC 5389) to the server
 * ("host[:port]", port 3478 unless named). Five requests give the mapped address
 * (XOR-MAPPED-ADDRESS, else MAPPED-ADDRESS), latency, jitter and loss. Where the server names an
 * OTHER-ADDRESS (RFC 5780), mapping is tested by asking its other address and filtering by
 * CHANGE-REQUEST; otherwise both stay unknown (left empty).
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import libcore.ToolboxCallback;

final class StandInStun {

    private static final int DEFAULT_PORT = 3478;
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_SUCCESS = 0x0101;
    private static final int MAPPED_ADDRESS = 0x0001;
    private static final int CHANGE_REQUEST = 0x0003;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;
    private static final int SOFTWARE = 0x8022;
    private static final int OTHER_ADDRESS = 0x802C;
    private static final int CHANGE_IP = 0x04;
    private static final int CHANGE_PORT = 0x02;
    private static final int PROBES = 5;
    private static final int TIMEOUT_MS = 1000;

    private static final SecureRandom random = new SecureRandom();
    private static final OneRunAtATime runs = new OneRunAtATime();

    private StandInStun() {
    }

    static String start(String stunServer, ToolboxCallback callback) throws JSONException {
        return runs.start(new Run(stunServer == null ? "" : stunServer.trim()), callback);
    }

    static boolean cancel() {
        return runs.cancel();
    }

    /** One answer to a binding request. */
    private static final class Answer {
        InetSocketAddress mapped;
        InetSocketAddress other;
        String software = "";
    }

    private static final class Run implements OneRunAtATime.Run {
        private final String server;
        private volatile boolean cancelled;
        private volatile DatagramSocket socket;
        private String phase = "binding";
        private double progress;
        private String address = "";
        private String mapping = "";
        private String filtering = "";
        private Answer first;
        private InetSocketAddress local;
        private double latency = -1, jitter, loss = -1;

        Run(String server) {
            this.server = server;
        }

        @Override
        public void cancel() {
            cancelled = true;
            DatagramSocket open = socket;
            if (open != null) open.close();
        }

        @Override
        public String execute(ToolboxCallback callback) throws JSONException {
            String host = server.startsWith("stun:") ? server.substring(5) : server;
            int port = DEFAULT_PORT;
            if (host.startsWith("[") && host.contains("]")) {
                String rest = host.substring(host.indexOf(']') + 1);
                host = host.substring(1, host.indexOf(']'));
                if (rest.startsWith(":")) port = parsePort(rest.substring(1));
            } else if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
                port = parsePort(host.substring(host.indexOf(':') + 1));
                host = host.substring(0, host.indexOf(':'));
            }
            if (host.isEmpty() || host.matches(".*\\s.*") || port <= 0) return finish("invalid");
            callback.onUpdate(state("").toString());
            InetSocketAddress target;
            try {
                target = new InetSocketAddress(InetAddress.getByName(host), port);
            } catch (UnknownHostException e) {
                return finish("resolve");
            }
            address = target.getAddress().getHostAddress() + ":" + port;
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(target);
                socket = new DatagramSocket(new InetSocketAddress(probe.getLocalAddress(), 0));
            } catch (SocketException e) {
                return finish("network");
            }
            try {
                local = (InetSocketAddress) socket.getLocalSocketAddress();
                socket.setSoTimeout(TIMEOUT_MS);
                List<Double> rtts = new ArrayList<>();
                for (int i = 0; i < PROBES && !cancelled; i++) {
                    long sentAt = System.nanoTime();
                    Answer answer = ask(target, 0);
                    if (answer == null) continue;
                    rtts.add((System.nanoTime() - sentAt) / 1e6);
                    if (first == null) first = answer;
                    progress = 0.4 * (i + 1) / PROBES;
                    callback.onUpdate(state("").toString());
                }
                if (cancelled) return finish("cancelled");
                loss = (PROBES - rtts.size()) / (double) PROBES;
                if (first == null) return finish("timeout");
                latency = rtts.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                for (int i = 1; i < rtts.size(); i++) jitter += Math.abs(rtts.get(i) - rtts.get(i - 1)) / (rtts.size() - 1);
                if (first.other != null) {
                    phase = "mapping";
                    progress = 0.5;
                    callback.onUpdate(state("").toString());
                    mapping = testMapping(target);
                    phase = "filtering";
                    progress = 0.75;
                    callback.onUpdate(state("").toString());
                    filtering = testFiltering(target);
                }
                return finish(cancelled ? "cancelled" : "");
            } catch (IOException e) {
                return finish(cancelled ? "cancelled" : "network");
            } finally {
                socket.close();
            }
        }

        /** RFC 5780 4.3: does the mapping change with the destination's address or port? */
        private String testMapping(InetSocketAddress target) throws IOException {
            if (first.mapped.equals(local)) return "independent";
            InetAddress otherIp = first.other.getAddress();
            Answer second = ask(new InetSocketAddress(otherIp, target.getPort()), 0);
            if (second == null) return "";
            if (second.mapped.equals(first.mapped)) return "independent";
            Answer third = ask(first.other, 0);
            if (third == null) return "";
            return third.mapped.equals(second.mapped) ? "address" : "address-port";
        }

        /** RFC 5780 4.4: does the NAT let in answers from another address or port? */
        private String testFiltering(InetSocketAddress target) throws IOException {
            if (ask(target, CHANGE_IP | CHANGE_PORT) != null) return "independent";
            return ask(target, CHANGE_PORT) != null ? "address" : "address-port";
        }

        /** Sends one binding request and waits for its answer; null when none came in time. */
        private Answer ask(InetSocketAddress destination, int change) throws IOException {
            byte[] transaction = new byte[12];
            random.nextBytes(transaction);
            ByteBuffer request = ByteBuffer.allocate(change != 0 ? 28 : 20);
            request.putShort((short) BINDING_REQUEST).putShort((short) (change != 0 ? 8 : 0)).putInt(MAGIC_COOKIE).put(transaction);
            if (change != 0) request.putShort((short) CHANGE_REQUEST).putShort((short) 4).putInt(change);
            socket.send(new DatagramPacket(request.array(), request.capacity(), destination));
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            byte[] buffer = new byte[1500];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                Answer answer = parse(ByteBuffer.wrap(buffer, 0, packet.getLength()), transaction);
                if (answer != null) return answer;
            }
        }

        private static Answer parse(ByteBuffer message, byte[] transaction) {
            if (message.remaining() < 20 || (message.getShort() & 0xffff) != BINDING_SUCCESS) return null;
            int length = message.getShort() & 0xffff;
            byte[] id = new byte[12];
            if (message.getInt() != MAGIC_COOKIE || message.get(id).remaining() < length || !Arrays.equals(id, transaction)) return null;
            Answer answer = new Answer();
            while (message.remaining() >= 4) {
                int type = message.getShort() & 0xffff;
                int size = message.getShort() & 0xffff;
                if (size > message.remaining()) break;
                byte[] value = new byte[size];
                message.get(value);
                message.position(Math.min(message.position() + (4 - size % 4) % 4, message.limit()));
                try {
                    if (type == XOR_MAPPED_ADDRESS) answer.mapped = address(value, transaction, true);
                    else if (type == MAPPED_ADDRESS && answer.mapped == null) answer.mapped = address(value, transaction, false);
                    else if (type == OTHER_ADDRESS) answer.other = address(value, transaction, false);
                    else if (type == SOFTWARE) answer.software = new String(value, StandardCharsets.UTF_8).trim();
                } catch (UnknownHostException | RuntimeException malformed) {
                    return null;
                }
            }
            return answer.mapped != null ? answer : null;
        }

        /** An address attribute: reserved byte, family (1 IPv4, 2 IPv6), port, address; XOR'ed with cookie and transaction where asked. */
        private static InetSocketAddress address(byte[] value, byte[] transaction, boolean xor) throws UnknownHostException {
            ByteBuffer in = ByteBuffer.wrap(value);
            in.get();
            int family = in.get();
            int port = in.getShort() & 0xffff;
            byte[] ip = new byte[family == 2 ? 16 : 4];
            in.get(ip);
            if (xor) {
                byte[] mask = ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).put(transaction).array();
                port ^= MAGIC_COOKIE >>> 16;
                for (int i = 0; i < ip.length; i++) ip[i] ^= mask[i];
            }
            return new InetSocketAddress(InetAddress.getByAddress(ip), port);
        }

        private static int parsePort(String text) {
            try {
                int port = Integer.parseInt(text);
                return port > 0 && port <= 65535 ? port : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private String finish(String error) throws JSONException {
            phase = "done";
            progress = 1.0;
            return state(error).toString();
        }

        private JSONObject state(String error) throws JSONException {
            JSONObject state = new JSONObject();
            state.put("phase", phase);
            state.put("progress", progress);
            state.put("server", server);
            state.put("address", address);
            state.put("direct", true);
            state.put("mapping", mapping);
            state.put("filtering", filtering);
            if (first != null) {
                state.put("public", first.mapped.equals(local));
                state.put("external-ip", first.mapped.getAddress().getHostAddress());
                state.put("external-port", first.mapped.getPort());
                state.put("port-preserved", first.mapped.getPort() == local.getPort() ? 1 : 0);
                if (first.other != null) {
                    state.put("other-address", first.other.getAddress().getHostAddress() + ":" + first.other.getPort());
                }
                state.put("software", first.software);
            }
            if (local != null) {
                state.put("local-ip", local.getAddress().getHostAddress());
                state.put("local-port", local.getPort());
            }
            state.put("latency", latency);
            state.put("jitter", jitter);
            state.put("packet-loss", loss);
            state.put("error", error);
            return state;
        }
    }
}
