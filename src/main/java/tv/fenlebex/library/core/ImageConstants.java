package tv.fenlebex.library.core;

import tv.fenlebex.library.R;

/**
 * Drawables shown in place of a content image: while it loads, when it has no link or fails, and
 * when parental lock hides it. Each value is a drawable resource id.
 */
public final class ImageConstants {

    public static final int DEFAULT_IMAGE = R.drawable.default_theme_image_logo;
    public static final int DEFAULT_BANNER = R.drawable.image_background;
    public static final int DEFAULT_POSTER = R.drawable.image_background;
    public static final int POSTER_PLACEHOLDER = R.drawable.image_background;
    public static final int POSTER_IMAGE = R.drawable.image_background;
    public static final int THUMBNAIL_IMAGE = R.drawable.image_background;
    public static final int SUBSCRIPTION_POSTER = R.drawable.image_background;
    public static final int PROGRAM_PLACEHOLDER = R.drawable.image_background;
    public static final int AVATAR = R.drawable.settings_profile_icon;
    public static final int WEB_RESOURCE = R.drawable.icon_web_1;
    public static final int YOUTUBE_VIDEO = R.drawable.icon_youtube;
    public static final int INSTANT_RECORDING_IMAGE = R.drawable.cib_record_enabled_icon;
    public static final int PARENTAL_LOCK = R.drawable.lock_image;
    public static final int PARENTAL_LOCK_IMAGE = R.drawable.lock_image;
    public static final int LOCKED_POSTER = R.drawable.lock_image;
    public static final int LOCKED_CONTENT_IMAGE = R.drawable.lock_image;

    private ImageConstants() {
    }
}
