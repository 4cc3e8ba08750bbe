/*
 * Packs thirty no-argument static calls behind one Function0 type and chooses among them by an
 * integer fixed at construction. Each invoke runs the chosen call afresh and returns its result
 * untyped, so callers must cast it themselves. Index 1 routes to GuardedProcessPool, and every
 * other index goes to a DataStore function. The index is the only state the object holds.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.bg.GuardedProcessPool

/**
 * classId is read on every invoke and never changes, so one instance always runs the same target.
 * To pick another target, build a new instance.
 */
class DataStoreLambda10 (val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        // Indices 0 through 28 each map to exactly one target, and no branch falls through into
        // the next.
        when (this.classId) {
            0 -> {
                return DataStore.`lambda$apply_10_0`()
            }
            1 -> {
                // This is the only branch that leaves DataStore, so moving or renaming
                // GuardedProcessPool's function also affects this dispatcher.
                return GuardedProcessPool.`lambda$pool$1`()
            }
            2 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_2`()
            }
            3 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_3`()
            }
            4 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_4`()
            }
            5 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_5`()
            }
            6 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_6`()
            }
            7 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_7`()
            }
            8 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_8`()
            }
            9 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_9`()
            }
            10 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_10`()
            }
            11 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_11`()
            }
            12 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_12`()
            }
            13 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_13`()
            }
            14 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_14`()
            }
            15 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_15`()
            }
            16 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_16`()
            }
            17 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_17`()
            }
            18 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_18`()
            }
            19 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_19`()
            }
            20 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_20`()
            }
            21 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_21`()
            }
            22 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_22`()
            }
            23 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_23`()
            }
            24 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_24`()
            }
            25 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_25`()
            }
            26 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_26`()
            }
            27 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_27`()
            }
            28 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_28`()
            }
            else -> {
                // Every value outside 0 to 28 lands here, not only 29. For example,
                // DataStoreLambda10(-1) and DataStoreLambda10(42) both call the _29 function, so
                // an out-of-range index is never reported and quietly runs this target.
                return DataStore.`lambda$cleanupOldKeysAfterMigration$10_29`()
            }
        }
    }
}
