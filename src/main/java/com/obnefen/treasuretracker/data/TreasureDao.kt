/*
 * Room DAO for the TREASURE table. It supports bulk replacement, lookups by id and by owner, a
 * time-window query over other users' treasures, and a query for rows not yet synced with the
 * server. Both inserts replace rows with a matching primary key, so saving a treasure again
 * overwrites it.
 */
package com.obnefen.treasuretracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnefen.treasuretracker.data.models.Treasure

@Dao
interface TreasureDao {
    @Query("DELETE FROM TREASURE")
    fun deleteAll()

    @Query("SELECT * FROM TREASURE")
    fun getAllTreasures(): List<Treasure>

    @Query("SELECT * FROM TREASURE WHERE id == :treasureId")
    fun getTreasure(treasureId: String): Treasure

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(treasures: Treasure)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(tr: List<Treasure>)

    /**
     * Ordering is by id, so ids sort as text when they are strings.
     */
    @Query("SELECT * FROM TREASURE WHERE userId = :id ORDER BY id DESC")
    fun getMyTreasures(id: String): List<Treasure>

    @Query("SELECT MAX(timestamp) FROM TREASURE")
    fun getLastTimestamp(): Long

    /**
     * Rows flagged isServerSync 0 are still waiting to be uploaded.
     */
    @Query("SELECT * FROM TREASURE WHERE isServerSync == 0")
    fun getNotUpdatedTreasures(): List<Treasure>

    /**
     * BETWEEN includes both ends, and the caller's own treasures are left out. For example, tStart
     * 100 and tEnd 200 match timestamps 100 and 200.
     */
    @Query("SELECT * FROM TREASURE WHERE timestamp BETWEEN :tStart AND :tEnd AND userId <> :userId ")
    fun getTreasuresBetween(tStart: Long, tEnd: Long, userId: String): List<Treasure>

    @Query("DELETE FROM TREASURE WHERE id == :treasureId")
    fun delete(treasureId: String)

    /**
     * Keeps only the rows whose userId equals the argument.
     */
    @Query("DELETE FROM TREASURE WHERE userId <> :userId")
    fun deleteOtherTreasures(userId: String = "")
}
