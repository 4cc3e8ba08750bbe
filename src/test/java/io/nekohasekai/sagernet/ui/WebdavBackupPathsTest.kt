/*
 * Checks the WebDAV backup helpers: which server URLs pass, which folder names restore tries, and
 * how the backup JSON is read from an in-memory zip under a size cap.
 */
package io.nekohasekai.sagernet.ui

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebdavBackupPathsTest {

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z -> entries.forEach { (name, body) -> z.putNextEntry(ZipEntry(name)); z.write(body.toByteArray()); z.closeEntry() } }
        return out.toByteArray()
    }

    @Test
    fun serverUrlAllowsPlainHttpOnlyOnLoopback() {
        // Spaces around the URL are accepted; plain http passes only for loopback, while a public
        // http host or https with user info is refused.
        assertEquals("127.0.0.1", WebdavBackupPaths.validateServerUrl(" http://127.0.0.1:8080/dav/ ").host)
        assertThrows(IllegalArgumentException::class.java) { WebdavBackupPaths.validateServerUrl("http://example.org/dav") }
        assertThrows(IllegalArgumentException::class.java) { WebdavBackupPaths.validateServerUrl("https://u:p@example.org/dav") }
        assertEquals(listOf("OwnBox", "Throne"), WebdavBackupPaths.restoreCandidates("/"))
        assertEquals(listOf("mine"), WebdavBackupPaths.restoreCandidates("/mine/"))
    }

    @Test
    fun restoreReadsTheFirstSafeJsonEntryWithinItsCap() {
        // The traversal name and the .txt entry come first, so getting backup.json's body shows
        // both are skipped.
        val archive = zip("../evil.json" to "{}", "notes.txt" to "x", "backup.json" to "{\"a\":1}")
        assertEquals("{\"a\":1}", WebdavBackupPaths.readBackupJsonFromZip(ByteArrayInputStream(archive)))
        assertThrows(IllegalArgumentException::class.java) {
            // A 100-byte entry against a cap of 10 is refused rather than truncated.
            WebdavBackupPaths.readBackupJsonFromZip(ByteArrayInputStream(zip("b.json" to "x".repeat(100))), 10)
        }
    }
}
