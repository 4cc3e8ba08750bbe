package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinkTest {

    private val links = mapOf(
        "VMess" to "vmess://" + ShareLink.encodeBase64(
            """{"v":"2","ps":"vm 1","add":"vm.example.com","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","scy":"auto","net":"ws","host":"cdn.example.com","path":"/ray","tls":"tls","sni":"vm.example.com"}"""
        ),
        "VLESS" to "vless://b831381d-6324-4d53-ad4f-8cda48b30811@[2001:db8::1]:8443?encryption=none&flow=xtls-rprx-vision&security=reality&sni=www.example.com&fp=chrome&pbk=SbVKOEMjK0sIlbwg4akyBg5mL5KZwwB-ed4eEE7YnRc&sid=6ba85179e30d4fc2&type=tcp#reality%20node",
        "Trojan" to "trojan://pass%40word@trojan.example.com:443?security=tls&sni=trojan.example.com&type=grpc&serviceName=svc#Trojan",
        "Shadowsocks" to "ss://" + ShareLink.encodeBase64("chacha20-ietf-poly1305:secret+pw", true) + "@1.2.3.4:8388#ss%20jp",
        "SOCKS" to "socks5://user:pa%3Ass@10.0.0.1:1080#socks",
        "HTTPS" to "https://user:pw@proxy.example.com:8443#http",
        "Hysteria2" to "hysteria2://auth-key@hy.example.com:443/?sni=hy.example.com&insecure=1&obfs=salamander&obfs-password=obfs#hy2",
        "TUIC" to "tuic://b831381d-6324-4d53-ad4f-8cda48b30811:pw@tuic.example.com:443?congestion_control=bbr&udp_relay_mode=quic&alpn=h3&sni=tuic.example.com#tuic",
        "WireGuard" to "wireguard://yAnz5TF%2BlXXJte14tji3zlMNq%2Bhd2rYUIgJBgB3fBmk%3D@wg.example.com:51820?publickey=xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg%3D&address=10.0.0.2%2F32,fd00%3A%3A2%2F128&mtu=1280&reserved=1,2,3#wg",
    )

    @Test
    fun eachLinkTypeParsesAndExportsBackToAnEqualBean() {
        for ((type, link) in links) {
            val bean = RawUpdater.parseRaw(link)!!.single()
            val entity = ProxyEntity().putBean(bean)
            assertEquals(type, entity.displayType())
            val again = RawUpdater.parseRaw(entity.toStdLink(false))!!.single()
            assertArrayEquals(type, bean.serialize(), again.serialize())
        }
        val vless = RawUpdater.parseRaw(links.getValue("VLESS"))!!.single() as VMessBean
        assertTrue(vless.isVLESS)
        assertEquals("2001:db8::1", vless.serverAddress)
        assertEquals("reality node", vless.name)
    }

    @Test
    fun base64ListOfLinksIsRead() {
        val list = ShareLink.encodeBase64(links.values.joinToString("\n"))
        assertEquals(links.size, RawUpdater.parseRaw(list)!!.size)
        // A subscription address is not an HTTP proxy: it is reported as a subscription.
        val found = assertThrows(SubscriptionFoundException::class.java) { RawUpdater.parseRaw(" https://sub.example.com/api/v1/client\n") }
        assertEquals("https://sub.example.com/api/v1/client", found.link)
    }
}
