/*
 * Gson-mapped, Serializable profile of one account user: identity, contact details, setting flags,
 * avatar references, two PIN fields, OAuth consumer credentials and auto-login data. Fields
 * without SerializedName (token, active, pending, pinVerified) are still mapped by Gson under
 * their field names. Most accessors are plain, but a few derive values: getRole from isDefault,
 * getBirthDate and setBirthDate converting between Date and a yyyy-MM-dd string, and isAutoLogin
 * falling back to the device list and caching the result. It calls into singletons: ImageCache to
 * draw the avatar, DeviceManager for the model name, and UserManager, to which authenticate hands
 * device authentication.
 */
package tv.fenlebex.library.managers.user.api.model;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.StreamUtils;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.localization.model.LocaleInfo;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.oauth.OAuthCredentials;
import tv.fenlebex.library.managers.user.api.AccountStatus;
import tv.fenlebex.library.managers.user.api.DeviceAlreadyConnectedToDifferentSubscriberException;
import tv.fenlebex.library.managers.user.api.DeviceLimitReachedException;
import tv.fenlebex.library.managers.user.api.Gender;
import tv.fenlebex.library.managers.user.api.GeoBlockingException;
import tv.fenlebex.library.managers.user.api.InvalidAuthenticationPinException;
import tv.fenlebex.library.managers.user.api.UserAlreadyAuthenticatedException;
import tv.fenlebex.library.managers.user.api.UserRole;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class User implements Serializable {
    /**
     * JSON key id maps to userId. It is a String here, while UserService identifies sub-users by
     * long ids.
     */
    @SerializedName("id")
    private String userId;

    /**
     * Not annotated, so Gson's default naming reads and writes it under the key token.
     */
    private LocaleInfo token;

    /**
     * User has only the implicit no-arg constructor, which Gson calls. A parsed user therefore
     * starts active and not pending unless the JSON has an active or pending key.
     */
    private boolean active = true;
    private boolean pending = false;

    @SerializedName("name")
    private String name;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("avatarImageUid")
    private String avatarImageUid;

    @SerializedName("avatarResourceLink")
    private String avatarResourceLink;

    @SerializedName("email")
    private String email;

    @SerializedName("ageRating")
    private int ageRating;

    /**
     * Kept as the JSON string. getBirthDate parses it and setBirthDate writes it with the same
     * yyyy-MM-dd pattern, for example 1990-05-17.
     */
    @SerializedName("birthDate")
    private String birthDate;

    @SerializedName("gender")
    private Gender gender;

    @SerializedName("autoSub")
    private boolean autoSub;

    @SerializedName("autoAudio")
    private boolean autoAudio;

    @SerializedName("autoReminderTime")
    private int autoReminderTime;

    @SerializedName("tvRecommend")
    private boolean tvRecommend;

    @SerializedName("vodRecommend")
    private boolean vodRecommend;

    @SerializedName("phoneNum")
    private String phoneNumber;

    @SerializedName("pMessage")
    private String pMessage;

    @SerializedName("address")
    private String address;

    @SerializedName("idRegion")
    private int regionId;

    @SerializedName("idAvatar")
    private long avatarId;

    /**
     * Boxed, so a missing idProfile stays null rather than becoming 0 as the primitive ids do.
     */
    @SerializedName("idProfile")
    private Long profileId;

    @SerializedName("authPin")
    private String authPin;

    /**
     * Null means unset: isAutoLogin then derives the value from autoLoginDevices and stores it
     * here.
     */
    @SerializedName("autoLogin")
    private Boolean autoLogin;

    /**
     * Raw list; isAutoLogin only tests whether it contains the model name returned by
     * DeviceManager.
     */
    @SerializedName("autoLoginDevices")
    private ArrayList autoLoginDevices;

    @SerializedName("isDefault")
    private boolean isDefault;

    @SerializedName("status")
    private AccountStatus status;

    /**
     * Package-private, so code in this package can read it without getConsumer. hasAvatar inspects
     * its token secret.
     */
    @SerializedName("consumer")
    OAuthCredentials consumer;

    /**
     * Separate from authPin, under its own JSON key. authenticate takes its PIN as an argument
     * instead of reading this field.
     */
    @SerializedName("loginPin")
    private String loginPin;

    @SerializedName("language")
    private String language;

    /**
     * No SerializedName, so Gson maps it by its field name. It is false until setPinVerified is
     * called or the JSON supplies it.
     */
    private boolean pinVerified;

    private static final String TAG = "b";

    public String getLanguage() { return language; }

    public LocaleInfo getToken() {
        return token;
    }

    public void setToken(LocaleInfo token) {
        this.token = token;
    }

    public String getLoginPin() {
        return loginPin;
    }

    public void setLoginPin(String loginPin) {
        this.loginPin = loginPin;
    }

    public OAuthCredentials getConsumer() {
        return consumer;
    }

    public void setConsumer(OAuthCredentials consumer) {
        this.consumer = consumer;
    }

    /**
     * Derived, not stored: isDefault true gives MAIN_USER and false gives SUB_USER, so changing
     * the role means calling setDefault.
     */
    public UserRole getRole() {
        return isDefault ? UserRole.MAIN_USER : UserRole.SUB_USER;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public int getRegionId() {
        return regionId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarResourceLink() {
        return avatarResourceLink;
    }

    public String getEmail() {
        return email;
    }

    public int getAgeRating() {
        return ageRating;
    }

    public Date getBirthDate() {
        return StreamUtils.parseDate("yyyy-MM-dd", birthDate);
    }

    public Gender getGender() {
        return gender;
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

    public String getPMessage() {
        return pMessage;
    }

    public String getAddress() {
        return address;
    }

    public boolean isActive() {
        return active;
    }

    public String getAuthPin() {
        return authPin;
    }

    public void setAuthPin(String authPin) {
        this.authPin = authPin;
    }

    public long getAvatarId() {
        return avatarId;
    }

    /**
     * Converts the raw link with StreamUtils.toImageUrl, whereas loadAvatar hands the unconverted
     * link to ImageCache.
     */
    public String getAvatarUrl() {
        return StreamUtils.toImageUrl(getAvatarResourceLink());
    }

    public String getAvatarImageUid() {
        return avatarImageUid;
    }

    public void loadAvatar(ImageView imageView, final ImageCallback callback) {
        ImageCache.getInstance().display(getAvatarResourceLink(),
                ImageConstants.AVATAR,
                imageView,
                callback);
    }

    public boolean isAutoLogin() {

        // An explicit value, from the JSON autoLogin key or from setAutoLogin, wins and skips the
        // device lookup.
        if (autoLogin != null) {
            return autoLogin;
        }

        // Not set explicitly: derive it from whether this device is in the auto-login device list
        boolean autoLogin = autoLoginDevices != null
                && autoLoginDevices.contains(DeviceManager.getInstance().getModelName());
        // Caches the result in the field, so later calls return it directly and a later
        // setAutoLoginDevices no longer changes the answer. For example, a null autoLogin with
        // devices [X] on model X stores and returns true.
        setAutoLogin(autoLogin);
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * A null argument is replaced by new Date(0), the epoch, so the stored string is never built
     * from null.
     */
    public void setBirthDate(Date birthDate) {
        if (birthDate == null) {
            birthDate = new Date(0);
        }
        this.birthDate = StreamUtils.formatDate("yyyy-MM-dd", birthDate);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Copies only the id and resource link; avatarImageUid and the avatar's name are left as they
     * were. A null avatar throws NullPointerException.
     */
    public void setAvatar(Avatar avatar) {
        this.avatarId = avatar.getAvatarId();
        this.avatarResourceLink = avatar.getResourceLink();
    }

    public void setAvatarImageUid(String avatarImageUid) {
        this.avatarImageUid = avatarImageUid;
    }

    public void setAvatarResourceLink(String avatarResourceLink) {
        this.avatarResourceLink = avatarResourceLink;
    }

    public void setAvatarId(long avatarId) {
        this.avatarId = avatarId;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPMessage(String pMessage) {
        this.pMessage = pMessage;
    }

    public void setTvRecommend(boolean tvRecommend) {
        this.tvRecommend = tvRecommend;
    }

    public void setVodRecommend(boolean vodRecommend) {
        this.vodRecommend = vodRecommend;
    }

    public void setAutoSub(boolean autoSub) {
        this.autoSub = autoSub;
    }

    public void setAutoReminderTime(int autoReminderTime) {
        this.autoReminderTime = autoReminderTime;
    }

    public void setAutoAudio(boolean autoAudio) {
        this.autoAudio = autoAudio;
    }

    public void setAgeRating(int ageRating) {
        this.ageRating = ageRating;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public boolean isPinVerified() {
        return pinVerified;
    }

    public ArrayList getAutoLoginDevices() {
        return autoLoginDevices;
    }

    public void setAutoLoginDevices(ArrayList autoLoginDevices) {
        this.autoLoginDevices = autoLoginDevices;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    /**
     * Depends only on the consumer credentials. It is true when consumer and its token secret are
     * non-null and the secret is longer than five characters, so six characters give true and five
     * give false.
     */
    public boolean hasAvatar() {
        return getConsumer() != null && getConsumer().getTokenSecret() != null && getConsumer().getTokenSecret().length() > 5;
    }

    /**
     * Delegates to UserManager's singleton, passing this user, so the declared exceptions
     * propagate from that call.
     */
    public void authenticate(String loginPin) throws InvalidAuthenticationPinException, DeviceLimitReachedException,
            UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException {
        UserManager.getInstance().authenticateDevice(loginPin, this);
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPinVerifiedFlag() {
        return pinVerified;
    }

    /**
     * Sets the pinVerified field, which isPinVerified and isPinVerifiedFlag read.
     */
    public void setPinVerified(boolean pinVerified) {
        this.pinVerified = pinVerified;
    }
}
