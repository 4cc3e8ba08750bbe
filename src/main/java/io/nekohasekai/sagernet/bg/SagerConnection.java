/*
 * Binds a client (the main screen, the tile, LAN sharing, strategy stats) to the running service
 * and relays what the service broadcasts: state changes, speed, traffic and selector switches, on
 * the main thread. connectionId tells the service which client this is (2 gets speed and traffic).
 * Callback is Java so Kotlin clients may take the service as nullable or not; its DefaultImpls
 * serve the Java clients that forward to the defaults.
 */
package io.nekohasekai.sagernet.bg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import io.nekohasekai.sagernet.Action;
import io.nekohasekai.sagernet.aidl.ISagerNetService;
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback;
import io.nekohasekai.sagernet.aidl.SpeedDisplayData;
import io.nekohasekai.sagernet.aidl.TrafficDataBatch;
import io.nekohasekai.sagernet.database.DataStore;

import kotlin.coroutines.Continuation;

/**
 * Binds through ServiceConnection and, when listenForDeath is set, also hears of the service
 * process dying through DeathRecipient; the order is connect, then onServiceConnected registering
 * serviceCallback, then disconnect unregistering and unbinding.
 */
public final class SagerConnection implements ServiceConnection, IBinder.DeathRecipient {

    public interface Callback extends TrafficCallback {
        void stateChanged(BaseService.State state, String profileName, String msg);

        default void cbSelectorUpdate(long id) {
        }

        default void cbSpeedUpdate(SpeedDisplayData stats) {
        }

        default void missingPlugin(String profileName, String pluginName) {
        }

        default void onBinderDied() {
        }

        default void onServiceConnected(ISagerNetService service) {
        }

        default void onServiceDisconnected() {
        }

        final class DefaultImpls {
            private DefaultImpls() {
            }

            public static void cbSpeedUpdate(Callback callback, SpeedDisplayData stats) {
            }

            /**
             * Forwards to TrafficCallback's default body, so a Java client that keeps the default
             * gets the same no-op as a Kotlin one.
             */
            public static Object cbTrafficUpdate(Callback callback, TrafficDataBatch batch, Continuation continuation) {
                return TrafficCallback.DefaultImpls.cbTrafficUpdate(callback, batch, continuation);
            }

            public static void missingPlugin(Callback callback, String profileName, String pluginName) {
            }

            public static void onServiceDisconnected(Callback callback) {
            }
        }
    }

    /** The service class the current mode runs: VpnService for "vpn", else ProxyService. */
    public static String serviceClassName() {
        // Calling equals on the literal means a null service mode picks ProxyService instead of
        // throwing.
        return "vpn".equals(DataStore.INSTANCE.getServiceMode())
                ? "io.nekohasekai.sagernet.bg.VpnService" : "io.nekohasekai.sagernet.bg.ProxyService";
    }

    private final int connectionId;
    private final boolean listenForDeath;
    /**
     * Binder callbacks arrive on binder threads; posting through this main-looper handler is what
     * puts client callbacks on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * connectionActive tracks whether bindService was called and callbackRegistered whether
     * serviceCallback is registered with the service, so each is undone at most once.
     */
    private boolean connectionActive;
    private boolean callbackRegistered;
    private Callback callback;
    private IBinder binder;
    private ISagerNetService service;

    public SagerConnection(int connectionId, boolean listenForDeath) {
        this.connectionId = connectionId;
        this.listenForDeath = listenForDeath;
    }

    public SagerConnection(int connectionId) {
        this(connectionId, false);
    }

    public ISagerNetService getService() {
        return service;
    }

    private final ISagerNetServiceCallback.Stub serviceCallback = new ISagerNetServiceCallback.Stub() {
        @Override
        public void stateChanged(int state, String profileName, String msg) {
            // Reading the field once into a local keeps a concurrent disconnect, which nulls
            // callback, from changing it between the check and the post.
            Callback cb = callback;
            if (cb == null) return;
            BaseService.State[] states = BaseService.State.values();
            // An ordinal outside the enum falls back to Idle: with, say, six states, a value of 6
            // or -1 reports Idle.
            BaseService.State s = state >= 0 && state < states.length ? states[state] : BaseService.State.Idle;
            handler.post(() -> cb.stateChanged(s, profileName, msg));
        }

        @Override
        public void cbSpeedUpdate(SpeedDisplayData stats) {
            Callback cb = callback;
            if (cb != null) handler.post(() -> cb.cbSpeedUpdate(stats));
        }

        @Override
        public void cbTrafficUpdate(TrafficDataBatch batch) {
            Callback cb = callback;
            // Not posted through the handler: dispatchTrafficUpdate starts the suspending callback
            // on the main dispatcher itself.
            if (cb != null) TrafficCallbackKt.dispatchTrafficUpdate(cb, batch);
        }

        @Override
        public void cbSelectorUpdate(long id) {
            Callback cb = callback;
            if (cb != null) handler.post(() -> cb.cbSelectorUpdate(id));
        }
    };

    public void connect(Context context, Callback callback) {
        // A second connect while bound is ignored, and the callback it passes is not stored.
        if (connectionActive) return;
        connectionActive = true;
        this.callback = callback;
        Intent intent = new Intent(Action.SERVICE).setClassName(context, serviceClassName());
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context context) {
        // Runs first because it needs service, which is cleared below.
        unregisterCallback();
        if (connectionActive) {
            try {
                // unbindService throws IllegalArgumentException when the connection is no longer
                // bound; that case is ignored so the state below still resets.
                context.unbindService(this);
            } catch (IllegalArgumentException ignored) {
                // Not bound any more.
            }
        }
        connectionActive = false;
        // The binder is only linked when listenForDeath is set, so only then is there a link to
        // remove.
        if (listenForDeath && binder != null) binder.unlinkToDeath(this, 0);
        binder = null;
        service = null;
        callback = null;
    }

    private void unregisterCallback() {
        ISagerNetService s = service;
        if (s != null && callbackRegistered) {
            try {
                s.unregisterCallback(serviceCallback);
            } catch (RemoteException ignored) {
            }
        }
        callbackRegistered = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.binder = binder;
        ISagerNetService s = ISagerNetService.Stub.asInterface(binder);
        service = s;
        try {
            if (listenForDeath) binder.linkToDeath(this, 0);
            // A second registration without an unregister in between throws instead of registering
            // twice.
            if (callbackRegistered) throw new IllegalStateException("callback already registered");
            s.registerCallback(serviceCallback, connectionId);
            callbackRegistered = true;
        } catch (RemoteException e) {
            // The service died before the callback was registered; binderDied follows.
        }
        // The client is told of the service even when registration failed, so it can still make
        // calls until binderDied arrives.
        Callback cb = callback;
        if (cb != null) cb.onServiceConnected(s);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service is already gone here, so the unregister call may fail and is ignored; it
        // still clears callbackRegistered so a later onServiceConnected registers again.
        unregisterCallback();
        Callback cb = callback;
        if (cb != null) cb.onServiceDisconnected();
        service = null;
        binder = null;
    }

    @Override
    public void binderDied() {
        // The binder is kept so disconnect can still unlink from it; only the client's notice is
        // posted to the main thread.
        service = null;
        callbackRegistered = false;
        Callback cb = callback;
        if (cb != null) handler.post(cb::onBinderDied);
    }
}
