/*
 * Bundles a rule set's kind, name, total, sample strings and error message.
 */
package io.nekohasekai.sagernet.utils

data class RuleSetSampleModel(
    val kind: String,
    val name: String,
    val total: Int,
    val samples: MutableList<String>,
    val error: String
)
