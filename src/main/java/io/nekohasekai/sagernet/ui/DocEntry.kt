/*
 * Immutable record of one documentation entry; categoryId is a plain string key, not an object
 * reference.
 */
package io.nekohasekai.sagernet.ui

data class DocEntry(
    val id: String,
    val categoryId: String,
    val title: String,
    val badge: String,
    val summary: String,
    val desc: String,
    val notes: String,
    val recommendation: String,
    val keywords: String,
)
