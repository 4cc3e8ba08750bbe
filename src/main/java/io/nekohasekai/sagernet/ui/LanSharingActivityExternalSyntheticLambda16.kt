/*
 * Puts many unrelated no-argument static callbacks from several UI classes behind one function
 * type chosen by classId; it holds no activity or other state.
 */
package io.nekohasekai.sagernet.ui

// 按 classId 分派到各界面的无参静态回调
class LanSharingActivityExternalSyntheticLambda16(
    val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        // Ids 0 to 12 map one-to-one to the listed handlers, and every other id, negatives
        // included, runs UiScaleSettingsActivity.onCreateLambda13, so a new case needs a new
        // explicit id above the else branch.
        return when (classId) {
            0 -> LanSharingActivity.onCreateLambda24()
            1 -> LogcatFragmentOnMenuItemClick11Cleared1.onLoadLogcatLambda0()
            2 -> ConfigurationFragment.initLambda4()
            3 -> ConfigurationFragment.initLambda5()
            4 -> ConfigurationFragment.initLambda6()
            5 -> FloatingCapsuleRenderer.buildStyledStringLambda0()
            6 -> UiScaleSettingsActivity.onCreateLambda6()
            7 -> UiScaleSettingsActivity.onCreateLambda7()
            8 -> UiScaleSettingsActivity.onCreateLambda8()
            9 -> UiScaleSettingsActivity.onCreateLambda9()
            10 -> UiScaleSettingsActivity.onCreateLambda10()
            11 -> UiScaleSettingsActivity.onCreateLambda11()
            12 -> UiScaleSettingsActivity.onCreateLambda12()
            else -> UiScaleSettingsActivity.onCreateLambda13()
        }
    }
}
