/*
 * Java face of a native core: constants, a static initializer that brings up the native side,
 * static native entry points, and proxy classes that wrap native objects. Every static native call
 * depends on the class being initialized, and the static block guarantees that before any of them
 * can run. Each proxy class holds an integer refnum naming a Go-side object. It registers itself
 * with Seq on construction and adds a Go reference whenever the refnum is handed back. Results of
 * one call feed later ones: an HTTPClient yields an HTTPRequest, whose execute yields an
 * HTTPResponse, and BoxInstance values from the factories go into the rule-set and URL test calls.
 */
package libcore;

import go.Seq;

public abstract class Libcore {

  /**
   * Together with the abstract modifier, the private constructor means no instance can be created;
   * the class only holds statics.
   */
  private Libcore() {}

  /**
   * These are compile-time constants, so javac copies their values into every class that reads
   * them; a changed value takes effect elsewhere only after those callers are recompiled.
   */
  public static final java.lang.String DefaultSimpleDownloadURL = "http://cachefly.cachefly.net/1mb.test";

  public static final java.lang.String DefaultSpeedTestServerListURL = "https://www.speedtest.net/api/js/servers";

  public static final long DefaultSpeedTestConnections = 8L;

  public static final java.lang.String FallbackSpeedTestServerListURL = "https://www.speedtest.net/speedtest-servers-static.php";

  /**
   * Declared as an int to match the int timeoutMs parameter of newSpeedTestSession, unlike
   * DefaultSpeedTestConnections, which is a long.
   */
  public static final int DefaultSpeedTestTimeoutMs = 5000;

  /**
   * The four interface type codes are declared out of order but cover 0 to 3 with no gaps: WIFI 0,
   * Cellular 1, Ethernet 2, Other 3.
   */
  public static final int InterfaceTypeCellular = 1;

  /**
   * Stage and mode values are plain strings, so strings that arrive from native code need equals,
   * not ==, to match them. SpeedTestStageDownload and SpeedTestModeDownload hold the same text, as
   * do the two upload constants, so a stage value and a mode value can compare equal.
   */
  public static final java.lang.String SpeedTestStageCancelled = "cancelled";

  public static final java.lang.String SpeedTestStageComplete = "complete";

  public static final java.lang.String SpeedTestStageDiscovery = "discovery";

  public static final java.lang.String SpeedTestStageDownload = "download";

  public static final java.lang.String SpeedTestStageError = "error";

  public static final java.lang.String SpeedTestStageLatency = "latency";

  public static final java.lang.String SpeedTestStagePending = "pending";

  public static final java.lang.String SpeedTestStageUpload = "upload";

  public static final java.lang.String SpeedTestModeDownload = "download";

  public static final java.lang.String SpeedTestModeDownloadUpload = "download_upload";

  public static final java.lang.String SpeedTestModeSimpleDownload = "simple_download";

  public static final java.lang.String SpeedTestModeUpload = "upload";

  public static final int InterfaceTypeWIFI = 0;

  public static final int InterfaceTypeOther = 3;

  public static final int InterfaceTypeEthernet = 2;

  /**
   * Private, so it runs only from the static block below, once per class load.
   */
  private static native  void _init();
  static {
    // Touching Seq first forces Seq's own class initialization to finish before _init makes the
    // first native call from this class.
    Seq.touch();
    _init();
  }

  /**
   * The empty body is enough. Calling it from another class, as LocalPingParams and the other
   * structs do in their static blocks, forces Libcore's static initializer to run first.
   */
  public static void touch() {}

  public static native  java.lang.String ageCrypt(java.lang.String publicKey);

  public static native  java.lang.String ageCryptFile(java.lang.String path);

  public static native  java.lang.String ageDerivePublicKey(java.lang.String privateKey);

  public static native  java.lang.String ageGenerateKey();

  public static native  java.lang.String ageGenerateKeyWithType(java.lang.String keyType);

  public static native  boolean cancelIperfClient();

  public static native  boolean cancelLocalPing();

  public static native  boolean cancelNatTest();

  public static native  void cancelToolboxRequest(java.lang.String requestID);

  public static native  boolean cancelToolboxSpeedTest();

  public static native  boolean cancelTraceroute();

  public static native  void ensureGeoAssets();

  public static native  void forceGc();

  public static native  java.lang.String getIperfServerStateJSON();

  public static native  java.lang.String getProtectSocketPath();

  public static native  boolean hasGeoipDb();

  public static native  boolean hasGeositeCode(java.lang.String siteCode);

  public static native  void initCore(java.lang.String process, java.lang.String cacheDir, java.lang.String workingDir, java.lang.String tempDir, int mtu, boolean debug, NB4AInterface nbi, BoxPlatformInterface mpi, LocalDNSTransport dt);

