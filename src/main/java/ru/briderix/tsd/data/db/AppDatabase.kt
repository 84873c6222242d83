/*
 * Room database over eleven tables, shared through one lazily built instance per process; callers
 * reach the tables through the abstract DAO getters. Version 3 has no migrations, so any version
 * change drops and recreates every table and loses the stored rows.
 */
package ru.briderix.tsd.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        MetaEntity::class,
        SkuEntity::class,
        SkuBarcodeEntity::class,
        PackagingEntity::class,
        ZoneEntity::class,
        ZoneBarcodeEntity::class,
        PassEntity::class,
        ScanEntity::class,
        MarkupEntity::class,
        PassCloseEntity::class,
        PassFailedEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun metaDao(): MetaDao
    abstract fun skuDao(): SkuDao
    abstract fun skuBarcodeDao(): SkuBarcodeDao
    abstract fun packagingDao(): PackagingDao
    abstract fun zoneDao(): ZoneDao
    abstract fun zoneBarcodeDao(): ZoneBarcodeDao
    abstract fun passDao(): PassDao
    abstract fun scanDao(): ScanDao
    abstract fun markupDao(): MarkupDao
    abstract fun passCloseDao(): PassCloseDao
    abstract fun passFailedDao(): PassFailedDao

    companion object {
        /**
         * Volatile so an instance published inside the lock is visible to threads that read it
         * without the lock.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The unlocked check skips locking once the database is built; the repeated check under
         * the lock keeps two threads that both saw null from building two databases.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "revizor.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
