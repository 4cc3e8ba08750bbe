/*
 * Dispatches, by a fixed integer, to one of thirty parameterless DataStore functions. Slots 0 and
 * 1 go to the static group, slot 2 to updateIfMigrationSuccess, and slots 3 onward to getProfileId
 * functions. Invoking returns whatever the target returns, typed as Any?, and the object keeps no
 * state apart from the index.
 */
package io.nekohasekai.sagernet.database

/**
 * classId is set once in the constructor. Two instances with equal indices are interchangeable,
 * since they hold no other state.
 */
class DataStoreLambda2 (val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (this.classId) {
            0 -> {
                // Slots 0 and 1 both belong to the static group, so getProfileId numbering starts
                // at 3. In every branch, the target's suffix matches its slot number.
                return DataStore.`lambda$static$2_0`()
            }
            1 -> {
                return DataStore.`lambda$static$2_1`()
            }
            2 -> {
                // Slot 2 stands apart from its neighbours. Any renumbering must keep each suffix
                // equal to its slot, as every branch here does.
                return DataStore.`lambda$updateIfMigrationSuccess$2_2`()
            }
            3 -> {
                return DataStore.`lambda$getProfileId$2_3`()
            }
            4 -> {
                return DataStore.`lambda$getProfileId$2_4`()
            }
            5 -> {
                return DataStore.`lambda$getProfileId$2_5`()
            }
            6 -> {
                return DataStore.`lambda$getProfileId$2_6`()
            }
            7 -> {
                return DataStore.`lambda$getProfileId$2_7`()
            }
            8 -> {
                return DataStore.`lambda$getProfileId$2_8`()
            }
            9 -> {
                return DataStore.`lambda$getProfileId$2_9`()
            }
            10 -> {
                return DataStore.`lambda$getProfileId$2_10`()
            }
            11 -> {
                return DataStore.`lambda$getProfileId$2_11`()
            }
            12 -> {
                return DataStore.`lambda$getProfileId$2_12`()
            }
            13 -> {
                return DataStore.`lambda$getProfileId$2_13`()
            }
            14 -> {
                return DataStore.`lambda$getProfileId$2_14`()
            }
            15 -> {
                return DataStore.`lambda$getProfileId$2_15`()
            }
            16 -> {
                return DataStore.`lambda$getProfileId$2_16`()
            }
            17 -> {
                return DataStore.`lambda$getProfileId$2_17`()
            }
            18 -> {
                return DataStore.`lambda$getProfileId$2_18`()
            }
            19 -> {
                return DataStore.`lambda$getProfileId$2_19`()
            }
            20 -> {
                return DataStore.`lambda$getProfileId$2_20`()
            }
            21 -> {
                return DataStore.`lambda$getProfileId$2_21`()
            }
            22 -> {
                return DataStore.`lambda$getProfileId$2_22`()
            }
            23 -> {
                return DataStore.`lambda$getProfileId$2_23`()
            }
            24 -> {
                return DataStore.`lambda$getProfileId$2_24`()
            }
            25 -> {
                return DataStore.`lambda$getProfileId$2_25`()
            }
            26 -> {
                return DataStore.`lambda$getProfileId$2_26`()
            }
            27 -> {
                return DataStore.`lambda$getProfileId$2_27`()
            }
            28 -> {
                return DataStore.`lambda$getProfileId$2_28`()
            }
            else -> {
                // This is the catch-all: 29 and every index outside 0 to 28, negative ones
                // included, reach this call. For example, DataStoreLambda2(100) runs the same
                // function as DataStoreLambda2(29), and no error is raised for the unmatched
                // value.
                return DataStore.`lambda$getProfileId$2_29`()
            }
        }
    }
}
