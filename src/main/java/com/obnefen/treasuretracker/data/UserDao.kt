/*
 * Declares the Room access methods for user rows: insert replacing on conflict, delete all or by
 * id, and load one user by id. It also declares two per-user counts that read the route and
 * treasure tables.
 */
package com.obnefen.treasuretracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.obnefen.treasuretracker.data.models.User

@Dao
interface UserDao {
    //Basic crud operations
    @Insert(onConflict = REPLACE)
    fun insert(user: User)

    @Query("DELETE FROM user")
    fun deleteAll()

    @Query("DELETE FROM user WHERE id IN (:userId)")
    fun delete(userId : String )

    @Query("SELECT * FROM user WHERE id=:userId")
    fun getUser(userId: String): User

    /**
     * These counts read the NewRoute and treasure tables, not user.
     */
    @Query("SELECT count(*) FROM NewRoute where userId = :userId")
    fun getNumberRoutes(userId: String): Int

    @Query("SELECT count(*) FROM treasure where userId = :userId")
    fun getNumberTreasures(userId: String): Int
}
