/*
 * Declares the cache table's access methods; upsert runs insert and then update with the same
 * entry, so each subclass must supply both.
 */
package tv.fenlebex.library.db.dao;

import tv.fenlebex.library.db.entity.CacheEntry;

public abstract class CacheDao {

    abstract void insert(CacheEntry entry);

    abstract void update(CacheEntry entry);

    // Insert-or-replace followed by update-or-replace
    public void upsert(CacheEntry entry){
        insert(entry);
        update(entry);
    }

    public abstract CacheEntry findByKey(String key);
}
