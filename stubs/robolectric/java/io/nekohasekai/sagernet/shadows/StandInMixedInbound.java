/*
 * Stand-in for the proxy engine's mixed inbound (part of the engine stand-in, see ShadowBoxInstance):
 * accepts SOCKS5 (no auth, or username/password when the inbound has users), HTTP CONNECT and plain
 * HTTP proxy requests (with Basic proxy authorization when it has users), reaches the destination through the route's outbound
 * (ShadowBoxInstance.dial) and relays both ways, counting the bytes of each connection.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the accept loop on its own daemon thread and serves each accepted socket on a new thread,
 * choosing the protocol from the first byte: 5 starts SOCKS5, and anything else is read as an HTTP
 * head up to the blank line. SOCKS5 offers only method 0 or 2 and serves only CONNECT. Plain HTTP
 * requests are rewritten to origin form, with Proxy-* headers dropped, and sent ahead as the first
 * upload bytes. relay lists a Connection in the box and copies each direction on its own thread,
 * adding every chunk to the connection's counter and to the box's per-outbound totals (index 0 up,
 * 1 down). The first copy to end closes both sockets, and the Connection moves to closed only when
 * its removal succeeds. shutdown closes the listener and tracked clients, then waits up to five
 * seconds for the loop.
 */
class StandInMixedInbound extends Thread {

    private final ShadowBoxInstance box;
    private final ServerSocket server;
    private final JSONArray users;
    /** Every client socket accepted and not yet done with, relayed or not. */
    private final java.util.Set<Socket> clients = java.util.concurrent.ConcurrentHashMap.newKeySet();

    StandInMixedInbound(ShadowBoxInstance box, ServerSocket server, JSONArray users) {
        super("mixed-inbound:" + server.getLocalPort());
        setDaemon(true);
        this.box = box;
        this.server = server;
        this.users = users;
    }

