/*
 * Maps UserEntity objects to and from the `user` table using Room's low-level statement and cursor
 * APIs. Writes go through two binding adapters and two shared statements that the constructor
 * builds once. Each write runs inside a beginTransaction / setTransactionSuccessful /
 * endTransaction bracket. Reads acquire a pooled RoomSQLiteQuery, look up every column index by
 * name, then rebuild entities field by field. They use the same DateConverter instance and the
 * same static name and JSON converters as the writes, so each column's write conversion and read
 * conversion must stay paired. Every read path closes its cursor and releases its query in
 * finally.
 */
package tv.fenlebex.library.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import tv.fenlebex.library.db.converters.DateConverter;
import tv.fenlebex.library.db.converters.StringListConverter;
import tv.fenlebex.library.db.converters.UserLevelConverter;
import tv.fenlebex.library.db.converters.UserTypeConverter;
import tv.fenlebex.library.db.entity.UserEntity;
import tv.fenlebex.library.managers.user.api.AccountStatus;
import tv.fenlebex.library.managers.user.api.Gender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Concrete UserDao whose operations run SQL bound by hand. upsert is the exception: it leaves its
 * logic to the base class and only puts a transaction around it.
 */
public class UserDaoImpl extends UserDao {
    /**
     * The Room database that every adapter, shared statement, transaction and query in this class
     * uses. It is handed in once through the constructor.
     */
    private final RoomDatabase database;

    /**
     * Runs the INSERT OR REPLACE defined in the constructor, once per entity handed to
     * insert(...). The object assigned to it is an EntityInsertionAdapter bound for UserEntity.
     */
    private final EntityInsertionAdapter insertAdapter;

    /**
     * Runs the UPDATE OR REPLACE keyed on `id`, once per entity handed to update(...). Its
     * bind(...) fills 37 positions, one more than the insert adapter.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * DELETE with a single placeholder for the id. Each acquire() must be matched by a release()
     * so the shared statement can be handed out again.
     */
    private final SharedSQLiteStatement deleteStatement;

    /**
     * UPDATE with no placeholder and no WHERE clause, so nothing is bound before it runs and it
     * touches every row of the table.
     */
    private final SharedSQLiteStatement clearLastLoggedInStatement;

    /**
     * One converter instance used by both adapters and all three readers for birth_date and
     * valid_from. A Date written through toTimestamp is read back through the same object's
     * toDate.
     */
    private final DateConverter dateConverter = new DateConverter();