  public static native  java.lang.String inspectRuleSetSampleJSON(java.lang.String filePath, java.lang.String externalTag, int sampleLimit);

  public static native  java.lang.String listLocalRuleSetsJSON(BoxInstance box);

  public static native  java.lang.String listToolboxSpeedTestServers(java.lang.String serverListURL);

  public static native  java.lang.String lookupGeoIPCountry(java.lang.String address);

  public static native  java.lang.String lookupIPDetailDirectJSON(java.lang.String ipAddress, int timeoutMS);

  public static native  java.lang.String lookupRuleSetsJSON(BoxInstance box, java.lang.String query);

  public static native  void nekoLogClear();

  public static native  void nekoLogPrintln(java.lang.String message);

  public static native  HTTPClient newHttpClient();

  /**
   * newSingBoxInstance and newTestSingBoxInstance share one signature. Both return the BoxInstance
   * that listLocalRuleSetsJSON, lookupRuleSetsJSON, urlTest and urlTestFull take as their first
   * argument.
   */
  public static native  BoxInstance newSingBoxInstance(java.lang.String config, LocalDNSTransport dt);

  public static native  SpeedTestSession newSpeedTestSession(java.lang.String mode, java.lang.String serverListURL, LocalDNSTransport dt, java.lang.String fallbackServerListURL, int timeoutMs, java.lang.String simpleDownloadURL, java.lang.String cloudflareDownloadBaseURL, java.lang.String cloudflareUploadBaseURL);

  public static native  BoxInstance newTestSingBoxInstance(java.lang.String config, LocalDNSTransport dt);

  public static native  java.lang.String probeToolboxSpeedTest(java.lang.String serverURL);

  public static native  java.lang.String probeTopologyDeviceIP(java.lang.String deviceRef);

  public static native  java.lang.String queryDirectExitIPJSON(int timeoutMS);

  public static native  java.lang.String queryDns(java.lang.String configContent);

  public static native  void resetAllConnections(boolean system);

  public static native  java.lang.String resolveTopologyEntryCandidates(java.lang.String host, java.lang.String network);

  public static native  void setDirectIPv6Policy(int policy, java.lang.String networkSignature);

  public static native  void setDirectNetworkIPv6Available(boolean available);

  public static native  void setMemoryProfile(boolean lowMemory);

  public static native  void setNetworkChangeResetConnections(boolean enabled);

  /**
   * sha1 returns raw bytes while sha256Hex returns a String, so their results cannot be used in
   * place of each other.
   */
  public static native  byte[] sha1(byte[] data);

  public static native  java.lang.String sha256Hex(byte[] data);

  public static native  AmneziaWGInstance startAmneziaWG(java.lang.String config, int tunFD, java.lang.String name, boolean ipv6);

  /**
   * Each start call takes a ToolboxCallback and returns a String, and has a counterpart that
   * returns a boolean. The pairs are startIperfClient/cancelIperfClient,
   * startLocalPing/cancelLocalPing, startNatTest/cancelNatTest,
   * startToolboxSpeedTest/cancelToolboxSpeedTest, startTraceroute/cancelTraceroute and
   * startIperfServer/stopIperfServer.
   */
  public static native  java.lang.String startIperfClient(java.lang.String configJSON, ToolboxCallback callback);

  public static native  java.lang.String startIperfServer(java.lang.String port, ToolboxCallback callback);

  public static native  java.lang.String startLocalPing(java.lang.String paramsJSON, ToolboxCallback callback);

  public static native  java.lang.String startNatTest(java.lang.String stunServer, ToolboxCallback callback);

  public static native  java.lang.String startToolboxSpeedTest(java.lang.String paramsJSON, ToolboxCallback callback);

  public static native  java.lang.String startTraceroute(java.lang.String hostPort, ToolboxCallback callback);

  public static native  boolean stopIperfServer();

  public static native  StunResult stunTest(java.lang.String serverAddr);

  public static native  void unxz(java.lang.String archive, java.lang.String target);

  public static native  void unzip(java.lang.String archive, java.lang.String target);

  public static native  int urlTest(BoxInstance box, java.lang.String link, int timeout);

  public static native  int urlTestFull(BoxInstance box, java.lang.String link, int timeout);

  public static native  java.lang.String versionBox();

  /**
   * Lets Java code invoke a Go-side function value through Func. Its refnum, incRefnum and
   * constructor follow the same pattern as every other proxy class in this file.
   */
  public static final class proxyFunc implements Seq.Proxy, Func {
    /**
     * Handle of the Go object; because it is final, one wrapper always stands for the same Go
     * object.
     */
    private final int refnum;

