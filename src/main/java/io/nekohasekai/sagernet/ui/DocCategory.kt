/*
 * Immutable record of one documentation category: chip label plus header text.
 */
package io.nekohasekai.sagernet.ui

data class DocCategory(
    val id: String,
    val chipLabel: String,
    val headerTitle: String,
    val headerDesc: String,
)
