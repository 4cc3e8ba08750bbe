package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.database.preference.PublicDatabase
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    @Test
    fun settingsAreReadBackFromTheDatabaseFile() {
        DataStore.mixedPort = 2081
        DataStore.serviceMode = "proxy"
        DataStore.notificationActions = setOf("stop", "next")
        // A list preference writes the number as a string; the Int setting still reads it.
        DataStore.configurationStore.putString("speedInterval", "500")

        val reopened = RoomPreferenceDataStore(PublicDatabase.open("configuration.db").keyValuePairDao())
        assertEquals(2081, reopened.getInt("mixedPort", 0))
        assertEquals("proxy", reopened.getString("serviceMode"))
        assertEquals(setOf("stop", "next"), reopened.getStringSet("notificationActions"))
        assertEquals(500, DataStore.speedInterval)
    }
}
