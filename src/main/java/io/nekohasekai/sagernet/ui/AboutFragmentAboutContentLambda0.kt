/*
 * Carries one captured object and one Boolean into a one-argument handler: about content clicks,
 * speed test rate choices for a group, or entity picks for balancer node ordering. Both
 * constructors fill the same three fields, and classId picks the handler when invoke runs.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import io.nekohasekai.sagernet.SpeedTestRate
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ui.profile.BalancerNodeOrderActivity

// One-argument callback carrying a captured object and flag; classId selects the target.
internal class AboutFragmentAboutContentLambda0 : Function1<Any?, Any?> {

    private var book: Any? = null
    private var classId = 0
    private var page = false

    constructor(content: AboutFragment.AboutContent, prerelease: Boolean) {
        classId = 0
        book = content
        page = prerelease
    }

    /**
     * classId comes straight from itemId. 1 picks the rate handler, 0 the about content handler,
     * and any other value, such as 2, the balancer handler, so fragment must have that handler's
     * type.
     */
    constructor(fragment: Any?, itemId: Int, page: Boolean) {
        classId = itemId
        this.page = page
        book = fragment
    }

    override fun invoke(p: Any?): Any? {
        return when (classId) {
            0 -> {
                val view = p as View
                AboutFragment.AboutContent.onAboutContentClick(book as AboutFragment.AboutContent, page, view)
            }
            1 -> {
                val rate = p as SpeedTestRate
                ConfigurationFragment.GroupFragment.ConfigurationHolder.onSpeedTestRate(page, book as ConfigurationFragment.GroupFragment, rate)
            }
            else -> {
                val entity = p as ProxyEntity
                BalancerNodeOrderActivity.onEntityPicked(page, book as BalancerNodeOrderActivity, entity)
            }
        }
    }
}
