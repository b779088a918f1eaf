/*
 * Room database holding four tables (Treasure, User, Route, NewRoute) and handing out their DAOs.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates the
 * schema, and Room calls those hooks when the file is first created, opened or migrated.
 * Validation compares the expected column layout of each table with what SQLite reports and stops
 * at the first mismatch. clearAllTables empties every table in one transaction and then compacts
 * the file. The three DAO getters share this instance's monitor and each builds its DAO once, on
 * first request.
 */
package com.obnefen.treasuretracker.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataBase_Impl
extends DataBase {
    /**
     * Lazily created DAO singletons; volatile so a thread that skips the lock in the getters still
     * sees a fully built object.
     */
    private volatile NewRoutesDao _newRoutesDao;
    private volatile TreasureDao _treasureDao;
    private volatile UserDao _userDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The delegate's argument is the schema version, and the two strings passed after it are
        // the identity hashes RoomOpenHelper checks against room_master_table to decide whether
        // the stored schema matches this code.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(6){

            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Treasure rows are keyed by the text id; imageUri is the only column that may
                // hold NULL.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Treasure` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `rating` REAL NOT NULL, `imageUrl` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `isPublic` INTEGER NOT NULL, `isServerSync` INTEGER NOT NULL, `imageUri` TEXT, PRIMARY KEY(`id`))");
                // Only the user's identity fields (id, name, surname, email) are NOT NULL; limits,
                // image and location may be absent.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `User` (`id` TEXT NOT NULL, `imageUrl` TEXT, `name` TEXT NOT NULL, `surname` TEXT NOT NULL, `email` TEXT NOT NULL, `maxTreasures` INTEGER, `maxRoutes` INTEGER, `maxRadius` INTEGER, `location` TEXT, PRIMARY KEY(`id`))");
                // Route uses start_time as its primary key, so two routes recorded with the same
                // start_time cannot both be stored.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Route` (`start_time` INTEGER NOT NULL, `name` TEXT NOT NULL, `end_time` INTEGER NOT NULL, `isSelected` INTEGER NOT NULL, `location_list` TEXT NOT NULL, PRIMARY KEY(`start_time`))");
                // NewRoute is keyed by a text id instead, leaving start_time as an ordinary column
                // that may repeat.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `NewRoute` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `name` TEXT NOT NULL, `end_time` INTEGER NOT NULL, `isSelected` INTEGER NOT NULL, `isServerSync` INTEGER NOT NULL, `location_list` TEXT NOT NULL, `distance` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash written here is the same first hash handed to RoomOpenHelper,
                // so a freshly created file passes the identity check on its next open.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '475ef8f5640b7afda40bc79ba463d3ff')");
            }

            // Runs during destructive migration; tables are dropped before listeners are told, so
            // their onDestructiveMigration sees an empty schema.
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Treasure`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `User`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Route`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `NewRoute`");
                // mCallbacks may be null when no callbacks were registered, so every hook below
                // checks before iterating.
                if (mCallbacks != null) {
                    int n = mCallbacks.size();
                    for (int i = 0; i < n; ++i) {
                        mCallbacks.get(i).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            protected void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (mCallbacks != null) {
                    int n = mCallbacks.size();
                    for (int i = 0; i < n; ++i) {
                        mCallbacks.get(i).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            // mDatabase must be set before the invalidation tracker is initialised and before user
            // callbacks run, so queries issued from onOpen find an open connection.
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                mDatabase = supportSQLiteDatabase;
                DataBase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (mCallbacks != null) {
                    int n = mCallbacks.size();
                    for (int i = 0; i < n; ++i) {
                        mCallbacks.get(i).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            // Sync triggers for full-text tables are removed before migration so they cannot fire
            // against half-migrated tables.
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            // Builds the expected TableInfo for each table and compares it with TableInfo.read of
            // the live file, in the order Treasure, User, Route, NewRoute; the first mismatch
            // returns a failed result whose message shows expected and found layouts.
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap<String, TableInfo.Column> columnsTreasure = new HashMap<String, TableInfo.Column>(12);
                // Column arguments are name, SQL type, not-null flag, primary-key position,
                // default value and origin; id is position 1, so it alone forms the key, while 0
                // elsewhere means not part of the key.
                columnsTreasure.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                columnsTreasure.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
                columnsTreasure.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                columnsTreasure.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                columnsTreasure.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                columnsTreasure.put("rating", new TableInfo.Column("rating", "REAL", true, 0, null, 1));
                columnsTreasure.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1));
                columnsTreasure.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsTreasure.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
                columnsTreasure.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", true, 0, null, 1));
                columnsTreasure.put("isServerSync", new TableInfo.Column("isServerSync", "INTEGER", true, 0, null, 1));
                // imageUri is nullable (false), matching the table definition; if the two
                // disagree, the equals check below fails.
                columnsTreasure.put("imageUri", new TableInfo.Column("imageUri", "TEXT", false, 0, null, 1));
                // Empty foreign-key and index sets mean the live table must also have none for
                // validation to pass.
                HashSet<TableInfo.ForeignKey> foreignKeysTreasure = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> indicesTreasure = new HashSet<TableInfo.Index>(0);
                TableInfo infoTreasure = new TableInfo("Treasure", columnsTreasure, foreignKeysTreasure, indicesTreasure);
                TableInfo existingTreasure = TableInfo.read(supportSQLiteDatabase, "Treasure");
                // TableInfo.equals compares columns, foreign keys and indices, so an extra index
                // or a changed nullability makes it fail.
                if (!infoTreasure.equals(existingTreasure)) {
                    return new RoomOpenHelper.ValidationResult(false, "Treasure(com.obnefen.treasuretracker.data.models.Treasure).\n Expected:\n" + infoTreasure + "\n Found:\n" + existingTreasure);
                }
                HashMap<String, TableInfo.Column> columnsUser = new HashMap<String, TableInfo.Column>(9);
                columnsUser.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                columnsUser.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, 1));
                columnsUser.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsUser.put("surname", new TableInfo.Column("surname", "TEXT", true, 0, null, 1));
                columnsUser.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
                columnsUser.put("maxTreasures", new TableInfo.Column("maxTreasures", "INTEGER", false, 0, null, 1));
                columnsUser.put("maxRoutes", new TableInfo.Column("maxRoutes", "INTEGER", false, 0, null, 1));
                columnsUser.put("maxRadius", new TableInfo.Column("maxRadius", "INTEGER", false, 0, null, 1));
                columnsUser.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> indicesUser = new HashSet<TableInfo.Index>(0);
                TableInfo infoUser = new TableInfo("User", columnsUser, foreignKeysUser, indicesUser);
                TableInfo existingUser = TableInfo.read(supportSQLiteDatabase, "User");
                if (!infoUser.equals(existingUser)) {
                    return new RoomOpenHelper.ValidationResult(false, "User(com.obnefen.treasuretracker.data.models.User).\n Expected:\n" + infoUser + "\n Found:\n" + existingUser);
                }
                HashMap<String, TableInfo.Column> columnsRoute = new HashMap<String, TableInfo.Column>(5);
                // In Route the key column is start_time, so it carries primary-key position 1
                // here, whereas NewRoute marks it 0.
                columnsRoute.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 1, null, 1));
                columnsRoute.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsRoute.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, 1));
                columnsRoute.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", true, 0, null, 1));
                columnsRoute.put("location_list", new TableInfo.Column("location_list", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeysRoute = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> indicesRoute = new HashSet<TableInfo.Index>(0);
                TableInfo infoRoute = new TableInfo("Route", columnsRoute, foreignKeysRoute, indicesRoute);
                TableInfo existingRoute = TableInfo.read(supportSQLiteDatabase, "Route");
                if (!infoRoute.equals(existingRoute)) {
                    return new RoomOpenHelper.ValidationResult(false, "Route(com.obnefen.treasuretracker.data.models.Route).\n Expected:\n" + infoRoute + "\n Found:\n" + existingRoute);
                }
                HashMap<String, TableInfo.Column> columnsNewRoute = new HashMap<String, TableInfo.Column>(9);
                columnsNewRoute.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                columnsNewRoute.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
                columnsNewRoute.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
                columnsNewRoute.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsNewRoute.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, 1));
                columnsNewRoute.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", true, 0, null, 1));
                columnsNewRoute.put("isServerSync", new TableInfo.Column("isServerSync", "INTEGER", true, 0, null, 1));
                columnsNewRoute.put("location_list", new TableInfo.Column("location_list", "TEXT", true, 0, null, 1));
                columnsNewRoute.put("distance", new TableInfo.Column("distance", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeysNewRoute = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> indicesNewRoute = new HashSet<TableInfo.Index>(0);
                TableInfo infoNewRoute = new TableInfo("NewRoute", columnsNewRoute, foreignKeysNewRoute, indicesNewRoute);
                TableInfo existingNewRoute = TableInfo.read(supportSQLiteDatabase, "NewRoute");
                if (!infoNewRoute.equals(existingNewRoute)) {
                    return new RoomOpenHelper.ValidationResult(false, "NewRoute(com.obnefen.treasuretracker.data.models.NewRoute).\n Expected:\n" + infoNewRoute + "\n Found:\n" + existingNewRoute);
                }
                // Reached only when all four tables match; the null message is unused on success.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

        }, "475ef8f5640b7afda40bc79ba463d3ff", "7949a1ca545df4bf9968d4e909c82be7");
        // The helper is opened under the configured database name, with the RoomOpenHelper above
        // as the lifecycle callback.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name).callback(roomOpenHelper);
        return databaseConfiguration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public void clearAllTables() {
        // Blocking disk work, so calls from the main thread are rejected before any row is
        // touched.
        this.assertNotMainThread();
        SupportSQLiteDatabase supportSQLiteDatabase = this.getOpenHelper().getWritableDatabase();
        try {
            // All four deletes share one transaction: either every table is emptied or, on an
            // exception, none is.
            this.beginTransaction();
            supportSQLiteDatabase.execSQL("DELETE FROM `Treasure`");
            supportSQLiteDatabase.execSQL("DELETE FROM `User`");
            supportSQLiteDatabase.execSQL("DELETE FROM `Route`");
            supportSQLiteDatabase.execSQL("DELETE FROM `NewRoute`");
            this.setTransactionSuccessful();
        }
        finally {
            this.endTransaction();
            // After the transaction ends, a full WAL checkpoint moves pending pages into the main
            // file so the following VACUUM can reclaim their space.
            supportSQLiteDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when an enclosing
            // transaction is still open.
            if (!supportSQLiteDatabase.inTransaction()) {
                supportSQLiteDatabase.execSQL("VACUUM");
            }
        }
    }

    protected InvalidationTracker createInvalidationTracker() {
        // Invalidation is tracked for the four tables by name; the two empty maps mean no shadow
        // tables or views take part.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "Treasure", "User", "Route", "NewRoute");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation declares; Route has
        // no entry here because no DAO for it is exposed.
        HashMap<Class<?>, List<Class<?>>> typeConverters = new HashMap<Class<?>, List<Class<?>>>();
        typeConverters.put(TreasureDao.class, TreasureDao_Impl.getRequiredConverters());
        typeConverters.put(UserDao.class, UserDao_Impl.getRequiredConverters());
        typeConverters.put(NewRoutesDao.class, NewRoutesDao_Impl.getRequiredConverters());
        return typeConverters;
    }

    @Override
    public NewRoutesDao routesDao() {
        // Double-checked locking: the fast path returns an existing DAO without locking, and the
        // recheck inside the block stops two threads that both saw null from each creating one.
        if (this._newRoutesDao != null) {
            return this._newRoutesDao;
        }
        synchronized (this) {
            if (this._newRoutesDao == null) {
                this._newRoutesDao = new NewRoutesDao_Impl(this);
            }
            return this._newRoutesDao;
        }
    }

    @Override
    public TreasureDao treasureDao() {
        if (this._treasureDao != null) {
            return this._treasureDao;
        }
        // All three getters lock on this same instance, so creating one DAO briefly blocks the
        // first request for the others.
        synchronized (this) {
            if (this._treasureDao == null) {
                this._treasureDao = new TreasureDao_Impl(this);
            }
            return this._treasureDao;
        }
    }

    @Override
    public UserDao userDao() {
        if (this._userDao != null) {
            return this._userDao;
        }
        synchronized (this) {
            if (this._userDao == null) {
                this._userDao = new UserDao_Impl(this);
            }
            return this._userDao;
        }
    }

}
