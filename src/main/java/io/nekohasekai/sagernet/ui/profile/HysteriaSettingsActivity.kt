/*
 * The Hysteria profile editor: server, protocol version, authentication, obfuscation, TLS and the
 * bandwidth hints.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean

/**
 * Uses the inherited validate, so a blank server or a port outside 1-65535 blocks saving.
 */
class HysteriaSettingsActivity : ProfileSettingsActivity<HysteriaBean>() {

    override val preferencesResource = R.xml.hysteria_preferences

    override val typeName = "Hysteria"

    override fun createEntity() = HysteriaBean().apply { initializeDefaultValues() }

    override fun HysteriaBean.init() {
        initServer()
        // Numbers go in as text because the fields edit text; a null version is stored as null.
        store.putString("protocolVersion", protocolVersion?.toString())
        store.putString("serverPassword", authPayload)
        store.putString("serverObfs", obfuscation)
        store.putString("serverSNI", sni)
        store.putString("serverALPN", alpn)
        // A null allowInsecure is stored as false, and readStore reads back false rather than
        // null.
        store.putBoolean("serverAllowInsecure", allowInsecure == true)
        store.putString("serverUploadSpeed", uploadMbps?.toString())
        store.putString("serverDownloadSpeed", downloadMbps?.toString())
    }

    override fun HysteriaBean.readStore() {
        readServer()
        // Text that is not a number keeps the value of the bean saveAndExit built, which is the
        // saved profile's or createEntity's default: "4a" leaves protocolVersion as it was.
        protocolVersion = store.getString("protocolVersion")?.toIntOrNull() ?: protocolVersion
        // Cleared text fields come back as empty strings, never null.
        authPayload = store.getString("serverPassword").orEmpty()
        obfuscation = store.getString("serverObfs").orEmpty()
        sni = store.getString("serverSNI").orEmpty()
        alpn = store.getString("serverALPN").orEmpty()
        allowInsecure = store.getBoolean("serverAllowInsecure", false)
        uploadMbps = store.getString("serverUploadSpeed")?.toIntOrNull() ?: uploadMbps
        downloadMbps = store.getString("serverDownloadSpeed")?.toIntOrNull() ?: downloadMbps
    }
}
