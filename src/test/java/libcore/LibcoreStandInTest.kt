/*
 * Checks, under Robolectric and against the app's files directory, that the Libcore calls the app
 * relies on behave as expected. Log lines are appended to neko.log and the file is removed on
 * clear. An HTTP client fetches from a local JDK HttpServer and reports a 500 as an exception.
 * SHA-1, SHA-256 hex, unzip and unxz agree with the JDK and the XZ library on the same bytes.
 */
package libcore

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.ktx.Logs
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

@RunWith(RobolectricTestRunner::class)
class LibcoreStandInTest {

    /**
     * Looked up again on each access, so every use gets the filesDir of the application
     * Robolectric set up for the running test.
     */
    private val files: File get() = ApplicationProvider.getApplicationContext<Context>().filesDir

    @Test
    fun logLinesAreKeptInTheCoreLogUntilCleared() {
        Logs.e("first")
        Libcore.nekoLogPrintln("[Info] [Test] second")
        val log = File(files, "neko.log")
        // The line from Logs.e arrives with the [Error] level and the test class name as its tag,
        // and both lines come in call order, so neko.log must start empty for this test.
        assertEquals(listOf("[Error] [LibcoreStandInTest] first", "[Info] [Test] second"), log.readLines())
        Libcore.nekoLogClear()
        assertTrue(!log.exists())
    }

    @Test
    fun httpClientFetchesFromALocalServer() {
        // Port 0 lets the system pick a free port, which the URL later reads back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hello") { ex ->
            val body = "hi ${ex.requestHeaders.getFirst("User-Agent")}".toByteArray()
            // The query "fail" answers 500 with the same body, so the client has to turn the
            // status into an exception whose message holds 500.
            ex.sendResponseHeaders(if (ex.requestURI.query == "fail") 500 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val client = Libcore.newHttpClient()
            client.modernTLS()
            client.keepAlive()
            val url = "http://127.0.0.1:${server.address.port}/hello"
            // The handler echoes the User-Agent header, so setting "ua" gives the body "hi ua".
            val response = client.newRequest().apply { setURL(url); setUserAgent("ua") }.execute()
            assertEquals("hi ua", response.contentString.value)
            val target = File(files, "body.txt")
            response.writeTo(target.path)
            assertEquals("hi ua", target.readText())
            val failed = runCatching { client.newRequest().apply { setURL("$url?fail") }.execute() }
            assertTrue(failed.exceptionOrNull()?.message.orEmpty().contains("500"))
            client.close()
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test
    fun hashesAndArchivesAgreeWithTheJdk() {
        val data = "some bytes".toByteArray()
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), Libcore.sha1(data))
        // The expected hex is lowercase with two digits per byte, so a byte 0x0a gives "0a".
        assertEquals(MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }, Libcore.sha256Hex(data))

        val zip = File(files, "a.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("dir/x.txt")); z.write(data); z.closeEntry()
        }
        val out = File(files, "unzipped")
        Libcore.unzip(zip.path, out.path)
        // The entry name holds a directory, so unzip must create out/dir before it writes x.txt.
        assertArrayEquals(data, File(out, "dir/x.txt").readBytes())

        val xz = File(files, "x.xz")
        XZOutputStream(xz.outputStream(), LZMA2Options()).use { it.write(data) }
        Libcore.unxz(xz.path, File(files, "x").path)
        assertArrayEquals(data, File(files, "x").readBytes())
    }
}
