/*
 * Converts between the User model and the UserEntity database row, singly and in lists. toEntity
 * passes User values positionally to the UserEntity constructor, flattening the LocaleInfo token
 * to its ISO code and the OAuthCredentials consumer to four string columns. toUser reads them back
 * through the entity getters and rebuilds those two objects only when their leading column is
 * non-null. The profile id is stored as its decimal string and parsed back with Long.valueOf. The
 * list methods return null for a null list and otherwise map element by element, keeping order.
 */
package tv.fenlebex.library.db.migration2;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.db.entity.UserEntity;
import tv.fenlebex.library.managers.localization.model.LocaleInfo;
import tv.fenlebex.library.managers.rest.api.oauth.OAuthCredentials;
import tv.fenlebex.library.managers.user.api.model.User;

public class UserEntityMapper {

    /**
     * The user must be non-null because it is dereferenced directly. Arguments are matched by
     * position, so their order must follow the UserEntity constructor's parameter order; moving
     * one getter shifts which column receives every later value. A null token or consumer stores
     * null in the columns derived from it.
     */
    public static UserEntity toEntity(User user) {

        return new UserEntity(
                String.valueOf(user.getProfileId()),
                user.getUserId(),
                user.getName(),
                user.getNickname(),
                user.getAvatarImageUid(),
                user.getAvatarResourceLink(),
                user.getEmail(),

                user.getAgeRating(),
                user.getBirthDate(),
                user.getGender(),
                user.isDefault(),
                user.isAutoLogin(),
                user.isAutoSub(),
                user.isAutoAudio(),
                user.getAutoReminderTime(),
                user.isTvRecommend(),
                user.isVodRecommend(),
                user.getPhoneNumber(),
                user.getPMessage(),
                user.getAddress(),
                user.getAvatarId(),
                user.getAuthPin(),
                user.getAutoLoginDevices(),
                user.getLanguage(),
                user.getToken() != null ? user.getToken().getIsoCode() : null,
                user.getLoginPin(),
                user.getStatus(),
                user.getConsumer() != null ? user.getConsumer().getConsumerKey() : null,
                user.getConsumer() != null ? user.getConsumer().getConsumerSecret() : null,
                user.getConsumer() != null ? user.getConsumer().getToken() : null,
                user.getConsumer() != null ? user.getConsumer().getTokenSecret() : null,
                user.getRegionId(),
                user.isActive(),
                user.isPending(),
                user.isPinVerifiedFlag());
    }

    /**
     * A null list gives null, but a null element inside the list makes toEntity throw a
     * NullPointerException.
     */
    public static List<UserEntity> toEntities(List<User> users)
    {
        if(users == null) {
            return null;
        }

        List<UserEntity> items = new ArrayList<>();

        for(User u: users) {
            items.add(toEntity(u));
        }

        return items;
    }

    /**
     * A null entity maps to null, which toUsers keeps as a null element.
     */
    public static User toUser(UserEntity entity) {

        if (entity == null) return null;

        User user = new User();
        // Long.valueOf throws NumberFormatException when the id is not a decimal long; an id
        // written by toEntity, such as "42", parses back to 42L.
        user.setProfileId(Long.valueOf(entity.getId()));
        user.setUserId(entity.getUid());
        user.setName(entity.getName());
        // Each setter takes the entity getter paired with it here, and the names on the two sides
        // differ, so a change must follow these pairings rather than the names.
        user.setNickname(entity.getPhoto());
        user.setAvatarImageUid(entity.getCity());
        user.setAvatarResourceLink(entity.getCountry());
        user.setEmail(entity.getZipCode());
        user.setAgeRating(entity.getAge());
        user.setBirthDate(entity.getBirthDate());
        user.setGender(entity.getTier());
        user.setDefault(entity.isActive());
        user.setAutoLogin(entity.getSubscribed());
        user.setAutoSub(entity.isVerified());
        user.setAutoAudio(entity.isNewsletter());
        user.setAutoReminderTime(entity.getLevel());
        user.setTvRecommend(entity.isPremium());
        user.setVodRecommend(entity.isBanned());
        user.setPhoneNumber(entity.getPhoneNumber());
        user.setPMessage(entity.getTimezone());
        user.setAddress(entity.getLocale());
        user.setAvatarId(entity.getLastSeen());
        user.setAuthPin(entity.getAuthPin());
        user.setAutoLoginDevices(entity.getTags());
        user.setLanguage(entity.getLanguage());
        user.setPinVerified(entity.isLocked());
        // The token is rebuilt only when the bio column is non-null; otherwise the new User keeps
        // its default token.
        if (entity.getBio() != null) {
            user.setToken(new LocaleInfo(entity.getBio()));
        }
        user.setLoginPin(entity.getWebsite());
        user.setStatus(entity.getProfile());
        user.setRegionId(entity.getRank());
        // A consumer is rebuilt only when the first name column is non-null; the other three
        // columns are then passed as they are, even if null.
        if(entity.getFirstName() != null) {
            OAuthCredentials consumer = new OAuthCredentials(entity.getFirstName(), entity.getLastName());
            consumer.setToken(entity.getMiddleName(), entity.getTitle());

            user.setConsumer(consumer);
        }
        user.setActive(entity.isPublic());
        user.setPending(entity.isDeleted());

        return user;
    }

    /**
     * Null yields null; a null entry in the list becomes a null User at the same index.
     */
    public static List<User> toUsers(List<UserEntity> userEntities) {
        if(userEntities == null) return null;

        List<User> users = new ArrayList<>();

        for(UserEntity entity: userEntities) {
            users.add(toUser(entity));
        }

        return users;
    }

}
