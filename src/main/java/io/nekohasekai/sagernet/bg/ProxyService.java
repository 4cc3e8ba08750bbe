/*
 * Runs the proxy as an Android Service whose behaviour lives in the BaseService.Interface default
 * implementations. Nearly every method forwards to DefaultImpls and passes this service in. The
 * shared code then reaches back through the getters and setters here for the BaseService.Data
 * object, the wake lock and the upstream interface name. Lifecycle entry points such as
 * onStartCommand and onBind lead into that shared code. onDestroy tears things down in a fixed
 * order.
 */
package io.nekohasekai.sagernet.bg;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.database.DataStore;

import kotlin.coroutines.Continuation;

public final class ProxyService extends Service implements BaseService.Interface {

    private PowerManager.WakeLock wakeLock;

    /**
     * Created with this service so the shared state can refer back to it, and final so one Data
     * instance lasts for the service's whole life.
     */
    private final BaseService.Data data = new BaseService.Data(this);

    private String upstreamInterfaceName;

    @SuppressLint("WakelockTimeout")
    public void acquireWakeLock() {
        // Flag 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen
        // may turn off. acquire() without a timeout holds it until someone releases it, hence the
        // lint suppression.
        PowerManager.WakeLock lock = SagerNet.Companion.getPower().newWakeLock(1, "sagernet:proxy");
        lock.acquire();

        // Stored so the held lock stays reachable through getWakeLock and setWakeLock.
        this.wakeLock = lock;
    }

    /**
     * Like most methods below, this forwards to the interface's default implementation with this
     * service as the receiver.
     */
    public boolean canReloadSelector(long id) {
        return BaseService.Interface.DefaultImpls.canReloadSelector(this, id);
    }

    public ServiceNotification createNotification(String profileName) {
        // The second string argument is one of two fixed values, chosen by the live-update setting
        // at the moment the notification is created.
        return new ServiceNotification(this, profileName, DataStore.INSTANCE.getLiveUpdateEnabled() ? "service-live-update" : "service-proxy", true);
    }

    public void deleteCorruptedCacheDb() {
        BaseService.Interface.DefaultImpls.deleteCorruptedCacheDb(this);
    }

    public void detachService() {
        BaseService.Interface.DefaultImpls.detachService(this);
    }

    public BaseService.Data getData() {
        return this.data;
    }

    public String getTag() {
        return "SagerNetProxyService";
    }


    public String getUpstreamInterfaceName() {
        return this.upstreamInterfaceName;
    }


    public PowerManager.WakeLock getWakeLock() {
        return this.wakeLock;
    }

    public Object killProcesses(Continuation continuation) {
        return BaseService.Interface.DefaultImpls.killProcesses(this, continuation);
    }

    public Object lateInit(Continuation continuation) {
        return BaseService.Interface.DefaultImpls.lateInit(this, continuation);
    }

    public IBinder onBind(Intent intent) {
        return BaseService.Interface.DefaultImpls.onBind(this, intent);
    }

    public void onDestroy() {
        // The shared detach logic runs first, before the auto-stop controller is stopped and
        // before the binder is closed.
        BaseService.Interface.DefaultImpls.detachService(this);

        // Any error from stopping the controller is swallowed, so destruction always reaches the
        // cleanup that follows.
        try {
            SmartAutoStopController smartAutoStopController = getData().getSmartAutoStopController();
            if (smartAutoStopController != null) {
                smartAutoStopController.stop();
            }
        } catch (Throwable th) {
        }
        // Cleared even when stop() threw, so later reads find no controller.
        getData().setSmartAutoStopController(null);
        super.onDestroy();
        // The binder is closed only after super.onDestroy() has returned.
        getData().getBinder().close();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return BaseService.Interface.DefaultImpls.onStartCommand(this, intent, flags, startId);
    }

    public void persistStats() {
        BaseService.Interface.DefaultImpls.persistStats(this);
    }

    public Object preInit(Continuation continuation) {
        return BaseService.Interface.DefaultImpls.preInit(this, continuation);
    }

    public void reload(boolean force) {
        BaseService.Interface.DefaultImpls.reload(this, force);
    }

    public void setUpstreamInterfaceName(String str) {
        this.upstreamInterfaceName = str;
    }


    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    public void smartResume(boolean force) {
        BaseService.Interface.DefaultImpls.smartResume(this, force);
    }

    public void smartSuspend(String reason) {
        BaseService.Interface.DefaultImpls.smartSuspend(this, reason);
    }

    public Object startProcesses(Continuation continuation) {
        return BaseService.Interface.DefaultImpls.startProcesses(this, continuation);
    }

    public void startRunner() {
        BaseService.Interface.DefaultImpls.startRunner(this);
    }

    public void stopRunner(boolean restart, String msg) {
        BaseService.Interface.DefaultImpls.stopRunner(this, restart, msg);
    }

    public void switchProfile(long id) {
        BaseService.Interface.DefaultImpls.switchProfile(this, id);
    }

    public void switchRelative(int offset) {
        BaseService.Interface.DefaultImpls.switchRelative(this, offset);
    }

}
