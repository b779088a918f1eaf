/*
 * Persists NewRoute rows in a Room database and reads them back as NewRoute objects. The
 * constructor builds one insertion adapter and six shared write statements on the given database.
 * Each write method acquires its statement, binds its arguments, runs it inside a begin /
 * set-successful / end transaction, and then releases it. Full-row reads build a RoomSQLiteQuery
 * and pass it to queryRoutes, which maps each cursor row into a NewRoute and releases the query.
 * One NewLatLngConverter instance turns the location list into a single string on insert and back
 * into a list on read, and the two insert methods and every read check first that they are not
 * inside a suspending transaction.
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

import com.obnefen.treasuretracker.data.models.NewLatLngConverter;
import com.obnefen.treasuretracker.data.models.NewRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;

public final class NewRoutesDao_Impl implements NewRoutesDao {
    /**
     * Every statement and query runs against this database, and every transaction begins and ends
     * on it.
     */
    private final RoomDatabase __db;

    /**
     * insert and insertAll share this adapter, which builds and binds the INSERT for one NewRoute
     * or for a whole list.
     */
    private final EntityInsertionAdapter<NewRoute> __insertionAdapterOfNewRoute;

    /**
     * The same converter serves both directions: listToString when binding argument 8 on insert,
     * and stringToList when reading location_list in queryRoutes. Any change to its format must
     * keep the two inverse of each other, or stored routes will read back differently.
     */
    private final NewLatLngConverter __newLatLngConverter = new NewLatLngConverter();

    /**
     * acquire hands out the cached compiled statement and release gives it back. That is why each
     * acquire below is paired with a release in a finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfActivateRoute;

    private final SharedSQLiteStatement __preparedStmtOfChangeRouteName;

    private final SharedSQLiteStatement __preparedStmtOfSetRouteSync;

    private final SharedSQLiteStatement __preparedStmtOfSetDistance;

    public NewRoutesDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNewRoute = new EntityInsertionAdapter<NewRoute>(__db) {
            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, a new row that conflicts with an existing one on a
                // unique or primary key replaces it instead of failing. Re-inserting a stored
                // route therefore overwrites all nine columns. The column order here fixes the
                // 1-based indices that bind uses below.
                return "INSERT OR REPLACE INTO `NewRoute` (`id`,`userId`,`start_time`,`name`,`end_time`,`isSelected`,`isServerSync`,`location_list`,`distance`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NewRoute value) {
                // Nullable strings go through bindNull, because bindString rejects null. The same
                // pattern repeats for each nullable text argument in this file.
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
                // start_time is bound as a long. It is also the key that activateRoute,
                // changeRouteName and getRoute match on.
                stmt.bindLong(3, value.getStart_time());
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                stmt.bindLong(5, value.getEnd_time());
                // Booleans are stored as 1 or 0, and queryRoutes turns any non-zero value back
                // into true.
                final int _tmp = value.isSelected() ? 1 : 0;
                stmt.bindLong(6, _tmp);
                final int _tmp_1 = value.isServerSync() ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                // When the converter returns null, SQL NULL is stored instead of a string.
                final String _tmp_2 = __newLatLngConverter.listToString(value.getLocation_list());
                if (_tmp_2 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_2);
                }
                // distance is an int, and bindLong widens it without loss.
                stmt.bindLong(9, value.getDistance());
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // In SQL, id == NULL is never true, so calling delete with a null id removes
                // nothing.
                return "DELETE FROM NewRoute WHERE id == ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM NewRoute";
            }
        };
        this.__preparedStmtOfActivateRoute = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // This matches on start_time rather than id, so every row sharing that start time
                // is updated.
                return "UPDATE NewRoute SET isSelected = ? WHERE start_time == ?";
            }
        };
        this.__preparedStmtOfChangeRouteName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE NewRoute SET name = ? WHERE start_time == ?";
            }
        };
        this.__preparedStmtOfSetRouteSync = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE NewRoute SET isServerSync = ? WHERE id == ?";
            }
        };
        this.__preparedStmtOfSetDistance = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE NewRoute SET distance = ? WHERE id == ?";
            }
        };
    }

    @Override
    public void insertAll(final List<NewRoute> tr) {
        // Room rejects this blocking call when it is made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfNewRoute.insert(tr);
            // This marks the transaction for commit. Without it, endTransaction would roll the
            // insert back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final NewRoute route) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfNewRoute.insert(route);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final String id) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction starts. It is released only
        // after endTransaction in finally, so it goes back to the pool even when
        // executeUpdateDelete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        if (id == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, id);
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
    public void activateRoute(final long start_time, final boolean isSelected) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfActivateRoute.acquire();
        final int _tmp = isSelected ? 1 : 0;
        _stmt.bindLong(1, _tmp);
        _stmt.bindLong(2, start_time);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfActivateRoute.release(_stmt);
        }
    }

    @Override
    public void changeRouteName(final long start_time, final String name) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfChangeRouteName.acquire();
        if (name == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, name);
        }
        _stmt.bindLong(2, start_time);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfChangeRouteName.release(_stmt);
        }
    }

    @Override
    public void setRouteSync(final String id, final boolean isServerSync) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetRouteSync.acquire();
        final int _tmp = isServerSync ? 1 : 0;
        _stmt.bindLong(1, _tmp);
        if (id == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, id);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfSetRouteSync.release(_stmt);
        }
    }

    @Override
    public void setDistance(final String id, final int distance) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDistance.acquire();
        _stmt.bindLong(1, distance);
        if (id == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, id);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfSetDistance.release(_stmt);
        }
    }

    @Override
    public List<NewRoute> getActualRoute() {
        // A stored end_time of 0 selects routes that have no end yet. Every such row is returned,
        // in no specified order.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM NewRoute Where end_time = 0", 0);
        return queryRoutes(_statement);
    }

    /**
     * Returns the list itself rather than suspending.
     */
    @Override
    public Object getAllRoutes(final Continuation<? super List<NewRoute>> continuation) {
        // Selects only routes with a non-zero end_time, whatever their isSelected value.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM NewRoute Where end_time <> 0", 0);
        return queryRoutes(_statement);
    }

    @Override
    public Object getSelectedPastRoutes(final Continuation<? super List<NewRoute>> continuation) {
        // Selects finished routes that activateRoute has also marked with isSelected = 1.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM NewRoute Where end_time <> 0 AND isSelected = 1", 0);
        return queryRoutes(_statement);
    }

    @Override
    public NewRoute getRoute(final long start_time) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM NewRoute WHERE start_time == ?", 1);
        _statement.bindLong(1, start_time);
        final List<NewRoute> _result = queryRoutes(_statement);
        // If several routes share the start time, only the first row the cursor yields is kept.
        // With no match the result is null.
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public List<NewRoute> getNotUpdatedRoutes() {
        // Selects rows still flagged 0, either from insert or from setRouteSync(id, false).
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM NewRoute WHERE isServerSync == 0", 0);
        return queryRoutes(_statement);
    }

    @Override
    public int getSizeRoutes() {
        // COUNT(*) always yields exactly one row, so the 0 fallback below only covers a cursor
        // that has no rows at all.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM NewRoute", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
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
    public long getLastTimestamp() {
        // MAX over an empty table still yields one row holding NULL. The result in that case comes
        // from how getLong reads that NULL, not from the else branch.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(start_time) FROM NewRoute", 0);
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

    /**
     * Runs a SELECT * on the NewRoute table and reads every row; the statement is released.
     */
    private List<NewRoute> queryRoutes(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once by name, before the loop. A missing column
            // throws, and the order of columns in SELECT * does not matter.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
            final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
            final int _cursorIndexOfIsServerSync = CursorUtil.getColumnIndexOrThrow(_cursor, "isServerSync");
            final int _cursorIndexOfLocationList = CursorUtil.getColumnIndexOrThrow(_cursor, "location_list");
            final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
            // The list is presized to the row count. When nothing matches it is empty, never null.
            final List<NewRoute> _result = new ArrayList<NewRoute>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Arguments must follow the order of NewRoute's constructor parameters. isSelected
                // and isServerSync become true for any non-zero stored value.
                final NewRoute _item = new NewRoute(
                        _cursor.getString(_cursorIndexOfId),
                        _cursor.getString(_cursorIndexOfUserId),
                        _cursor.getLong(_cursorIndexOfStartTime),
                        _cursor.getString(_cursorIndexOfName),
                        _cursor.getLong(_cursorIndexOfEndTime),
                        _cursor.getInt(_cursorIndexOfIsSelected) != 0,
                        _cursor.getInt(_cursorIndexOfIsServerSync) != 0,
                        __newLatLngConverter.stringToList(_cursor.getString(_cursorIndexOfLocationList)),
                        _cursor.getInt(_cursorIndexOfDistance));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even when mapping throws, so no caller
            // may use _statement after this method returns.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reports an empty list of converter classes. The converter used above is created directly as
     * a field.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
