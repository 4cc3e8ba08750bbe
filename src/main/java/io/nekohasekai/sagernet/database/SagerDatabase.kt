/*
 * The profile database: groups, profiles and routing rules, in one Room file opened on first use
 * from the application context. Nested beans and the rule's package set are stored through the
 * converters below.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import io.nekohasekai.sagernet.SagerNet
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@Database(entities = [ProxyGroup::class, ProxyEntity::class, RuleEntity::class], version = 1, exportSchema = false)
@TypeConverters(SagerDatabase.Converters::class)
abstract class SagerDatabase : RoomDatabase() {

    companion object {
        const val DATABASE_NAME = "sager_net.db"

        /**
         * Opened once, on first use from any thread; queries may run on the main thread, and a
         * version change with no migration path wipes the stored data instead of failing.
         */
        val instance by lazy {
            Room.databaseBuilder(SagerNet.application, SagerDatabase::class.java, DATABASE_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration(true)
                .build()
        }

        /**
         * Each goes through instance, so the first use of any of them opens the database.
         */
        val proxyDao get() = instance.proxyDao()
        val groupDao get() = instance.groupDao()
        val rulesDao get() = instance.rulesDao()
    }

    abstract fun proxyDao(): ProxyEntity.Dao
    abstract fun groupDao(): ProxyGroup.Dao
    abstract fun rulesDao(): RuleEntity.Dao

    object Converters {
        @JvmStatic
        @TypeConverter
        fun fromSubscription(subscription: SubscriptionBean?): ByteArray? = subscription?.let {
            ByteArrayOutputStream().use { bytes ->
                ObjectOutputStream(bytes).use { out -> out.writeObject(it) }
                // Read only after the object stream is closed, so its buffered bytes have reached
                // the byte array.
                bytes.toByteArray()
            }
        }

        @JvmStatic
        @TypeConverter
        fun toSubscription(data: ByteArray?): SubscriptionBean? = data?.let {
            // A null column stays null; a stored object of another class fails the cast.
            ObjectInputStream(ByteArrayInputStream(it)).use { input -> input.readObject() as SubscriptionBean }
        }

        @JvmStatic
        @TypeConverter
        fun fromStringSet(set: Set<String>): String = set.joinToString("\n")

        /**
         * Blank lines are dropped, so an empty set stored as "" reads back empty, and {"a","b"}
         * stored as "a\nb" reads back as {"a","b"}.
         */
        @JvmStatic
        @TypeConverter
        fun toStringSet(text: String): Set<String> = text.lines().filter { it.isNotEmpty() }.toSet()
    }
}
