/*
 * Runs the live graph loop: every 500 ms it pulls and renders new data, and on every tenth tick it
 * also refreshes the statistics table.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.delay

internal suspend fun LiveGraphsFragment.onViewCreated91() {
    // Refresh the statistics at start, then every few seconds.
    statsTickCounter = 10
    // The loop exits only through coroutine cancellation, which delay observes.
    while (true) {
        pull()
        render()
        // Refresh the statistics table every ~5s, never more than once at a time.
        statsTickCounter += 1
        // Because the counter starts at 10, the first pass reaches 11 and refreshes at once. After
        // each reset, the tenth following tick (10 × 500 ms) triggers the next refresh.
        if (statsTickCounter >= 10) {
            statsTickCounter = 0
            refreshStatsTable(false)
        }
        delay(500)
    }
}