    @Override public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> {
                    serve(client);
                    clients.remove(client);
                }, getName() + "-client").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * Closes the listener and every client socket it accepted, as the engine does when it stops, and waits
     * for the accept loop to end: until its blocked accept returns, the listening socket still holds the port.
     */
    void shutdown() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
        try {
            join(5_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int first = in.readUnsignedByte();
            if (first == 5) socks5(client, in, out);
            else http(client, in, out, first);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void socks5(Socket client, DataInputStream in, OutputStream out) throws IOException {
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        boolean auth = users != null && users.length() > 0;
        out.write(new byte[]{5, (byte) (auth ? 2 : 0)});
        if (auth) {
            in.readUnsignedByte();
            String user = readString(in, in.readUnsignedByte()), pass = readString(in, in.readUnsignedByte());
            boolean ok = false;
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                ok |= u != null && user.equals(u.optString("username")) && pass.equals(u.optString("password"));
            }
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            if (!ok) throw new IOException("bad credentials");
        }
        in.readUnsignedByte();
        int command = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        String host;
        if (type == 1) host = readAddress(in, 4);
        else if (type == 4) host = readAddress(in, 16);
        else host = readString(in, in.readUnsignedByte());
        int port = in.readUnsignedShort();
        if (command != 1) {
            out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            throw new IOException("only CONNECT is served");
        }
        List<String> chains = new ArrayList<>();
        Socket remote = connect(chains, host, port, out, new byte[]{5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        relay(new Connection(client, remote, host, port, "socks", chains), in, new byte[0]);
    }

    private void http(Socket client, DataInputStream in, OutputStream out, int first) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(first);
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(in.readUnsignedByte());
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        String[] request = lines[0].split(" ");
        if (request.length < 3) throw new IOException("bad request line");
        if (users != null && users.length() > 0 && !httpAuthorized(lines)) {
            out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            throw new IOException("bad credentials");
        }
        if (request[0].equals("CONNECT")) {
            int colon = request[1].lastIndexOf(':'), port = Integer.parseInt(request[1].substring(colon + 1));
            String host = request[1].substring(0, colon);
            List<String> chains = new ArrayList<>();
            Socket remote = connect(chains, host, port, out, "HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            relay(new Connection(client, remote, host, port, "http", chains), in, new byte[0]);
            return;
        }
        java.net.URI uri = java.net.URI.create(request[1]);
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        StringBuilder forward = new StringBuilder(request[0] + " " + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + request[2] + "\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].toLowerCase().startsWith("proxy-")) forward.append(lines[i]).append("\r\n");
        }
        forward.append("\r\n");
        List<String> chains = new ArrayList<>();
        Socket remote = connect(chains, uri.getHost(), port, out, "HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        relay(new Connection(client, remote, uri.getHost(), port, "http", chains), in, forward.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Whether the request's Proxy-Authorization (Basic) names one of the inbound's users. */
    private boolean httpAuthorized(String[] lines) {
        for (String line : lines) {
            if (!line.toLowerCase().startsWith("proxy-authorization:")) continue;
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (!value.regionMatches(true, 0, "Basic ", 0, 6)) return false;
            String pair;
            try {
                pair = new String(java.util.Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u != null && pair.equals(u.optString("username") + ":" + u.optString("password"))) return true;
            }
        }
        return false;
    }

    /**
     * Dials host:port through the route's outbound, adding the outbounds passed to chains; a name
     * resolved by the box first when the inbound's domain_strategy asks for it.
     */
    private Socket connect(List<String> chains, String host, int port, OutputStream out, byte[] failure) throws IOException {
        try {
            return box.dial(box.routeOutbound(), box.mixedInbound().has("domain_strategy") ? box.resolve(host) : host, port, chains);
        } catch (IOException e) {
            out.write(failure);
            throw e;
        }
    }

    private static String readString(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String readAddress(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return java.net.InetAddress.getByAddress(bytes).getHostAddress();
    }

    private void relay(Connection c, InputStream clientIn, byte[] pending) throws IOException {
        box.connections.add(c);
        c.remote.getOutputStream().write(pending);
        c.upload.addAndGet(pending.length);
        box.traffic(c.outbound)[0].addAndGet(pending.length);
        Thread up = new Thread(() -> copy(clientIn, c.remote, c.upload, box.traffic(c.outbound)[0], c));
        up.setDaemon(true);
        up.start();
        copy(c.remote.getInputStream(), c.client, c.download, box.traffic(c.outbound)[1], c);
    }

    private void copy(InputStream from, Socket to, AtomicLong own, AtomicLong total, Connection c) {
        byte[] buffer = new byte[16 * 1024];
        try {
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
                own.addAndGet(n);
                total.addAndGet(n);
                c.lastActive = System.currentTimeMillis();
            }
        } catch (IOException ignored) {
        }
        c.close();
        if (box.connections.remove(c)) box.closed.add(c);
    }

    /** One relayed connection, as the connections list shows it. */
    static class Connection {
        final String id = UUID.randomUUID().toString();
        final Socket client, remote;
        final String host, protocol, outbound;
        /** The outbounds it went through, first hop first; the last is the one it left by. */
        final List<String> chains;
        final int port;
        final long startMs = System.currentTimeMillis();
        final AtomicLong upload = new AtomicLong(), download = new AtomicLong();
        volatile long lastActive = startMs, closedMs;

        Connection(Socket client, Socket remote, String host, int port, String protocol, List<String> chains) {
            this.chains = chains;
            this.outbound = chains.get(chains.size() - 1);
            this.client = client;
            this.remote = remote;
            this.host = host;
            this.port = port;
            this.protocol = protocol;
        }

        boolean idle() {
            return System.currentTimeMillis() - lastActive > 60_000;
        }

        synchronized void close() {
            if (closedMs != 0) return;
            closedMs = System.currentTimeMillis();
            try {
                client.close();
                remote.close();
            } catch (IOException ignored) {
            }
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("active", closedMs == 0).put("network", "tcp")
                    .put("protocol", protocol).put("host", host).put("port", port)
                    .put("inbound", "mixed-in").put("inboundType", "mixed")
                    .put("sourceIP", client.getInetAddress().getHostAddress()).put("sourcePort", client.getPort())
                    .put("destinationIP", remote.getInetAddress() == null ? "" : remote.getInetAddress().getHostAddress())
                    .put("outbound", outbound).put("chains", new JSONArray(chains)).put("rule", "final")
                    .put("upload", upload.get()).put("download", download.get())
                    .put("startMs", startMs).put("closedMs", closedMs);
        }
    }
}
