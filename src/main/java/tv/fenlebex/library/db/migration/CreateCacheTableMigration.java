/*
 * Schema step that creates the cache table with id as primary key, non-null key and id, a nullable
 * value and an integer valid_from; key is not unique, so several rows may share one and findByKey
 * reads only the first.
 */
package tv.fenlebex.library.db.migration;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;

public class CreateCacheTableMigration extends Migration {

    public CreateCacheTableMigration(int startVersion, int endVersion){
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE cache (`key` TEXT NOT NULL, value TEXT, `id` TEXT NOT NULL, `valid_from` INTEGER, PRIMARY KEY(`id`))");
    }
}