    /**
     * Adds a Go-side reference tied to this wrapper before returning the handle, so the Go object
     * is kept while the handle is in use across the boundary.
     */
    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Registers this wrapper with Seq under the given refnum, linking the Go object to the Java
     * object that now represents it.
     */
    public proxyFunc(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void invoke();
  }
  /**
   * Native-backed BoxPlatformInterface. Its parameters keep the positional names t0 to t4, so
   * argument order must follow the interface declaration exactly.
   */
  public static final class proxyBoxPlatformInterface implements Seq.Proxy, BoxPlatformInterface {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyBoxPlatformInterface(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void autoDetectInterfaceControl(int t0);

    public native void closeDefaultInterfaceMonitor(InterfaceUpdateListener t0);

    public native int findConnectionOwner(int t0, java.lang.String t1, int t2, java.lang.String t3, int t4);

    public native NetworkInterfaceIterator getInterfaces();

    public native long openTun(java.lang.String t0, java.lang.String t1);

    public native java.lang.String packageNameByUid(int t0);

    public native void startDefaultInterfaceMonitor(InterfaceUpdateListener t0);

    public native int uidByPackageName(java.lang.String t0);

    public native boolean useProcFS();

    public native java.lang.String wifiState();
  }
  /**
   * Listener proxy; startDefaultInterfaceMonitor and closeDefaultInterfaceMonitor above both take
   * this type.
   */
  public static final class proxyInterfaceUpdateListener implements Seq.Proxy, InterfaceUpdateListener {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyInterfaceUpdateListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void updateDefaultInterface(java.lang.String t0, int t1);
  }
  /**
   * Proxy for ToolboxCallback, the type that every start call on Libcore receives; onUpdate
   * carries one event as a JSON string.
   */
  public static final class proxyToolboxCallback implements Seq.Proxy, ToolboxCallback {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyToolboxCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void onUpdate(java.lang.String eventJSON);
  }
  /**
   * Besides hasNext and next, the iterator proxies expose length, and each of the three is a
   * separate native call.
   */
  public static final class proxyNetworkInterfaceIterator implements Seq.Proxy, NetworkInterfaceIterator {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyNetworkInterfaceIterator(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native boolean hasNext();

    public native int length();

    public native NetworkInterface next();
  }
  public static final class proxyStringIterator implements Seq.Proxy, StringIterator {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyStringIterator(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native boolean hasNext();

    public native int length();

    public native java.lang.String next();
  }
  public static final class proxyNB4AInterface implements Seq.Proxy, NB4AInterface {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyNB4AInterface(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void selector_OnProxySelected(java.lang.String t0, java.lang.String t1);

    public native boolean useOfficialAssets();
  }
  /**
   * LocalDNSTransport is the type accepted by initCore, newSingBoxInstance, newTestSingBoxInstance
   * and newSpeedTestSession; here exchange and lookup return void.
   */
  public static final class proxyLocalDNSTransport implements Seq.Proxy, LocalDNSTransport {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyLocalDNSTransport(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void exchange(ExchangeContext t0, byte[] t1);

    public native void lookup(ExchangeContext t0, java.lang.String t1, java.lang.String t2);

    public native long networkHandle();

    public native boolean raw();
  }
  /**
   * HTTPClient proxy. Its configuration calls return void, and newRequest returns an HTTPRequest,
   * the first step of the client, request, response chain.
   */
  public static final class proxyHTTPClient implements Seq.Proxy, HTTPClient {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyHTTPClient(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void close();

    public native void forceDirect();

    public native void keepAlive();

    public native void modernTLS();

    public native HTTPRequest newRequest();

    public native void pinnedSHA256(java.lang.String t0);

    public native void pinnedTLS12();

    public native void restrictedTLS();

    public native void tryBoxOutbound();

    public native void tryH3Direct();

    public native void trySocks5(int t0, java.lang.String t1, java.lang.String t2);
  }
  public static final class proxyHTTPRequest implements Seq.Proxy, HTTPRequest {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyHTTPRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void allowInsecure();

    /**
     * The setters above return void, so a request is built through separate calls before execute
     * returns an HTTPResponse proxy.
     */
    public native HTTPResponse execute();

    public native void setContent(byte[] t0);

    public native void setContentString(java.lang.String t0);

    public native void setHeader(java.lang.String t0, java.lang.String t1);

    public native void setMethod(java.lang.String t0);

    public native void setURL(java.lang.String t0);

    public native void setUserAgent(java.lang.String t0);
  }
  public static final class proxyHTTPResponse implements Seq.Proxy, HTTPResponse {
    private final int refnum;

    @Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
        return refnum;
    }

    public proxyHTTPResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native byte[] getContent();

    /**
     * The text accessors return StringBox, not String, while getContent returns raw bytes.
     */
    public native StringBox getContentString();

    public native StringBox getHeader(java.lang.String t0);

    public native void writeTo(java.lang.String t0);
  }
}
