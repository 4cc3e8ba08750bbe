/*
 * Drives a Quick Settings tile that mirrors the proxy service's state and toggles the service on
 * click. While the system reports the tile as listening, a SagerConnection to the service stays
 * open. Every callback that matters (state change, selector update, service connected) goes into
 * refreshTile. refreshTile reads the live state and active profile from DataStore and rewrites the
 * tile's state, label, subtitle and accessibility description. A click opens
 * ServiceToggleActivity, unlocking the device first if needed. The listening flag gates every
 * refresh, so onStartListening has to set it before its first refresh.
 */
package io.nekohasekai.sagernet.bg;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;

import io.nekohasekai.sagernet.AppIcon;
import io.nekohasekai.sagernet.AppIconManager;
import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.aidl.ISagerNetService;
import io.nekohasekai.sagernet.aidl.SpeedDisplayData;
import io.nekohasekai.sagernet.aidl.TrafficDataBatch;
import io.nekohasekai.sagernet.bg.proto.BoxInstance;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.utils.CustomIconManager;

import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

public final class TileService extends android.service.quicksettings.TileService implements SagerConnection.Callback {

    /**
     * Opened in onStartListening, closed in onStopListening, and reopened after the binder dies
     * while the tile is still listening.
     */
    private final SagerConnection connection = new SagerConnection(1, false);


    /**
     * True only between onStartListening and onStopListening, the window in which the system shows
     * the tile. refreshTile does nothing outside it.
     */
    private boolean listening;


    /**
     * Builds the tile from DataStore's live state, not from any state passed to a callback. The
     * profile name is reached through the base service, its data, its proxy and its profile, and
     * any of these may be null.
     */
    private final void refreshTile() {
        ProxyEntity profile;
        if (!this.listening) {
            return;
        }
        DataStore dataStore = DataStore.INSTANCE;
        BaseService.State liveServiceState = dataStore.getLiveServiceState();
        BaseService.Interface bs = dataStore.getBaseService();
        BaseService.Data data = bs != null ? bs.getData() : null;
        BoxInstance proxy = data != null ? data.getProxy() : null;
        String activeLabel = (proxy == null || (profile = proxy.getProfile()) == null) ? null : profile.displayName();
        android.service.quicksettings.Tile tile = getQsTile();
        if (tile != null) {
            tile.setIcon(getTileIcon());
            // Trimming turns a name made only of spaces into an empty string, so it counts as
            // having no label.
            String latencyLabel = activeLabel != null ? StringsKt.trim((CharSequence) activeLabel).toString() : null;
            boolean hasLabel = true;
            if (latencyLabel == null || latencyLabel.length() <= 0) {
                hasLabel = false;
            }
            // A blank or literal "null" profile name is treated as no name
            String activeLabelOrFallback = hasLabel && !latencyLabel.equalsIgnoreCase("null") ? latencyLabel : null;
            // Connected is the only state shown as active. For example, a profile named " Home "
            // is labelled "Home", and a null or blank name falls back to the connected string.
            switch (liveServiceState) {
                case Idle:
                case Stopped:
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.setLabel(getString(R.string.app_name));
                    break;
                case Connecting:
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.setLabel(getString(R.string.connecting));
                    break;
                case Connected:
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.setLabel(activeLabelOrFallback != null ? activeLabelOrFallback : getString(R.string.vpn_connected));
                    break;
                case Stopping:
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.setLabel(getString(R.string.stopping));
                    break;
                case Suspended:
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.setLabel(getString(R.string.service_suspended_short));
                    break;
                default:
                    // A state outside these cases throws here, and a null state already throws a
                    // NullPointerException when switched on.
                    throw new NoWhenBranchMatchedException();
            }
            int sdk = Build.VERSION.SDK_INT;
            // Subtitles need Android Q (API 29) or later. Connecting shows the profile name, which
            // may be null. Stopping passes null, so no subtitle text is given.
            if (sdk >= Build.VERSION_CODES.Q) {
                String subtitle;
                switch (liveServiceState) {
                    case Idle:
                    case Stopped:
                        subtitle = getString(R.string.vpn_disconnected);
                        break;
                    case Connecting:
                        subtitle = activeLabelOrFallback;
                        break;
                    case Connected:
                        subtitle = getString(R.string.vpn_connected);
                        break;
                    case Stopping:
                        subtitle = null;
                        break;
                    case Suspended:
                        subtitle = activeLabelOrFallback != null ? activeLabelOrFallback : getString(R.string.service_suspended);
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                tile.setSubtitle(subtitle);
            }
            // State descriptions need Android R (API 30) or later. States other than idle, stopped
            // and connected reuse the label set above, so this block must run after the first
            // switch.
            if (sdk >= Build.VERSION_CODES.R) {
                CharSequence stateDescription;
                switch (liveServiceState) {
                    case Idle:
                    case Stopped:
                        stateDescription = getString(R.string.vpn_disconnected);
                        break;
                    case Connected:
                        stateDescription = getString(R.string.vpn_connected);
                        break;
                    default:
                        stateDescription = tile.getLabel();
                        break;
                }
                tile.setStateDescription(stateDescription);
            }
            // None of the setters take effect on screen until updateTile is called, so it comes
            // last.
            tile.updateTile();
        }
    }

    /**
     * A custom tile bitmap wins if one is applied and loads. Otherwise the resource comes from the
     * selected app icon name, or from the current app icon when that name matches none.
     */
    private final Icon getTileIcon() {
        Bitmap tileBitmap = null;
        CustomIconManager customIconManager = CustomIconManager.INSTANCE;
        if (customIconManager.isTileApplied(this)) {
            tileBitmap = customIconManager.loadTileAlphaBitmap(this);
        }
        if (tileBitmap != null) {
            return Icon.createWithBitmap(tileBitmap);
        }
        AppIcon icon = AppIcon.Companion.fromName(DataStore.INSTANCE.getSelectedAppIcon());
        if (icon == null) {
            icon = AppIconManager.INSTANCE.current(this);
        }
        return Icon.createWithResource(this, icon.getTileIconRes());
    }

    private final void toggle() {
        // On Android 14 (UPSIDE_DOWN_CAKE) and later, startActivityAndCollapse is given a
        // PendingIntent; older versions take a plain Intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(ServiceToggleActivity.Companion.pendingIntent(this));
        } else {
            startActivityAndCollapse(ServiceToggleActivity.Companion.intentFor(this));
        }
    }

