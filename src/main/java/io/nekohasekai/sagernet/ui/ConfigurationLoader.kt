/*
 * Builds the display model for the node topology popup from the database. It reads the profile and
 * its group, then resolves the front/landing chain through NodeTopology with a caching lookup. It
 * turns each resolved hop into a labelled DisplayHop after a leading device row. It also derives
 * an entry host and port from the first endpoint. Any missing profile or thrown error ends in a
 * null result.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.unwrapIPV6Host
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.Configuration
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ConfiguredEntry
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.DisplayHop
import io.nekohasekai.sagernet.utils.NodeTopology

/**
 * Holds the profile id, the activity used for string resources, and the fallback text shown for
 * profiles without a name.
 */
internal class ConfigurationLoader(
    private val profileId: Long,
    private val activity: MainActivity,
    private val unnamed: String,
) {
    // Any failure while loading yields no configuration.
    fun load(): NodeTopologyPopup.Configuration? = runCatching {
        // A missing profile returns null through the runCatching label, the same result as a
        // thrown failure.
        val profile = SagerDatabase.proxyDao.getById(profileId) ?: return@runCatching null
        val group = SagerDatabase.groupDao.getById(profile.groupId)
        // Type 25 carries its own front and landing proxies in its balancer bean.
        val balancer = profile.type == 25
        val front = if (balancer) profile.balancerBean?.frontProxy else group?.frontProxy
        val landing = if (balancer) profile.balancerBean?.landingProxy else group?.landingProxy
        // Seeded with the root profile so the resolver and later name lookups reuse loaded
        // entities; an id that resolved to null is queried again on each request, because getOrPut
        // treats a null value as absent.
        val loadedProfiles = mutableMapOf<Long, ProxyEntity?>(profile.id to profile)
        // A missing front or landing id is passed as 0L.
        val configured = NodeTopology.configured(
            NodeTopologyPopup.topologyNode(profile),
            front ?: 0L,
            landing ?: 0L,
        ) { id ->
            loadedProfiles.getOrPut(id) { SagerDatabase.proxyDao.getById(id) }?.let { NodeTopologyPopup.topologyNode(it) }
        }
        // True for every profile type except 25, 998 and 999.
        val allProtocolMaterialHidden = profile.type !in setOf(25, 998, 999)
        val hops = buildList {
            // The device row always comes first and has no detail, so hops holds one more entry
            // than configured.
            add(DisplayHop(activity.getString(R.string.node_topology_device), null))
            configured.forEachIndexed { index, hop ->
                val roleResource = when (hop.origin) {
                    NodeTopology.Origin.GROUP_FRONT -> if (balancer) R.string.node_topology_strategy_front else R.string.node_topology_front
                    NodeTopology.Origin.GROUP_LANDING -> if (balancer) R.string.node_topology_strategy_landing else R.string.node_topology_landing
                    NodeTopology.Origin.MISSING -> R.string.node_topology_missing
                    NodeTopology.Origin.CYCLE -> R.string.node_topology_cycle
                    NodeTopology.Origin.TRUNCATED -> R.string.node_topology_truncated
                    // Example: with three plain CONFIGURED endpoints, index 0 is entry, index 2
                    // terminal and index 1 relay; a lone endpoint is single.
                    NodeTopology.Origin.CONFIGURED -> when {
                        hop.kind == NodeTopology.Kind.STRATEGY -> R.string.node_topology_strategy
                        hop.kind == NodeTopology.Kind.OPAQUE -> R.string.node_topology_opaque
                        configured.size == 1 -> R.string.node_topology_single
                        index == 0 -> R.string.node_topology_entry
                        index == configured.lastIndex -> R.string.node_topology_terminal
                        else -> R.string.node_topology_relay
                    }
                }
                // Only ids fetched by the resolver, or the root profile, are in loadedProfiles, so
                // any other id yields no name.
                val profileName = hop.id?.let(loadedProfiles::get)
                    ?.let { NodeTopologyPopup.topologyName(it) }
                    ?.ifBlank { unnamed }
                val role = activity.getString(roleResource)
                val displayProfileName = when {
                    profileName != null -> {
                        val suffix = when {
                            // The kind suffix is added only for non-CONFIGURED origins, because a
                            // CONFIGURED strategy or opaque hop already carries that word in its
                            // role.
                            hop.kind == NodeTopology.Kind.STRATEGY && hop.origin != NodeTopology.Origin.CONFIGURED ->
                                activity.getString(R.string.node_topology_strategy)
                            hop.kind == NodeTopology.Kind.OPAQUE && hop.origin != NodeTopology.Origin.CONFIGURED ->
                                activity.getString(R.string.node_topology_opaque)
                            else -> ""
                        }
                        // For example a group-front strategy named Alpha displays as "Alpha
                        // (strategy text)", and an empty suffix leaves the name unchanged.
                        suffix.takeIf(String::isNotEmpty)?.let { "$profileName ($it)" } ?: profileName
                    }
                    // A group front or landing hop whose profile did not load still shows the
                    // missing text instead of an empty detail.
                    hop.origin == NodeTopology.Origin.GROUP_FRONT || hop.origin == NodeTopology.Origin.GROUP_LANDING -> activity.getString(R.string.node_topology_missing)
                    else -> null
                }
                // Strategy hops with an id show placeholder text and carry strategyId, so their
                // label can be located and updated later.
                val detail = if (hop.kind == NodeTopology.Kind.STRATEGY && hop.id != null) {
                    DisplayHop(
                        role = role,
                        detail = activity.getString(R.string.node_topology_strategy_unavailable),
                        strategyId = hop.id,
                    )
                } else {
                    DisplayHop(
                        role = role,
                        detail = displayProfileName,
                    )
                }
                add(detail)
            }
        }
        // An entry exists only when the first configured hop is an ENDPOINT whose profile was
        // loaded.
        val entry = configured.firstOrNull()?.takeIf { it.kind == NodeTopology.Kind.ENDPOINT }?.id?.let(loadedProfiles::get)
            ?.requireBean()
            ?.let { bean ->
                val host = unwrapIPV6Host(bean.serverAddress.orEmpty()).trim()
                val port = bean.serverPort ?: 0
                // A null port becomes 0 and fails this range check, so a profile without a port
                // yields no entry, as does a blank host.
                if (host.isNotEmpty() && port in 1..65535) {
                    ConfiguredEntry(host, port)
                } else {
                    null
                }
            }
        // A null or blank profile name falls back to the unnamed text.
        Configuration(
            profile.requireBean().name
                ?.trim()
                ?.ifBlank { null } ?: unnamed,
            hops,
            allProtocolMaterialHidden,
            entry,
        )
    }.getOrNull()
}
