/*
 * Wires the VPN settings screen. The routing, LAN-bypass and MTU entries get the shared reload
 * listener. The metered-network entry is hidden below Android 9, and the TUN implementation entry
 * is pinned to value "3" and disabled. The per-app proxy switch opens AppManagerActivity on every
 * change, and onResume resets the switch from DataStore so it matches whatever was saved on that
 * screen.
 */
package io.nekohasekai.sagernet.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ui.AppManagerActivity;

/**
 * VPN 设置片段。
 *
 * <p>管理与 VPN 相关的行为，
 * 比如严格路由、绕过局域网、MTU、计费网络、
 * 分应用代理以及 TUN 实现。
 */
public final class VpnSettingsFragment extends BaseSettingsPreferenceFragment {

    private androidx.preference.SwitchPreferenceCompat proxyApps; // 分应用代理开关，onResume 时与已保存状态同步

    @Override
    public int getPreferenceResId() {
        return R.xml.settings_vpn;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // --- 分应用代理 ---
        proxyApps = findPreference("proxyApps");
        if (proxyApps != null) {
            proxyApps.setOnPreferenceChangeListener((preference, newValue) ->
                handleProxyAppsChange(preference, newValue)
            );
        }

        // --- 在 Android 9.0 以下隐藏“计费网络”选项 ---
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            final Preference meteredNetwork = findPreference("meteredNetwork");
            if (meteredNetwork != null) {
                meteredNetwork.setVisible(false);
            }
        }

        final Preference strictRoutePref = findPreference("strictRoute");
        if (strictRoutePref != null) {
            strictRoutePref.setOnPreferenceChangeListener(getReloadListener());
        }

        final Preference bypassLanPref = findPreference("bypassLan");
        if (bypassLanPref != null) {
            bypassLanPref.setOnPreferenceChangeListener(getReloadListener());
        }

        final Preference bypassLanInCorePref = findPreference("bypassLanInCore");
        if (bypassLanInCorePref != null) {
            bypassLanInCorePref.setOnPreferenceChangeListener(getReloadListener());
        }

        final Preference mtuPref = findPreference("mtu");
        if (mtuPref != null) {
            mtuPref.setOnPreferenceChangeListener(getReloadListener());
        }

        final moe.landaro.nb4a.ui.SimpleMenuPreference tunImplementationPref = 
            findPreference("tunImplementation");
        if (tunImplementationPref != null) {
            // The summary provider is cleared first because androidx Preference.setSummary throws
            // IllegalStateException while a provider is set.
            tunImplementationPref.setSummaryProvider(null);
            tunImplementationPref.setValue("3"); // 强制为 Sing-Tun 模式
            tunImplementationPref.setEnabled(false); // 禁用用户修改
            tunImplementationPref.setSummary("Sing-Tun (官方最新原生协议栈)");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到这个页面时，按已保存的状态同步分应用代理开关
        if (proxyApps != null) {
            // This re-read covers returning from AppManagerActivity and a switch-off that
            // handleProxyAppsChange rejected.
            proxyApps.setChecked(DataStore.INSTANCE.getProxyApps());
        }
    }

    /**
     * 处理分应用代理开关的变化：总是打开应用管理界面，开启时标记配置已变更。
     */
    private boolean handleProxyAppsChange(Preference preference, Object newValue) {
        // The activity starts for both on and off, so turning the switch off also opens the app
        // manager.
        startActivity(new Intent(getActivity(), AppManagerActivity.class));
        final Boolean boolValue = (Boolean) newValue;
        // Only turning the switch on marks DataStore dirty.
        if (boolValue) {
            DataStore.INSTANCE.setDirty(true);
        }
        // The returned value doubles as the accept flag. Turning on is stored, while turning off
        // is rejected and the switch keeps its old state until onResume re-reads DataStore.
        return boolValue;
    }
}
