/*
 * The receiver form of enableMultiLineTitles; it sits in its own file because both forms compile
 * to the same JVM signature.
 */
package io.nekohasekai.sagernet.ui.settings

import androidx.preference.PreferenceGroup

fun PreferenceGroup.enableMultiLineTitles() = enableMultiLineTitles(this)
