/*
 * Turns a construction-time index into a call to one of thirty DataStore functions, so a single
 * Function0 class can stand in for each of them. Every slot except 1 targets the checkMigration
 * group, and slot 1 targets updateIfMigrationSuccess. The chosen function runs on every invoke,
 * and its value is returned unchanged as Any?.
 */
package io.nekohasekai.sagernet.database

/**
 * The index is the only state. It selects the target and is never changed after construction.
 */
class DataStoreLambda5 (val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (this.classId) {
            0 -> {
                // Slot 0 and slots 2 to 29 share the checkMigration group, and each suffix equals
                // its slot number.
                return DataStore.`lambda$checkMigration$5_0`()
            }
            1 -> {
                // Slot 1 breaks the checkMigration run, so no checkMigration function with suffix
                // _1 is called from this class.
                return DataStore.`lambda$updateIfMigrationSuccess$5_1`()
            }
            2 -> {
                return DataStore.`lambda$checkMigration$5_2`()
            }
            3 -> {
                return DataStore.`lambda$checkMigration$5_3`()
            }
            4 -> {
                return DataStore.`lambda$checkMigration$5_4`()
            }
            5 -> {
                return DataStore.`lambda$checkMigration$5_5`()
            }
            6 -> {
                return DataStore.`lambda$checkMigration$5_6`()
            }
            7 -> {
                return DataStore.`lambda$checkMigration$5_7`()
            }
            8 -> {
                return DataStore.`lambda$checkMigration$5_8`()
            }
            9 -> {
                return DataStore.`lambda$checkMigration$5_9`()
            }
            10 -> {
                return DataStore.`lambda$checkMigration$5_10`()
            }
            11 -> {
                return DataStore.`lambda$checkMigration$5_11`()
            }
            12 -> {
                return DataStore.`lambda$checkMigration$5_12`()
            }
            13 -> {
                return DataStore.`lambda$checkMigration$5_13`()
            }
            14 -> {
                return DataStore.`lambda$checkMigration$5_14`()
            }
            15 -> {
                return DataStore.`lambda$checkMigration$5_15`()
            }
            16 -> {
                return DataStore.`lambda$checkMigration$5_16`()
            }
            17 -> {
                return DataStore.`lambda$checkMigration$5_17`()
            }
            18 -> {
                return DataStore.`lambda$checkMigration$5_18`()
            }
            19 -> {
                return DataStore.`lambda$checkMigration$5_19`()
            }
            20 -> {
                return DataStore.`lambda$checkMigration$5_20`()
            }
            21 -> {
                return DataStore.`lambda$checkMigration$5_21`()
            }
            22 -> {
                return DataStore.`lambda$checkMigration$5_22`()
            }
            23 -> {
                return DataStore.`lambda$checkMigration$5_23`()
            }
            24 -> {
                return DataStore.`lambda$checkMigration$5_24`()
            }
            25 -> {
                return DataStore.`lambda$checkMigration$5_25`()
            }
            26 -> {
                return DataStore.`lambda$checkMigration$5_26`()
            }
            27 -> {
                return DataStore.`lambda$checkMigration$5_27`()
            }
            28 -> {
                return DataStore.`lambda$checkMigration$5_28`()
            }
            else -> {
                // Any index not matched above, such as 29, 30 or -5, ends here. An invalid index
                // therefore still runs a checkMigration function instead of failing.
                return DataStore.`lambda$checkMigration$5_29`()
            }
        }
    }
}
