/*
 * The WireGuard profile editor: server, local address, keys, MTU and reserved bytes.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean

/**
 * Only server and port are validated; empty keys or address are saved as empty strings.
 */
class WireGuardSettingsActivity : ProfileSettingsActivity<WireGuardBean>() {

    override val preferencesResource = R.xml.wireguard_preferences

    override val typeName = "WireGuard"

    override fun createEntity() = WireGuardBean().apply { initializeDefaultValues() }

    override fun WireGuardBean.init() {
        initServer()
        store.putString("localAddress", localAddress)
        store.putString("privateKey", privateKey)
        store.putString("peerPublicKey", peerPublicKey)
        store.putString("peerPreSharedKey", peerPreSharedKey)
        // MTU is kept as text so the field can edit it; a null MTU is stored as null.
        store.putString("serverMTU", mtu?.toString())
        store.putString("serverReserved", reserved)
    }

    override fun WireGuardBean.readStore() {
        readServer()
        localAddress = store.getString("localAddress").orEmpty()
        privateKey = store.getString("privateKey").orEmpty()
        peerPublicKey = store.getString("peerPublicKey").orEmpty()
        peerPreSharedKey = store.getString("peerPreSharedKey").orEmpty()
        // Blank or non-numeric MTU text keeps the bean's MTU: clearing the field leaves the saved
        // or default value, not null.
        mtu = store.getString("serverMTU")?.toIntOrNull() ?: mtu
        // reserved stays plain text both ways; its format is not checked here.
        reserved = store.getString("serverReserved").orEmpty()
    }
}
