/*
 * Stores User rows in a Room database and counts, per user, the rows in the NewRoute and treasure
 * tables. Writes use one insertion adapter and two shared delete statements built in the
 * constructor. Each write runs in its own transaction, and each delete releases its statement in
 * finally. getUser maps the first matching row to a User. getNumberRoutes and getNumberTreasures
 * each build a count query and share queryCount, which binds the user id and reads the single
 * value.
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

import com.obnefen.treasuretracker.data.models.User;

import java.util.Collections;
import java.util.List;

public final class UserDao_Impl implements UserDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public UserDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, inserting a user that conflicts with a stored row on a
                // unique or primary key replaces that row. The column order here fixes the bind
                // indices 1 to 9.
                return "INSERT OR REPLACE INTO `User` (`id`,`imageUrl`,`name`,`surname`,`email`,`maxTreasures`,`maxRoutes`,`maxRadius`,`location`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getImageUrl() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getImageUrl());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getSurname() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getSurname());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getEmail());
                }
                // The three limits are nullable Integers. A null is stored as SQL NULL; otherwise
                // the value is unboxed and widened to long.
                if (value.getMaxTreasures() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getMaxTreasures());
                }
                if (value.getMaxRoutes() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getMaxRoutes());
                }
                if (value.getMaxRadius() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getMaxRadius());
                }
                if (value.getLocation() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getLocation());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every user row.
                return "DELETE FROM user";
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // IN with a single placeholder matches exactly as id = ? would. A null id matches
                // nothing.
                return "DELETE FROM user WHERE id IN (?)";
            }
        };
    }

    @Override
    public void insert(final User user) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfUser.insert(user);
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
    public void delete(final String userId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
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
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    /**
     * Returns null when no row has that id.
     */
    @Override
    public User getUser(final String userId) {
        // A null userId binds NULL, and id=NULL is never true, so that call returns null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE id=?", 1);
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSurname = CursorUtil.getColumnIndexOrThrow(_cursor, "surname");
            final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
            final int _cursorIndexOfMaxTreasures = CursorUtil.getColumnIndexOrThrow(_cursor, "maxTreasures");
            final int _cursorIndexOfMaxRoutes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxRoutes");
            final int _cursorIndexOfMaxRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "maxRadius");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            final User _result;
            // Only the first row is mapped; any further rows with the same id are ignored.
            if (_cursor.moveToFirst()) {
                // imageUrl, maxTreasures, maxRoutes, maxRadius and location go through isNull, so
                // a stored NULL becomes null rather than 0. id, name, surname and email are read
                // directly with getString.
                _result = new User(
                        _cursor.getString(_cursorIndexOfId),
                        _cursor.isNull(_cursorIndexOfImageUrl) ? null : _cursor.getString(_cursorIndexOfImageUrl),
                        _cursor.getString(_cursorIndexOfName),
                        _cursor.getString(_cursorIndexOfSurname),
                        _cursor.getString(_cursorIndexOfEmail),
                        _cursor.isNull(_cursorIndexOfMaxTreasures) ? null : _cursor.getInt(_cursorIndexOfMaxTreasures),
                        _cursor.isNull(_cursorIndexOfMaxRoutes) ? null : _cursor.getInt(_cursorIndexOfMaxRoutes),
                        _cursor.isNull(_cursorIndexOfMaxRadius) ? null : _cursor.getInt(_cursorIndexOfMaxRadius),
                        _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getNumberRoutes(final String userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM NewRoute where userId = ?", 1);
        return queryCount(_statement, userId);
    }

    @Override
    public int getNumberTreasures(final String userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM treasure where userId = ?", 1);
        return queryCount(_statement, userId);
    }

    /**
     * Binds the user id to the count query and reads its single value; the statement is released.
     */
    private int queryCount(final RoomSQLiteQuery _statement, final String userId) {
        // The id is bound at position 1 because both count queries have exactly one placeholder.
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // count(*) always yields one row, so the 0 fallback only covers a cursor without rows.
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

    /**
     * Reports an empty list of converter classes; every User column maps directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
