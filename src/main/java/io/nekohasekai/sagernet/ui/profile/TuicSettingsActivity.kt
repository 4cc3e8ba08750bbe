/*
 * The TUIC profile editor: server, UUID and password, congestion control, UDP relay mode and TLS.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.tuic.TuicBean

/**
 * Inherits the server and port validation; UUID and password may be saved empty.
 */
class TuicSettingsActivity : ProfileSettingsActivity<TuicBean>() {

    override val preferencesResource = R.xml.tuic_preferences

    override val typeName = "TUIC"

    override fun createEntity() = TuicBean().apply { initializeDefaultValues() }

    override fun TuicBean.init() {
        initServer()
        store.putString("serverUserId", uuid)
        // The token is kept under the "serverPassword" key and read back from it, so the
        // preference with that key edits the token.
        store.putString("serverPassword", token)
        store.putString("serverCongestionController", congestionController)
        store.putString("serverUDPRelayMode", udpRelayMode)
        store.putString("serverSNI", sni)
        store.putString("serverALPN", alpn)
        // A null allowInsecure becomes false here and stays false on read.
        store.putBoolean("serverAllowInsecure", allowInsecure == true)
    }

    /**
     * Every string comes back empty when its key holds null, so a bean saved from here has no null
     * text fields besides those readServer sets.
     */
    override fun TuicBean.readStore() {
        readServer()
        uuid = store.getString("serverUserId").orEmpty()
        token = store.getString("serverPassword").orEmpty()
        congestionController = store.getString("serverCongestionController").orEmpty()
        udpRelayMode = store.getString("serverUDPRelayMode").orEmpty()
        sni = store.getString("serverSNI").orEmpty()
        alpn = store.getString("serverALPN").orEmpty()
        allowInsecure = store.getBoolean("serverAllowInsecure", false)
    }
}
