/*
 * The Shadowsocks profile editor: server, method, password and plugin.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean

/**
 * Keeps the default server and port validation; method, password and plugin are not checked before
 * saving.
 */
class ShadowsocksSettingsActivity : ProfileSettingsActivity<ShadowsocksBean>() {

    override val preferencesResource = R.xml.shadowsocks_preferences

    override val typeName = "Shadowsocks"

    override fun createEntity() = ShadowsocksBean().apply { initializeDefaultValues() }

    override fun ShadowsocksBean.init() {
        initServer()
        store.putString("serverMethod", method)
        store.putString("serverPassword", password)
        store.putString("serverPlugin", plugin)
    }

    /**
     * readServer runs first, so name, trimmed server and parsed port are in the bean before
     * validate looks at them; a missing method, password or plugin becomes an empty string.
     */
    override fun ShadowsocksBean.readStore() {
        readServer()
        method = store.getString("serverMethod").orEmpty()
        password = store.getString("serverPassword").orEmpty()
        plugin = store.getString("serverPlugin").orEmpty()
    }
}
