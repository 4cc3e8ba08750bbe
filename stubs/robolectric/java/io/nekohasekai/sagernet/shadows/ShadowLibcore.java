/*
 * Stand-in for the native core behind libcore.Libcore (a Go library that can't be had here), for
 * Robolectric, the program's host: robolectric.properties instruments libcore and names this shadow,
 * so every Libcore call below runs this Java code instead of the missing natives. Natives not written
 * here return Robolectric's defaults (nothing, false, 0 or null). The proxy engine and the toolbox
 * natives are other parts of the stand-in.
 */
package io.nekohasekai.sagernet.shadows;

import android.content.Context;

import com.maxmind.db.Reader;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.tukaani.xz.XZInputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.BoxInstance;
import libcore.HTTPClient;
import libcore.Libcore;

@Implements(value = Libcore.class, isInAndroidSdk = false)
public class ShadowLibcore {

    private static String workingDir;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The core's log: one file under the app's files, read back by the app's log page. */
    public static File logFile() {
        return new File(app().getFilesDir(), "neko.log");
    }

    @Implementation
    protected static void initCore(String process, String cacheDir, String workingDir, String tempDir, int mtu, boolean debug,
                                   libcore.NB4AInterface nbi, libcore.BoxPlatformInterface mpi, libcore.LocalDNSTransport dt) {
        ShadowLibcore.workingDir = workingDir;
        new File(workingDir).mkdirs();
    }

