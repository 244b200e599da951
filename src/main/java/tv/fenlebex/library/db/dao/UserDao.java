/*
 * Declares user-table operations used by DataRepository; upsert hands the same list first to
 * insert and then to update, so an implementation receives each batch twice, in that order.
 */
package tv.fenlebex.library.db.dao;

import java.util.List;

import tv.fenlebex.library.db.entity.UserEntity;

public abstract class UserDao {

    abstract void insert(List<UserEntity> usersList);

    abstract void update(List<UserEntity> usersList);

    // Insert-or-replace followed by update-or-replace
    public void upsert(List<UserEntity> userList){
        insert(userList);
        update(userList);
    }

    public abstract List<UserEntity> getAll();

    public abstract UserEntity getById(long id);

    public abstract void deleteById(long id);

    public abstract void deleteAll();

    public abstract UserEntity getActive();

}
