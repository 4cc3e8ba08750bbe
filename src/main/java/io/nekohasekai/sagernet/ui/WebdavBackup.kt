/*
 * Backup to and restore from the WebDAV server set on the WebDAV settings page (DataStore
 * webdavServer, webdavUsername, webdavPassword, webdavPath). An upload creates the backup folder
 * (each missing level by MKCOL) and puts "OwnBox_backup_<time>.zip" holding "backup.json" there; a
 * restore lists each candidate folder WebdavBackupPaths names (PROPFIND, depth 1) and reads the
 * newest archive. Paths, URL rules and size limits are WebdavBackupPaths'. A refused login is
 * reported as webdav_auth_failed, any other failure with its status and the redacted reply.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object WebdavBackup {

    const val BACKUP_ENTRY = "backup.json"

    private val HREF = Regex("<(?:[A-Za-z0-9]+:)?href>([^<]+)</(?:[A-Za-z0-9]+:)?href>")

    private class Server(val base: HttpUrl, val credentials: String?, val path: String?)

    private fun server(): Server {
        val base = WebdavBackupPaths.validateServerUrl(
            DataStore.webdavServer, app.getString(R.string.webdav_plain_http_not_allowed)
        )
        val user = DataStore.webdavUsername
        val credentials = if (user.isEmpty()) null else Credentials.basic(user, DataStore.webdavPassword)
        return Server(base, credentials, DataStore.webdavPath)
    }

    private fun Request.Builder.auth(server: Server) = apply {
        server.credentials?.let { header("Authorization", it) }
    }

    private fun OkHttpClient.run(request: Request, vararg accepted: Int): Response {
        val response = newCall(request).execute()
        if (response.isSuccessful || response.code in accepted) return response
        val body = response.use { runCatching { it.body!!.string() }.getOrNull() }
        Logs.w("WebDAV ${request.method} ${response.code}: ${WebdavBackupPaths.redactForLog(body)}")
        if (response.code == 401 || response.code == 403) error(app.getString(R.string.webdav_auth_failed))
        error(app.getString(R.string.webdav_http_error, response.code))
    }

    /** Uploads [data] (the backup JSON) as a new archive; returns the archive's name. */
    fun upload(data: ByteArray): String {
        val server = server()
        val client = WebdavBackupPaths.buildHttpClient()
        val segments = WebdavBackupPaths.normalizeBackupPath(server.path).split('/').filter { it.isNotEmpty() }
        for (level in 1..segments.size) {
            val url = WebdavBackupPaths.buildDirectoryUrl(server.base, segments.take(level).joinToString("/"))
            // 405: the folder exists already.
            client.run(Request.Builder().url(url).method("MKCOL", null).auth(server).build(), 405).close()
        }
        val name = "OwnBox_backup_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())}.zip"
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry(BACKUP_ENTRY))
                it.write(data)
                it.closeEntry()
            }
        }.toByteArray()
        val url = WebdavBackupPaths.buildDirectoryUrl(server.base, segments.joinToString("/")).newBuilder()
            .addPathSegment(name).build()
        client.run(
            Request.Builder().url(url).put(zip.toRequestBody("application/zip".toMediaType())).auth(server).build()
        ).close()
        return name
    }

    /** The newest backup archive in the first candidate folder that holds one, as JSON. */
    fun download(): JSONObject {
        val server = server()
        val client = WebdavBackupPaths.buildHttpClient()
        val propfind = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/></d:prop></d:propfind>"""
        for (candidate in WebdavBackupPaths.restoreCandidates(server.path)) {
            val dir = WebdavBackupPaths.buildDirectoryUrl(server.base, candidate)
            val listing = client.run(
                Request.Builder().url(dir).header("Depth", "1").auth(server)
                    .method("PROPFIND", propfind.toRequestBody("application/xml".toMediaType())).build(),
                404,
            ).use { response ->
                if (response.code == 404) return@use null
                WebdavBackupPaths.readBoundedBytes(response.body!!.byteStream(), WebdavBackupPaths.MAX_PROPFIND_BYTES)
                    .decodeToString()
            } ?: continue
            val newest = HREF.findAll(listing).map { it.groupValues[1].trim() }
                .filter { it.endsWith(".zip", ignoreCase = true) }
                .maxByOrNull { it.substringAfterLast('/') } ?: continue
            val url = dir.resolve(newest) ?: continue
            val json = client.run(Request.Builder().url(url).auth(server).build()).use { response ->
                WebdavBackupPaths.readBackupJsonFromZip(response.body!!.byteStream())
            }
            return JSONObject(json)
        }
        error(app.getString(R.string.webdav_no_backup))
    }
}
