/*
 * Declares the callbacks a platform must provide: opening a tunnel from an MTU string and address
 * JSON (returning a long), an interface-control hook taking a file descriptor, starting and
 * stopping default-interface monitoring for a listener, listing interfaces, and uid, package and
 * connection-owner lookups.
 */
package libcore;

import java.net.SocketException;
import java.net.UnknownHostException;

public interface BoxPlatformInterface {
    long openTun(String mtu, String addrsJSON) throws Exception;
    void autoDetectInterfaceControl(int fd);
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException;
    boolean useProcFS();
    int findConnectionOwner(int ipProto, String srcIP, int srcPort, String destIP, int destPort);
    String packageNameByUid(int uid);
    int uidByPackageName(String pkg);
    String wifiState();
}
