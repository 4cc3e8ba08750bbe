/*
 * Parses pasted text into proxy entities, optionally deduplicates them, and reports the outcome on
 * the fragment. Parsing and database lookups run in the caller's coroutine, while every fragment
 * call goes through onMainDispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException
import io.nekohasekai.sagernet.ktx.deduplicateProxies
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/**
 * Attempts to import configuration from raw text and show results.
 */
internal suspend fun importRawConfig(text: String, fragment: ConfigurationFragment) {
    try {
        var entities = RawUpdater.parseRaw(text)
        
        // Apply deduplication if needed
        val currentGroup = DataStore.currentGroup()
        val targetGroup = DataStore.selectedGroupForImport()
        val targetGroupEntity = SagerDatabase.groupDao.getById(targetGroup)
        // Deduplication applies if either the import target group or the current group enables it
        // in its subscription; a target group id with no database row counts as disabled.
        val deduplicate = (targetGroupEntity?.subscription?.deduplication == true) || 
                         (currentGroup.subscription?.deduplication == true)
        
        if (deduplicate && entities != null) {
            entities = deduplicateProxies(entities)
        }
        
        // A null parse result and an empty list both end in the no-proxies message.
        if (entities.isNullOrEmpty()) {
            onMainDispatcher { fragment.noProxiesFound() }
        } else {
            onMainDispatcher { fragment.showImported(entities) }
        }
    } catch (exception: SubscriptionFoundException) {
        onMainDispatcher { fragment.showSubscriptionFound(exception) }
    } catch (exception: Exception) {
        Logs.w(exception)
        onMainDispatcher { showImportError(fragment, exception) }
    }
}
