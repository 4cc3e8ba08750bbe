/*
 * Stand-in for the proxy engine behind libcore.BoxInstance (a Go library that can't be had here),
 * for Robolectric. The engine itself is not rebuilt: start() opens the config's mixed inbound
 * (HTTP CONNECT, plain HTTP and SOCKS5 on listen_port) and connects every request directly. The API
 * the app calls is answered from what the inbound really carries: the connections list, closing
 * connections, traffic counters, and the selector groups of the config with their selection.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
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
    final List<StandInMixedInbound.Connection> connections = new CopyOnWriteArrayList<>();
    final List<StandInMixedInbound.Connection> closed = new CopyOnWriteArrayList<>();
    final AtomicLong uplink = new AtomicLong(), downlink = new AtomicLong();
    private final Map<String, String> selected = Collections.synchronizedMap(new LinkedHashMap<>());
    private long lastUplink, lastDownlink;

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
        for (JSONObject g : groups()) if (g.optString("tag").equals(tag)) return g;
        return null;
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
        new StandInMixedInbound(this, server, in.optJSONArray("users")).start();
    }

    @Implementation
    protected void close() throws IOException {
        RUNNING.remove(this);
        if (server != null) server.close();
        closeAllConnections();
    }

    @Implementation
    protected void sleep() {
    }

    @Implementation
    protected void wake() {
    }

    @Implementation
    protected void setAsMain() {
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
        for (StandInMixedInbound.Connection c : connections) active.put(c.toJson(outboundTag()));
        for (StandInMixedInbound.Connection c : closed) done.put(c.toJson(outboundTag()));
        return new JSONObject().put("connections", active).put("closedConnections", done).toString();
    }

    /** Bytes carried since the last query for this direction ("uplink" or "downlink"). */
    @Implementation
    protected synchronized long queryStats(String outbound, String direction) {
        if ("uplink".equals(direction)) {
            long now = uplink.get(), delta = now - lastUplink;
            lastUplink = now;
            return delta;
        }
        long now = downlink.get(), delta = now - lastDownlink;
        lastDownlink = now;
        return delta;
    }

    /** The outbound the traffic is said to leave by: the selection of the first group, else "direct". */
    private String outboundTag() {
        List<JSONObject> groups = groups();
        return groups.isEmpty() ? "direct" : getActiveOutboundTag(groups.get(0).optString("tag"));
    }

    @Implementation
    protected String getActiveOutboundTag(String groupTag) {
        JSONObject g = group(groupTag);
        if (g == null) return "";
        String pick = selected.get(groupTag);
        if (pick != null) return pick;
        JSONArray members = g.optJSONArray("outbounds");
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
            members.put(new JSONObject().put("tag", tag).put("role", tag.equals(active) ? "active" : "standby"));
        }
        return new JSONObject().put("groupTag", groupTag).put("strategyType", g.optString("type"))
                .put("activeTag", active).put("pinnedTag", selected.getOrDefault(groupTag, ""))
                .put("availableCount", tags.length()).put("totalCount", tags.length())
                .put("members", members).toString();
    }

    @Implementation
    protected String checkGroupOutboundsJSON(String groupTag) throws Exception {
        return getGroupSnapshotJSON(groupTag);
    }
}
