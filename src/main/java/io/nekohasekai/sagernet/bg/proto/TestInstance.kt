/*
 * An engine built for one test of a profile (URL test, speed test) while the service may run
 * another: no users, no Clash API, the inbound on a free port of 127.0.0.1.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.buildConfig
import libcore.Libcore
import org.json.JSONObject

class TestInstance(profile: ProxyEntity) : BoxInstance(profile) {

    override suspend fun init() {
        config = buildConfig(profile)
        val json = JSONObject(config.config)
        json.remove("experimental")
        val inbound = json.getJSONArray("inbounds").getJSONObject(0)
        inbound.remove("users")
        inbound.put("listen", "127.0.0.1").put("listen_port", 0)
        box = Libcore.newTestSingBoxInstance(json.toString(), null)
    }
}
