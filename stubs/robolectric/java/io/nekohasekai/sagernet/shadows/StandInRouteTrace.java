/*
 * Stand-in for the engine's route trace, DNS trace and rule-set lookup (libcore.BoxInstance
 * traceRouteJSON/traceDNSJSON, Libcore listLocalRuleSetsJSON/lookupRuleSetsJSON/
 * inspectRuleSetSampleJSON), for Robolectric. It matches a destination against the running
 * config's route (or dns) rules in their order with the engine's matcher names; rule sets are read
 * where a file holds the source (JSON) format, a binary one is named but not read.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Answers trace and lookup calls from the running config's JSON with no engine. traceRoute splits
 * the target into host and port, resolves the host through the system resolver, hands the route
 * rules to matchRules, takes the first matching rule's outbound or else route.final, and follows
 * detour tags through outbounds for at most 16 hops. traceDns runs the same matcher over the dns
 * rules with no addresses, udp and port 53, then resolves the domain for timing. lookupRuleSets
 * records at most one matching rule per readable local rule set, and inspectSample lists up to
 * limit items of one file. No state is kept between calls.
 */
final class StandInRouteTrace {

    private static final String[] ADDRESS_KEYS = {"domain", "domain_suffix", "domain_keyword", "domain_regex", "ip_cidr"};
    private static final String[] UNKNOWN_KEYS = {"package_name", "source_ip_cidr", "source_port", "source_port_range", "protocol"};

    private StandInRouteTrace() {
    }

