/*
 * Imports a backup of the Throne desktop client: a zip archive holding one SQLite database
 * ("*.db"). The tables it reads, each optional: groups(id, name), profiles(id, group_id, name,
 * link) with link a share link, routes(name, domains, ip, outbound) with outbound "proxy" or
 * "direct", and settings(key, value) of which remote_dns, direct_dns and mixed_port are taken.
 * parse copies the database out of the archive and says which parts it has; import adds the
 * chosen parts: each group as a new group with its profiles (links no parser knows are skipped),
 * the routes as enabled rules after the existing ones, and the known settings.
 */
package io.nekohasekai.sagernet.database

import android.database.sqlite.SQLiteDatabase
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.WebdavBackupPaths
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object ThroneDesktopBackupImporter {

    /** The largest database the importer copies out of an archive. */
    const val MAX_DB_BYTES = 64 * 1024 * 1024

    class ParsedBackup(
        val dbFile: File,
        val hasProfiles: Boolean,
        val hasRoutes: Boolean,
        val hasSettings: Boolean,
    )

    fun parse(input: InputStream): ParsedBackup {
        val dbFile = File(app.cacheDir, "throne_import.db")
        var found = false
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = entry.name.replace('\\', '/')
                if (entry.isDirectory || name.contains("..") || !name.endsWith(".db", ignoreCase = true)) continue
                dbFile.writeBytes(WebdavBackupPaths.readBoundedBytes(zip, MAX_DB_BYTES))
                found = true
                break
            }
        }
        require(found) { "No Throne database in this archive" }
        return open(dbFile).use { db ->
            ParsedBackup(dbFile, db.rows("profiles") > 0, db.rows("routes") > 0, db.rows("settings") > 0)
        }
    }

    private fun open(file: File) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)

    private fun SQLiteDatabase.hasTable(table: String) =
        rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { it.moveToFirst() }

    private fun SQLiteDatabase.rows(table: String): Long {
        if (!hasTable(table)) return 0
        return rawQuery("SELECT COUNT(*) FROM $table", null).use { if (it.moveToFirst()) it.getLong(0) else 0 }
    }

    fun import(parsed: ParsedBackup, importProfiles: Boolean, importRoutes: Boolean, importSettings: Boolean) {
        open(parsed.dbFile).use { db ->
            if (importProfiles && db.hasTable("profiles")) importProfiles(db)
            if (importRoutes && db.hasTable("routes")) importRoutes(db)
            if (importSettings && db.hasTable("settings")) importSettings(db)
        }
    }

    private fun importProfiles(db: SQLiteDatabase) {
        val names = LinkedHashMap<Long, String>()
        if (db.hasTable("groups")) db.rawQuery("SELECT id, name FROM groups ORDER BY id", null).use {
            while (it.moveToNext()) names[it.getLong(0)] = it.getString(1).orEmpty()
        }
        val groupIds = HashMap<Long, Long>()
        var groupOrder = SagerDatabase.groupDao.allGroups().maxOfOrNull { it.userOrder } ?: 0L
        fun groupFor(throneId: Long): Long = groupIds.getOrPut(throneId) {
            SagerDatabase.groupDao.createGroup(
                ProxyGroup(userOrder = ++groupOrder, name = names[throneId]?.ifBlank { null } ?: "Throne")
            )
        }
        db.rawQuery("SELECT group_id, name, link FROM profiles ORDER BY id", null).use {
            var order = 0L
            while (it.moveToNext()) {
                val link = it.getString(2) ?: continue
                val bean = runCatching { RawUpdater.parseRaw(link)?.firstOrNull() }.getOrNull() ?: continue
                it.getString(1)?.takeIf { name -> name.isNotBlank() }?.let { name -> bean.name = name }
                SagerDatabase.proxyDao.addProxy(
                    ProxyEntity(groupId = groupFor(it.getLong(0)), userOrder = ++order).putBean(bean)
                )
            }
        }
    }

    private fun importRoutes(db: SQLiteDatabase) {
        var order = SagerDatabase.rulesDao.allRules().maxOfOrNull { it.userOrder } ?: 0L
        val rules = ArrayList<RuleEntity>()
        db.rawQuery("SELECT name, domains, ip, outbound FROM routes", null).use {
            while (it.moveToNext()) {
                val outbound = when (it.getString(3)?.lowercase()) {
                    "proxy" -> 0L
                    "direct" -> -1L
                    else -> continue
                }
                rules += RuleEntity(
                    name = it.getString(0).orEmpty(),
                    domains = it.getString(1).orEmpty(),
                    ip = it.getString(2).orEmpty(),
                    outbound = outbound,
                    enabled = true,
                    userOrder = ++order,
                )
            }
        }
        SagerDatabase.rulesDao.insert(rules)
    }

    private fun importSettings(db: SQLiteDatabase) {
        db.rawQuery("SELECT key, value FROM settings", null).use {
            while (it.moveToNext()) {
                val value = it.getString(1) ?: continue
                when (it.getString(0)) {
                    "remote_dns" -> DataStore.remoteDns = value
                    "direct_dns" -> DataStore.directDns = value
                    "mixed_port" -> value.toIntOrNull()?.let { port -> DataStore.mixedPort = port }
                }
            }
        }
    }
}
