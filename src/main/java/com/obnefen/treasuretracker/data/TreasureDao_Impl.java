/*
 * Stores Treasure rows in a Room database and reads them back. Writes go through one insertion
 * adapter and three shared delete statements built in the constructor, and each runs in its own
 * transaction. Full-row reads build a RoomSQLiteQuery and pass it to queryTreasures, which maps
 * each cursor row to a Treasure and releases the query. The queries spell the table TREASURE while
 * the insert uses `Treasure`; SQLite matches table names regardless of case, so both reach the
 * same table. The isServerSync value written on insert is the flag that getNotUpdatedTreasures
 * filters on.
 */
package com.obnefen.treasuretracker.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obnefen.treasuretracker.data.models.Treasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TreasureDao_Impl implements TreasureDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Treasure> __insertionAdapterOfTreasure;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDelete;

    private final SharedSQLiteStatement __preparedStmtOfDeleteOtherTreasures;

    public TreasureDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTreasure = new EntityInsertionAdapter<Treasure>(__db) {
            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, inserting a Treasure that conflicts with a stored row on
                // a unique or primary key replaces that row, so all twelve columns are
                // overwritten. bind must follow this column order for its indices 1 to 12.
                return "INSERT OR REPLACE INTO `Treasure` (`id`,`userId`,`timestamp`,`latitude`,`longitude`,`rating`,`imageUrl`,`name`,`description`,`isPublic`,`isServerSync`,`imageUri`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Treasure value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getUserId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUserId());
                }
                stmt.bindLong(3, value.getTimestamp());
                // Latitude, longitude and rating are bound as doubles and read back with
                // getDouble, so this layer does no rounding.
                stmt.bindDouble(4, value.getLatitude());
                stmt.bindDouble(5, value.getLongitude());
                stmt.bindDouble(6, value.getRating());
                if (value.getImageUrl() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getImageUrl());
                }
                if (value.getName() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getDescription());
                }
                // isPublic and isServerSync are stored as 1 or 0. queryTreasures reads any
                // non-zero value as true.
                final int _tmp = value.isPublic() ? 1 : 0;
                stmt.bindLong(10, _tmp);
                final int _tmp_1 = value.isServerSync() ? 1 : 0;
                stmt.bindLong(11, _tmp_1);
                // A null imageUri is stored as SQL NULL, and queryTreasures reads it back as null.
                if (value.getImageUri() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getImageUri());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every treasure, whoever owns it.
                return "DELETE FROM TREASURE";
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM TREASURE WHERE id == ?";
            }
        };
        this.__preparedStmtOfDeleteOtherTreasures = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // In SQL, <> with NULL on either side is not true. Rows whose userId is NULL
                // survive, and a null argument deletes nothing.
                return "DELETE FROM TREASURE WHERE userId <> ?";
            }
        };
    }

    @Override
    public void insert(final Treasure treasures) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTreasure.insert(treasures);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<Treasure> tr) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTreasure.insert(tr);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void delete(final String treasureId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        if (treasureId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, treasureId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public void deleteOtherTreasures(final String userId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOtherTreasures.acquire();
        if (userId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOtherTreasures.release(_stmt);
        }
    }

    @Override
    public List<Treasure> getAllTreasures() {
        // Returns every row, in no specified order.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TREASURE", 0);
        return queryTreasures(_statement);
    }

    @Override
    public Treasure getTreasure(final String treasureId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TREASURE WHERE id == ?", 1);
        if (treasureId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, treasureId);
        }
        final List<Treasure> _result = queryTreasures(_statement);
        // Returns null when no row has this id. If several rows match, only the first row the
        // cursor yields is returned.
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public List<Treasure> getMyTreasures(final String id) {
        // A null id makes userId = NULL match nothing, so the result is an empty list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TREASURE WHERE userId = ? ORDER BY id DESC", 1);
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        return queryTreasures(_statement);
    }

    @Override
    public long getLastTimestamp() {
        // MAX on an empty table still returns one row holding NULL. The result then comes from how
        // getLong reads that NULL, not from the else branch.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(timestamp) FROM TREASURE", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Treasure> getNotUpdatedTreasures() {
        // Selects rows whose isServerSync was stored as 0 by insert or insertAll.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TREASURE WHERE isServerSync == 0", 0);
        return queryTreasures(_statement);
    }

    @Override
    public List<Treasure> getTreasuresBetween(final long tStart, final long tEnd, final String userId) {
        // BETWEEN includes both ends: with tStart 100 and tEnd 200, timestamps 100 and 200 both
        // match, and a tStart above tEnd matches nothing. Rows owned by userId are left out, and
        // so are rows whose userId is NULL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TREASURE WHERE timestamp BETWEEN ? AND ? AND userId <> ? ", 3);
        _statement.bindLong(1, tStart);
        _statement.bindLong(2, tEnd);
        if (userId == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindString(3, userId);
        }
        return queryTreasures(_statement);
    }

    /**
     * Runs a SELECT * on the Treasure table and reads every row; the statement is released.
     */
    private List<Treasure> queryTreasures(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are resolved by name once, before the loop. A missing column throws
            // instead of reading the wrong value.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
            final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
            final int _cursorIndexOfIsServerSync = CursorUtil.getColumnIndexOrThrow(_cursor, "isServerSync");
            final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUri");
            // The list is presized to the row count. When nothing matches it is empty, never null.
            final List<Treasure> _result = new ArrayList<Treasure>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Arguments must follow the order of Treasure's constructor parameters. imageUri
                // is the only column here read through an isNull check.
                final Treasure _item = new Treasure(
                        _cursor.getString(_cursorIndexOfId),
                        _cursor.getString(_cursorIndexOfUserId),
                        _cursor.getLong(_cursorIndexOfTimestamp),
                        _cursor.getDouble(_cursorIndexOfLatitude),
                        _cursor.getDouble(_cursorIndexOfLongitude),
                        _cursor.getDouble(_cursorIndexOfRating),
                        _cursor.getString(_cursorIndexOfImageUrl),
                        _cursor.getString(_cursorIndexOfName),
                        _cursor.getString(_cursorIndexOfDescription),
                        _cursor.getInt(_cursorIndexOfIsPublic) != 0,
                        _cursor.getInt(_cursorIndexOfIsServerSync) != 0,
                        _cursor.isNull(_cursorIndexOfImageUri) ? null : _cursor.getString(_cursorIndexOfImageUri));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reports an empty list of converter classes; no column here needs a converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
