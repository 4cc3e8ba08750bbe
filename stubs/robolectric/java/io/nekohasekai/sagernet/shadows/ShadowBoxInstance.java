/*
 * Stand-in for the proxy engine behind libcore.BoxInstance (a Go library that can't be had here),
 * for Robolectric. The engine itself is not rebuilt: start() opens the config's mixed inbound
 * (HTTP CONNECT, plain HTTP and SOCKS5 on listen_port) and carries each request through the
 * outbound that route.final selects: a SOCKS5 or HTTP proxy server where the outbound is one (reached
 * through its detour, the hop before it, when it has one), else directly, the names it connects to
 * resolved through the config's DNS hosts first (before a proxy server too when the inbound has a
 * domain_strategy). A urltest group leaves by its member of lowest measured delay. The API the app calls is
 * answered from what the inbound really carries: the connections list (also served as the
 * controller's /connections), closing connections, traffic counters per outbound tag, the selector
 * groups of the config with their selection and their members' URL tests, and the exit probe.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import libcore.BoxInstance;

@Implements(value = BoxInstance.class, isInAndroidSdk = false)
public class ShadowBoxInstance {

    /** Every box that is started and not closed, for Libcore.resetAllConnections. */
    static final List<ShadowBoxInstance> RUNNING = new CopyOnWriteArrayList<>();

    JSONObject config = new JSONObject();
    private ServerSocket server;
    private StandInMixedInbound inbound;
    final List<StandInMixedInbound.Connection> connections = new CopyOnWriteArrayList<>();
    final List<StandInMixedInbound.Connection> closed = new CopyOnWriteArrayList<>();
    /** Bytes up and down per outbound tag, and what queryStats has already reported. */
    private final Map<String, AtomicLong[]> traffic = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, Long> reported = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> selected = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each group member's last URL test, as its snapshot fields: delay (ms) or error, and lastCheckMs. */
    private final Map<String, Map<String, Object>> tested = new java.util.concurrent.ConcurrentHashMap<>();
    /** When each group last tested its members. */
    private final Map<String, Long> checked = new java.util.concurrent.ConcurrentHashMap<>();
    private com.sun.net.httpserver.HttpServer controller;

    AtomicLong[] traffic(String tag) {
        return traffic.computeIfAbsent(tag, t -> new AtomicLong[]{new AtomicLong(), new AtomicLong()});
    }

    /** The mixed inbound of the config, or null. */
    JSONObject mixedInbound() {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in != null && "mixed".equals(in.optString("type"))) return in;
        }
        return null;
    }

    /** The port the mixed inbound listens on, once started; 0 otherwise. */
    public int port() {
        return server == null ? 0 : server.getLocalPort();
    }

    private List<JSONObject> groups() {
        List<JSONObject> groups = new ArrayList<>();
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject out = outbounds.optJSONObject(i);
            if (out != null && out.has("outbounds")) groups.add(out);
        }
        return groups;
    }

    private JSONObject group(String tag) {
        JSONObject out = outbound(tag);
        return out != null && out.has("outbounds") ? out : null;
    }

    private JSONObject outbound(String tag) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject out = outbounds.optJSONObject(i);
            if (out != null && out.optString("tag").equals(tag)) return out;
        }
        return null;
    }

    /** The outbound a request leaves by: route.final, else the first outbound. */
    String routeOutbound() {
        JSONArray outbounds = config.optJSONArray("outbounds");
        String tag = config.optJSONObject("route") != null ? config.optJSONObject("route").optString("final") : "";
        if (tag.isEmpty()) tag = outbounds != null && outbounds.length() > 0 ? outbounds.optJSONObject(0).optString("tag") : "direct";
        return tag;
    }

    /** The outbound tag leaves by: through the groups' selections. */
    private String leaf(String tag) {
        for (int hops = 0; group(tag) != null && hops < 16; hops++) tag = getActiveOutboundTag(tag);
        return tag;
    }

    private Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(resolve(host), port), 10_000);
        return socket;
    }

    /** A socket to the server of the proxy outbound out: through its detour (the hop before it), else directly. */
    private Socket reach(JSONObject out, List<String> chains) throws IOException {
        return out.has("detour") ? dial(out.optString("detour"), out.optString("server"), out.optInt("server_port"), chains)
                : connect(out.optString("server"), out.optInt("server_port"));
    }

    /**
     * Connects to host:port through the outbound tag (a group through its selection): a SOCKS5 or HTTP
     * server reached as reach does, else directly. Adds the outbounds passed to chains, first hop first.
     */
    Socket dial(String tag, String host, int port, List<String> chains) throws IOException {
        String leaf = leaf(tag);
        JSONObject out = outbound(leaf);
        String type = out == null ? "direct" : out.optString("type");
        boolean proxied = type.equals("socks") || type.equals("http");
        Socket socket = proxied ? reach(out, chains) : connect(host, port);
        if (!leaf.equals(tag)) chains.add(tag);
        chains.add(leaf);
        String user = out == null ? "" : out.optString("username"), pass = out == null ? "" : out.optString("password");
        if (type.equals("socks")) StandInUpstream.socks5(socket, host, port, user, pass);
        if (type.equals("http")) StandInUpstream.httpConnect(socket, host, port, user, pass);
        return socket;
    }

    /** The box's own name resolution: the first address the config's hosts DNS server gives name, else name. */
    String resolve(String name) {
        JSONArray servers = config.has("dns") ? config.optJSONObject("dns").optJSONArray("servers") : null;
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject predefined = servers.optJSONObject(i).optJSONObject("predefined");
            Object address = predefined == null ? null : predefined.opt(name);
            if (address != null) return address instanceof JSONArray ? ((JSONArray) address).optString(0) : address.toString();
        }
        return name;
    }

    /** Milliseconds for a GET of link through the outbound tag; fails without an answer below 400. */
    int urlTest(String tag, String link) throws IOException {
        java.net.URI uri = java.net.URI.create(link);
        boolean https = "https".equals(uri.getScheme());
        int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        long start = System.nanoTime();
        try (Socket socket = dial(tag, uri.getHost(), port, new ArrayList<>());
             Socket http = https ? ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).createSocket(socket, uri.getHost(), port, true) : socket) {
            http.setSoTimeout(10_000);
            http.getOutputStream().write(("GET " + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + " HTTP/1.1\r\nHost: "
                    + uri.getRawAuthority() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String status = new java.io.BufferedReader(new java.io.InputStreamReader(http.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            if (status == null || !status.matches("HTTP/1\\.[01] [123]\\d\\d.*")) throw new IOException("URL test failed: " + status);
        }
        return (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
    }

    /** URL-tests each member of the group through its own way out, on the group's url, as a urltest group does. */
    private void testMembers(JSONObject group) {
        JSONArray tags = group.optJSONArray("outbounds");
        for (int i = 0; i < tags.length(); i++) {
            Map<String, Object> result = new java.util.HashMap<>();
            try {
                result.put("delay", urlTest(tags.optString(i), group.optString("url")));
            } catch (Exception e) {
                result.put("error", String.valueOf(e.getMessage()));
            }
            result.put("lastCheckMs", System.currentTimeMillis());
            tested.put(tags.optString(i), result);
        }
        checked.put(group.optString("tag"), System.currentTimeMillis());
    }

    @Implementation
    protected void preStart() {
    }

    @Implementation
    protected void start() throws IOException {
        JSONObject in = mixedInbound();
        if (in == null) throw new IOException("no mixed inbound in the config");
        server = new ServerSocket(in.optInt("listen_port"), 50, InetAddress.getByName(in.optString("listen", "127.0.0.1")));
        RUNNING.add(this);
        inbound = new StandInMixedInbound(this, server, in.optJSONArray("users"));
        inbound.start();
        JSONObject clash = config.optJSONObject("experimental") == null ? null : config.optJSONObject("experimental").optJSONObject("clash_api");
        if (clash != null && !clash.optString("external_controller").isEmpty()) {
            controller = StandInUpstream.controller(this, clash.optString("external_controller"), clash.optString("secret"));
        }
        // The groups test their members once they start.
        Thread test = new Thread(() -> groups().forEach(this::testMembers), "group-test");
        test.setDaemon(true);
        test.start();
    }

    @Implementation
    protected void close() throws IOException {
        RUNNING.remove(this);
        if (main == this) main = null;
        if (inbound != null) inbound.shutdown();
        if (controller != null) controller.stop(0);
        closeAllConnections();
    }

    @Implementation
    protected void sleep() {
    }

    @Implementation
    protected void wake() {
    }

    /** The box setAsMain named last (while it runs): the path of the core's own requests (speed test). */
    static volatile ShadowBoxInstance main;

    @Implementation
    protected void setAsMain() {
        main = this;
    }

    @Implementation
    protected void setV2rayStats(String outbounds) {
    }

    @Implementation
    protected boolean closeConnection(String id) {
        for (StandInMixedInbound.Connection c : connections) {
            if (c.id.equals(id)) {
                c.close();
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected void closeAllConnections() {
        for (StandInMixedInbound.Connection c : connections) c.close();
    }

    @Implementation
    protected void closeIdleConnections() {
        for (StandInMixedInbound.Connection c : connections) if (c.idle()) c.close();
    }

    @Implementation
    protected void clearClosedConnections() {
        closed.clear();
    }

    @Implementation
    protected int getActiveConnectionCount() {
        return connections.size();
    }

    @Implementation
    protected long getCoreMemoryBytes() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Implementation
    protected String getConnectionsJSON() throws Exception {
        JSONArray active = new JSONArray(), done = new JSONArray();
        for (StandInMixedInbound.Connection c : connections) active.put(c.toJson());
        for (StandInMixedInbound.Connection c : closed) done.put(c.toJson());
        return new JSONObject().put("connections", active).put("closedConnections", done).toString();
    }

    /** Bytes carried by the outbound tag since the last query for this direction ("uplink" or "downlink"). */
    @Implementation
    protected long queryStats(String outbound, String direction) {
        long now = traffic(outbound)["uplink".equals(direction) ? 0 : 1].get();
        Long before = reported.put(outbound + "/" + direction, now);
        return now - (before == null ? 0 : before);
    }

    @Implementation
    protected String getActiveOutboundTag(String groupTag) {
        JSONObject g = group(groupTag);
        if (g == null) return "";
        String pick = selected.get(groupTag);
        if (pick != null) return pick;
        JSONArray members = g.optJSONArray("outbounds");
        // A urltest group uses its member of lowest delay once its tests measured one.
        int best = Integer.MAX_VALUE;
        for (int i = 0; "urltest".equals(g.optString("type")) && i < members.length(); i++) {
            Object delay = tested.getOrDefault(members.optString(i), Map.of()).get("delay");
            if (delay != null && (int) delay < best) {
                best = (int) delay;
                pick = members.optString(i);
            }
        }
        if (pick != null) return pick;
        return g.optString("default", members.length() > 0 ? members.optString(0) : "");
    }

    /** Selects tag in every selector group that holds it. */
    @Implementation
    protected boolean selectOutbound(String tag) {
        boolean found = false;
        for (JSONObject g : groups()) {
            JSONArray members = g.optJSONArray("outbounds");
            for (int i = 0; i < members.length(); i++) {
                if (members.optString(i).equals(tag)) {
                    selected.put(g.optString("tag"), tag);
                    found = true;
                }
            }
        }
        return found;
    }

    @Implementation
    protected boolean pinGroupOutbound(String groupTag, String outboundTag) {
        if (group(groupTag) == null) return false;
        if (outboundTag.isEmpty() || outboundTag.startsWith(":")) selected.remove(groupTag);
        else selected.put(groupTag, outboundTag);
        return true;
    }

    @Implementation
    protected String getGroupSnapshotJSON(String groupTag) throws Exception {
        JSONObject g = group(groupTag);
        if (g == null) return "";
        JSONArray members = new JSONArray(), tags = g.optJSONArray("outbounds");
        String active = getActiveOutboundTag(groupTag);
        for (int i = 0; i < tags.length(); i++) {
            String tag = tags.optString(i);
            members.put(new JSONObject(tested.getOrDefault(tag, Map.of())).put("tag", tag).put("role", tag.equals(active) ? "active" : "standby"));
        }
        return new JSONObject().put("groupTag", groupTag).put("strategyType", g.optString("type"))
                .put("activeTag", active).put("pinnedTag", selected.getOrDefault(groupTag, ""))
                .put("totalCount", tags.length()).put("lastCheckMs", checked.getOrDefault(groupTag, 0L)).put("members", members).toString();
    }

    @Implementation
    protected String checkGroupOutboundsJSON(String groupTag) throws Exception {
        if (group(groupTag) != null) testMembers(group(groupTag));
        return getGroupSnapshotJSON(groupTag);
    }

    /**
     * The node topology popup's exit probe: opens the way to the tag's exit hop as its traffic goes (through
     * the detours), and answers with the exit hop's address (ip) and the first hop's, the one the way entered
     * by (entry-ip, entry-port); "unavailable" when the tag leaves by no proxy server.
     */
    @Implementation
    protected String probeTopologyExitJSON(String tag, String request) throws Exception {
        JSONObject exit = outbound(leaf(tag));
        if (exit == null || !exit.has("server")) return "unavailable";
        try (Socket socket = reach(exit, new ArrayList<>())) {
            return new JSONObject().put("ip", InetAddress.getByName(exit.optString("server")).getHostAddress())
                    .put("entry-ip", socket.getInetAddress().getHostAddress()).put("entry-port", socket.getPort()).toString();
        }
    }

    @Implementation
    protected String traceRouteJSON(String target) throws Exception {
        return StandInRouteTrace.traceRoute(config, target);
    }

    @Implementation
    protected String traceDNSJSON(String domain) throws Exception {
        return StandInRouteTrace.traceDns(config, domain);
    }
}
