/*
 * Defines a Binder call contract between a client and a service process, with the marshalling
 * written out by hand in both directions. A caller gets an ISagerNetService through
 * Stub.asInterface, which returns the Stub subclass itself in the service's own process and wraps
 * the IBinder in Proxy anywhere else. Each Proxy method writes the interface token and its
 * arguments into a Parcel, calls transact with a fixed numeric code, and reads the reply.
 * Stub.onTransact reads the same arguments in the same order, calls the abstract method that a
 * service subclass supplies, and writes the result back. Calls sent with flag 1 are one-way and
 * get no reply, while the others block until the service answers. The codes, the argument order
 * and DESCRIPTOR must match on both sides, or the reads fall out of step with the writes.
 */
package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Most methods declare RemoteException because a Proxy call can fail in transport. urlTest and
 * urlTestActiveAmneziaWG declare nothing, so callers of those two get no checked exception to
 * catch.
 */
public interface ISagerNetService extends IInterface {
    /**
     * The service side extends this abstract class and implements the interface methods. The class
     * only turns incoming transactions into those method calls and turns the results into replies.
     */
    public static abstract class Stub extends Binder implements ISagerNetService {
        /**
         * Only four codes have named constants; every other case and proxy call uses a bare
         * number. Each value must equal the number the other side uses. getState is 1, which is
         * also FIRST_CALL_TRANSACTION, so every code here falls in the range checked at the top of
         * onTransact.
         */
        static final int TRANSACTION_getPendingTrafficStatsJson = 20;
        static final int TRANSACTION_getState = 1;
        static final int TRANSACTION_registerCallback = 3;
        static final int TRANSACTION_urlTestActiveAmneziaWG = 42;

