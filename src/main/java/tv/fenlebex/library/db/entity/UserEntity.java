/*
 * Plain data holder for one stored user, filled by a single call to its 35-argument constructor.
 * Apart from the inherited setValidFrom it has no setters, so its fields change only through a new
 * instance or through the shared autoLoginDevices list. Most fields can be read through two
 * getters, one named after the field and a second under another name, and both return the same
 * stored value.
 */
package tv.fenlebex.library.db.entity;

import java.util.ArrayList;
import java.util.Date;

import tv.fenlebex.library.managers.user.api.AccountStatus;
import tv.fenlebex.library.managers.user.api.Gender;

/**
 * One row of the `user` table; the fields follow its columns, and the constructor takes id first,
 * then the other columns in table order. Fields are assigned as passed, with no validation or
 * checks between related fields such as ageRating and birthDate. The getters with older names
 * (getPhoto, getCity, getTier, ...) read the field at the same constructor position.
 */
public class UserEntity extends BaseEntity {

    private String uid;

    private String name;

    private String nickname;

    private String avatarImageUid;

    private String avatarResourceLink;

    private String email;

    private int ageRating;

    /**
     * The Date passed in is kept and returned as the same object, and Date is mutable, so a caller
     * changing it changes this entity.
     */
    private Date birthDate;

    private Gender gender;

    private boolean isDefault;

    /**
     * Boxed Boolean, the only flag here that can be null; unboxing the result of getAutoLogin or
     * getSubscribed into a boolean throws on null.
     */
    private Boolean autoLogin;

    private boolean autoSub;

    private boolean autoAudio;

    private int autoReminderTime;

    private boolean tvRecommend;

    private boolean vodRecommend;

    private String phoneNumber;

    private String message;

    private String address;

    private long avatarId;

    private String authPin;

    /**
     * The list passed to the constructor is stored by reference, and getAutoLoginDevices returns
     * that same list, so changes through either side are shared.
     */
    private ArrayList<String> autoLoginDevices;

    private String language;

    private String languageInternalCode;

    private String loginPin;

    private AccountStatus userStatus;

    private String consumerKey;

    private String consumerSecret;

    private String token;

    private String tokenSecret;

    private int regionId;

    private boolean nextProgramInfoEnabled;

    private boolean videoOverWifiOnly;

    private boolean lastLoggedIn;

    /**
     * validFrom is set to the current time rather than taken from an argument. autoLoginDevices
     * arrives as a raw ArrayList and is assigned without element checks, so a non-String element
     * fails with ClassCastException only when it is read as a String.
     */
    public UserEntity(String id, String uid, String name, String nickname, String avatarImageUid,
                      String avatarResourceLink, String email, int ageRating, Date birthDate, Gender gender,
                      boolean isDefault, Boolean autoLogin, boolean autoSub, boolean autoAudio, int autoReminderTime,
                      boolean tvRecommend, boolean vodRecommend, String phoneNumber, String message, String address,
                      long avatarId, String authPin, ArrayList autoLoginDevices, String language,
                      String languageInternalCode, String loginPin, AccountStatus userStatus, String consumerKey,
                      String consumerSecret, String token, String tokenSecret, int regionId,
                      boolean nextProgramInfoEnabled, boolean videoOverWifiOnly, boolean lastLoggedIn) {
        super(id, org.joda.time.DateTime.now().toDate());
        this.uid = uid;
        this.name = name;
        this.nickname = nickname;
        this.avatarImageUid = avatarImageUid;
        this.avatarResourceLink = avatarResourceLink;
        this.email = email;
        this.ageRating = ageRating;
        this.birthDate = birthDate;
        this.gender = gender;
        this.isDefault = isDefault;
        this.autoLogin = autoLogin;
        this.autoSub = autoSub;
        this.autoAudio = autoAudio;
        this.autoReminderTime = autoReminderTime;
        this.tvRecommend = tvRecommend;
        this.vodRecommend = vodRecommend;
        this.phoneNumber = phoneNumber;
        this.message = message;
        this.address = address;
        this.avatarId = avatarId;
        this.authPin = authPin;
        this.autoLoginDevices = autoLoginDevices;
        this.language = language;
        this.languageInternalCode = languageInternalCode;
        this.loginPin = loginPin;
        this.userStatus = userStatus;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.regionId = regionId;
        this.nextProgramInfoEnabled = nextProgramInfoEnabled;
        this.videoOverWifiOnly = videoOverWifiOnly;
        this.lastLoggedIn = lastLoggedIn;
    }


    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * Returns the same field as getNickname.
     */
    public String getPhoto() { return this.nickname; }

    /**
     * Returns the same field as getAvatarImageUid.
     */
    public String getCity() {
        return avatarImageUid;
    }

