/*
 * Declares the Room database that exposes one DAO for users and one for cached entries.
 */
package tv.fenlebex.library.db;

import android.arch.persistence.room.RoomDatabase;

import tv.fenlebex.library.db.dao.CacheDao;
import tv.fenlebex.library.db.dao.UserDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract UserDao userDao();
    public abstract CacheDao cacheDao();
}
