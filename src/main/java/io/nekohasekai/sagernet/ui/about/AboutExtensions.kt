/*
 * The receiver forms the About screen calls: rows and sheets on a layout or context (over
 * addAboutLink and showAboutSheet in AboutViews.kt), and Kotlin faces of the Java helpers beside
 * them (ContributorCloudViewKt, ContributorRepositoryKt).
 */
package io.nekohasekai.sagernet.ui.about

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** iconChange swaps the row's arrow for the external-link icon; a row without onClick does nothing when tapped. */
fun LinearLayout.addAboutLink(
    iconRes: Int,
    label: String,
    detail: String = "",
    iconChange: Boolean = false,
    onClick: ((View) -> Unit)? = null,
) = addAboutLink(this, iconRes, label, detail, iconChange, onClick ?: {})

fun Context.showAboutSheet(anchor: View, content: View, title: String? = null): AlertDialog =
    showAboutSheet(this, anchor, content, title)

fun contributorBadge(parent: View, contributor: ContributorItem, index: Int, size: Int): TextView =
    ContributorCloudViewKt.contributorBadge(parent, contributor, index, size)

fun parseContributorsJson(json: String): List<ContributorItem> =
    ContributorRepositoryKt.parseContributorsJson(json)