        /**
         * attachInterface records this object under DESCRIPTOR. A later queryLocalInterface in the
         * same process then finds it, so asInterface can skip the Proxy and its parceling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // In the service process the Stub is its own Binder, so callers that ask for the
            // binder get this object back.
            return this;
        }

        /**
         * Returns null for a null binder and never throws on it. Callers have to check for null
         * before using the result.
         */
        public static ISagerNetService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface only finds a result when the binder lives in this process and
            // was registered under DESCRIPTOR by the constructor.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof ISagerNetService)) {
                // Binders from another process, or local ones registered with a different
                // interface type, get a fresh Proxy on every call. Two calls therefore return two
                // distinct wrappers around the same remote.
                return new Proxy(obj);
            }
            // Same-process path: calls go straight to the service implementation, with no Parcel
            // and no RemoteException from transport.
            return (ISagerNetService) iInterface;
        }

        /**
         * Runs on a Binder thread for each incoming call. Returning true marks the code as
         * handled, and unknown codes go to Binder's own handling in the default branch.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Checks that the caller wrote the same DESCRIPTOR token as the Proxy does. A
                // mismatch throws before any argument is read.
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the user call range, so it skips the token check
            // and only answers with the descriptor string.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // In every case the argument reads inside a call's parentheses run left to right. That
            // order must equal the order in which the matching Proxy method writes them.
            switch (code) {
                case 1:
                    // The int state is passed through as is; what each value means is decided by
                    // the implementation.
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case 2:
                    String profileName = getProfileName();
                    reply.writeNoException();
                    reply.writeString(profileName);
                    return true;
                case 3:
                    // readStrongBinder is read before readInt, matching Proxy.registerCallback,
                    // which writes cb and then id. asInterface returns a local object or a
                    // callback Proxy depending on where the callback lives.
                    registerCallback(ISagerNetServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    // The Proxy sends this code with flag 1 and a null reply, so nothing written
                    // to reply here would reach the caller.
                    unregisterCallback(ISagerNetServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    // Fire and forget; no reply.
                    return true;
                case 5:
                    // createLongArray rebuilds the array from the length-prefixed data that
                    // writeLongArray produced, and a null array written by the caller arrives as
                    // null.
                    resetTraffic(data.createLongArray());
                    // Fire and forget; no reply.
                    return true;
                case 6:
                    int taskCount = urlTest();
                    reply.writeNoException();
                    reply.writeInt(taskCount);
                    return true;
                case 7:
                    int result = urlTestCustomUrl(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 8:
                    // The leading int marker written by _Parcel.writeTypedObject decides the
                    // result: 0 yields null, and any other value has SpeedDisplayData.CREATOR read
                    // the fields.
                    postNotificationSpeed(_Parcel.readTypedObject(data, SpeedDisplayData.CREATOR));
                    // Fire and forget; no reply.
                    return true;
                case 9:
                    String json = getActiveStrategySnapshotJson();
                    reply.writeNoException();
                    reply.writeString(json);
                    return true;
                case 10:
                    String group = checkActiveStrategyNowJson();
                    reply.writeNoException();
                    reply.writeString(group);
                    return true;
                case 11:
                    // itemId arrives as a long, and the result string is passed back unchanged,
                    // null included, since writeString carries null.
                    String item = pinActiveStrategyMember(data.readLong());
                    reply.writeNoException();
                    reply.writeString(item);
                    return true;
                case 12:
                    String connections = getActiveConnectionsJson();
                    reply.writeNoException();
                    reply.writeString(connections);
                    return true;
                case 13:
                    boolean closed = closeActiveConnection(data.readString());
                    reply.writeNoException();
                    // Booleans go over the wire as ints, 1 for true and 0 for false.
                    // Proxy.closeActiveConnection maps any nonzero value back to true.
                    reply.writeInt(closed ? 1 : 0);
                    return true;
                case 14:
                    // These void calls still write writeNoException. The Proxy waits for the reply
                    // and calls readException, so the caller knows the call finished on the
                    // service side.
                    closeAllActiveConnections();
                    reply.writeNoException();
                    return true;
                case 15:
                    clearClosedConnections();
                    reply.writeNoException();
                    return true;
                case 16:
                    // Two longs are read in write order, sinceMs and then staleCutoffMs. Swapping
                    // them on either side would silently pass each value as the other.
                    LiveStatsBatch liveStats = liveStats(data.readLong(), data.readLong());
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which tells the object
                    // it is being written as a return value. A null batch is sent as a single 0
                    // marker, and the Proxy reads that back as null.
                    _Parcel.writeTypedObject(reply, liveStats, 1);
                    return true;
                case 17:
                    long pssBytes = getServicePssBytes();
                    reply.writeNoException();
                    reply.writeLong(pssBytes);
                    return true;
                case 18:
                    flushTrafficStats();
                    reply.writeNoException();
                    return true;
                case 19:
                    String sessionJson = getSessionTrafficStatsJson();
                    reply.writeNoException();
                    reply.writeString(sessionJson);
                    return true;
                // This constant is 20, so it sits in sequence between the literal cases 19 and 21.
                case TRANSACTION_getPendingTrafficStatsJson:
                    String pendingJson = getPendingTrafficStatsJson();
                    reply.writeNoException();
                    reply.writeString(pendingJson);
                    return true;
                case 21:
                    clearSessionTrafficStats();
                    reply.writeNoException();
                    return true;
                case 22:
                    deleteProfileTrafficStats(data.readLong());
                    reply.writeNoException();
                    return true;
                case 23:
                    String dnsJson = queryActiveDnsJson(data.readString());
                    reply.writeNoException();
                    reply.writeString(dnsJson);
                    return true;
                case 24:
                    String natJson = runActiveNatTestJson(data.readString());
                    reply.writeNoException();
                    reply.writeString(natJson);
                    return true;
                case 25:
                    cancelActiveNatTest();
                    // Fire and forget; no reply.
                    return true;
                case 26:
                    boolean started = startActiveToolboxSpeedTest(data.readString());
                    reply.writeNoException();
                    reply.writeInt(started ? 1 : 0);
                    return true;
                case 27:
                    String speedResult = getActiveToolboxSpeedTestJson();
                    reply.writeNoException();
                    reply.writeString(speedResult);
                    return true;
                case 28:
                    cancelActiveToolboxSpeedTest();
                    // Fire and forget; no reply.
                    return true;
                case 29:
                    String probeResult = probeActiveToolboxSpeedTestJson(data.readString());
                    reply.writeNoException();
                    reply.writeString(probeResult);
                    return true;
                case 30:
                    String servers = listActiveToolboxSpeedTestServersJson(data.readString());
                    reply.writeNoException();
                    reply.writeString(servers);
                    return true;
                case 31:
                    String trafficJson = getPendingToolboxTrafficJson();
                    reply.writeNoException();
                    reply.writeString(trafficJson);
                    return true;
                case 32:
                    String traceJson = traceActiveRouteJson(data.readString());
                    reply.writeNoException();
                    reply.writeString(traceJson);
                    return true;
                case 33:
                    String dnsTraceJson = traceActiveDnsJson(data.readString());
                    reply.writeNoException();
                    reply.writeString(dnsTraceJson);
                    return true;
                case 34:
                    String rulesJson = listLocalRuleSetsJson();
                    reply.writeNoException();
                    reply.writeString(rulesJson);
                    return true;
                case 35:
                    String lookupJson = lookupRuleSetsJson(data.readString());
                    reply.writeNoException();
                    reply.writeString(lookupJson);
                    return true;
                case 36:
                    // The single long comes before the array, matching the write order in
                    // Proxy.getNodeTopologyConnectionsJson.
                    String topologyJson = getNodeTopologyConnectionsJson(data.readLong(), data.createLongArray());
                    reply.writeNoException();
                    reply.writeString(topologyJson);
                    return true;
                case 37:
                    String exitIpJson = probeNodeTopologyExitIp(data.readLong());
                    reply.writeNoException();
                    reply.writeString(exitIpJson);
                    return true;
                case 38:
                    cancelToolboxRequest(data.readString());
                    // Fire and forget; no reply.
                    return true;
                case 39:
                    String rttJson = probeNodeTopologyJson(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeString(rttJson);
                    return true;
                case 40:
                    // Four reads in a fixed order: string, int-as-boolean (any nonzero is true),
                    // long, long. Example: a Proxy call with post true, 100 and 200 arrives as
                    // requestId, true, 100, 200.
                    updateToolboxSpeedNotification(data.readString(), data.readInt() != 0, data.readLong(), data.readLong());
                    // Fire and forget; no reply.
                    return true;
                case 41:
                    clearToolboxSpeedNotification(data.readString());
                    // Fire and forget; no reply.
                    return true;
                // This constant is 42, the highest code handled here, and the call returns its int
                // result like the other two-way cases.
                case TRANSACTION_urlTestActiveAmneziaWG:
                    int awgPing = urlTestActiveAmneziaWG(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(awgPing);
                    return true;
                default:
                    // Unknown codes, and system codes such as dump requests, go to
                    // Binder.onTransact. For an unrecognized code that typically returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side wrapper that turns each interface call into one transact on the remote
         * binder. It keeps no state beyond the binder reference.
         */
        public static class Proxy implements ISagerNetService {
            /**
             * Set once by the constructor and used for every transaction. asBinder also returns
             * it, so two Proxies around one remote compare equal by binder.
             */
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same token that every call writes first, so it always matches what the
             * Stub's enforceInterface expects.
             */
            public String getInterfaceDescriptor() {
                return ISagerNetService.DESCRIPTOR;
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    // Flag 0 makes the call synchronous: transact returns only after the service's
                    // onTransact has filled reply, or throws RemoteException if the remote process
                    // is gone.
                    this.mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    // readException checks the reply's leading status and rethrows an exception
                    // the service side wrote into it. It must come before reading the result,
                    // which sits after that status.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // The finally block recycles both Parcels even when transact or readException
                    // throws. Neither Parcel is used after it goes back to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getProfileName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(ISagerNetServiceCallback cb, int id)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    // writeStrongInterface writes the callback's binder, or null when cb is null.
                    // The service gets a live reference it can call back through.
                    data.writeStrongInterface(cb);
                    data.writeInt(id);
                    this.mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ISagerNetServiceCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeStrongInterface(cb);
                    // Flag 1 marks the call one-way with a null reply. transact returns without
                    // waiting, and any failure inside the service never reaches the caller.
                    this.mRemote.transact(4, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void resetTraffic(long[] profileIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    // Written as a length-prefixed array; the Stub rebuilds it with
                    // createLongArray. One-way, so the caller cannot tell when or whether the
                    // reset finished.
                    data.writeLongArray(profileIds);
                    this.mRemote.transact(5, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int urlTest() {
                // Declared without RemoteException, so it is rethrown unchecked.
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                        this.mRemote.transact(6, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable t) {
                    // sneakyThrow always throws; writing it as a throw of its return value only
                    // makes the method need no return statement after the catch.
                    throw sneakyThrow(t);
                }
            }

            @Override
            public int urlTestCustomUrl(String url, int concurrency) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(url);
                    data.writeInt(concurrency);
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void postNotificationSpeed(SpeedDisplayData stats) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    // Flag 0 here because this is the caller writing an argument, not a return
                    // value. A null stats object goes as a lone 0 marker and reaches the service
                    // as null.
                    _Parcel.writeTypedObject(data, stats, 0);
                    this.mRemote.transact(8, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String getActiveStrategySnapshotJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String checkActiveStrategyNowJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String pinActiveStrategyMember(long itemId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeLong(itemId);
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getActiveConnectionsJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean closeActiveConnection(String connectionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(connectionId);
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void closeAllActiveConnections() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearClosedConnections() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public LiveStatsBatch liveStats(long sinceMs, long staleCutoffMs)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeLong(sinceMs);
                    data.writeLong(staleCutoffMs);
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    // Reads the int marker first: 0 returns null, otherwise LiveStatsBatch.CREATOR
                    // builds the object. Callers must therefore handle a null batch.
                    return _Parcel.readTypedObject(reply, LiveStatsBatch.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getServicePssBytes() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flushTrafficStats() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSessionTrafficStatsJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPendingTrafficStatsJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    // Uses the named constant 20, the same value the Stub's switch matches with
                    // TRANSACTION_getPendingTrafficStatsJson.
                    this.mRemote.transact(Stub.TRANSACTION_getPendingTrafficStatsJson, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearSessionTrafficStats() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteProfileTrafficStats(long profileId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeLong(profileId);
                    this.mRemote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String queryActiveDnsJson(String requestJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(23, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String runActiveNatTestJson(String requestJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(24, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelActiveNatTest() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(25, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean startActiveToolboxSpeedTest(String requestJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(26, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getActiveToolboxSpeedTestJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(27, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelActiveToolboxSpeedTest() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(28, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String probeActiveToolboxSpeedTestJson(String requestJson)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(29, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String listActiveToolboxSpeedTestServersJson(String requestJson)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(30, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPendingToolboxTrafficJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(31, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String traceActiveRouteJson(String requestJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(32, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String traceActiveDnsJson(String requestJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(33, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String listLocalRuleSetsJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    this.mRemote.transact(34, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String lookupRuleSetsJson(String requestJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestJson);
                    this.mRemote.transact(35, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getNodeTopologyConnectionsJson(long profileId, long[] profileIds)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeLong(profileId);
                    data.writeLongArray(profileIds);
                    this.mRemote.transact(36, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String probeNodeTopologyExitIp(long profileId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeLong(profileId);
                    this.mRemote.transact(37, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelToolboxRequest(String requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestId);
                    this.mRemote.transact(38, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String probeNodeTopologyJson(long profileId, String target)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeLong(profileId);
                    data.writeString(target);
                    this.mRemote.transact(39, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateToolboxSpeedNotification(
                    String requestId, boolean post, long uploadRate, long downloadRate)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestId);
                    // The boolean goes as int 1 or 0 and is decoded on the Stub side with a
                    // nonzero test.
                    data.writeInt(post ? 1 : 0);
                    data.writeLong(uploadRate);
                    data.writeLong(downloadRate);
                    this.mRemote.transact(40, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void clearToolboxSpeedNotification(String requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                    data.writeString(requestId);
                    this.mRemote.transact(41, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int urlTestActiveAmneziaWG(long profileId, String url, int timeoutMs) {
                // Declared without RemoteException, so it is rethrown unchecked.
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(ISagerNetService.DESCRIPTOR);
                        data.writeLong(profileId);
                        data.writeString(url);
                        data.writeInt(timeoutMs);
                        // Flag 0, so the caller blocks until the service returns an int. That may
                        // take up to whatever timeoutMs the service honors.
                        this.mRemote.transact(Stub.TRANSACTION_urlTestActiveAmneziaWG, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    /**
     * The only two-way call with no arguments whose reply is a bare int; the Stub answers it with
     * code 1.
     */
    int getState() throws RemoteException;

    String getProfileName() throws RemoteException;

    /**
     * The Proxy writes the callback binder followed by this int, and the Stub passes both through
     * unchanged.
     */
    void registerCallback(ISagerNetServiceCallback callback, int lastIndex) throws RemoteException;

    void unregisterCallback(ISagerNetServiceCallback callback) throws RemoteException;

    void resetTraffic(long[] profileIds) throws RemoteException;

    /**
     * Unlike its neighbours it declares no RemoteException, yet a Proxy call can still throw one,
     * unchecked, through sneakyThrow.
     */
    int urlTest();

    int urlTestCustomUrl(String url, int concurrency) throws RemoteException;

    void postNotificationSpeed(SpeedDisplayData stats) throws RemoteException;

    String getActiveStrategySnapshotJson() throws RemoteException;

    String checkActiveStrategyNowJson() throws RemoteException;

    String pinActiveStrategyMember(long itemId) throws RemoteException;

    String getActiveConnectionsJson() throws RemoteException;

    boolean closeActiveConnection(String connectionId) throws RemoteException;

    void closeAllActiveConnections() throws RemoteException;

    void clearClosedConnections() throws RemoteException;

    /**
     * Proxy callers can receive null, when the service returned null and the 0 marker was sent in
     * its place.
     */
    LiveStatsBatch liveStats(long sinceMs, long staleCutoffMs) throws RemoteException;

    long getServicePssBytes() throws RemoteException;

    void flushTrafficStats() throws RemoteException;

    String getSessionTrafficStatsJson() throws RemoteException;

    String getPendingTrafficStatsJson() throws RemoteException;

    void clearSessionTrafficStats() throws RemoteException;

    void deleteProfileTrafficStats(long profileId) throws RemoteException;

    String queryActiveDnsJson(String requestJson) throws RemoteException;

    String runActiveNatTestJson(String requestJson) throws RemoteException;

    void cancelActiveNatTest() throws RemoteException;

    boolean startActiveToolboxSpeedTest(String requestJson) throws RemoteException;

    String getActiveToolboxSpeedTestJson() throws RemoteException;

    void cancelActiveToolboxSpeedTest() throws RemoteException;

    String probeActiveToolboxSpeedTestJson(String requestJson) throws RemoteException;

    String listActiveToolboxSpeedTestServersJson(String requestJson) throws RemoteException;

    String getPendingToolboxTrafficJson() throws RemoteException;

    String traceActiveRouteJson(String requestJson) throws RemoteException;

    String traceActiveDnsJson(String requestJson) throws RemoteException;

    String listLocalRuleSetsJson() throws RemoteException;

    String lookupRuleSetsJson(String requestJson) throws RemoteException;

    String getNodeTopologyConnectionsJson(long profileId, long[] profileIds) throws RemoteException;

    String probeNodeTopologyExitIp(long profileId) throws RemoteException;

    void cancelToolboxRequest(String requestId) throws RemoteException;

    String probeNodeTopologyJson(long profileId, String target) throws RemoteException;

    void updateToolboxSpeedNotification(String requestId, boolean post, long uploadRate, long downloadRate)
            throws RemoteException;

    void clearToolboxSpeedNotification(String requestId) throws RemoteException;

    /**
     * Declared without RemoteException like urlTest, so a transport failure reaches Proxy callers
     * as an undeclared exception.
     */
    int urlTestActiveAmneziaWG(long profileId, String url, int timeoutMs);

    /**
     * Null-aware Parcelable helpers shared by Stub and Proxy. Each object is preceded by an int
     * marker, 1 for present and 0 for null, and both helpers must agree on that layout.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // Any nonzero marker counts as present. Only 0 yields null, and when it does, no
            // further bytes are consumed.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * The flags value i is handed unchanged to writeToParcel. The Stub passes 1 for return
         * values and the Proxy passes 0 for arguments.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            // Null writes only the 0 marker, which readTypedObject turns back into null without
            // calling the creator.
            parcel.writeInt(0);
        }
    }

    /**
     * No-op implementation: every query returns 0, false or null and every command does nothing.
     * Callers of its methods get these fixed values without any transaction.
     */
    class Default implements ISagerNetService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            // Returns null rather than a binder, so this object cannot be sent across processes or
            // wrapped by asInterface.
            return null;
        }

        @Override
        public int getState() {
            // Always returns 0, the same value getState would give for an int default.
            return 0;
        }

        @Override
        public String getProfileName() {
            return null;
        }

        @Override
        public void registerCallback(ISagerNetServiceCallback cb, int id) {
        }

        @Override
        public void unregisterCallback(ISagerNetServiceCallback cb) {
        }

        @Override
        public void resetTraffic(long[] profileIds) {
        }

        @Override
        public int urlTest() {
            return 0;
        }

        @Override
        public int urlTestCustomUrl(String url, int concurrency) {
            return 0;
        }

        @Override
        public void postNotificationSpeed(SpeedDisplayData stats) {
        }

        @Override
        public String getActiveStrategySnapshotJson() {
            return null;
        }

        @Override
        public String checkActiveStrategyNowJson() {
            return null;
        }

        @Override
        public String pinActiveStrategyMember(long itemId) {
            return null;
        }

        @Override
        public String getActiveConnectionsJson() {
            return null;
        }

        @Override
        public boolean closeActiveConnection(String connectionId) {
            return false;
        }

        @Override
        public void closeAllActiveConnections() {
        }

        @Override
        public void clearClosedConnections() {
        }

        @Override
        public LiveStatsBatch liveStats(long sinceMs, long staleCutoffMs) {
            return null;
        }

        @Override
        public long getServicePssBytes() {
            return 0L;
        }

        @Override
        public void flushTrafficStats() {
        }

        @Override
        public String getSessionTrafficStatsJson() {
            return null;
        }

        @Override
        public String getPendingTrafficStatsJson() {
            return null;
        }

        @Override
        public void clearSessionTrafficStats() {
        }

        @Override
        public void deleteProfileTrafficStats(long profileId) {
        }

        @Override
        public String queryActiveDnsJson(String requestJson) {
            return null;
        }

        @Override
        public String runActiveNatTestJson(String requestJson) {
            return null;
        }

        @Override
        public void cancelActiveNatTest() {
        }

        @Override
        public boolean startActiveToolboxSpeedTest(String requestJson) {
            return false;
        }

        @Override
        public String getActiveToolboxSpeedTestJson() {
            return null;
        }

        @Override
        public void cancelActiveToolboxSpeedTest() {
        }

        @Override
        public String probeActiveToolboxSpeedTestJson(String requestJson) {
            return null;
        }

        @Override
        public String listActiveToolboxSpeedTestServersJson(String requestJson) {
            return null;
        }

        @Override
        public String getPendingToolboxTrafficJson() {
            return null;
        }

        @Override
        public String traceActiveRouteJson(String requestJson) {
            return null;
        }

        @Override
        public String traceActiveDnsJson(String requestJson) {
            return null;
        }

        @Override
        public String listLocalRuleSetsJson() {
            return null;
        }

        @Override
        public String lookupRuleSetsJson(String requestJson) {
            return null;
        }

        /**
         * Parameter names here differ from the interface's, which changes nothing on the wire,
         * since only position and type are marshalled.
         */
        @Override
        public String getNodeTopologyConnectionsJson(long profileId, long[] excludeProfileIds) {
            return null;
        }

        @Override
        public String probeNodeTopologyExitIp(long profileId) {
            return null;
        }

        @Override
        public void cancelToolboxRequest(String requestId) {
        }

        @Override
        public String probeNodeTopologyJson(long profileId, String targetKind) {
            return null;
        }

        @Override
        public void updateToolboxSpeedNotification(
                String profileName, boolean active, long uploadRate, long downloadRate) {
        }

        @Override
        public void clearToolboxSpeedNotification(String profileName) {
        }

        /**
         * Always returns 0, and unlike the Proxy version it can never throw.
         */
        @Override
        public int urlTestActiveAmneziaWG(long profileId, String url, int timeoutMs) {
            return 0;
        }
    }

    /**
     * Token written first by every Proxy call and checked by Stub.onTransact. It is also the key
     * for attachInterface and queryLocalInterface, so both processes must use this exact string.
     */
    String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.ISagerNetService";
}
