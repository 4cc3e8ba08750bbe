/*
 * Zero-argument function serving both the fragment's test dialog and the assets screen. A private
 * primary constructor stores three untyped values plus a text. The two public constructors fix
 * what those values hold, and invoke casts them back by classId.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.ui.ConfigurationFragment.TestDialog
import java.io.File

// The captured values change type with classId: (TestDialog, AlertDialog, ConfigurationFragment) or (AssetHolder, File, File)
class ConfigurationFragmentLambda43 private constructor(val classId: Int, val receiver: Any, val argument: Any, val extra: Any, val text: String) : Function0<Any?> {

    /**
     * The caller supplies classId here. A value of 1 selects setActive, and any value other
     * than 0 or 1 selects downloadUpdate. classId must not be 0, because branch 0 casts receiver to
     * TestDialog.
     */
    constructor(holder: AssetsActivity.AssetHolder, file: File, otherFile: File, text: String, classId: Int) : this(classId, holder, file, otherFile, text)

    /**
     * Always builds classId 0. The fragment goes into extra and text into its own field, so branch
     * 0 passes text before the fragment.
     */
    constructor(testDialog: TestDialog, testingDialog: AlertDialog, text: String, fragment: ConfigurationFragment) : this(0, testDialog, testingDialog, fragment, text)

    override fun invoke(): Any? {
        return when (classId) {
            0 -> ConfigurationFragment.startUrlTest(receiver as TestDialog, argument as AlertDialog, text, extra as ConfigurationFragment)
            1 -> AssetsActivity.AssetHolder.setActive(receiver as AssetsActivity.AssetHolder, argument as File, extra as File, text)
            else -> AssetsActivity.AssetHolder.downloadUpdate(receiver as AssetsActivity.AssetHolder, argument as File, extra as File, text)
        }
    }
}
