/*
 * The Binder contract the service uses to tell a registered client of changes: the service state,
 * speed samples, per-profile traffic and a selector switch. Every call is one-way (flag 1), so the
 * service never waits on a client. As in ISagerNetService, the codes, the argument order and
 * DESCRIPTOR must match on both sides.
 */
package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The four calls use transaction codes 1 to 4 in declaration order: stateChanged 1, cbSpeedUpdate
 * 2, cbTrafficUpdate 3, cbSelectorUpdate 4. Stub.onTransact and Proxy must agree on these codes.
 */
public interface ISagerNetServiceCallback extends IInterface {
    /**
     * The Proxy writes this token first on every call. enforceInterface checks it on receipt. It
     * is also the INTERFACE_TRANSACTION answer and the key queryLocalInterface looks up.
     */
    String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback";

    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void cbSpeedUpdate(SpeedDisplayData stats) throws RemoteException;

    void cbTrafficUpdate(TrafficDataBatch batch) throws RemoteException;

    void cbSelectorUpdate(long id) throws RemoteException;

    public static abstract class Stub extends Binder implements ISagerNetServiceCallback {
        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface, in the same process, hand
            // back the Stub itself so calls skip parcelling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ISagerNetServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the callback's own process this finds the Stub. Across processes it gives null,
            // and the remote binder is wrapped in a Proxy.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ISagerNetServiceCallback) {
                return (ISagerNetServiceCallback) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The system's interface query is answered with the descriptor before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // FIRST_CALL_TRANSACTION is 1, so only codes 1 to 4 reach the switch. Any other code
            // falls to Binder's own handling.
            if (code < FIRST_CALL_TRANSACTION || code > 4) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the caller's token differs from DESCRIPTOR, so a foreign parcel is never
            // read as arguments.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    stateChanged(data.readInt(), data.readString(), data.readString());
                    break;
                case 2:
                    // A parcelable argument comes as an int flag, then the object if the flag is
                    // nonzero. A flag of 0 means null, matching what Proxy.cbSpeedUpdate writes.
                    cbSpeedUpdate(data.readInt() != 0 ? SpeedDisplayData.CREATOR.createFromParcel(data) : null);
                    break;
                case 3:
                    cbTrafficUpdate(data.readInt() != 0 ? TrafficDataBatch.CREATOR.createFromParcel(data) : null);
                    break;
                // After the range check, only code 4 can land here.
                default:
                    cbSelectorUpdate(data.readLong());
            }
            // No reply is written, because every Proxy call sends FLAG_ONEWAY with a null reply
            // parcel.
            return true;
        }

        private static class Proxy implements ISagerNetServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Writes the token, lets write add the arguments, and sends the call one-way. */
            private void send(int code, java.util.function.Consumer<Parcel> write) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    write.accept(data);
                    // With FLAG_ONEWAY, transact returns once the call is queued. A slow or
                    // blocked client does not hold up the service thread.
                    mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    // Runs even when write or transact throws, so the pooled parcel is always
                    // given back.
                    data.recycle();
                }
            }

            @Override
            public void stateChanged(int state, String profileName, String msg) throws RemoteException {
                // Written in the order onTransact reads them: int state, then profileName, then
                // msg.
                send(1, data -> {
                    data.writeInt(state);
                    data.writeString(profileName);
                    data.writeString(msg);
                });
            }

            @Override
            public void cbSpeedUpdate(SpeedDisplayData stats) throws RemoteException {
                send(2, data -> {
                    // The null flag goes before the body, so the reader knows whether to call
                    // CREATOR.
                    data.writeInt(stats != null ? 1 : 0);
                    if (stats != null) stats.writeToParcel(data, 0);
                });
            }

            @Override
            public void cbTrafficUpdate(TrafficDataBatch batch) throws RemoteException {
                send(3, data -> {
                    data.writeInt(batch != null ? 1 : 0);
                    if (batch != null) batch.writeToParcel(data, 0);
                });
            }

            @Override
            public void cbSelectorUpdate(long id) throws RemoteException {
                // Code 4 takes the switch's default branch on the receiving side.
                send(4, data -> data.writeLong(id));
            }
        }
    }
}
