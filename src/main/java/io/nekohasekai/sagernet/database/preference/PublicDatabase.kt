/*
 * A Room database holding one table of settings. Each store (configuration, profile cache) opens
 * its own file, so its values survive restarts of the app.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import io.nekohasekai.sagernet.SagerNet

@Database(entities = [KeyValuePair::class], version = 1, exportSchema = false)
abstract class PublicDatabase : RoomDatabase() {

    abstract fun keyValuePairDao(): KeyValuePair.Dao

    companion object {
        fun open(name: String) = Room.databaseBuilder(SagerNet.application, PublicDatabase::class.java, name)
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration(true)
            .build()
    }
}