    @Implementation
    protected static synchronized void nekoLogPrintln(String message) throws IOException {
        Files.write(logFile().toPath(), (message + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Implementation
    protected static synchronized void nekoLogClear() {
        logFile().delete();
    }

    @Implementation
    protected static String versionBox() {
        return "stand-in (no proxy engine)";
    }

    @Implementation
    protected static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    @Implementation
    protected static String sha256Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Implementation
    protected static void unzip(String archive, String target) throws IOException {
        File root = new File(target).getCanonicalFile();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(root, entry.getName()).getCanonicalFile();
                if (!out.toPath().startsWith(root.toPath())) throw new IOException("illegal entry " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    zip.transferTo(o);
                }
            }
        }
    }

    @Implementation
    protected static void unxz(String archive, String target) throws IOException {
        try (InputStream in = new XZInputStream(new BufferedInputStream(new FileInputStream(archive)));
             OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
    }

    @Implementation
    protected static HTTPClient newHttpClient() {
        return new StandInHttpClient();
    }

    @Implementation
    protected static String getProtectSocketPath() {
        return new File(workingDir != null ? workingDir : app().getFilesDir().getPath(), "protect_path").getPath();
    }

    @Implementation
    protected static void forceGc() {
        System.gc();
    }

    /** geoip.db and geosite.db live in the external files dir, else in filesDir. */
    private static File geoFile(String name) {
        File ext = app().getExternalFilesDir(null);
        File file = new File(ext != null ? ext : app().getFilesDir(), name);
        return file.isFile() ? file : new File(app().getFilesDir(), name);
    }

    /** Unpacks geoip.db and geosite.db (plain or .xz) from the app's assets where they are missing. */
    @Implementation
    protected static void ensureGeoAssets() throws IOException {
        for (String name : new String[]{"geoip.db", "geosite.db"}) {
            File file = geoFile(name);
            if (file.isFile()) continue;
            for (String asset : new String[]{name, name + ".xz"}) {
                try (InputStream raw = app().getAssets().open(asset);
                     InputStream in = asset.endsWith(".xz") ? new XZInputStream(raw) : raw;
                     OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                    break;
                } catch (java.io.FileNotFoundException missing) {
                    file.delete();
                }
            }
        }
    }

    @Implementation
    protected static boolean hasGeoipDb() {
        return geoFile("geoip.db").isFile();
    }

    /** geoip.db is a MaxMind DB whose records are country codes. */
    @Implementation
    protected static String lookupGeoIPCountry(String address) throws IOException {
        File db = geoFile("geoip.db");
        if (!db.isFile()) return "";
        try (Reader reader = new Reader(db)) {
            Object code = reader.get(InetAddress.getByName(address), Object.class);
            return code == null ? "" : code.toString();
        }
    }

    /** geosite.db opens with a version byte and its codes, each as a name, an item index and a count. */
    @Implementation
    protected static boolean hasGeositeCode(String siteCode) throws IOException {
        File db = geoFile("geosite.db");
        if (!db.isFile()) return false;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(db)))) {
            in.readUnsignedByte();
            for (long n = readUvarint(in); n > 0; n--) {
                byte[] name = new byte[(int) readUvarint(in)];
                in.readFully(name);
                readUvarint(in);
                readUvarint(in);
                if (new String(name, StandardCharsets.UTF_8).equalsIgnoreCase(siteCode)) return true;
            }
        }
        return false;
    }

    private static long readUvarint(DataInputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) return value;
        }
    }

    @Implementation
    protected static BoxInstance newSingBoxInstance(String config, libcore.LocalDNSTransport dt) throws Exception {
        BoxInstance box = new BoxInstance();
        ((ShadowBoxInstance) Shadow.extract(box)).config = new JSONObject(config);
        return box;
    }

    @Implementation
    protected static BoxInstance newTestSingBoxInstance(String config, libcore.LocalDNSTransport dt) throws Exception {
        return newSingBoxInstance(config, dt);
    }

    /** Milliseconds for a GET of link through the box's mixed inbound (direct without a box). */
    @Implementation
    protected static int urlTest(BoxInstance box, String link, int timeout) throws Exception {
        okhttp3.OkHttpClient.Builder client = new okhttp3.OkHttpClient.Builder().callTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
        int port = box == null ? 0 : ((ShadowBoxInstance) Shadow.extract(box)).port();
        if (port > 0) client.proxy(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress("127.0.0.1", port)));
        long start = System.nanoTime();
        try (okhttp3.Response response = client.build().newCall(new okhttp3.Request.Builder().url(link).build()).execute()) {
            if (response.code() >= 400) throw new IOException("HTTP " + response.code());
        }
        return (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
    }

    @Implementation
    protected static int urlTestFull(BoxInstance box, String link, int timeout) throws Exception {
        return urlTest(box, link, timeout);
    }

    /** A profile speed test over the main box (ShadowSpeedTestSession). */
    @Implementation
    protected static libcore.SpeedTestSession newSpeedTestSession(String mode, String serverListURL, libcore.LocalDNSTransport dt,
                                                                  String fallbackServerListURL, int timeoutMs, String simpleDownloadURL,
                                                                  String cloudflareDownloadBaseURL, String cloudflareUploadBaseURL) {
        return ShadowSpeedTestSession.create(mode, serverListURL, fallbackServerListURL, timeoutMs, simpleDownloadURL,
                cloudflareDownloadBaseURL, cloudflareUploadBaseURL);
    }

    @Implementation
    protected static void resetAllConnections(boolean system) {
        for (ShadowBoxInstance box : ShadowBoxInstance.RUNNING) box.closeAllConnections();
    }

    // The toolbox natives: local ping, traceroute, iperf client and server, NAT test (StandIn* files).

    @Implementation
    protected static String startLocalPing(String paramsJSON, libcore.ToolboxCallback callback) throws Exception {
        return StandInPing.start(paramsJSON, callback);
    }

    @Implementation
    protected static boolean cancelLocalPing() {
        return StandInPing.cancel();
    }

    @Implementation
    protected static String startTraceroute(String hostPort, libcore.ToolboxCallback callback) throws Exception {
        return StandInTraceroute.start(hostPort, callback);
    }

    @Implementation
    protected static boolean cancelTraceroute() {
        return StandInTraceroute.cancel();
    }

    @Implementation
    protected static String startIperfClient(String configJSON, libcore.ToolboxCallback callback) throws Exception {
        return StandInIperf.startClient(configJSON, callback);
    }

    @Implementation
    protected static boolean cancelIperfClient() {
        return StandInIperf.cancelClient();
    }

    @Implementation
    protected static String startIperfServer(String port, libcore.ToolboxCallback callback) throws Exception {
        return StandInIperf.startServer(port, callback);
    }

    @Implementation
    protected static boolean stopIperfServer() {
        return StandInIperf.stopServer();
    }

    @Implementation
    protected static String getIperfServerStateJSON() throws Exception {
        return StandInIperf.serverState();
    }

    @Implementation
    protected static String startNatTest(String stunServer, libcore.ToolboxCallback callback) throws Exception {
        return StandInStun.start(stunServer, callback);
    }

    @Implementation
    protected static boolean cancelNatTest() {
        return StandInStun.cancel();
    }

    // ---- Toolbox: age encryption (StandInAge) ----

    @Implementation
    protected static String ageGenerateKey() {
        return StandInAge.generateKey(StandInAge.TYPE_X25519);
    }

    @Implementation
    protected static String ageGenerateKeyWithType(String keyType) {
        return StandInAge.generateKey(keyType);
    }

    @Implementation
    protected static String ageDerivePublicKey(String privateKey) {
        return StandInAge.derivePublicKey(privateKey);
    }

    @Implementation
    protected static String ageCrypt(String paramsJson) {
        return StandInAge.crypt(paramsJson);
    }

    @Implementation
    protected static String ageCryptFile(String paramsJson) {
        return StandInAge.cryptFile(paramsJson);
    }

    // ---- Toolbox: DNS query (StandInDns) ----

    @Implementation
    protected static String queryDns(String configContent) {
        return StandInDns.query(configContent);
    }

    // ---- Toolbox: speed test (StandInSpeedTest) ----

    @Implementation
    protected static String listToolboxSpeedTestServers(String serverListURL) {
        return StandInSpeedTest.listServers(serverListURL);
    }

    @Implementation
    protected static String probeToolboxSpeedTest(String serverURL) {
        return StandInSpeedTest.probe(serverURL);
    }

    @Implementation
    protected static String startToolboxSpeedTest(String paramsJSON, libcore.ToolboxCallback callback) {
        return StandInSpeedTest.start(paramsJSON, callback);
    }

    @Implementation
    protected static boolean cancelToolboxSpeedTest() {
        return StandInSpeedTest.cancel();
    }

    // Rule-set lookup over the running box's local rule sets (StandInRouteTrace).

    @Implementation
    protected static String listLocalRuleSetsJSON(BoxInstance box) throws Exception {
        return StandInRouteTrace.listLocalRuleSets(((ShadowBoxInstance) Shadow.extract(box)).config);
    }

    @Implementation
    protected static String lookupRuleSetsJSON(BoxInstance box, String query) throws Exception {
        return StandInRouteTrace.lookupRuleSets(((ShadowBoxInstance) Shadow.extract(box)).config, query);
    }

    @Implementation
    protected static String inspectRuleSetSampleJSON(String filePath, String externalTag, int sampleLimit) throws Exception {
        return StandInRouteTrace.inspectSample(filePath, externalTag, sampleLimit);
    }

    // ---- Direct exit lookup (StandInDirectExit) ----

    @Implementation
    protected static String queryDirectExitIPJSON(int timeoutMS) {
        return StandInDirectExit.query(timeoutMS);
    }

    // ---- Node topology lookups (NodeTopologyPopupLookups.kt) ----

    /** The device's own address: the one it leaves from without the proxy (StandInDirectExit). */
    @Implementation
    protected static String probeTopologyDeviceIP(String deviceRef) throws Exception {
        return new JSONObject(StandInDirectExit.query(5000)).optString("ip");
    }

    /**
     * The addresses the entry host resolves to, as a JSON array. The app passes its request id
     * first and the host second (the generated Libcore.java names them host and network).
     */
    @Implementation
    protected static String resolveTopologyEntryCandidates(String requestId, String host) throws Exception {
        org.json.JSONArray addresses = new org.json.JSONArray();
        for (InetAddress address : InetAddress.getAllByName(host)) addresses.put(address.getHostAddress());
        return addresses.toString();
    }
}
