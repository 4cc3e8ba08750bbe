/*
 * Stand-in for the native core's DNS query tool (libcore.Libcore.queryDns), which ShadowLibcore
 * hands to this class: one query with dnsjava to the server the params name (udp://, tcp:// or a
 * plain host[:port], https:// for DNS over HTTPS), or to the system's resolvers when they name none.
 * There is no proxy engine behind it, so every query goes direct.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.net.URI;
import java.time.Duration;

/**
 * Parses the params JSON, checks the record type and domain, and sends one query through a
 * resolver picked from the server string, with a five-second timeout. It returns the echoed query
 * plus rcode, answers and elapsed milliseconds as JSON. Failures after the echo go into an error
 * field beside it, and params that fail to parse give an object holding only an error.
 */
final class StandInDns {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private StandInDns() {
    }

    /** params: domain, type, mode, server; result: the query echoed, rcode, answers, elapsed (ms), error. */
    static String query(String paramsJson) {
        JSONObject result = new JSONObject();
        try {
            JSONObject params = new JSONObject(paramsJson);
            String domain = params.optString("domain", "").trim();
            String type = params.optString("type", "").trim().toUpperCase();
            if (type.isEmpty()) type = "A";
            String server = params.optString("server", "").trim();
            result.put("domain", domain).put("type", type).put("mode", params.optString("mode", "follow"))
                    .put("server", server).put("direct", true);
            try {
                int typeValue = Type.value(type);
                if (typeValue < 0) throw new IllegalArgumentException("unknown record type: " + type);
                if (domain.isEmpty()) throw new IllegalArgumentException("no domain");
                Resolver resolver = resolver(server);
                resolver.setTimeout(TIMEOUT);
                Message query = Message.newQuery(Record.newRecord(Name.fromString(domain, Name.root), typeValue, DClass.IN));
                long start = System.nanoTime();
                Message response = resolver.send(query);
                result.put("elapsed", (System.nanoTime() - start) / 1e6);
                result.put("rcode", Rcode.string(response.getRcode()));
                JSONArray answers = new JSONArray();
                for (Record record : response.getSection(Section.ANSWER)) {
                    answers.put(new JSONObject()
                            .put("name", record.getName().toString())
                            .put("type", Type.string(record.getType()))
                            .put("ttl", record.getTTL())
                            .put("data", record.rdataToString()));
                }
                result.put("answers", answers);
            } catch (Exception e) {
                result.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            return result.toString();
        } catch (JSONException e) {
            return "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }

    private static Resolver resolver(String server) throws Exception {
        if (server.isEmpty()) return Lookup.getDefaultResolver();
        if (server.startsWith("https://")) return new DohResolver(server);
        boolean tcp = server.startsWith("tcp://");
        String address = server.replaceFirst("^(udp|tcp)://", "");
        if (address.contains("://")) throw new IllegalArgumentException("unsupported DNS server: " + server);
        URI uri = new URI("dns://" + (address.contains(":") && !address.startsWith("[") && address.indexOf(':') != address.lastIndexOf(':')
                ? "[" + address + "]" : address));
        SimpleResolver resolver = new SimpleResolver(uri.getHost().replaceAll("^\\[|]$", ""));
        resolver.setPort(uri.getPort() > 0 ? uri.getPort() : 53);
        resolver.setTCP(tcp);
        return resolver;
    }
}
