/*
 * Immutable contributor record with defaulted optional fields; ContributorCloudView keys its maps
 * by it.
 */
package io.nekohasekai.sagernet.ui.about

data class ContributorItem(
    val name: String,
    val role: String = "",
    val platform: String = "",
    val profileUrl: String = "",
    val avatarAssetName: String = "",
    val avatarUrl: String = "",
    val preferLiveAvatar: Boolean = false
) {
    /** Bundled avatars need no network, so the About screen draws them in its first pass. */
    val highPriorityAvatar: Boolean get() = !preferLiveAvatar

    /** The key ContributorCloudView.putAvatar finds this contributor's badges by. */
    val avatarCacheKey: String? get() = avatarUrl.ifBlank { null }
}