    /** The values of key as strings: a single string or an array. */
    private static List<String> values(JSONObject item, String key) {
        List<String> list = new ArrayList<>();
        Object value = item.opt(key);
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).optString(i));
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    private static boolean isIp(String host) {
        return host.matches("[0-9.]+") || host.contains(":");
    }

    private static boolean inCidr(String ip, String cidr) {
        try {
            String[] parts = cidr.split("/");
            byte[] a = InetAddress.getByName(ip).getAddress(), n = InetAddress.getByName(parts[0]).getAddress();
            if (a.length != n.length) return false;
            int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : a.length * 8;
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((a[i / 8] & mask) != (n[i / 8] & mask)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The first address item of a rule (or a source rule-set rule) that host or one of ips meets, as "key:value". */
    private static String addressMatch(JSONObject item, String host, List<String> ips) {
        for (String key : ADDRESS_KEYS) {
            for (String value : values(item, key)) {
                boolean hit;
                switch (key) {
                    case "domain": hit = host.equalsIgnoreCase(value); break;
                    case "domain_suffix":
                        String suffix = value.startsWith(".") ? value.substring(1) : value;
                        hit = host.equalsIgnoreCase(suffix) || host.toLowerCase().endsWith("." + suffix.toLowerCase());
                        break;
                    case "domain_keyword": hit = host.toLowerCase().contains(value.toLowerCase()); break;
                    case "domain_regex": hit = Pattern.compile(value).matcher(host).find(); break;
                    default:
                        hit = false;
                        for (String ip : ips) hit |= inCidr(ip, value);
                }
                if (hit) return key + ":" + value;
            }
        }
        return null;
    }

    /** The rules of a source-format rule-set file, or null for a binary or missing one. */
    private static JSONArray sourceRules(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).getJSONArray("rules");
        } catch (Exception e) {
            return null;
        }
    }

    /** The config's rule sets with a local path, by tag. */
    private static List<JSONObject> localRuleSets(JSONObject config) {
        List<JSONObject> sets = new ArrayList<>();
        JSONObject route = config.optJSONObject("route");
        JSONArray all = route == null ? null : route.optJSONArray("rule_set");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject set = all.optJSONObject(i);
            if (set != null && !set.optString("path").isEmpty()) sets.add(set);
        }
        return sets;
    }

    private static JSONObject ruleSet(JSONObject config, String tag) {
        for (JSONObject set : localRuleSets(config)) if (set.optString("tag").equals(tag)) return set;
        return null;
    }

    private static List<String> resolve(String host, JSONObject result) throws Exception {
        List<String> ips = new ArrayList<>();
        if (isIp(host)) {
            ips.add(host);
            return ips;
        }
        long start = System.nanoTime();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) ips.add(address.getHostAddress());
        } catch (Exception e) {
            result.put("resolveError", String.valueOf(e.getMessage()));
        }
        result.put("resolveTimeMs", (System.nanoTime() - start) / 1e6);
        result.put("resolvedIps", new JSONArray(ips));
        return ips;
    }

    /**
     * Checks rules in order against host/ips/network/port and fills result with steps and the
     * first match; target names the field holding the matched rule's outbound or server.
     */
    private static JSONObject matchRules(JSONObject config, JSONArray rules, String host, List<String> ips, String network,
                                         int port, String target, JSONObject result) throws Exception {
        JSONArray steps = new JSONArray();
        JSONObject matched = null;
        int checked = 0;
        for (int i = 0; rules != null && i < rules.length() && matched == null; i++) {
            JSONObject rule = rules.getJSONObject(i);
            long start = System.nanoTime();
            checked++;
            String skipped = "", payload = "", type = "";
            for (String key : UNKNOWN_KEYS) if (rule.has(key)) skipped = "needs " + key;
            boolean hasAddress = false, hit = false;
            for (String key : ADDRESS_KEYS) hasAddress |= rule.has(key);
            String address = addressMatch(rule, host, ips);
            if (address != null) {
                hit = true;
                type = address.substring(0, address.indexOf(':'));
                payload = address.substring(address.indexOf(':') + 1);
            }
            if (rule.optBoolean("ip_is_private")) {
                hasAddress = true;
                for (String ip : ips) {
                    InetAddress a = InetAddress.getByName(ip);
                    if (!hit && (a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress())) {
                        hit = true;
                        type = "ip_is_private";
                        payload = ip;
                    }
                }
            }
            for (String tag : values(rule, "rule_set")) {
                hasAddress = true;
                JSONObject set = ruleSet(config, tag);
                JSONArray setRules = set == null ? null : sourceRules(set.optString("path"));
                if (setRules == null) {
                    if (!hit && skipped.isEmpty()) skipped = "rule set " + tag + " not readable";
                    continue;
                }
                for (int j = 0; j < setRules.length() && !hit; j++) {
                    if (addressMatch(setRules.getJSONObject(j), host, ips) != null) {
                        hit = true;
                        type = "rule_set";
                        payload = tag;
                    }
                }
            }
            boolean ok = skipped.isEmpty() && (!hasAddress || hit);
            if (ok && rule.has("network")) ok = values(rule, "network").contains(network);
            if (ok && (rule.has("port") || rule.has("port_range"))) {
                boolean portHit = values(rule, "port").contains(String.valueOf(port));
                for (String range : values(rule, "port_range")) {
                    String[] ends = range.split(":");
                    portHit |= port >= Integer.parseInt(ends[0].isEmpty() ? "0" : ends[0])
                            && port <= Integer.parseInt(ends.length < 2 || ends[1].isEmpty() ? "65535" : ends[1]);
                }
                ok = portHit;
                if (type.isEmpty()) {
                    type = "port";
                    payload = String.valueOf(port);
                }
            }
            if (type.isEmpty()) {
                type = rule.keys().hasNext() ? rule.keys().next() : "";
                payload = String.valueOf(rule.opt(type));
            }
            JSONObject step = new JSONObject().put("index", i).put("type", type).put("payload", payload)
                    .put("action", rule.optString("action", "route")).put(target, rule.optString(target))
                    .put("matched", ok).put("skipped", skipped).put("durationUs", (System.nanoTime() - start) / 1000);
            steps.put(step);
            if (ok) matched = step;
        }
        result.put("totalRules", rules == null ? 0 : rules.length()).put("checkedRules", checked).put("steps", steps)
                .put("finalFallback", matched == null);
        if (matched != null) result.put("matched", matched);
        return matched;
    }

    /** A request's JSON, or a bare target. */
    private static JSONObject request(String requestJson) throws Exception {
        return requestJson.trim().startsWith("{") ? new JSONObject(requestJson) : new JSONObject().put("target", requestJson);
    }

    private static String[] hostPort(String target, int port) {
        String host = target.replaceFirst("^[a-z]+://", "").replaceFirst("/.*$", "");
        if (host.startsWith("[")) {
            String rest = host.substring(host.indexOf(']') + 1);
            return new String[]{host.substring(1, host.indexOf(']')), rest.startsWith(":") ? rest.substring(1) : String.valueOf(port)};
        }
        if (host.indexOf(':') == host.lastIndexOf(':') && host.contains(":")) {
            return new String[]{host.substring(0, host.indexOf(':')), host.substring(host.indexOf(':') + 1)};
        }
        return new String[]{host, String.valueOf(port)};
    }

    static String traceRoute(JSONObject config, String requestJson) throws Exception {
        JSONObject request = request(requestJson);
        String target = request.optString("target").trim();
        String network = request.optString("network", "tcp");
        JSONObject result = new JSONObject().put("target", target).put("network", network);
        if (target.isEmpty()) return result.put("error", "empty target").toString();
        String[] hp = hostPort(target, request.optInt("port", 443));
        String host = hp[0];
        int port = Integer.parseInt(hp[1]);
        result.put("host", host).put("port", port);
        long start = System.nanoTime();
        List<String> ips = resolve(host, result);
        if (!ips.isEmpty()) result.put("dstIp", ips.get(0));
        JSONObject route = config.optJSONObject("route");
        JSONObject matched = matchRules(config, route == null ? null : route.optJSONArray("rules"), host, ips, network, port, "outbound", result);
        String outbound = matched != null ? matched.optString("outbound") : route == null ? "" : route.optString("final");
        result.put("finalOutbound", outbound);
        // The chain: the outbound, then each detour it dials through.
        JSONArray chains = new JSONArray(), outbounds = config.optJSONArray("outbounds");
        for (String tag = outbound; !tag.isEmpty() && chains.length() < 16; ) {
            JSONObject out = null;
            for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
                if (outbounds.getJSONObject(i).optString("tag").equals(tag)) out = outbounds.getJSONObject(i);
            }
            if (out == null) break;
            chains.put(new JSONObject().put("tag", tag).put("type", out.optString("type")));
            tag = out.optString("detour");
        }
        return result.put("chains", chains).put("matchTimeMs", (System.nanoTime() - start) / 1e6).toString();
    }

    static String traceDns(JSONObject config, String requestJson) throws Exception {
        JSONObject request = request(requestJson);
        String target = request.optString("target").trim();
        String domain = hostPort(target, 53)[0];
        JSONObject result = new JSONObject().put("target", target).put("domain", domain);
        if (domain.isEmpty()) return result.put("error", "empty target").toString();
        long start = System.nanoTime();
        JSONObject dns = config.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        String finalServer = dns != null && !dns.optString("final").isEmpty() ? dns.optString("final")
                : servers != null && servers.length() > 0 ? servers.getJSONObject(0).optString("tag") : "local";
        result.put("finalServer", finalServer);
        JSONObject matched = matchRules(config, dns == null ? null : dns.optJSONArray("rules"), domain, new ArrayList<>(), "udp", 53, "server", result);
        result.put("matchedServer", matched != null ? matched.optString("server") : finalServer);
        resolve(domain, result);
        return result.put("elapsedMs", (System.nanoTime() - start) / 1e6).toString();
    }

    /** The rules a route rule references a rule-set tag from. */
    private static boolean referenced(JSONObject config, String tag) {
        JSONObject route = config.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            if (values(rules.optJSONObject(i), "rule_set").contains(tag)) return true;
        }
        return false;
    }

    private static int count(JSONArray rules) {
        int count = 0;
        for (int i = 0; rules != null && i < rules.length(); i++) {
            for (String key : ADDRESS_KEYS) count += values(rules.optJSONObject(i), key).size();
        }
        return count;
    }

    static String listLocalRuleSets(JSONObject config) throws Exception {
        JSONArray names = new JSONArray();
        int geosite = 0;
        for (JSONObject set : localRuleSets(config)) {
            if (!new File(set.optString("path")).isFile()) continue;
            names.put(set.optString("tag"));
            if (set.optString("tag").startsWith("geosite")) geosite++;
        }
        return new JSONObject().put("srsCount", names.length()).put("geositeCount", geosite).put("srsNames", names).toString();
    }

    static String lookupRuleSets(JSONObject config, String requestJson) throws Exception {
        JSONObject request = request(requestJson);
        String target = request.optString("target").trim();
        String host = hostPort(target, 0)[0];
        JSONObject result = new JSONObject().put("target", target).put("host", host);
        if (host.isEmpty()) return result.put("error", "empty target").toString();
        long start = System.nanoTime();
        List<String> ips = new ArrayList<>();
        if (isIp(host)) ips.add(host);
        JSONArray matches = new JSONArray();
        for (JSONObject set : localRuleSets(config)) {
            JSONArray rules = sourceRules(set.optString("path"));
            for (int i = 0; rules != null && i < rules.length(); i++) {
                String via = addressMatch(rules.getJSONObject(i), host, ips);
                if (via == null) continue;
                matches.put(new JSONObject().put("kind", via.startsWith("ip_cidr") ? "ip" : "domain")
                        .put("name", set.optString("tag")).put("file", set.optString("path")).put("count", count(rules))
                        .put("via", via).put("referenced", referenced(config, set.optString("tag"))));
                break;
            }
        }
        return result.put("matches", matches).put("elapsedMs", (System.nanoTime() - start) / 1e6).toString();
    }

    static String inspectSample(String path, String tag, int limit) throws Exception {
        JSONObject result = new JSONObject().put("name", tag);
        JSONArray rules = sourceRules(path);
        if (rules == null) return result.put("error", "binary rule set, not read: " + path).toString();
        JSONArray samples = new JSONArray();
        String kind = "domain";
        for (int i = 0; i < rules.length(); i++) {
            for (String key : ADDRESS_KEYS) {
                for (String value : values(rules.getJSONObject(i), key)) {
                    if (key.equals("ip_cidr")) kind = "ip";
                    if (samples.length() < limit) samples.put(key + ":" + value);
                }
            }
        }
        return result.put("kind", kind).put("total", count(rules)).put("samples", samples).toString();
    }
}