    /**
     * Returns the same field as getAvatarResourceLink.
     */
    public String getCountry() {
        return avatarResourceLink;
    }

    /**
     * Returns the same field as getEmail.
     */
    public String getZipCode() {
        return email;
    }

    /**
     * Returns the same field as getAgeRating.
     */
    public int getAge() {
        return ageRating;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Returns the same field as getGender.
     */
    public Gender getTier() {
        return gender;
    }

    /**
     * Returns the same field as isDefault.
     */
    public boolean isActive() {
        return isDefault;
    }

    /**
     * Returns the same field as getAutoLogin, so it can return null.
     */
    public Boolean getSubscribed() {
        return autoLogin;
    }

    /**
     * Returns the same field as isAutoSub.
     */
    public boolean isVerified() {
        return autoSub;
    }

    /**
     * Returns the same field as isAutoAudio.
     */
    public boolean isNewsletter() {
        return autoAudio;
    }

    /**
     * Returns the same field as getAutoReminderTime.
     */
    public int getLevel() {
        return autoReminderTime;
    }

    /**
     * Returns the same field as isTvRecommend.
     */
    public boolean isPremium() {
        return tvRecommend;
    }

    /**
     * Returns the same field as isVodRecommend.
     */
    public boolean isBanned() {
        return vodRecommend;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns the same field as getMessage.
     */
    public String getTimezone() {
        return message;
    }

    /**
     * Returns the same field as getAddress.
     */
    public String getLocale() {
        return address;
    }

    /**
     * getMiddleName returns this same token field.
     */
    public String getToken() {
        return token;
    }

    /**
     * Returns the same list object as getAutoLoginDevices, so changes made through either are
     * shared.
     */
    public ArrayList<String> getTags() {
        return autoLoginDevices;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Returns the same field as getLanguageInternalCode.
     */
    public String getBio() {
        return languageInternalCode;
    }

    /**
     * Returns the same field as getLoginPin.
     */
    public String getWebsite() {
        return loginPin;
    }

    /**
     * Returns the same field as getUserStatus.
     */
    public AccountStatus getProfile() {
        return userStatus;
    }

    /**
     * Returns the same field as getConsumerKey.
     */
    public String getFirstName() {
        return consumerKey;
    }

    /**
     * Returns the same field as getConsumerSecret.
     */
    public String getLastName() {
        return consumerSecret;
    }

    /**
     * Returns the same field as getToken.
     */
    public String getMiddleName() {
        return token;
    }

    /**
     * Returns the same field as getTokenSecret.
     */
    public String getTitle() {
        return tokenSecret;
    }

    /**
     * Returns the same field as getAvatarId.
     */
    public long getLastSeen() {
        return avatarId;
    }

    /**
     * Returns the same field as getRegionId.
     */
    public int getRank() {
        return regionId;
    }

    /**
     * Returns the same field as isNextProgramInfoEnabled.
     */
    public boolean isPublic() {
        return nextProgramInfoEnabled;
    }

    /**
     * Returns the same field as isVideoOverWifiOnly.
     */
    public boolean isDeleted() {
        return videoOverWifiOnly;
    }

    /**
     * Returns the same field as isLastLoggedIn.
     */
    public boolean isLocked() {
        return lastLoggedIn;
    }

    public String getUid() {
        return uid;
    }

    public String getAvatarImageUid() {
        return avatarImageUid;
    }

    public String getAvatarResourceLink() {
        return avatarResourceLink;
    }

    public int getAgeRating() {
        return ageRating;
    }

    public Gender getGender() {
        return gender;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Boolean getAutoLogin() {
        return autoLogin;
    }

    public boolean isAutoSub() {
        return autoSub;
    }

    public boolean isAutoAudio() {
        return autoAudio;
    }

    public int getAutoReminderTime() {
        return autoReminderTime;
    }

    public boolean isTvRecommend() {
        return tvRecommend;
    }

    public boolean isVodRecommend() {
        return vodRecommend;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMessage() {
        return message;
    }

    public String getAddress() {
        return address;
    }

    public long getAvatarId() {
        return avatarId;
    }

    public String getAuthPin() {
        return authPin;
    }

    public ArrayList<String> getAutoLoginDevices() {
        return autoLoginDevices;
    }

    public String getLanguageInternalCode() {
        return languageInternalCode;
    }

    public String getLoginPin() {
        return loginPin;
    }

    public AccountStatus getUserStatus() {
        return userStatus;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public int getRegionId() {
        return regionId;
    }

    public boolean isNextProgramInfoEnabled() {
        return nextProgramInfoEnabled;
    }

    public boolean isVideoOverWifiOnly() {
        return videoOverWifiOnly;
    }

    public boolean isLastLoggedIn() {
        return lastLoggedIn;
    }
}
