/*
 * Runs one of two MainActivity handlers on the captured activity. Ordinal 0 takes the second call
 * below, and any other value takes the first.
 */
package io.nekohasekai.sagernet.ui

class `MainActivity$$ExternalSyntheticLambda18`(
    private val `f$0`: MainActivity?,
    private val ordinal: Int
) : Runnable {
    override fun run() {
        if (ordinal != 0) {
            MainActivity.`$r8$lambda$We5iIm9QhNOLfEgkwZJIntj0m7E`(`f$0`)
        } else {
            MainActivity.`$r8$lambda$aH9LwI9cLzgvB6sevr90s1dIihc`(`f$0`)
        }
    }
}
