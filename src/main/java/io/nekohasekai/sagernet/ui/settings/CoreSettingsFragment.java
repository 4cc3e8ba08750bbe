/*
 * Wires the core-settings preference screen. Most switches share the listener from
 * getReloadListener. The IPv6 mode choice first inspects the default physical network, then defers
 * to that same listener. The rule-set provider menu toggles visibility of the two custom URL
 * fields. The update-interval entry shows a summary formatted from DataStore and opens
 * RuleSetAutoUpdateDialog, whose callback rewrites that summary. Every lookup is null-checked, so
 * a key absent from the inflated screen is simply skipped.
 */
package io.nekohasekai.sagernet.ui.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.route.RuleSets;
import io.nekohasekai.sagernet.ui.route.RuleSetAutoUpdateDialog;
import io.nekohasekai.sagernet.utils.NetworkIPv6Detector;

import kotlin.text.StringsKt;

/**
 * 核心设置片段。
 *
 * <p>负责配置代理核心的运行参数，
 * 包括流量嗅探、IPv6 模式、并发拨号、以及路由规则集的来源与更新间隔。
 */
public final class CoreSettingsFragment extends BaseSettingsPreferenceFragment {

    @Override
    public int getPreferenceResId() {
        return R.xml.settings_core;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // --- 通用开关：修改后触发重载 ---
        final Preference smartRouteCountry = findPreference("smartRouteCountry");
        if (smartRouteCountry != null) {
            smartRouteCountry.setOnPreferenceChangeListener(getReloadListener());
        }

        final Preference trafficSniffing = findPreference("trafficSniffing");
        if (trafficSniffing != null) {
            trafficSniffing.setOnPreferenceChangeListener(getReloadListener());
        }

        final Preference blockQuic = findPreference("blockQuic");
        if (blockQuic != null) {
            blockQuic.setOnPreferenceChangeListener(getReloadListener());
        }

        final Preference resolveDestinationPref = findPreference("resolveDestination");
        if (resolveDestinationPref != null) {
            resolveDestinationPref.setOnPreferenceChangeListener(getReloadListener());
        }

        // --- IPv6 模式特殊拦截 ---
        // 选择模式 3 时，若默认物理网络没有公网 IPv6，则弹出提示
        final Preference ipv6ModePref = findPreference("ipv6Mode");
        if (ipv6ModePref != null) {
            ipv6ModePref.setOnPreferenceChangeListener((preference, newValue) -> {
                // A non-string value, or text that does not parse to an integer, skips the
                // warning, but the change still goes through the reload listener.
                final String modeValue = newValue instanceof String ? (String) newValue : null;
                if (modeValue != null) {
                    final Integer mode = StringsKt.toIntOrNull(modeValue);
                    if (mode != null && mode == 3) {
                        // Mode 3 only warns: the toast appears when the default physical network
                        // has no public IPv6, and the selection is never rejected here.
                        if (!NetworkIPv6Detector.INSTANCE.inspectDefaultPhysicalNetwork().getHasPublicIPv6()) {
                            Toast.makeText(
                                requireContext(),
                                R.string.ipv6_only_no_public_ipv6_warning,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                // The reload listener's boolean result decides whether the new mode value is
                // persisted.
                return getReloadListener().onPreferenceChange(preference, newValue);
            });
        }

        // --- 双网加速开关 ---
        final Preference dualNetworkAccelerationPref = findPreference("dualNetworkAcceleration");
        if (dualNetworkAccelerationPref != null) {
            dualNetworkAccelerationPref.setOnPreferenceChangeListener(getReloadListener());
        }

        // --- 并发拨号 ---
        final Preference concurrentDial = findPreference("concurrentDial");
        if (concurrentDial != null) {
            concurrentDial.setOnPreferenceChangeListener(getReloadListener());
        }

        // --- 路由规则集：只有选了自定义（option 4），才显示地址输入框 ---
        final moe.landaro.nb4a.ui.SimpleMenuPreference rulesProviderPref =
            findPreference("rulesProvider");
        final EditTextPreference geositeUrlPref =
            findPreference("rulesGeositeUrl");
        final EditTextPreference geoipUrlPref =
            findPreference("rulesGeoipUrl");

        // 初始化可见性
        final int currentProvider = DataStore.INSTANCE.getRulesProvider();
        updateCustomRulesVisibility(geositeUrlPref, geoipUrlPref, currentProvider);

        // 监听状态变换即刻显隐
        if (rulesProviderPref != null) {
            rulesProviderPref.setOnPreferenceChangeListener((preference, newValue) -> {
                final int providerValue = Integer.parseInt((String) newValue);
                // The menu delivers its value as a string, so "4" parses to 4 and shows both URL
                // fields, while "0" hides them.
                updateCustomRulesVisibility(geositeUrlPref, geoipUrlPref, providerValue);
                // Returning true lets the provider change persist, and unlike the switches above
                // it bypasses the reload listener.
                return true;
            });
        }

        final Preference rulesUpdateInterval = findPreference("rulesUpdateInterval");
        if (rulesUpdateInterval != null) {
            // The summary is formatted from the stored interval when the screen is built, so it is
            // correct before the dialog is ever opened.
            rulesUpdateInterval.setSummary(
                RuleSets.INSTANCE.formatUpdateInterval(
                    requireContext(),
                    DataStore.INSTANCE.getRulesUpdateInterval()
                )
            );
            rulesUpdateInterval.setOnPreferenceClickListener((preference) -> {
                RuleSetAutoUpdateDialog.INSTANCE.show(
                    requireContext(),
                    (interval) -> {
                        // The dialog passes back the chosen interval, and the summary is
                        // reformatted from that value rather than from DataStore. Unit is returned
                        // to satisfy the Kotlin function type.
                        rulesUpdateInterval.setSummary(
                            RuleSets.INSTANCE.formatUpdateInterval(requireContext(), interval)
                        );
                        return kotlin.Unit.INSTANCE;
                    }
                );
                // Returning true marks the click as handled.
                return true;
            });
        }
    }

    /**
     * 根据是否选择了“自定义”规则集，控制输入框 UI 的显隐状态
     */
    private void updateCustomRulesVisibility(
        @Nullable EditTextPreference geositeUrlPref,
        @Nullable EditTextPreference geoipUrlPref,
        int providerValue
    ) {
        // Only provider value 4 counts as custom, so values such as 0 or 3 hide both fields, and
        // either field may be absent.
        boolean isCustom = (providerValue == 4);
        if (geositeUrlPref != null) {
            geositeUrlPref.setVisible(isCustom);
        }
        if (geoipUrlPref != null) {
            geoipUrlPref.setVisible(isCustom);
        }
    }
}
