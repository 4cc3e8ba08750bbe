/*
 * Maps an integer chosen at construction onto one of thirty DataStore functions and runs that
 * function whenever the object is invoked as a Function0. Slot 0 targets the
 * cleanupOldKeysAfterMigration group, slot 1 updateIfMigrationSuccess, slot 2
 * _get_latency_color_index, and every later slot a changePreferIpv6 function. The result comes
 * back as Any? without conversion.
 */
package io.nekohasekai.sagernet.database

/**
 * One instance is bound to one slot for its whole life. Because classId is public, callers can
 * read which slot an instance runs.
 */
class DataStoreLambda12 (val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        // The target is called again on every invoke, and nothing here stores or reuses an earlier
        // result.
        when (this.classId) {
            0 -> {
                return DataStore.`lambda$cleanupOldKeysAfterMigration$12_0`()
            }
            1 -> {
                return DataStore.`lambda$updateIfMigrationSuccess$12_1`()
            }
            2 -> {
                // This is the only slot with this target name. Shifting an index by one here would
                // silently run a changePreferIpv6 function instead.
                return DataStore.`lambda$_get_latency_color_index$12_2`()
            }
            3 -> {
                return DataStore.`lambda$changePreferIpv6$12_3`()
            }
            4 -> {
                return DataStore.`lambda$changePreferIpv6$12_4`()
            }
            5 -> {
                return DataStore.`lambda$changePreferIpv6$12_5`()
            }
            6 -> {
                return DataStore.`lambda$changePreferIpv6$12_6`()
            }
            7 -> {
                return DataStore.`lambda$changePreferIpv6$12_7`()
            }
            8 -> {
                return DataStore.`lambda$changePreferIpv6$12_8`()
            }
            9 -> {
                return DataStore.`lambda$changePreferIpv6$12_9`()
            }
            10 -> {
                return DataStore.`lambda$changePreferIpv6$12_10`()
            }
            11 -> {
                return DataStore.`lambda$changePreferIpv6$12_11`()
            }
            12 -> {
                return DataStore.`lambda$changePreferIpv6$12_12`()
            }
            13 -> {
                return DataStore.`lambda$changePreferIpv6$12_13`()
            }
            14 -> {
                return DataStore.`lambda$changePreferIpv6$12_14`()
            }
            15 -> {
                return DataStore.`lambda$changePreferIpv6$12_15`()
            }
            16 -> {
                return DataStore.`lambda$changePreferIpv6$12_16`()
            }
            17 -> {
                return DataStore.`lambda$changePreferIpv6$12_17`()
            }
            18 -> {
                return DataStore.`lambda$changePreferIpv6$12_18`()
            }
            19 -> {
                return DataStore.`lambda$changePreferIpv6$12_19`()
            }
            20 -> {
                return DataStore.`lambda$changePreferIpv6$12_20`()
            }
            21 -> {
                return DataStore.`lambda$changePreferIpv6$12_21`()
            }
            22 -> {
                return DataStore.`lambda$changePreferIpv6$12_22`()
            }
            23 -> {
                return DataStore.`lambda$changePreferIpv6$12_23`()
            }
            24 -> {
                return DataStore.`lambda$changePreferIpv6$12_24`()
            }
            25 -> {
                return DataStore.`lambda$changePreferIpv6$12_25`()
            }
            26 -> {
                return DataStore.`lambda$changePreferIpv6$12_26`()
            }
            27 -> {
                return DataStore.`lambda$changePreferIpv6$12_27`()
            }
            28 -> {
                return DataStore.`lambda$changePreferIpv6$12_28`()
            }
            else -> {
                // This is the default branch: slot 29 and any index below 0 or above 29 all run
                // this function. An out-of-range classId such as 30 therefore behaves exactly like
                // 29.
                return DataStore.`lambda$changePreferIpv6$12_29`()
            }
        }
    }
}
