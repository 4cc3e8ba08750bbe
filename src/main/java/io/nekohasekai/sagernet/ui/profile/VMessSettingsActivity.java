/*
 * Builds the editor screen for VMess profiles and reuses it for VLESS. onCreate runs after the
 * parent setup and reads three inputs: the loaded bean, and the launching Intent's "vless" and
 * "xhttp" extras. From these it retitles the toolbar when the profile is VLESS or was opened as
 * XHTTP. createEntity uses the same extras to preset alterId and the transport type on a blank
 * bean before defaults are filled in.
 */
package io.nekohasekai.sagernet.ui.profile;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean;

import kotlin.text.StringsKt;

/**
 * 针对 VMess 协议的专属设置界面，同时承载 VLESS 配置。
 */
public final class VMessSettingsActivity extends StandardV2RaySettingsActivity {

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        final ProxyEntity proxyEntity = getProxyEntity();
        // The bean is null when no entity is loaded, and the cast leaves vm null for any other
        // bean type, so every check below treats a null vm as false.
        final AbstractBean bean = proxyEntity != null ? proxyEntity.requireBean() : null;
        final VMessBean vm = (bean instanceof VMessBean) ? (VMessBean) bean : null;

        // 判断是否是 XHTTP 模式
        final Intent intent = getIntent();
        // The flag is true for an Intent extra or a stored type of "xhttp" or "splithttp", but it
        // only changes the title inside the VLESS branch below.
        final boolean isXhttp = (intent != null && intent.getBooleanExtra("xhttp", false)) ||
            "xhttp".equals(vm != null ? vm.type : null) ||
            "splithttp".equals(vm != null ? vm.type : null);

        // 判断是否是 Reality 模式
        final boolean isReality = "reality".equals(vm != null ? vm.security : null) ||
                (vm != null && vm.realityPubKey != null && !StringsKt.isBlank(vm.realityPubKey));

        // 判断是否是 VLESS 协议（我们要复用这个 VMess 的 Activity 类来承载 VLESS 配置）
        final boolean isVless = (intent != null && intent.getBooleanExtra("vless", false)) ||
                (vm != null && vm.isVLESS());

        // 仅由 Intent 指定的 XHTTP 才视为 VLESS；已有 VMess 配置使用 XHTTP 传输时保持原标题
        if (isVless || (intent != null && intent.getBooleanExtra("xhttp", false))) {
            // 动态修改 Toolbar 标题
            String vlessTitle = "VLESS";
            // XHTTP outranks Reality, so a VLESS profile with type "xhttp" and security "reality"
            // is titled "VLESS + XHTTP".
            if (isXhttp) {
                vlessTitle = "VLESS + XHTTP";
            } else if (isReality) {
                vlessTitle = "VLESS · Reality";
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // A null vm picks the add-type string and a loaded VMess bean picks the edit-type
                // string, with the chosen label as the format argument.
                actionBar.setTitle(getString(vm == null ? R.string.ui_add_type : R.string.ui_edit_type, vlessTitle));
            }
        }
    }

    /**
     * 创建空白的 VMess 实体。
     *
     * 如果要配置的是 VLESS 协议（或者 XHTTP），将 alterId 设为 -1；
     * XHTTP 时还会把传输类型设为 "xhttp"。
     *
     * {@inheritDoc}
     */
    @Override
    public VMessBean createEntity() {

        VMessBean vm = new VMessBean();

        // 根据 Intent 中的 xhttp / vless 标记预设配置
        final Intent intent = getIntent();
        final boolean isXhttp = (intent != null && intent.getBooleanExtra("xhttp", false));

        if ((intent != null && intent.getBooleanExtra("vless", false)) || isXhttp) {
            // Both a "vless" launch and an "xhttp" launch get alterId -1, and an XHTTP launch also
            // gets type "xhttp", all before initializeDefaultValues runs.
            vm.alterId = -1;
        }
        if (isXhttp) {
            vm.type = "xhttp";
        }

        vm.initializeDefaultValues();

        return vm;
    }
}
