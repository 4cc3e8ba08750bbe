/*
 * The SOCKS profile editor: server, protocol version and credentials.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean

/**
 * Validated by the inherited server and port check only.
 */
class SocksSettingsActivity : ProfileSettingsActivity<SOCKSBean>() {

    override val preferencesResource = R.xml.socks_preferences

    override val typeName = "SOCKS"

    override fun createEntity() = SOCKSBean().apply { initializeDefaultValues() }

    override fun SOCKSBean.init() {
        initServer()
        // The protocol number is kept as text, null when the bean has none.
        store.putString("serverProtocol", protocol?.toString())
        store.putString("serverUsername", username)
        store.putString("serverPassword", password)
    }

    override fun SOCKSBean.readStore() {
        readServer()
        // Unparseable or missing text keeps the bean's protocol, which is the saved profile's
        // value or createEntity's default; username and password fall back to empty strings.
        protocol = store.getString("serverProtocol")?.toIntOrNull() ?: protocol
        username = store.getString("serverUsername").orEmpty()
        password = store.getString("serverPassword").orEmpty()
    }
}
