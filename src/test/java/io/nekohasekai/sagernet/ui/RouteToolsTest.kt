/*
 * Checks, under Robolectric, that the route trace and rule-set lookup screens get their answers
 * from a running proxy service. Setup writes a one-rule source-format rule set into the app's
 * files, stores two ordered routing rules and a SOCKS profile, then starts the service and waits
 * until it is connected. Each test drives one screen and waits on its views, because answers
 * arrive asynchronously. The host is destroyed after every test.
 */
package io.nekohasekai.sagernet.ui

import android.widget.TextView
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.bg.ServiceHost
import io.nekohasekai.sagernet.bg.ServiceHost.Companion.idleUntil
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.route.RuleSetCatalog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

/**
 * Route trace and rule-set lookup ask the running service: a rule on a domain and a rule on a
 * local rule set (source format) are in its config.
 */
@RunWith(RobolectricTestRunner::class)
class RouteToolsTest {

    private lateinit var host: ServiceHost<ProxyService>
    private lateinit var ruleSetTag: String

    /**
     * Binds port 0 so the system picks a free port, reads it and releases it at once, so nothing
     * listens there afterwards.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Before
    fun connect() {
        val app = RuntimeEnvironment.getApplication()
        val ruleSet = File(app.filesDir, "example-sites.json")
        ruleSet.writeText("""{"version":1,"rules":[{"domain_suffix":["example.net"]}]}""")
        // The third part of the resolved entry is kept as the tag that both screens are expected
        // to print for this rule set.
        ruleSetTag = RuleSetCatalog.resolveEntry(ruleSet.absolutePath).third
        // Clears stored rules first so only the two below exist, in user order 1 then 2.
        SagerDatabase.rulesDao.reset()
        // The trace test expects a host under example.org to report this rule's outbound as block.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "ads", userOrder = 1, enabled = true, domains = "domain:example.org", outbound = -2))
        // The trace test expects a host matched only by the rule-set file above to report this
        // rule's outbound as direct.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "sites", userOrder = 2, enabled = true, ruleset = ruleSet.absolutePath, outbound = -1))
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId()).putBean(SOCKSBean().apply {
            serverAddress = "127.0.0.1"; serverPort = freePort(); name = "local socks"; initializeDefaultValues()
        }))
        DataStore.serviceMode = "proxy"
        DataStore.mixedPort = freePort()
        host = ServiceHost(ProxyService::class.java)
        SagerNet.startService()
        host.startRequested()
        // Polls the host's service state until it reports Connected, so both screens start against
        // a live config.
        idleUntil("connected") { host.service.data.state == BaseService.State.Connected }
    }

    @After
    fun stop() = host.destroy()

    @Test
    fun routeTraceNamesTheMatchingRuleAndItsOutbound() {
        Robolectric.buildActivity(RouteTraceActivity::class.java).setup().use { controller ->
            val binding = controller.get().binding
            // Waits for the disconnected notice to hide, which marks the screen as reaching the
            // service, before any target is typed.
            idleUntil("the service") { binding.disconnectedNotice.visibility == android.view.View.GONE }
            binding.targetInput.setText("www.example.org")
            binding.submitBtn.performClick()
            idleUntil("the block rule") { binding.heroLabel.text.toString() == "block" }
            assertEquals("#1 domain_suffix example.org", binding.heroSub.text.toString())
            // A domain only the rule set holds goes by the second rule.
            binding.targetInput.setText("cdn.example.net:80")
            binding.submitBtn.performClick()
            idleUntil("the rule-set rule") { binding.heroLabel.text.toString() == "direct" }
            // The target may carry a port, as :80 does here; the hit is reported as rule #2 by the
            // rule-set tag.
            assertEquals("#2 rule_set $ruleSetTag", binding.heroSub.text.toString())
        }
    }

    @Test
    fun ruleSetLookupFindsADomainInALocalRuleSet() {
        Robolectric.buildActivity(RuleSetLookupActivity::class.java).setup().use { controller ->
            val binding = controller.get().binding
            // The summary showing the tag means the lookup screen has indexed this rule set.
            idleUntil("the index") { binding.indexSummarySub.text.toString() == ruleSetTag }
            binding.searchInput.setText("cdn.example.net")
            binding.submitBtn.performClick()
            // Needs at least one row and the submit button enabled again, so the search has
            // finished before the first row is read.
            idleUntil("a match") { binding.matchesContainer.childCount > 0 && binding.submitBtn.isEnabled }
            val row = (binding.matchesContainer.getChildAt(0) as TextView).text.toString()
            // The row must begin with the tag, the kind in brackets and the matching rule item;
            // the row text doubles as the failure message.
            assertTrue(row, row.startsWith("$ruleSetTag (domain) by domain_suffix:example.net"))
        }
    }
}
