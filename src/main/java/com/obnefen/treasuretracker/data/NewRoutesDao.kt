/*
 * Room DAO for the NewRoute table. A route whose end_time is 0 counts as open, and any other value
 * counts as closed, which is how the repository splits the current route from past ones. Some
 * queries key on start_time and others on id, and both inserts replace any row that has the same
 * primary key.
 */
package com.obnefen.treasuretracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnefen.treasuretracker.data.models.NewRoute

@Dao
interface NewRoutesDao {

    /**
     * Returns a list rather than a single row, so the repository can detect and repair more than
     * one open route.
     */
    @Query("SELECT * FROM NewRoute Where end_time = 0")
    fun getActualRoute(): List<NewRoute>

    @Query("SELECT * FROM NewRoute Where end_time <> 0")
    suspend fun getAllRoutes(): List<NewRoute>

    @Query("SELECT * FROM NewRoute Where end_time <> 0 AND isSelected = 1")
    suspend fun getSelectedPastRoutes(): List<NewRoute>

    /**
     * Keyed on start_time rather than on the id primary key. The non-null return type expects
     * exactly one match.
     */
    @Query("SELECT * FROM NewRoute WHERE start_time == :start_time")
    fun getRoute(start_time: Long): NewRoute

    @Query("SELECT * FROM NewRoute WHERE isServerSync == 0")
    fun getNotUpdatedRoutes(): List<NewRoute>

    @Query("DELETE FROM NewRoute WHERE id == :id")
    fun delete(id: String)

    @Query("SELECT COUNT(*) FROM NewRoute")
    fun getSizeRoutes(): Int

    @Query("DELETE FROM NewRoute")
    fun deleteAll()

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so every column of the stored
     * route is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(tr: List<NewRoute>)

    @Query("SELECT MAX(start_time) FROM NewRoute")
    fun getLastTimestamp(): Long

    /**
     * Setting isSelected here does not clear isServerSync, so this change alone never triggers an
     * upload.
     */
    @Query("UPDATE NewRoute SET isSelected = :isSelected WHERE start_time == :start_time")
    fun activateRoute(start_time: Long, isSelected: Boolean)

    @Query("UPDATE NewRoute SET name = :name WHERE start_time == :start_time")
    fun changeRouteName(start_time: Long, name: String)

    @Query("UPDATE NewRoute SET isServerSync = :isServerSync WHERE id == :id")
    fun setRouteSync(id: String, isServerSync: Boolean)

    @Query("UPDATE NewRoute SET distance = :distance WHERE id == :id")
    fun setDistance(id: String, distance: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(route: NewRoute)
}
