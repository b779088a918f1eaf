/*
 * Checks DataBase against two kinds of input: a hand-built SQLite file at version 2, which
 * getInstance must bring to version 6 with its rows kept and the later columns empty, and rows put
 * through the DAOs, on which the time-window and route-state queries must keep their bounds.
 */
package com.obnefen.treasuretracker.data

import android.database.sqlite.SQLiteDatabase
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.util.UserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** J17: the Room schema v6 reached from a version-2 file; the bounds of the DAO queries the jobs use. */
class DatabaseTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun version2DatabaseIsMigratedToVersion6() {
        // The same file name DataBase opens, so the first getInstance finds this old file; the
        // databases folder may not exist yet, hence mkdirs.
        val file = app.getDatabasePath("score_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE `Treasure` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `rating` REAL NOT NULL, `imageUrl` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `isPublic` INTEGER NOT NULL, `isServerSync` INTEGER NOT NULL, `imageUri` TEXT, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `User` (`id` TEXT NOT NULL, `imageUrl` TEXT, `name` TEXT NOT NULL, `surname` TEXT NOT NULL, `email` TEXT NOT NULL, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `Route` (`start_time` INTEGER NOT NULL, `name` TEXT NOT NULL, `end_time` INTEGER NOT NULL, `isSelected` INTEGER NOT NULL, `location_list` TEXT NOT NULL, PRIMARY KEY(`start_time`))")
            execSQL("INSERT INTO `User` VALUES (?, NULL, ?, ?, ?)", arrayOf("old-user", "Ann", "Old", "ann@example.org"))
            execSQL("INSERT INTO `Treasure` VALUES (?, ?, 1600000000, 51.5, -0.1, 3.0, '', ?, '', 1, 1, NULL)", arrayOf("old-1", "old-user", "Old coin"))
            // Room compares this user_version with its own version to pick the migrations; the
            // connection is closed before DataBase opens the file.
            version = 2
            close()
        }

        val db = DataBase.getInstance(app)!!
        // Reading through the open helper opens the file, which is when the migration runs.
        assertEquals(6, db.openHelper.readableDatabase.version)
        val user = db.userDao().getUser("old-user")
        assertEquals("Ann", user.name)
        // Columns absent from version 2 come back null for the old row.
        assertNull(user.maxTreasures)
        assertNull(user.location)
        assertEquals("Old coin", db.treasureDao().getTreasure("old-1").name)
        db.routesDao().insert(NewRoute("r1", "old-user", 7, "Walk"))
        // A route inserted after the migration without a distance reads back 0.
        assertEquals(0, db.routesDao().getRoute(7).distance)
    }

    @Test
    fun treasuresBetweenTakeBothEndsAndLeaveOutTheUsersOwn() {
        val dao = DataBase.getInstance(app)!!.treasureDao()
        // Timestamps in seconds straddle both bounds by one: 99 and 201 fall outside, 100 and 200
        // sit on them.
        listOf(99L, 100L, 150L, 200L, 201L).forEach { dao.insert(Treasure(id = "t$it", userId = "other", timestamp = it)) }
        // Inside the window but owned by the current user, so it must not come back.
        dao.insert(Treasure(id = "mine", userId = UserUtils.getUserId(app), timestamp = 150))
        val repository = TreasureRepository.getInstance(app)
        // Milliseconds in, seconds in the table.
        assertEquals(listOf("t100", "t150", "t200"), repository.getTreasuresBetween(100_000, 200_999).map { it.id }.sorted())
        dao.insert(Treasure(id = "recent", userId = "other", timestamp = System.currentTimeMillis() / 1000 - 5))
        // With -1 as the end, the query keeps everything from 200 s on, t201 and the
        // five-second-old find included.
        assertEquals(listOf("recent", "t200", "t201"), repository.getTreasuresBetween(200_000, -1).map { it.id }.sorted())
    }

    @Test
    fun openAndUnsyncedRouteQueries() {
        val dao = DataBase.getInstance(app)!!.routesDao()
        dao.insert(NewRoute("a", "u", 1, "open", end_time = 0, isServerSync = false))
        dao.insert(NewRoute("b", "u", 2, "also open", end_time = 0))
        dao.insert(NewRoute("c", "u", 3, "closed", end_time = 10, isServerSync = false))
        dao.insert(NewRoute("d", "u", 4, "not started", end_time = -1))
        // getActualRoute keeps end_time 0 only, so -1 and 10 stay out; getNotUpdatedRoutes keeps
        // isServerSync false only, so b and d, built with the default flag, stay out.
        assertEquals(listOf("a", "b"), dao.getActualRoute().map { it.id }.sorted())
        assertEquals(listOf("a", "c"), dao.getNotUpdatedRoutes().map { it.id }.sorted())
    }
}