    public void cbSelectorUpdate(long id) {
        refreshTile();
    }

    public void cbSpeedUpdate(SpeedDisplayData stats) {
        SagerConnection.Callback.DefaultImpls.cbSpeedUpdate(this, stats);
    }

    public Object cbTrafficUpdate(TrafficDataBatch batch, Continuation continuation) {
        return SagerConnection.Callback.DefaultImpls.cbTrafficUpdate(this, batch, continuation);
    }

    public void missingPlugin(String profileName, String pluginName) {
        SagerConnection.Callback.DefaultImpls.missingPlugin(this, profileName, pluginName);
    }

    /**
     * Drops the dead connection first, then refreshes and reconnects only if the tile is still
     * listening, so a hidden tile stays disconnected.
     */
    public void onBinderDied() {
        this.connection.disconnect(this);
        if (this.listening) {
            refreshTile();
            this.connection.connect(this, this);
        }
    }

    public void onClick() {
        // On a locked device, the toggle runs only after the user unlocks.
        if (isLocked()) {
            unlockAndRun(() -> toggle());
        } else {
            toggle();
        }
    }

    public void onServiceConnected(ISagerNetService service) {
        refreshTile();
    }

    public void onServiceDisconnected() {
        SagerConnection.Callback.DefaultImpls.onServiceDisconnected(this);
    }

    public void onStartListening() {
        super.onStartListening();
        // Set before the refresh so refreshTile does not return early. The tile first shows
        // whatever DataStore holds, then refreshes again once the connection reports the service.
        this.listening = true;
        refreshTile();
        this.connection.connect(this, this);
    }

    public void onStopListening() {
        // Cleared before disconnecting, so any callback that arrives during teardown no longer
        // touches the tile.
        this.listening = false;
        this.connection.disconnect(this);
        super.onStopListening();
    }

    public void stateChanged(BaseService.State state, String profileName, String msg) {
        refreshTile();
    }
}
