/*
 * Process-wide entry point that lazily opens one Room database and routes user and cache calls to
 * its DAOs, converting User models to and from UserEntity rows through UserEntityMapper. putCache
 * looks the key up first, so an existing key keeps its row id and validFrom and only its value
 * changes.
 */
package tv.fenlebex.library.db.repository;

import android.arch.persistence.room.Room;

import java.util.Collections;
import java.util.List;

import tv.fenlebex.library.db.AppDatabase;
import tv.fenlebex.library.db.entity.CacheEntry;
import tv.fenlebex.library.db.entity.UserEntity;
import tv.fenlebex.library.db.migration2.UserEntityMapper;
import tv.fenlebex.library.db.migration.AddLastLoggedInMigration;
import tv.fenlebex.library.db.migration.CreateCacheTableMigration;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.user.api.model.User;

public class DataRepository {

    private static DataRepository instance;
    private AppDatabase database;

    /**
     * Synchronized so that concurrent first calls build only one database; InitializationManager's
     * context must be ready by the first call, and the registered migrations take version 2 to 3
     * and 3 to 4.
     */
    private synchronized AppDatabase getDatabase() {
        if(database == null){
            database = Room.databaseBuilder(InitializationManager.getInstance().getContext(), AppDatabase.class, "bee-database.db")
                    .addMigrations(new AddLastLoggedInMigration(2,3), new CreateCacheTableMigration(3,4))
                    .build();
        }
        return database;
    }

    public static synchronized DataRepository getInstance() {
        if (instance == null) {
            instance = new DataRepository();
        }
        return instance;
    }

    public void saveUser(User user) {
        saveUsers(Collections.singletonList(user));
    }

    public void saveUsers(List<User> users) {
        getDatabase().userDao().upsert(UserEntityMapper.toEntities(users));
    }

    public User getUser(long id) {
        return UserEntityMapper.toUser(getDatabase().userDao().getById(id));
    }

    public List<User> getAllUsers() {
        List<UserEntity> entities = getDatabase().userDao().getAll();
        return entities == null ? null : UserEntityMapper.toUsers(entities);
    }

    public void deleteUser(long id){
        getDatabase().userDao().deleteById(id);
    }

    // Clears all stored users before saving the given one
    public void setActiveUser(User user) {
        getDatabase().userDao().deleteAll();
        // This changes the caller's User object before it is mapped and saved.
        user.setPinVerified(true);
        saveUser(user);
    }

    public User getActiveUser() {
        return UserEntityMapper.toUser(getDatabase().userDao().getActive());
    }

    public void putCache(String key, String value){
        CacheEntry entry = getDatabase().cacheDao().findByKey(key);
        // Example: putCache("lang", "en") and then putCache("lang", "de") leave one row, which
        // keeps the id and validFrom from the first call and holds the value "de".
        if(entry != null){
            entry.setValue(value);
            getDatabase().cacheDao().upsert(entry);
        }else{
            // New entries get a generated id
            String id = org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(10);
            // The new entry's validFrom is the current time, set by the CacheEntry constructor.
            CacheEntry newEntry = new CacheEntry(id, key, value);
            getDatabase().cacheDao().upsert(newEntry);
        }
    }

    public String getCache(String key){
        CacheEntry entry = getDatabase().cacheDao().findByKey(key);
        // Returns null both when no row has the key and when the stored value is null.
        return entry != null ? entry.getValue() : null;
    }
}
