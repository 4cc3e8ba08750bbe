/*
 * Editor base of the beans built on StandardV2RayBean (VMess and VLESS, Trojan, HTTP): the
 * transport and TLS fields they share, plus the fields of each subtype.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean

/**
 * Serves several bean types with one init/readStore pair; HttpSettingsActivity and
 * TrojanSettingsActivity override preferencesResource and typeName, and every subclass supplies
 * createEntity.
 */
abstract class StandardV2RaySettingsActivity : ProfileSettingsActivity<StandardV2RayBean>() {

    override val preferencesResource = R.xml.standard_v2ray_preferences

    /**
     * Shown in the title of any subclass that does not override it.
     */
    override val typeName = "VMess"

    override fun StandardV2RayBean.init() {
        initServer()
        store.putString("serverUserId", uuid)
        store.putString("serverNetwork", type)
        store.putString("serverHost", host)
        store.putString("serverPath", path)
        store.putString("serverSecurity", security)
        store.putString("serverSNI", sni)
        store.putString("serverALPN", alpn)
        store.putString("utlsFingerprint", utlsFingerprint)
        // A null allowInsecure is stored as false, so reading back gives false, never null.
        store.putBoolean("serverAllowInsecure", allowInsecure == true)
        store.putString("realityPubKey", realityPubKey)
        store.putString("realityShortId", realityShortId)
        // Only the branch for the bean's own type writes its keys, and Trojan and HTTP both use
        // "serverPassword"; a bean of another StandardV2RayBean type gets just the shared fields,
        // as the when has no else.
        when (this) {
            is VMessBean -> {
                // alterId goes in as text, null if unset.
                store.putString("serverAlterId", alterId?.toString())
                store.putString("serverEncryption", encryption)
                store.putString("serverFlow", flow)
            }
            is TrojanBean -> store.putString("serverPassword", password)
            is HttpBean -> {
                store.putString("serverUsername", username)
                store.putString("serverPassword", password)
            }
        }
    }

    override fun StandardV2RayBean.readStore() {
        readServer()
        uuid = store.getString("serverUserId").orEmpty()
        type = store.getString("serverNetwork").orEmpty()
        host = store.getString("serverHost").orEmpty()
        path = store.getString("serverPath").orEmpty()
        security = store.getString("serverSecurity").orEmpty()
        sni = store.getString("serverSNI").orEmpty()
        alpn = store.getString("serverALPN").orEmpty()
        utlsFingerprint = store.getString("utlsFingerprint").orEmpty()
        allowInsecure = store.getBoolean("serverAllowInsecure", false)
        realityPubKey = store.getString("realityPubKey").orEmpty()
        realityShortId = store.getString("realityShortId").orEmpty()
        // Mirrors the when in init, so each subtype reads back exactly the keys it wrote; a key
        // left in the shared store is not read for a type that never wrote it.
        when (this) {
            is VMessBean -> {
                // Non-numeric text keeps the bean's alterId: with "x" typed, the saved or default
                // alterId stays.
                alterId = store.getString("serverAlterId")?.toIntOrNull() ?: alterId
                encryption = store.getString("serverEncryption").orEmpty()
                flow = store.getString("serverFlow").orEmpty()
            }
            is TrojanBean -> password = store.getString("serverPassword").orEmpty()
            is HttpBean -> {
                username = store.getString("serverUsername").orEmpty()
                password = store.getString("serverPassword").orEmpty()
            }
        }
    }
}
