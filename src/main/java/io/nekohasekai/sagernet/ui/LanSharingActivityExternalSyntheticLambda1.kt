/*
 * Wraps a LanSharingActivity and a classId into a no-argument function whose invoke hands the
 * activity to one of five static LanSharingActivity handlers.
 */
package io.nekohasekai.sagernet.ui

// 按 classId 分派到对应的无参回调
class LanSharingActivityExternalSyntheticLambda1(
    val activity: LanSharingActivity,
    val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        // Ids 0 to 3 pick lambda5 through lambda8; any other id, negatives included, falls through
        // to lambda9.
        return when (classId) {
            0 -> LanSharingActivity.lambda5(activity)
            1 -> LanSharingActivity.lambda6(activity)
            2 -> LanSharingActivity.lambda7(activity)
            3 -> LanSharingActivity.lambda8(activity)
            else -> LanSharingActivity.lambda9(activity)
        }
    }
}
