/*
 * Part of the proxy engine stand-in (see ShadowBoxInstance): the client side of the SOCKS5 and HTTP
 * CONNECT outbounds, and the controller API (clash_api) that lists and closes the box's connections.
 */
package io.nekohasekai.sagernet.shadows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

final class StandInUpstream {

    private StandInUpstream() {
    }

    /** SOCKS5 CONNECT to host:port over socket, with username/password auth when user is set. */
    static void socks5(Socket socket, String host, int port, String user, String pass) throws IOException {
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        boolean auth = !user.isEmpty();
        out.write(auth ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
        in.readUnsignedByte();
        int method = in.readUnsignedByte();
        if (method == 2) {
            byte[] u = user.getBytes(StandardCharsets.UTF_8), p = pass.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(1);
            request.write(u.length);
            request.write(u);
            request.write(p.length);
            request.write(p);
            out.write(request.toByteArray());
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) throw new IOException("SOCKS5 authentication failed");
        } else if (method != 0) {
            throw new IOException("SOCKS5 server accepts no offered method");
        }
        byte[] name = host.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[]{5, 1, 0, 3, (byte) name.length});
        request.write(name);
        request.write(port >> 8);
        request.write(port);
        out.write(request.toByteArray());
        in.readUnsignedByte();
        int reply = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
        if (reply != 0) throw new IOException("SOCKS5 connect failed: " + reply);
    }

    /** HTTP CONNECT to host:port over socket, with basic auth when user is set. */
    static void httpConnect(Socket socket, String host, int port, String user, String pass) throws IOException {
        String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n"
                + (user.isEmpty() ? "" : "Proxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)) + "\r\n") + "\r\n";
        socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(in.readUnsignedByte());
        String status = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0];
        if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) throw new IOException("HTTP CONNECT failed: " + status);
    }

    /** The controller API on address "host:port": GET /connections, DELETE /connections[/id], behind the secret. */
    static HttpServer controller(ShadowBoxInstance box, String address, String secret) throws IOException {
        int colon = address.lastIndexOf(':');
        HttpServer server = HttpServer.create(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 0);
        server.createContext("/connections", exchange -> {
            try {
                if (!secret.isEmpty() && !("Bearer " + secret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 401, "{\"message\":\"Unauthorized\"}");
                } else if (exchange.getRequestMethod().equals("DELETE")) {
                    String id = exchange.getRequestURI().getPath().substring("/connections".length()).replace("/", "");
                    if (id.isEmpty()) box.closeAllConnections();
                    else box.closeConnection(id);
                    reply(exchange, 204, null);
                } else {
                    reply(exchange, 200, clashConnections(box).toString());
                }
            } catch (Exception e) {
                reply(exchange, 500, JSONObject.quote(String.valueOf(e.getMessage())));
            }
        });
        server.start();
        return server;
    }

    private static JSONObject clashConnections(ShadowBoxInstance box) throws Exception {
        JSONArray list = new JSONArray();
        long up = 0, down = 0;
        for (StandInMixedInbound.Connection c : box.connections) {
            up += c.upload.get();
            down += c.download.get();
            // Several fields are fixed rather than taken from routing: rule is always final with
            // an empty payload, network is always tcp, type is mixed, destinationIP is empty, and
            // chains holds only the outbound name.
            list.put(new JSONObject().put("id", c.id).put("upload", c.upload.get()).put("download", c.download.get())
                    .put("start", Instant.ofEpochMilli(c.startMs).toString()).put("chains", new JSONArray().put(c.outbound))
                    .put("rule", "final").put("rulePayload", "")
                    .put("metadata", new JSONObject().put("network", "tcp").put("type", "mixed")
                            .put("sourceIP", c.client.getInetAddress().getHostAddress()).put("sourcePort", String.valueOf(c.client.getPort()))
                            .put("destinationIP", "").put("destinationPort", String.valueOf(c.port)).put("host", c.host)));
        }
        return new JSONObject().put("uploadTotal", up).put("downloadTotal", down).put("connections", list);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
