/*
 * Exposes four StatsBar callbacks as a Function0, passing the bound StatsBar to whichever static
 * call classId picks and returning its result.
 */
package io.nekohasekai.sagernet.widget

// Shared StatsBar callback; classId selects which one is invoked.
class StatsBarExternalSyntheticLambda7 : Function0<Any?> {
    val classId: Int
    val target: StatsBar

    constructor(statsBar: StatsBar, classId: Int) {
        this.classId = classId
        target = statsBar
    }
    override fun invoke(): Any? {
        // Any classId above 2 runs invokeCallback3.
        when (classId) {
            0 -> return StatsBar.invokeCallback0(target)
            1 -> return StatsBar.invokeCallback1(target)
            2 -> return StatsBar.invokeCallback2(target)
            else -> return StatsBar.invokeCallback3(target)
        }
    }
}
