/* A certificate for names the tests map to 127.0.0.1, so local HTTPS servers can answer for them. */
package io.nekohasekai.sagernet

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Makes a certificate for [hosts] in [dir] with the JDK's keytool, makes this process trust it (the
 * trust store properties), and gives the TLS context a local server presents it with.
 */
fun localTlsContext(dir: File, hosts: List<String>): SSLContext {
    fun keytool(vararg args: String) = check(
        ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/keytool") + args).directory(dir)
            .redirectErrorStream(true).start().waitFor() == 0
    )
    keytool(
        "-genkeypair", "-alias", "local", "-keyalg", "EC", "-dname", "CN=${hosts.first()}",
        "-ext", "san=" + hosts.joinToString(",") { "dns:$it" }, "-validity", "2", "-keystore", "key.p12",
        "-storepass", "changeit",
    )
    keytool("-exportcert", "-alias", "local", "-keystore", "key.p12", "-storepass", "changeit", "-file", "local.crt")
    keytool("-importcert", "-noprompt", "-alias", "local", "-file", "local.crt", "-keystore", "trust.p12", "-storepass", "changeit")
    System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").path)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    val keys = KeyStore.getInstance("PKCS12").apply {
        File(dir, "key.p12").inputStream().use { load(it, "changeit".toCharArray()) }
    }
    return SSLContext.getInstance("TLS").apply {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "changeit".toCharArray())
        init(kmf.keyManagers, null, null)
    }
}
