/*
 * Room database holding treasures, users and recorded routes at schema version 6, exposed as one
 * process-wide instance that is built lazily. getInstance builds it once under a lock on the
 * companion, registers the upgrade steps from version 2 through 6, and allows queries on the main
 * thread. Callers take a DAO from the instance and run queries on it, and RouteRepository depends
 * on the main-thread setting when it calls DAOs directly.
 */
package com.obnefen.treasuretracker.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.data.models.User

@Database(
    entities = [Treasure::class, User::class, NewRoute::class],
    version = 6
)
abstract class DataBase : RoomDatabase() {

    abstract fun treasureDao(): TreasureDao
    abstract fun userDao(): UserDao
    abstract fun routesDao(): NewRoutesDao

    companion object {
        private const val DATABASE_NAME = "score_database"

        /**
         * Volatile, so a thread that reads the field outside the lock sees an instance that
         * another thread has already published.
         */
        @Volatile
        private var INSTANCE: DataBase? = null

        /**
         * The return type is nullable, but after the block the field is always set (or build
         * threw), which is why callers unwrap it with !!.
         */
        fun getInstance(context: Context): DataBase? {
            if (INSTANCE == null) {
                synchronized(this) {
                    // Checked again under the lock, so a thread that waited here keeps the first one.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        DataBase::class.java,
                        DATABASE_NAME
                    ).addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .addMigrations(MIGRATION_4_5)
                        .addMigrations(MIGRATION_5_6)
                        .allowMainThreadQueries()
                        .build()
                }
            }

            return INSTANCE
        }


        /**
         * Creates the NewRoute table for databases at version 2. The columns must match the
         * NewRoute entity, or Room's schema check fails when the database opens.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE `NewRoute`" +
                            "(`id` TEXT NOT NULL," +
                            " `userId` TEXT NOT NULL," +
                            " `start_time` INTEGER NOT NULL," +
                            "  `name` TEXT NOT NULL," +
                            "  `end_time` INTEGER NOT NULL," +
                            " `isSelected` INTEGER NOT NULL," +
                            " `isServerSync` INTEGER NOT NULL," +
                            " `location_list` TEXT NOT NULL," +
                            " PRIMARY KEY(`id`) )"
                )
            }
        }

        /**
         * Adds three nullable integer columns to User, so existing users get NULL in each of them
         * rather than a default.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE 'User'" + " ADD COLUMN 'maxTreasures' INTEGER"
                )
                database.execSQL(
                    "ALTER TABLE 'User'" + " ADD COLUMN 'maxRoutes' INTEGER"
                )
                database.execSQL(
                    "ALTER TABLE 'User'" + " ADD COLUMN 'maxRadius' INTEGER"
                )
            }
        }

        /**
         * SQLite requires a default when it adds a NOT NULL column to a table that has rows, so
         * every existing route starts with distance 0.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE 'NewRoute'" + " ADD COLUMN 'distance' INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * Adds a nullable text column, so existing users get NULL.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE 'User'" + " ADD COLUMN 'location' TEXT"
                )
            }
        }


    }
}
