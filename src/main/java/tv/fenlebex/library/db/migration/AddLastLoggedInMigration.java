/*
 * Schema step between the versions given to the constructor: it adds last_logged_in to the user
 * table as a non-null integer, and SQLite fills rows that already exist with the default 0.
 */
package tv.fenlebex.library.db.migration;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;

public class AddLastLoggedInMigration extends Migration {

    public AddLastLoggedInMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE user ADD COLUMN last_logged_in INTEGER DEFAULT 0 NOT NULL");
    }
}
