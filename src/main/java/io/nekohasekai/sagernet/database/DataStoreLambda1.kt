/*
 * Wraps one static DataStore call in a Callable, declaring IOException for Java callers.
 */
package io.nekohasekai.sagernet.database

import java.io.IOException
import java.util.concurrent.Callable

class DataStoreLambda1 : Callable<Any> {
    @Throws(IOException::class)
    override fun call(): Any {
        return DataStore.`lambda$tryMigrateLegacyConfigurationString$1_1`()
    }
}
