/*
 * Opens, creates and checks the SQLite schema behind AppDatabase for the user and cache tables,
 * and hands out one shared DAO instance per kind. createOpenHelper wraps a RoomOpenHelper delegate
 * whose callbacks create or drop the tables, check the schema after a migration, and run
 * registered callbacks on create and open. The helper it returns is built by the configuration's
 * factory. The invalidation tracker watches both tables, clearAllTables empties them, and userDao
 * and cacheDao build their implementations lazily on first call.
 */
package tv.fenlebex.library.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

import tv.fenlebex.library.db.dao.CacheDao;
import tv.fenlebex.library.db.dao.CacheDaoImpl;
import tv.fenlebex.library.db.dao.UserDao;
import tv.fenlebex.library.db.dao.UserDaoImpl;

public class AppDatabase_Impl extends AppDatabase {
  private volatile UserDao _userDao;

  private volatile CacheDao _cacheDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 4 goes to the delegate, and the two strings after the delegate are the
    // identity hashes RoomOpenHelper checks when the database opens.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Any column without NOT NULL may hold null, and id is the only primary key; this column
        // list must stay identical to the one checked in validateMigration, or opening after a
        // migration throws.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`uid` TEXT, `name` TEXT, `nickname` TEXT, `avatar_image_uid` TEXT, `avatar_resource_link` TEXT, `email` TEXT, `age_rating` INTEGER NOT NULL, `birth_date` INTEGER, `gender` TEXT, `default` INTEGER NOT NULL, `auto_login` INTEGER, `auto_sub` INTEGER NOT NULL, `auto_audio` INTEGER NOT NULL, `auto_reminder_time` INTEGER NOT NULL, `tv_recommend` INTEGER NOT NULL, `vod_recommend` INTEGER NOT NULL, `phone_number` TEXT, `message` TEXT, `address` TEXT, `avatar_id` INTEGER NOT NULL, `auth_pin` TEXT, `auto_login_devices` TEXT, `language` TEXT, `language_internal_code` TEXT, `login_pin` TEXT, `user_status` TEXT, `consumer_key` TEXT, `consumer_secret` TEXT, `token` TEXT, `token_secret` TEXT, `region_id` INTEGER NOT NULL, `next_program_info_enabled` INTEGER NOT NULL, `video_over_wifi_only` INTEGER NOT NULL, `last_logged_in` INTEGER NOT NULL, `id` TEXT NOT NULL, `valid_from` INTEGER, PRIMARY KEY(`id`))");
        // Rows are keyed by id, not by key, and there is no index on key, so the schema allows two
        // rows with the same key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`key` TEXT NOT NULL, `value` TEXT, `id` TEXT NOT NULL, `valid_from` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row with this fixed id even if createAllTables runs
        // again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0dad59e2e951f6e11ed9043894a29d1a\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two data tables; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `cache`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when none were registered; callbacks run in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised and before callbacks
        // run, so both see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives the name, the SQL type, whether it is NOT NULL, and its primary key
        // position, where 0 means not part of the key, so id at 1 is the only key column; the map
        // is sized for the 36 columns put below.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(36);
        _columnsUser.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columnsUser.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsUser.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0));
        _columnsUser.put("avatar_image_uid", new TableInfo.Column("avatar_image_uid", "TEXT", false, 0));
        _columnsUser.put("avatar_resource_link", new TableInfo.Column("avatar_resource_link", "TEXT", false, 0));
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsUser.put("age_rating", new TableInfo.Column("age_rating", "INTEGER", true, 0));
        _columnsUser.put("birth_date", new TableInfo.Column("birth_date", "INTEGER", false, 0));
        _columnsUser.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
        _columnsUser.put("default", new TableInfo.Column("default", "INTEGER", true, 0));
        _columnsUser.put("auto_login", new TableInfo.Column("auto_login", "INTEGER", false, 0));
        _columnsUser.put("auto_sub", new TableInfo.Column("auto_sub", "INTEGER", true, 0));
        _columnsUser.put("auto_audio", new TableInfo.Column("auto_audio", "INTEGER", true, 0));
        _columnsUser.put("auto_reminder_time", new TableInfo.Column("auto_reminder_time", "INTEGER", true, 0));
        _columnsUser.put("tv_recommend", new TableInfo.Column("tv_recommend", "INTEGER", true, 0));
        _columnsUser.put("vod_recommend", new TableInfo.Column("vod_recommend", "INTEGER", true, 0));
        _columnsUser.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0));
        _columnsUser.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsUser.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsUser.put("avatar_id", new TableInfo.Column("avatar_id", "INTEGER", true, 0));
        _columnsUser.put("auth_pin", new TableInfo.Column("auth_pin", "TEXT", false, 0));
        _columnsUser.put("auto_login_devices", new TableInfo.Column("auto_login_devices", "TEXT", false, 0));
        _columnsUser.put("language", new TableInfo.Column("language", "TEXT", false, 0));
        _columnsUser.put("language_internal_code", new TableInfo.Column("language_internal_code", "TEXT", false, 0));
        _columnsUser.put("login_pin", new TableInfo.Column("login_pin", "TEXT", false, 0));
        _columnsUser.put("user_status", new TableInfo.Column("user_status", "TEXT", false, 0));
        _columnsUser.put("consumer_key", new TableInfo.Column("consumer_key", "TEXT", false, 0));
        _columnsUser.put("consumer_secret", new TableInfo.Column("consumer_secret", "TEXT", false, 0));
        _columnsUser.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsUser.put("token_secret", new TableInfo.Column("token_secret", "TEXT", false, 0));
        _columnsUser.put("region_id", new TableInfo.Column("region_id", "INTEGER", true, 0));
        _columnsUser.put("next_program_info_enabled", new TableInfo.Column("next_program_info_enabled", "INTEGER", true, 0));
        _columnsUser.put("video_over_wifi_only", new TableInfo.Column("video_over_wifi_only", "INTEGER", true, 0));
        _columnsUser.put("last_logged_in", new TableInfo.Column("last_logged_in", "INTEGER", true, 0));
        _columnsUser.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsUser.put("valid_from", new TableInfo.Column("valid_from", "INTEGER", false, 0));
        // No foreign keys or indices are expected, so an index added to the table would also make
        // the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        // TableInfo.read loads the columns actually present in the open database, and equals
        // compares them with the expected description; for example, an age_rating column created
        // without NOT NULL would throw here.
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          throw new IllegalStateException("Migration didn't properly handle user(tv.fenlebex.library.db.model.UserEntity).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // Same check for the cache table: four columns, with key required and id as the primary
        // key.
        final HashMap<String, TableInfo.Column> _columnsCache = new HashMap<String, TableInfo.Column>(4);
        _columnsCache.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsCache.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsCache.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsCache.put("valid_from", new TableInfo.Column("valid_from", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCache = new TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache);
        final TableInfo _existingCache = TableInfo.read(_db, "cache");
        if (! _infoCache.equals(_existingCache)) {
          throw new IllegalStateException("Migration didn't properly handle cache(tv.fenlebex.library.db.model.CacheEntity).\n"
                  + " Expected:\n" + _infoCache + "\n"
                  + " Found:\n" + _existingCache);
        }
      }
    }, "0dad59e2e951f6e11ed9043894a29d1a", "6f02e1baab8a6465497740492904bdc3");
    // The RoomOpenHelper becomes the SQLite callback, so the factory's helper forwards create,
    // upgrade and open events to the delegate above, using the database name from the
    // configuration.
    final SupportSQLiteOpenHelper.Configuration _sqLiteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openHelper).build();
    final SupportSQLiteOpenHelper _db = configuration.sqliteOpenHelperFactory.create(_sqLiteConfig);
    return _db;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables named here have their changes reported to observers.
    return new InvalidationTracker(this, "user", "cache");
  }

  /**
   * Empties both tables in one transaction; the schema and room_master_table stay.
   */
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If either DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls both
      // deletes back, so the tables are never left half cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `cache`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so even after a failed delete the write-ahead log is checkpointed into
      // the main file; the cursor is closed at once because its rows are not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open on this connection, and it reclaims the space freed by the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserDao userDao() {
    // The volatile field lets this fast path read a fully built DAO without locking, and the check
    // repeated inside the synchronized block ensures only one UserDaoImpl is created even when
    // threads race on the first call.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDaoImpl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public CacheDao cacheDao() {
    // Same lazy, single-instance pattern as userDao, guarded by the same lock on this database.
    if (_cacheDao != null) {
      return _cacheDao;
    } else {
      synchronized(this) {
        if(_cacheDao == null) {
          _cacheDao = new CacheDaoImpl(this);
        }
        return _cacheDao;
      }
    }
  }
}
