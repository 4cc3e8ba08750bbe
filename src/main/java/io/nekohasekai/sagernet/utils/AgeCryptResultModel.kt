/*
 * Holds a string result together with an error message as one value.
 */
package io.nekohasekai.sagernet.utils

data class AgeCryptResultModel(val data: String, val error: String)
