/*
 * Implements CacheDao against the cache table. Two Room adapters bind a CacheEntry's key, value,
 * id and validFrom timestamp into prepared INSERT OR REPLACE and UPDATE OR REPLACE statements, and
 * findByKey maps the first matching row back into a CacheEntry. insert and update each run in
 * their own transaction, and upsert wraps both in an outer one so they commit together. Dates pass
 * through DateConverter in both directions as Long values in valid_from.
 */
package tv.fenlebex.library.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import tv.fenlebex.library.db.entity.CacheEntry;
import tv.fenlebex.library.db.converters.DateConverter;

public class CacheDaoImpl extends CacheDao {
  private final RoomDatabase __db;

  /**
   * One converter serves both adapters and findByKey, turning validFrom into the Long bound to
   * valid_from and back again.
   */
  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter __insertionAdapterOfCacheEntry;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCacheEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCacheEntry;

  public CacheDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Bind positions 1 to 4 follow the column list key, value, id, valid_from; id is the table's
    // primary key in CreateCacheTableMigration, so an entry whose id already exists replaces that
    // row.
    this.__insertionAdapterOfCacheEntry = new EntityInsertionAdapter<CacheEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `cache`(`key`,`value`,`id`,`valid_from`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntry value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        final Long _tmp;
        _tmp = __dateConverter.toTimestamp(value.getValidFrom());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    // Binds the same four values, then binds id again at position 5 for the WHERE clause, so the
    // row is matched by id; a null id compares as NULL and updates nothing.
    this.__updateAdapterOfCacheEntry = new EntityDeletionOrUpdateAdapter<CacheEntry>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `cache` SET `key` = ?,`value` = ?,`id` = ?,`valid_from` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntry value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        final Long _tmp;
        _tmp = __dateConverter.toTimestamp(value.getValidFrom());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteCacheEntry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM cache WHERE `key` = ?";
        return _query;
      }
    };
  }

  @Override
  void insert(CacheEntry entry) {
    // When called from upsert this nests inside the outer transaction, so nothing commits until
    // the outermost one ends successfully.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCacheEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void update(CacheEntry entry) {
    __db.beginTransaction();
    try {
      __updateAdapterOfCacheEntry.handle(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(CacheEntry entry) {
    // If the insert or the update throws, setTransactionSuccessful is skipped and both statements
    // roll back together.
    __db.beginTransaction();
    try {
      super.upsert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CacheEntry findByKey(String key) {
    final String _sql = "SELECT * FROM cache WHERE `key`=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key is bound as NULL, and `key` = NULL is never true in SQL, so the lookup then
    // returns null.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfValidFrom = _cursor.getColumnIndexOrThrow("valid_from");
      final CacheEntry _result;
      // Only the first row is read; key is not unique in the cache table, so when several rows
      // share a key the result is whichever row SQLite returns first.
      if(_cursor.moveToFirst()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        // The constructor stamps validFrom with the current time; the lines below overwrite it
        // with the stored value, which may be null.
        _result = new CacheEntry(_tmpId,_tmpKey,_tmpValue);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfValidFrom);
        }
        _result.setValidFrom(__dateConverter.toDate(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
