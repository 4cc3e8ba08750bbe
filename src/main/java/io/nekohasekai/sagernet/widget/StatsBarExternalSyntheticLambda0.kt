/*
 * Adapts two StatsBar static calls to Runnable, binding the argument each call needs.
 */
package io.nekohasekai.sagernet.widget

// Shared Runnable for StatsBar; classId selects which callback runs.
class StatsBarExternalSyntheticLambda0 : Runnable {
    val classId: Int
    val target: Any?

    constructor(classId: Int, target: Any?) {
        this.classId = classId
        this.target = target
    }
    override fun run() {
        // Any classId besides 0 casts target to StatsBar, so a mismatched target fails there.
        when (classId) {
            0 -> StatsBar.runTask(target as Function0<*>)
            else -> StatsBar.refreshStatusViews(target as StatsBar)
        }
    }
}