    /**
     * Only creates the adapter and statement objects. The SQL text each one returns from
     * createQuery() is used when that object is first acquired, not here.
     */
    public UserDaoImpl(RoomDatabase database) {
        this.database = database;
        // Binds one UserEntity to the 36 parameters of the INSERT returned by createQuery() below.
        // Nullable fields are bound with bindNull when null; primitives and flags are always bound
        // with a value.
        this.insertAdapter = new EntityInsertionAdapter<UserEntity>(database) {
            // Room calls this once per entity before running the statement, with the same
            // statement object reused and re-bound each time. Positions follow the column list in
            // createQuery(): uid is 1, email is 6 and valid_from is 36.
            @Override
            public void bind(SupportSQLiteStatement statement, UserEntity value) {
                // Each text column follows this pattern. A null getter result becomes SQL NULL
                // through bindNull, and any other value is bound as text. bindString is never
                // handed a null.
                if (value.getUid() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getUid());
                }
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                if (value.getNickname() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getNickname());
                }
                if (value.getAvatarImageUid() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getAvatarImageUid());
                }
                if (value.getAvatarResourceLink() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getAvatarResourceLink());
                }
                if (value.getEmail() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getEmail());
                }
                // age_rating is bound straight from its getter with no null branch, like the other
                // numeric columns auto_reminder_time (14), avatar_id (20) and region_id (31).
                statement.bindLong(7, value.getAgeRating());
                // Dates pass through the shared DateConverter as a Long. A null Long takes the
                // bindNull branch, so a missing birth date leaves nothing in the column.
                final Long _tmp = dateConverter.toTimestamp(value.getBirthDate());
                if (_tmp == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp);
                }
                // gender goes out through UserLevelConverter.toName and comes back through
                // fromName. Both must agree on the stored text; a null name takes the bindNull
                // branch.
                final String _tmp_1 = UserLevelConverter.toName(value.getGender());
                if (_tmp_1 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, _tmp_1);
                }
                // A plain flag: true is stored as 1 and false as 0. The readers turn any nonzero
                // value back into true.
                statement.bindLong(10, value.isDefault() ? 1 : 0);
                final Integer _tmp_2;
                // auto_login is the only flag held as a Boolean. A null value takes the
                // bindNull branch, so null stays distinct from false. The other flags are
                // primitive and are always written as 1 or 0.
                if (value.getAutoLogin() == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = (value.getAutoLogin()) ? 1 : 0;
                }
                if (_tmp_2 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, _tmp_2);
                }
                // auto_sub, auto_audio, tv_recommend and vod_recommend use the same 1/0 mapping as
                // `default`. They sit at positions 12, 13, 15 and 16, with auto_reminder_time
                // taking 14 between them.
                statement.bindLong(12, value.isAutoSub() ? 1 : 0);
                statement.bindLong(13, value.isAutoAudio() ? 1 : 0);
                statement.bindLong(14, value.getAutoReminderTime());
                statement.bindLong(15, value.isTvRecommend() ? 1 : 0);
                statement.bindLong(16, value.isVodRecommend() ? 1 : 0);
                if (value.getPhoneNumber() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.getPhoneNumber());
                }
                if (value.getMessage() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, value.getMessage());
                }
                if (value.getAddress() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, value.getAddress());
                }
                // avatar_id is bound as a long. The readers take it back with getLong, so the full
                // long range survives the round trip.
                statement.bindLong(20, value.getAvatarId());
                if (value.getAuthPin() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getAuthPin());
                }
                // The device list is turned into one text value by StringListConverter.toJson2.
                // The readers rebuild it with parseStringList, so the two must agree on the
                // format. A null result from toJson2 stores NULL.
                final String _tmp_3;
                _tmp_3 = StringListConverter.toJson2(value.getAutoLoginDevices());
                if (_tmp_3 == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, _tmp_3);
                }
                if (value.getLanguage() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, value.getLanguage());
                }
                if (value.getLanguageInternalCode() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, value.getLanguageInternalCode());
                }
                if (value.getLoginPin() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, value.getLoginPin());
                }
                // user_status is written as the name from UserTypeConverter.toName and read with
                // fromName. A null name takes the bindNull branch.
                final String _tmp_4 = UserTypeConverter.toName(value.getUserStatus());
                if (_tmp_4 == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, _tmp_4);
                }
                if (value.getConsumerKey() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, value.getConsumerKey());
                }
                if (value.getConsumerSecret() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, value.getConsumerSecret());
                }
                if (value.getToken() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, value.getToken());
                }
                if (value.getTokenSecret() == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindString(30, value.getTokenSecret());
                }
                // region_id is written with bindLong, but the readers fetch it with getInt.
                statement.bindLong(31, value.getRegionId());
                statement.bindLong(32, value.isNextProgramInfoEnabled() ? 1 : 0);
                statement.bindLong(33, value.isVideoOverWifiOnly() ? 1 : 0);
                // last_logged_in is the column getActive() filters on (= 1) and deleteAll() resets
                // to 0 on every row. Here true writes 1, which is exactly what that filter
                // matches.
                statement.bindLong(34, value.isLastLoggedIn() ? 1 : 0);
                // id is bound as text at position 35. It is also the key that the update adapter's
                // WHERE clause compares against.
                if (value.getId() == null) {
                    statement.bindNull(35);
                } else {
                    statement.bindString(35, value.getId());
                }
                // valid_from takes the same Long path as birth_date through the shared converter.
                // On read it is not a constructor argument and is filled in afterwards through
                // setValidFrom.
                final Long _tmp_5 = dateConverter.toTimestamp(value.getValidFrom());
                if (_tmp_5 == null) {
                    statement.bindNull(36);
                } else {
                    statement.bindLong(36, _tmp_5);
                }
            }

            @Override
            public String createQuery() {
                // Positions 1 to 36 bound in bind(...) above follow this column list one for one.
                // Adding a column in the middle shifts every later position; for example, a new
                // column after `email` moves age_rating from 7 to 8. OR REPLACE means a row that
                // clashes on a unique key is removed and the new row is written in its place, so
                // no field is carried over from the old row.
                return "INSERT OR REPLACE INTO `user`(`uid`,`name`,`nickname`,`avatar_image_uid`,`avatar_resource_link`,`email`,`age_rating`,`birth_date`,`gender`,`default`,`auto_login`,`auto_sub`,`auto_audio`,`auto_reminder_time`,`tv_recommend`,`vod_recommend`,`phone_number`,`message`,`address`,`avatar_id`,`auth_pin`,`auto_login_devices`,`language`,`language_internal_code`,`login_pin`,`user_status`,`consumer_key`,`consumer_secret`,`token`,`token_secret`,`region_id`,`next_program_info_enabled`,`video_over_wifi_only`,`last_logged_in`,`id`,`valid_from`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds the same 36 SET values as the insert adapter, in the same order and with the same
        // converters, then binds id again at position 37 for the WHERE clause. A change to either
        // bind(...) must be repeated in the other and in both SQL column lists. Otherwise a value
        // lands in the wrong column without any error.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<UserEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, UserEntity value) {
                if (value.getUid() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getUid());
                }
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                if (value.getNickname() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getNickname());
                }
                if (value.getAvatarImageUid() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getAvatarImageUid());
                }
                if (value.getAvatarResourceLink() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getAvatarResourceLink());
                }
                if (value.getEmail() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getEmail());
                }
                // Positions 7 to 36 match the insert adapter one for one. For example, auto_login
                // stays at 11 and valid_from at 36, so the SET list and the INSERT column list
                // must keep the same order.
                statement.bindLong(7, value.getAgeRating());
                final Long _tmp = dateConverter.toTimestamp(value.getBirthDate());
                if (_tmp == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp);
                }
                // gender uses the same UserLevelConverter.toName as in the insert adapter. If the
                // two differ, a row written by update would read back differently from one written
                // by insert.
                final String _tmp_1 = UserLevelConverter.toName(value.getGender());
                if (_tmp_1 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, _tmp_1);
                }
                statement.bindLong(10, value.isDefault() ? 1 : 0);
                final Integer _tmp_2;
                // auto_login keeps null apart from false here as well, so an update can put a
                // row's auto_login back to NULL.
                if (value.getAutoLogin() == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = (value.getAutoLogin()) ? 1 : 0;
                }
                if (_tmp_2 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, _tmp_2);
                }
                statement.bindLong(12, value.isAutoSub() ? 1 : 0);
                statement.bindLong(13, value.isAutoAudio() ? 1 : 0);
                statement.bindLong(14, value.getAutoReminderTime());
                statement.bindLong(15, value.isTvRecommend() ? 1 : 0);
                statement.bindLong(16, value.isVodRecommend() ? 1 : 0);
                if (value.getPhoneNumber() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.getPhoneNumber());
                }
                if (value.getMessage() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, value.getMessage());
                }
                if (value.getAddress() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, value.getAddress());
                }
                statement.bindLong(20, value.getAvatarId());
                if (value.getAuthPin() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getAuthPin());
                }
                final String _tmp_3;
                // The same toJson2 call as in the insert adapter, so a device list written by
                // update parses back with parseStringList just like one written by insert.
                _tmp_3 = StringListConverter.toJson2(value.getAutoLoginDevices());
                if (_tmp_3 == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, _tmp_3);
                }
                if (value.getLanguage() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, value.getLanguage());
                }
                if (value.getLanguageInternalCode() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, value.getLanguageInternalCode());
                }
                if (value.getLoginPin() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, value.getLoginPin());
                }
                // user_status goes through UserTypeConverter.toName, matching the insert adapter
                // and the fromName used by the readers.
                final String _tmp_4 = UserTypeConverter.toName(value.getUserStatus());
                if (_tmp_4 == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, _tmp_4);
                }
                if (value.getConsumerKey() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, value.getConsumerKey());
                }
                if (value.getConsumerSecret() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, value.getConsumerSecret());
                }
                if (value.getToken() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, value.getToken());
                }
                if (value.getTokenSecret() == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindString(30, value.getTokenSecret());
                }
                statement.bindLong(31, value.getRegionId());
                statement.bindLong(32, value.isNextProgramInfoEnabled() ? 1 : 0);
                statement.bindLong(33, value.isVideoOverWifiOnly() ? 1 : 0);
                statement.bindLong(34, value.isLastLoggedIn() ? 1 : 0);
                if (value.getId() == null) {
                    statement.bindNull(35);
                } else {
                    statement.bindString(35, value.getId());
                }
                // The last SET value. Position 36 maps to `valid_from = ?` just before the WHERE
                // clause.
                final Long _tmp_5 = dateConverter.toTimestamp(value.getValidFrom());
                if (_tmp_5 == null) {
                    statement.bindNull(36);
                } else {
                    statement.bindLong(36, _tmp_5);
                }
                // Position 37 feeds `WHERE id = ?`. The SET list writes id at 35 from the same
                // getter, so this path never changes a row's id. A null id binds NULL, and `id =
                // NULL` is never true in SQL, so such an entity updates no row.
                if (value.getId() == null) {
                    statement.bindNull(37);
                } else {
                    statement.bindString(37, value.getId());
                }
            }

            // With UPDATE OR REPLACE, if the new values clash with a unique constraint held by
            // another row, SQLite deletes that other row and then applies the update. An entity
            // whose id matches no row changes nothing, and no row is inserted.
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `user` SET `uid` = ?,`name` = ?,`nickname` = ?,`avatar_image_uid` = ?,`avatar_resource_link` = ?,`email` = ?,`age_rating` = ?,`birth_date` = ?,`gender` = ?,`default` = ?,`auto_login` = ?,`auto_sub` = ?,`auto_audio` = ?,`auto_reminder_time` = ?,`tv_recommend` = ?,`vod_recommend` = ?,`phone_number` = ?,`message` = ?,`address` = ?,`avatar_id` = ?,`auth_pin` = ?,`auto_login_devices` = ?,`language` = ?,`language_internal_code` = ?,`login_pin` = ?,`user_status` = ?,`consumer_key` = ?,`consumer_secret` = ?,`token` = ?,`token_secret` = ?,`region_id` = ?,`next_program_info_enabled` = ?,`video_over_wifi_only` = ?,`last_logged_in` = ?,`id` = ?,`valid_from` = ? WHERE `id` = ?";
            }
        };
        // The single placeholder is bound by deleteById on each call. Every row whose id compares
        // equal to the bound value is removed.
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM user WHERE id = ?";
            }
        };
        // No WHERE clause, so every row is set to 0, including rows already at 0.
        this.clearLastLoggedInStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE user set last_logged_in = 0";
            }
        };
    }

    /**
     * Writes the entities in list order, one INSERT OR REPLACE each. They share one transaction,
     * so a failure on any entity undoes the earlier ones too. For example, an exception on the
     * third of five entities leaves none of the five written. An empty list commits an empty
     * transaction.
     */
    @Override
    void insert(final List<UserEntity> userEntities) {
        // The write and setTransactionSuccessful() sit inside try, so endTransaction() always runs,
        // whether the write succeeds or throws. setTransactionSuccessful() is reached only when the
        // whole list has gone through insertAdapter without an exception.
        database.beginTransaction();
        try {
            insertAdapter.insert(userEntities);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates each entity by its id. An entity with no matching row is skipped without error, and
     * the count of changed rows that handleMultiple returns is dropped. If the same id appears
     * twice in the list, both updates run in order and the later one's values remain.
     */
    @Override
    void update(final List<UserEntity> users) {
        // This uses the same bracket as insert: setTransactionSuccessful() only after updateAdapter
        // handles every entity without throwing, and endTransaction() in every case.
        database.beginTransaction();
        try {
            updateAdapter.handleMultiple(users);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds the transaction around the base-class logic. If super.upsert calls insert(...) or
     * update(...), their own beginTransaction nests inside this one. Nothing commits until this
     * outer endTransaction runs after setTransactionSuccessful.
     */
    @Override
    public void upsert(final List<UserEntity> userList) {
        database.beginTransaction();
        try {
            // super.upsert runs inside the same transaction bracket as insert and update. What it
            // does with the list is decided by UserDao.
            super.upsert(userList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the rows whose id equals the given number. An id that matches nothing deletes zero
     * rows and raises no error. The row count from executeUpdateDelete is not passed back to the
     * caller.
     */
    @Override
    public void deleteById(final long id) {
        // _stmt is taken from deleteStatement before the try and handed back through release(_stmt) in
        // finally, so it is returned even when execution throws.
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        database.beginTransaction();
        try {
            // Bound fresh on every call because the statement object is shared between calls and
            // still holds the previous call's value.
            _stmt.bindLong(1, id);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    // Removes no rows; only clears the last_logged_in flag on every user.
    @Override
    public void deleteAll() {
        // Same acquire / bracket / release shape as deleteById, but with nothing to bind because
        // the statement has no placeholder.
        final SupportSQLiteStatement _stmt = clearLastLoggedInStatement.acquire();
        database.beginTransaction();
        try {
            // One statement covers every row. Afterwards getActive() returns null until a row is
            // written again with last_logged_in true, for example through insert or update.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearLastLoggedInStatement.release(_stmt);
        }
    }

    /**
     * Looks up one user by id and returns null when no row matches. If several rows share the id,
     * only the first one the cursor yields is returned.
     */
    @Override
    public UserEntity getById(final long id) {
        // Takes a pooled query object with one argument slot. The finally block gives it back with
        // release() after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE id=?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // database.query returns an open cursor, so every later step sits inside the try. That way
        // the cursor is closed on every exit, including a throw from getColumnIndexOrThrow.
        final Cursor _cursor = database.query(_statement);
        try {
            // Every column index is resolved by name before any row is read. A column missing from
            // the table throws IllegalArgumentException even when the query matches no rows.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            final int _cursorIndexOfAvatarImageUid = _cursor.getColumnIndexOrThrow("avatar_image_uid");
            final int _cursorIndexOfAvatarResourceLink = _cursor.getColumnIndexOrThrow("avatar_resource_link");
            final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
            final int _cursorIndexOfAgeRating = _cursor.getColumnIndexOrThrow("age_rating");
            final int _cursorIndexOfBirthDate = _cursor.getColumnIndexOrThrow("birth_date");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfDefault = _cursor.getColumnIndexOrThrow("default");
            final int _cursorIndexOfIsAutoLogin = _cursor.getColumnIndexOrThrow("auto_login");
            final int _cursorIndexOfIsAutoSub = _cursor.getColumnIndexOrThrow("auto_sub");
            final int _cursorIndexOfAutoAudio = _cursor.getColumnIndexOrThrow("auto_audio");
            final int _cursorIndexOfAutoReminderTime = _cursor.getColumnIndexOrThrow("auto_reminder_time");
            final int _cursorIndexOfTvRecommend = _cursor.getColumnIndexOrThrow("tv_recommend");
            final int _cursorIndexOfVodRecommend = _cursor.getColumnIndexOrThrow("vod_recommend");
            final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
            final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
            final int _cursorIndexOfAvatarId = _cursor.getColumnIndexOrThrow("avatar_id");
            final int _cursorIndexOfAuthPin = _cursor.getColumnIndexOrThrow("auth_pin");
            final int _cursorIndexOfAutoLoginDevices = _cursor.getColumnIndexOrThrow("auto_login_devices");
            final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
            final int _cursorIndexOfLanguageInternalCode = _cursor.getColumnIndexOrThrow("language_internal_code");
            final int _cursorIndexOfLoginPin = _cursor.getColumnIndexOrThrow("login_pin");
            final int _cursorIndexOfUserType = _cursor.getColumnIndexOrThrow("user_status");
            final int _cursorIndexOfConsumerKey = _cursor.getColumnIndexOrThrow("consumer_key");
            final int _cursorIndexOfConsumerSecret = _cursor.getColumnIndexOrThrow("consumer_secret");
            final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
            final int _cursorIndexOfTokenSecret = _cursor.getColumnIndexOrThrow("token_secret");
            final int _cursorIndexOfRegionId = _cursor.getColumnIndexOrThrow("region_id");
            final int _cursorIndexOfNextProgramInfoEnabled = _cursor.getColumnIndexOrThrow("next_program_info_enabled");
            final int _cursorIndexOfIsVideoOverWifiOnly = _cursor.getColumnIndexOrThrow("video_over_wifi_only");
            final int _cursorIndexOfLastLoggedIn = _cursor.getColumnIndexOrThrow("last_logged_in");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfValidFrom = _cursor.getColumnIndexOrThrow("valid_from");
            final UserEntity _result;
            // moveToFirst() returns false on an empty result, which sends control to the null
            // branch at the end.
            if(_cursor.moveToFirst()) {
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpNickname;
                _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
                final String _tmpAvatarImageUid;
                _tmpAvatarImageUid = _cursor.getString(_cursorIndexOfAvatarImageUid);
                final String _tmpAvatarResourceLink;
                _tmpAvatarResourceLink = _cursor.getString(_cursorIndexOfAvatarResourceLink);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                final int _tmpAgeRating;
                _tmpAgeRating = _cursor.getInt(_cursorIndexOfAgeRating);
                final Long _tmpBirthDate;
                // The NULL check comes before getLong, so a NULL birth_date reaches toDate as a
                // null Long rather than as a number.
                if (_cursor.isNull(_cursorIndexOfBirthDate)) {
                    _tmpBirthDate = null;
                }
                else {
                    _tmpBirthDate = _cursor.getLong(_cursorIndexOfBirthDate);
                }
                final Date _tmpBirthDate_1;
                _tmpBirthDate_1 = dateConverter.toDate(_tmpBirthDate);
                final Gender _tmpGender;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfGender);
                // The stored text goes back through UserLevelConverter.fromName. What comes out
                // for NULL or for unrecognised text is decided by that converter.
                _tmpGender = UserLevelConverter.fromName(_tmp);
                final boolean _tmpDefault;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfDefault);
                // Any nonzero value reads as true. For example, a stored 2 becomes true and is
                // written back as 1 on the next insert or update.
                _tmpDefault = _tmp_1 != 0;
                final Boolean _tmpIsAutoLogin;
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfIsAutoLogin)) {
                    _tmp_2 = null;
                }
                else {
                    _tmp_2 = _cursor.getInt(_cursorIndexOfIsAutoLogin);
                }
                // auto_login has three states on read: NULL gives null, 0 gives false, and any
                // other integer gives true. This mirrors the three-way write in the adapters.
                _tmpIsAutoLogin = _tmp_2 == null ? null : _tmp_2 != 0;
                final boolean _tmpAutoSub;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsAutoSub);
                _tmpAutoSub = _tmp_3 != 0;
                final boolean _tmpAutoAudio;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfAutoAudio);
                _tmpAutoAudio = _tmp_4 != 0;
                final int _tmpAutoReminderTime;
                _tmpAutoReminderTime = _cursor.getInt(_cursorIndexOfAutoReminderTime);
                final boolean _tmpTvRecommend;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfTvRecommend);
                _tmpTvRecommend = _tmp_5 != 0;
                final boolean _tmpVodRecommend;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfVodRecommend);
                _tmpVodRecommend = _tmp_6 != 0;
                final String _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                final String _tmpMessage;
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                final long _tmpAvatarId;
                _tmpAvatarId = _cursor.getLong(_cursorIndexOfAvatarId);
                final String _tmpAuthPin;
                _tmpAuthPin = _cursor.getString(_cursorIndexOfAuthPin);
                final ArrayList<String> _tmpAutoLoginDevices;
                final String _tmp_7;
                _tmp_7 = _cursor.getString(_cursorIndexOfAutoLoginDevices);
                // Rebuilds the device list from the text that toJson2 wrote. The result for a NULL
                // column is decided by parseStringList.
                _tmpAutoLoginDevices = StringListConverter.parseStringList(_tmp_7);
                final String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                final String _tmpLanguageInternalCode;
                _tmpLanguageInternalCode = _cursor.getString(_cursorIndexOfLanguageInternalCode);
                final String _tmpLoginPin;
                _tmpLoginPin = _cursor.getString(_cursorIndexOfLoginPin);
                final AccountStatus _tmpUserType;
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfUserType);
                // user_status text is mapped back through UserTypeConverter.fromName, the
                // counterpart of the toName used by both adapters.
                _tmpUserType = UserTypeConverter.fromName(_tmp_8);
                final String _tmpConsumerKey;
                _tmpConsumerKey = _cursor.getString(_cursorIndexOfConsumerKey);
                final String _tmpConsumerSecret;
                _tmpConsumerSecret = _cursor.getString(_cursorIndexOfConsumerSecret);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                final String _tmpTokenSecret;
                _tmpTokenSecret = _cursor.getString(_cursorIndexOfTokenSecret);
                final int _tmpRegionId;
                _tmpRegionId = _cursor.getInt(_cursorIndexOfRegionId);
                final boolean _tmpNextProgramInfoEnabled;
                final int _tmp_9;
                _tmp_9 = _cursor.getInt(_cursorIndexOfNextProgramInfoEnabled);
                _tmpNextProgramInfoEnabled = _tmp_9 != 0;
                final boolean _tmpIsVideoOverWifiOnly;
                final int _tmp_10;
                _tmp_10 = _cursor.getInt(_cursorIndexOfIsVideoOverWifiOnly);
                _tmpIsVideoOverWifiOnly = _tmp_10 != 0;
                final boolean _tmpLastLoggedIn;
                final int _tmp_11;
                _tmp_11 = _cursor.getInt(_cursorIndexOfLastLoggedIn);
                _tmpLastLoggedIn = _tmp_11 != 0;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                // The constructor is positional, takes id first and has 35 arguments; valid_from
                // is not among them. Its order differs from the column order (id is the 35th
                // column), and neighbouring String arguments would compile if swapped, so the
                // order has to be checked by hand.
                _result = new UserEntity(_tmpId, _tmpUid, _tmpName, _tmpNickname, _tmpAvatarImageUid, _tmpAvatarResourceLink, _tmpEmail, _tmpAgeRating, _tmpBirthDate_1, _tmpGender, _tmpDefault, _tmpIsAutoLogin, _tmpAutoSub, _tmpAutoAudio, _tmpAutoReminderTime, _tmpTvRecommend, _tmpVodRecommend, _tmpPhoneNumber, _tmpMessage, _tmpAddress, _tmpAvatarId, _tmpAuthPin, _tmpAutoLoginDevices, _tmpLanguage, _tmpLanguageInternalCode, _tmpLoginPin, _tmpUserType, _tmpConsumerKey, _tmpConsumerSecret, _tmpToken, _tmpTokenSecret, _tmpRegionId, _tmpNextProgramInfoEnabled, _tmpIsVideoOverWifiOnly, _tmpLastLoggedIn);
                final Long _tmpValidFrom;
                if (_cursor.isNull(_cursorIndexOfValidFrom)) {
                    _tmpValidFrom = null;
                }
                else {
                    _tmpValidFrom = _cursor.getLong(_cursorIndexOfValidFrom);
                }
                // valid_from is applied after construction, so it is the last field set before the
                // entity is returned.
                _result.setValidFrom(dateConverter.toDate(_tmpValidFrom));
            }
            else {
                // Reached when no row has the requested id, so callers must handle a null result.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released back to the pool. This runs after
            // the return value is computed and also when an exception is thrown.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row as a new list, which is empty rather than null when the table has no rows.
     */
    @Override
    public List<UserEntity> getAll() {
        // Zero argument slots, because the query has no placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user", 0);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            final int _cursorIndexOfAvatarImageUid = _cursor.getColumnIndexOrThrow("avatar_image_uid");
            final int _cursorIndexOfAvatarResourceLink = _cursor.getColumnIndexOrThrow("avatar_resource_link");
            final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
            final int _cursorIndexOfAgeRating = _cursor.getColumnIndexOrThrow("age_rating");
            final int _cursorIndexOfBirthDate = _cursor.getColumnIndexOrThrow("birth_date");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfDefault = _cursor.getColumnIndexOrThrow("default");
            final int _cursorIndexOfIsAutoLogin = _cursor.getColumnIndexOrThrow("auto_login");
            final int _cursorIndexOfIsAutoSub = _cursor.getColumnIndexOrThrow("auto_sub");
            final int _cursorIndexOfAutoAudio = _cursor.getColumnIndexOrThrow("auto_audio");
            final int _cursorIndexOfAutoReminderTime = _cursor.getColumnIndexOrThrow("auto_reminder_time");
            final int _cursorIndexOfTvRecommend = _cursor.getColumnIndexOrThrow("tv_recommend");
            final int _cursorIndexOfVodRecommend = _cursor.getColumnIndexOrThrow("vod_recommend");
            final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
            final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
            final int _cursorIndexOfAvatarId = _cursor.getColumnIndexOrThrow("avatar_id");
            final int _cursorIndexOfAuthPin = _cursor.getColumnIndexOrThrow("auth_pin");
            final int _cursorIndexOfAutoLoginDevices = _cursor.getColumnIndexOrThrow("auto_login_devices");
            final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
            final int _cursorIndexOfLanguageInternalCode = _cursor.getColumnIndexOrThrow("language_internal_code");
            final int _cursorIndexOfLoginPin = _cursor.getColumnIndexOrThrow("login_pin");
            final int _cursorIndexOfUserType = _cursor.getColumnIndexOrThrow("user_status");
            final int _cursorIndexOfConsumerKey = _cursor.getColumnIndexOrThrow("consumer_key");
            final int _cursorIndexOfConsumerSecret = _cursor.getColumnIndexOrThrow("consumer_secret");
            final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
            final int _cursorIndexOfTokenSecret = _cursor.getColumnIndexOrThrow("token_secret");
            final int _cursorIndexOfRegionId = _cursor.getColumnIndexOrThrow("region_id");
            final int _cursorIndexOfNextProgramInfoEnabled = _cursor.getColumnIndexOrThrow("next_program_info_enabled");
            final int _cursorIndexOfIsVideoOverWifiOnly = _cursor.getColumnIndexOrThrow("video_over_wifi_only");
            final int _cursorIndexOfLastLoggedIn = _cursor.getColumnIndexOrThrow("last_logged_in");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfValidFrom = _cursor.getColumnIndexOrThrow("valid_from");
            // Sized from getCount() so the list does not have to grow; for a table of three rows
            // it starts with capacity 3.
            final List<UserEntity> _result = new ArrayList<UserEntity>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext() visits each row exactly once
            // and returns false at the end. On an empty cursor the loop body never runs.
            while(_cursor.moveToNext()) {
                final UserEntity _item;
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpNickname;
                _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
                final String _tmpAvatarImageUid;
                _tmpAvatarImageUid = _cursor.getString(_cursorIndexOfAvatarImageUid);
                final String _tmpAvatarResourceLink;
                _tmpAvatarResourceLink = _cursor.getString(_cursorIndexOfAvatarResourceLink);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                final int _tmpAgeRating;
                _tmpAgeRating = _cursor.getInt(_cursorIndexOfAgeRating);
                final Long _tmpBirthDate;
                if (_cursor.isNull(_cursorIndexOfBirthDate)) {
                    _tmpBirthDate = null;
                }
                else {
                    _tmpBirthDate = _cursor.getLong(_cursorIndexOfBirthDate);
                }
                final Date _tmpBirthDate_1;
                _tmpBirthDate_1 = dateConverter.toDate(_tmpBirthDate);
                final Gender _tmpGender;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfGender);
                _tmpGender = UserLevelConverter.fromName(_tmp);
                final boolean _tmpDefault;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfDefault);
                _tmpDefault = _tmp_1 != 0;
                final Boolean _tmpIsAutoLogin;
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfIsAutoLogin)) {
                    _tmp_2 = null;
                }
                else {
                    _tmp_2 = _cursor.getInt(_cursorIndexOfIsAutoLogin);
                }
                // The same three-state auto_login mapping as in getById, applied to each row.
                _tmpIsAutoLogin = _tmp_2 == null ? null : _tmp_2 != 0;
                final boolean _tmpAutoSub;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsAutoSub);
                _tmpAutoSub = _tmp_3 != 0;
                final boolean _tmpAutoAudio;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfAutoAudio);
                _tmpAutoAudio = _tmp_4 != 0;
                final int _tmpAutoReminderTime;
                _tmpAutoReminderTime = _cursor.getInt(_cursorIndexOfAutoReminderTime);
                final boolean _tmpTvRecommend;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfTvRecommend);
                _tmpTvRecommend = _tmp_5 != 0;
                final boolean _tmpVodRecommend;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfVodRecommend);
                _tmpVodRecommend = _tmp_6 != 0;
                final String _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                final String _tmpMessage;
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                final long _tmpAvatarId;
                _tmpAvatarId = _cursor.getLong(_cursorIndexOfAvatarId);
                final String _tmpAuthPin;
                _tmpAuthPin = _cursor.getString(_cursorIndexOfAuthPin);
                final ArrayList<String> _tmpAutoLoginDevices;
                final String _tmp_7;
                _tmp_7 = _cursor.getString(_cursorIndexOfAutoLoginDevices);
                _tmpAutoLoginDevices = StringListConverter.parseStringList(_tmp_7);
                final String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                final String _tmpLanguageInternalCode;
                _tmpLanguageInternalCode = _cursor.getString(_cursorIndexOfLanguageInternalCode);
                final String _tmpLoginPin;
                _tmpLoginPin = _cursor.getString(_cursorIndexOfLoginPin);
                final AccountStatus _tmpUserType;
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfUserType);
                _tmpUserType = UserTypeConverter.fromName(_tmp_8);
                final String _tmpConsumerKey;
                _tmpConsumerKey = _cursor.getString(_cursorIndexOfConsumerKey);
                final String _tmpConsumerSecret;
                _tmpConsumerSecret = _cursor.getString(_cursorIndexOfConsumerSecret);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                final String _tmpTokenSecret;
                _tmpTokenSecret = _cursor.getString(_cursorIndexOfTokenSecret);
                final int _tmpRegionId;
                _tmpRegionId = _cursor.getInt(_cursorIndexOfRegionId);
                final boolean _tmpNextProgramInfoEnabled;
                final int _tmp_9;
                _tmp_9 = _cursor.getInt(_cursorIndexOfNextProgramInfoEnabled);
                _tmpNextProgramInfoEnabled = _tmp_9 != 0;
                final boolean _tmpIsVideoOverWifiOnly;
                final int _tmp_10;
                _tmp_10 = _cursor.getInt(_cursorIndexOfIsVideoOverWifiOnly);
                _tmpIsVideoOverWifiOnly = _tmp_10 != 0;
                final boolean _tmpLastLoggedIn;
                final int _tmp_11;
                _tmp_11 = _cursor.getInt(_cursorIndexOfLastLoggedIn);
                _tmpLastLoggedIn = _tmp_11 != 0;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                // The positional constructor in the same order as getById, with id first and
                // valid_from left out.
                _item = new UserEntity(_tmpId, _tmpUid, _tmpName, _tmpNickname, _tmpAvatarImageUid, _tmpAvatarResourceLink, _tmpEmail, _tmpAgeRating, _tmpBirthDate_1, _tmpGender, _tmpDefault, _tmpIsAutoLogin, _tmpAutoSub, _tmpAutoAudio, _tmpAutoReminderTime, _tmpTvRecommend, _tmpVodRecommend, _tmpPhoneNumber, _tmpMessage, _tmpAddress, _tmpAvatarId, _tmpAuthPin, _tmpAutoLoginDevices, _tmpLanguage, _tmpLanguageInternalCode, _tmpLoginPin, _tmpUserType, _tmpConsumerKey, _tmpConsumerSecret, _tmpToken, _tmpTokenSecret, _tmpRegionId, _tmpNextProgramInfoEnabled, _tmpIsVideoOverWifiOnly, _tmpLastLoggedIn);
                final Long _tmpValidFrom;
                if (_cursor.isNull(_cursorIndexOfValidFrom)) {
                    _tmpValidFrom = null;
                }
                else {
                    _tmpValidFrom = _cursor.getLong(_cursorIndexOfValidFrom);
                }
                // valid_from is set before the item is added, so each list entry is complete when
                // it goes into the result.
                _item.setValidFrom(dateConverter.toDate(_tmpValidFrom));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even if building a row throws partway
            // through the loop. In that case the partial list is never returned.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first row whose last_logged_in is 1, or null when there is none. Nothing here
     * limits the flag to one row. With two such rows, the one the cursor yields first is returned,
     * and without ORDER BY that order is not fixed.
     */
    @Override
    public UserEntity getActive() {
        // The filter matches only the exact value 1, which both adapters write for true. A row
        // holding another nonzero value would read as true in the other readers but would not be
        // found here.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE last_logged_in = 1", 0);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            final int _cursorIndexOfAvatarImageUid = _cursor.getColumnIndexOrThrow("avatar_image_uid");
            final int _cursorIndexOfAvatarResourceLink = _cursor.getColumnIndexOrThrow("avatar_resource_link");
            final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
            final int _cursorIndexOfAgeRating = _cursor.getColumnIndexOrThrow("age_rating");
            final int _cursorIndexOfBirthDate = _cursor.getColumnIndexOrThrow("birth_date");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfDefault = _cursor.getColumnIndexOrThrow("default");
            final int _cursorIndexOfIsAutoLogin = _cursor.getColumnIndexOrThrow("auto_login");
            final int _cursorIndexOfIsAutoSub = _cursor.getColumnIndexOrThrow("auto_sub");
            final int _cursorIndexOfAutoAudio = _cursor.getColumnIndexOrThrow("auto_audio");
            final int _cursorIndexOfAutoReminderTime = _cursor.getColumnIndexOrThrow("auto_reminder_time");
            final int _cursorIndexOfTvRecommend = _cursor.getColumnIndexOrThrow("tv_recommend");
            final int _cursorIndexOfVodRecommend = _cursor.getColumnIndexOrThrow("vod_recommend");
            final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
            final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
            final int _cursorIndexOfAvatarId = _cursor.getColumnIndexOrThrow("avatar_id");
            final int _cursorIndexOfAuthPin = _cursor.getColumnIndexOrThrow("auth_pin");
            final int _cursorIndexOfAutoLoginDevices = _cursor.getColumnIndexOrThrow("auto_login_devices");
            final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
            final int _cursorIndexOfLanguageInternalCode = _cursor.getColumnIndexOrThrow("language_internal_code");
            final int _cursorIndexOfLoginPin = _cursor.getColumnIndexOrThrow("login_pin");
            final int _cursorIndexOfUserType = _cursor.getColumnIndexOrThrow("user_status");
            final int _cursorIndexOfConsumerKey = _cursor.getColumnIndexOrThrow("consumer_key");
            final int _cursorIndexOfConsumerSecret = _cursor.getColumnIndexOrThrow("consumer_secret");
            final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
            final int _cursorIndexOfTokenSecret = _cursor.getColumnIndexOrThrow("token_secret");
            final int _cursorIndexOfRegionId = _cursor.getColumnIndexOrThrow("region_id");
            final int _cursorIndexOfNextProgramInfoEnabled = _cursor.getColumnIndexOrThrow("next_program_info_enabled");
            final int _cursorIndexOfIsVideoOverWifiOnly = _cursor.getColumnIndexOrThrow("video_over_wifi_only");
            final int _cursorIndexOfLastLoggedIn = _cursor.getColumnIndexOrThrow("last_logged_in");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfValidFrom = _cursor.getColumnIndexOrThrow("valid_from");
            final UserEntity _result;
            // An empty result, for example right after deleteAll(), sends control to the null
            // branch below.
            if(_cursor.moveToFirst()) {
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpNickname;
                _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
                final String _tmpAvatarImageUid;
                _tmpAvatarImageUid = _cursor.getString(_cursorIndexOfAvatarImageUid);
                final String _tmpAvatarResourceLink;
                _tmpAvatarResourceLink = _cursor.getString(_cursorIndexOfAvatarResourceLink);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                final int _tmpAgeRating;
                _tmpAgeRating = _cursor.getInt(_cursorIndexOfAgeRating);
                final Long _tmpBirthDate;
                if (_cursor.isNull(_cursorIndexOfBirthDate)) {
                    _tmpBirthDate = null;
                }
                else {
                    _tmpBirthDate = _cursor.getLong(_cursorIndexOfBirthDate);
                }
                final Date _tmpBirthDate_1;
                _tmpBirthDate_1 = dateConverter.toDate(_tmpBirthDate);
                final Gender _tmpGender;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfGender);
                _tmpGender = UserLevelConverter.fromName(_tmp);
                final boolean _tmpDefault;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfDefault);
                _tmpDefault = _tmp_1 != 0;
                final Boolean _tmpIsAutoLogin;
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfIsAutoLogin)) {
                    _tmp_2 = null;
                }
                else {
                    _tmp_2 = _cursor.getInt(_cursorIndexOfIsAutoLogin);
                }
                // Same three-state auto_login mapping as the other readers.
                _tmpIsAutoLogin = _tmp_2 == null ? null : _tmp_2 != 0;
                final boolean _tmpAutoSub;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsAutoSub);
                _tmpAutoSub = _tmp_3 != 0;
                final boolean _tmpAutoAudio;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfAutoAudio);
                _tmpAutoAudio = _tmp_4 != 0;
                final int _tmpAutoReminderTime;
                _tmpAutoReminderTime = _cursor.getInt(_cursorIndexOfAutoReminderTime);
                final boolean _tmpTvRecommend;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfTvRecommend);
                _tmpTvRecommend = _tmp_5 != 0;
                final boolean _tmpVodRecommend;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfVodRecommend);
                _tmpVodRecommend = _tmp_6 != 0;
                final String _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                final String _tmpMessage;
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                final long _tmpAvatarId;
                _tmpAvatarId = _cursor.getLong(_cursorIndexOfAvatarId);
                final String _tmpAuthPin;
                _tmpAuthPin = _cursor.getString(_cursorIndexOfAuthPin);
                final ArrayList<String> _tmpAutoLoginDevices;
                final String _tmp_7;
                _tmp_7 = _cursor.getString(_cursorIndexOfAutoLoginDevices);
                _tmpAutoLoginDevices = StringListConverter.parseStringList(_tmp_7);
                final String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                final String _tmpLanguageInternalCode;
                _tmpLanguageInternalCode = _cursor.getString(_cursorIndexOfLanguageInternalCode);
                final String _tmpLoginPin;
                _tmpLoginPin = _cursor.getString(_cursorIndexOfLoginPin);
                final AccountStatus _tmpUserType;
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfUserType);
                _tmpUserType = UserTypeConverter.fromName(_tmp_8);
                final String _tmpConsumerKey;
                _tmpConsumerKey = _cursor.getString(_cursorIndexOfConsumerKey);
                final String _tmpConsumerSecret;
                _tmpConsumerSecret = _cursor.getString(_cursorIndexOfConsumerSecret);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                final String _tmpTokenSecret;
                _tmpTokenSecret = _cursor.getString(_cursorIndexOfTokenSecret);
                final int _tmpRegionId;
                _tmpRegionId = _cursor.getInt(_cursorIndexOfRegionId);
                final boolean _tmpNextProgramInfoEnabled;
                final int _tmp_9;
                _tmp_9 = _cursor.getInt(_cursorIndexOfNextProgramInfoEnabled);
                _tmpNextProgramInfoEnabled = _tmp_9 != 0;
                final boolean _tmpIsVideoOverWifiOnly;
                final int _tmp_10;
                _tmp_10 = _cursor.getInt(_cursorIndexOfIsVideoOverWifiOnly);
                _tmpIsVideoOverWifiOnly = _tmp_10 != 0;
                final boolean _tmpLastLoggedIn;
                final int _tmp_11;
                _tmp_11 = _cursor.getInt(_cursorIndexOfLastLoggedIn);
                _tmpLastLoggedIn = _tmp_11 != 0;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                // Same positional constructor and argument order as getById and getAll. A change
                // to one reader must be made in all three.
                _result = new UserEntity(_tmpId, _tmpUid, _tmpName, _tmpNickname, _tmpAvatarImageUid, _tmpAvatarResourceLink, _tmpEmail, _tmpAgeRating, _tmpBirthDate_1, _tmpGender, _tmpDefault, _tmpIsAutoLogin, _tmpAutoSub, _tmpAutoAudio, _tmpAutoReminderTime, _tmpTvRecommend, _tmpVodRecommend, _tmpPhoneNumber, _tmpMessage, _tmpAddress, _tmpAvatarId, _tmpAuthPin, _tmpAutoLoginDevices, _tmpLanguage, _tmpLanguageInternalCode, _tmpLoginPin, _tmpUserType, _tmpConsumerKey, _tmpConsumerSecret, _tmpToken, _tmpTokenSecret, _tmpRegionId, _tmpNextProgramInfoEnabled, _tmpIsVideoOverWifiOnly, _tmpLastLoggedIn);
                final Long _tmpValidFrom;
                if (_cursor.isNull(_cursorIndexOfValidFrom)) {
                    _tmpValidFrom = null;
                }
                else {
                    _tmpValidFrom = _cursor.getLong(_cursorIndexOfValidFrom);
                }
                // valid_from is set after construction here as well, using the shared
                // DateConverter.
                _result.setValidFrom(dateConverter.toDate(_tmpValidFrom));
            }
            else {
                // No row carries the flag, so the caller sees null.
                _result = null;
            }
            return _result;
        } finally {
            // Same close-then-release order as the other readers, run on every exit from the try.
            _cursor.close();
            _statement.release();
        }
    }
}
