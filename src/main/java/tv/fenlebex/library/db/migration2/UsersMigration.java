/*
 * Copies users saved as a JSON list in shared preferences into DataRepository, one saveUser call
 * per user. migrateUsers does this only when the "bee-database.db" file is absent from the app's
 * database directory; when the file exists it only logs that migration started.
 */
package tv.fenlebex.library.db.migration2;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.PreferenceKey;
import tv.fenlebex.library.db.repository.DataRepository;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.user.api.model.User;

public class UsersMigration {

    private static final String TAG = "a";


    public static boolean databaseExists(Context context) {
        // getDatabasePath resolves the name inside the app's private database directory without
        // creating the file, so exists() is false until the database has been created.
        File databaseFile = context.getDatabasePath("bee-database.db");

        return databaseFile.exists();
    }

    public static void migrateUsers(Context context) {

        Logger.debug(TAG, "Starting users migration...");

        if(!databaseExists(context)) {

            Logger.debug(TAG, "Database doesn't exist");

            // When the preference holds no value, nothing is migrated and the method returns.
            String userList = SharedPreferenceStore.create().getString(PreferenceKey.USERS.toString(), context);

            if(userList != null) {

                Logger.debug(TAG, "User list is present in shared preferences");

                Gson gson = new Gson();
                Type CollectionType = new TypeToken<ArrayList<User>>() {}.getType();

                // Gson throws JsonSyntaxException on malformed JSON, which propagates out of
                // migrateUsers before any user is saved.
                List<User> users = gson.fromJson(userList, CollectionType);

                if(users != null) {
                    Logger.info(TAG, "Migrating users from shared preferences, size: " + users.size());

                    // Users are saved one at a time, so an exception from saveUser leaves earlier
                    // users saved and later ones not.
                    for (User u: users) {
                        DataRepository.getInstance().saveUser(u);

                    }
                }

            }
        }
    }
}
