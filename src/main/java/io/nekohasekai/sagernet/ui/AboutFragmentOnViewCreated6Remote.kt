/*
 * Asks ContributorRepository to refresh remote contributors with forceRefresh set, using the given
 * context, and returns that call's result.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import io.nekohasekai.sagernet.ui.about.ContributorRepository

        internal suspend fun refreshRemoteContributors(appCtx: Context) =
                    ContributorRepository.refreshRemoteIfNeeded(
                        context = appCtx,
                        force = true,
                    )
