package tv.fenlebex.library.db.entity;

import java.util.ArrayList;
import java.util.Date;

import tv.fenlebex.library.managers.user.api.AccountStatus;
import tv.fenlebex.library.managers.user.api.Gender;

/**
 * Fields are assigned as passed, with no validation or checks between related fields such as age
 * and birthDate.
 */
public class UserEntity extends BaseEntity {

    private String name;

    private String email;

    private String photo;

    private String city;

    private String country;

    private String zipCode;

    private int age;

    private Date birthDate;

    private Gender tier;

    private boolean active;

    /**
     * Boxed, unlike the other flags, so it may hold null in addition to true and false.
     */
    private Boolean subscribed;

    private boolean verified;

    private boolean newsletter;

    private int level;

    private boolean premium;

    private boolean banned;

    private String language;

    private String timezone;

    private String locale;

    private long lastSeen;

    private String token;

    /**
     * The list passed to the constructor is stored by reference, and getTags returns that same
     * list, so changes through either side are shared.
     */
    private ArrayList<String> tags;

    private String nickname;

    private String bio;

    private String website;

    private AccountStatus profile;

    private String firstName;

    private String lastName;

    private String middleName;

    private String title;

    private int rank;

    private boolean isPublic;

    private boolean deleted;

    private boolean locked;

    public UserEntity(String id, String name, String email, String photo, String city, String country, String zipCode,
                      int age, Date birthDate, Gender tier, boolean active, Boolean subscribed,
                      boolean verified, boolean newsletter, int level, boolean premium, boolean banned, String language,
                      String timezone, String locale, long lastSeen, String token, ArrayList tags, String nickname,
                      String bio, String website, AccountStatus profile, String firstName, String lastName, String middleName,
                      String title, int rank, boolean isPublic, boolean deleted, boolean locked) {
        // validFrom comes from this call at construction time, not from a constructor argument.
        super(id, org.joda.time.b_2.a().i());
        this.name = name;
        this.email = email;
        this.photo = photo;
        this.city = city;
        this.country = country;
        this.zipCode = zipCode;
        this.age = age;
        this.birthDate = birthDate;
        this.tier = tier;
        this.active = active;
        this.subscribed = subscribed;
        this.verified = verified;
        this.newsletter = newsletter;
        this.level = level;
        this.premium = premium;
        this.banned = banned;
        this.language = language;
        this.timezone = timezone;
        this.locale = locale;
        this.lastSeen = lastSeen;
        this.token = token;
        this.tags = tags;
        this.nickname = nickname;
        this.bio = bio;
        this.website = website;
        this.profile = profile;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.title = title;
        this.rank = rank;
        this.isPublic = isPublic;
        this.deleted = deleted;
        this.locked = locked;
    }


    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhoto() { return this.photo; }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public int getAge() {
        return age;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public Gender getTier() {
        return tier;
    }

    public boolean isActive() {
        return active;
    }

    public Boolean getSubscribed() {
        return subscribed;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public int getLevel() {
        return level;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isBanned() {
        return banned;
    }

    public String getLanguage() {
        return language;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLocale() {
        return locale;
    }

    public String getToken() {
        return token;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public String getNickname() {
        return nickname;
    }

    public String getBio() {
        return bio;
    }

    public String getWebsite() {
        return website;
    }

    public AccountStatus getProfile() {
        return profile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getTitle() {
        return title;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public int getRank() {
        return rank;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLocked() {
        return locked;
    }
}
