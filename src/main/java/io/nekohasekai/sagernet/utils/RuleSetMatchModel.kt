/*
 * Describes one rule set found by a lookup, including its file and count.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class RuleSetMatchModel(
    val kind: String,
    val name: String,
    val file: String,
    val count: Int,
    val via: String,
    val referenced: Boolean,
)
