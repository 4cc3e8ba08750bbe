/*
 * Holds a byte count together with an error message as one value.
 */
package io.nekohasekai.sagernet.utils

data class AgeFileCryptResultModel(val bytes: Long, val error: String)
