/*
 * Room DAO for a Route table with the same open and closed split as NewRoutesDao, where end_time 0
 * marks the open route. It deletes by start_time rather than by id, and it has no queries for sync
 * flags or distance.
 */
package com.obnefen.treasuretracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnefen.treasuretracker.data.models.Route

@Dao
interface RoutesDao {
    @Query("SELECT * FROM Route Where end_time = 0")
    fun getActualRoute(): List<Route>

    @Query("SELECT * FROM Route Where end_time <> 0")
    suspend fun getAllRoutes(): List<Route>

    @Query("SELECT * FROM Route Where end_time <> 0 AND isSelected = 1")
    suspend fun getSelectedPastRoutes(): List<Route>

    /**
     * The non-null return type expects exactly one row with that start_time.
     */
    @Query("SELECT * FROM Route WHERE start_time == :start_time")
    fun getRoute(start_time: Long): Route

    /**
     * Removes every row that shares this start_time.
     */
    @Query("DELETE FROM Route WHERE start_time == :start_time")
    fun delete(start_time: Long)

    @Query("SELECT COUNT(*) FROM Route")
    fun getSizeRoutes(): Int

    @Query("DELETE FROM Route")
    fun deleteAll()

    /**
     * REPLACE overwrites any stored row with the same primary key in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(route: Route)



    @Query("UPDATE Route SET isSelected = :isSelected WHERE start_time == :start_time")
    fun activateRoute( start_time: Long, isSelected: Boolean)

    @Query("UPDATE Route SET name = :name WHERE start_time == :start_time")
    fun changeRouteName( start_time: Long, name: String)
}
