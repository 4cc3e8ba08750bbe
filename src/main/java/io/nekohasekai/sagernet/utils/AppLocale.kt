/*
 * The app language the appearance page picks. An empty tag follows the system. The choice is set as
 * AppCompat's application locales, which AppCompatActivity applies to every screen it recreates.
 */
package io.nekohasekai.sagernet.utils

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLocale {

    fun apply(tag: String) {
        AppCompatDelegate.setApplicationLocales(
            if (tag.isBlank()) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(tag)
        )
    }
}
