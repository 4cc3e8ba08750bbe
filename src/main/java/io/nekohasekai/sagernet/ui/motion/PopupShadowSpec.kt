/*
 * Groups the dp sizes, offsets and alpha values for a two-layer popup shadow: an ambient layer and
 * a contact layer.
 */
package io.nekohasekai.sagernet.ui.motion

data class PopupShadowSpec(
    val insetDp: Float,
    val ambientBlurDp: Float,
    val ambientOffsetYDp: Float,
    val ambientAlpha: Int,
    val contactBlurDp: Float,
    val contactOffsetYDp: Float,
    val contactAlpha: Int,
)
