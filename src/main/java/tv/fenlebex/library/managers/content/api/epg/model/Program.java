/*
 * Models one EPG program. Gson fills the annotated fields from server JSON, and the long
 * constructor builds a program directly and derives its duration in whole minutes from start and
 * end. Times are epoch milliseconds; when end is absent, the end is rebuilt from start plus the
 * duration. Until setChannel is called, loadImage cannot fall back to the channel image and the
 * channel number and rating stay null. The time checks read Clock.now, and the image and recording
 * checks consult the theme, parental control and license singletons, logging failed theme and
 * license lookups instead of throwing.
 */
package tv.fenlebex.library.managers.content.api.epg.model;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.lists.EpgSource;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

public class Program implements Serializable {

    @SerializedName("title") private String title;
    @SerializedName("subtitle") private String subtitle;
    /**
     * Nullable; getEndTime and getEndDate use it when present and otherwise fall back to start
     * plus duration.
     */
    @SerializedName("end") private Long end;
    @SerializedName("id") private String programId;
    @SerializedName("channelId") private String channelId;
    @SerializedName("ageRating") private Integer ageRating;
    @SerializedName("duration") private int duration;
    @SerializedName("description") private String description;
    @SerializedName("imageUrl") private String imageUrl;
    @SerializedName("recordable") private boolean recordable;
    @SerializedName("genres") private List<String> genres;
    @SerializedName("barred") private boolean barred;
    @SerializedName("seriesInfo") private SeriesInfo seriesInfo;
    /**
     * Boxed epoch milliseconds, so getStartTime, getStartDate and every check built on them throw
     * NullPointerException when it is missing.
     */
    @SerializedName("start") private Long start;



    /**
     * Programs made with the no-argument constructor begin as MW; NO_PROGRAM marks placeholders.
     */
    private EpgSource source = EpgSource.MW;
    private Channel channel;
    private boolean catchUp;
    /**
     * Set by the long constructor; nothing else in this class changes it.
     */
    private boolean highlighted;
    private Integer channelNumber;
    private Integer channelAgeRating;

    public Program() {
    }

    /**
     * Start and end must both be non-null, because the duration step unboxes them. Recordable is
     * forced false, and subtitle, image URL, genres and series info stay null.
     */
    public Program(String programId, boolean highlighted, Long start, Long end, String title, String channelId, Integer ageRating, boolean barred, String description, EpgSource source) {

        this.highlighted = highlighted;
        this.title = title;
        this.start = start;
        this.end = end;
        this.programId = programId;
        this.channelId = channelId;
        this.ageRating = ageRating;
        this.description = description;
        recordable = false;
        this.barred = barred;
        // Integer division truncates to whole minutes: start 0 and end 90,000 ms store 1. A
        // computed end would then give 60,000, but the stored end still takes precedence.
        this.duration = (int) ((end - start) / 60000);
        this.source = source;


    }

    public boolean isCatchUp() {
        return catchUp;
    }

    public Integer getChannelNumber() {
        return channelNumber;
    }

    public Integer getChannelAgeRating() {
        return channelAgeRating;
    }

    /**
     * The channel must be non-null. Its adult flag, number and age rating are read once, here:
     * ParentalControl locks the program by that flag, as it locks an adult channel.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
        this.catchUp = channel.isAdult();
        this.channelNumber = channel.getNumber();
        this.channelAgeRating = channel.getAgeRating();
    }


    public String getDescription() {
        return description;
    }

    /**
     * Returns the duration of this program, in minutes
     *
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }


    public int getDurationInSeconds() {
        return getDuration() * 60;
    }

    public Date getEndDate() {

        // Same rule as getEndTime: the stored end first, the computed end otherwise.
        return end != null ? new Date(end) : new Date(computeEndTime());
    }

    public long getEndTime() {

        return end != null ? end : computeEndTime();
    }

    /**
     * With end null, start 1,000,000 and duration 30, the result is 1,000,000 + 30 × 60 × 1000 =
     * 2,800,000.
     */
    private long computeEndTime() {

        return start + getDurationInSeconds() * 1000;
    }

    public String getTitle() {

        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Date getStartDate() {

        return new Date(start);
    }

    public long getStartTime() {

        return start;
    }

    public String getImageUrl() {

        return imageUrl;
    }

    public boolean hasImage() {

        // A null URL and an empty URL both count as having no image.
        return imageUrl != null && imageUrl.length() > 0;
    }

    public void loadImage(View view, ImageCallback callback) {

        boolean programShowsImage = false;
        try {
            // The theme value must parse as an integer, and any nonzero value turns program images
            // on. Any failure of the lookup or the parse is logged and leaves them off, which
            // sends a program with a channel to the channel image.
            programShowsImage = Integer.parseInt(ThemeManager.getInstance().getValue("epg-images", String.class)) != 0;
        } catch (Exception e) {
            Logger.warn(String.format(Locale.US, "Exception while parsing theme value for %s : %s",
                    "epg-images", e.getMessage()));
        }
        // use the channel image when the theme disables program images
        if (programShowsImage || channel == null) {
            // parentally locked programs show the theme's lock image instead of their own
            if (ParentalControl.isLocked(this, channelId)) {
                try {
                    BitmapDrawable drawable;
                    drawable = (BitmapDrawable) ThemeManager.getInstance().getDrawable(ImageConstants.PARENTAL_LOCK);
                    // When the theme has no lock drawable, the callback is never called.
                    if (drawable != null) {
                        // An ImageView target gets the two-argument callback; any other view,
                        // including null, gets the drawable alone.
                        if (view != null && view instanceof ImageView) {
                            callback.onImageLoaded(drawable, (ImageView) view);
                        } else {
                            callback.onImageLoaded(drawable);
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup or cast is only logged, so here too the callback receives
                    // nothing.
                    Logger.error(Program.class.getSimpleName(), e);
                }
            } else {
                // An unlocked program loads its own URL through the shared image cache and passes
                // the program placeholder constant.
                ImageCache.getInstance().display(getImageUrl(), ImageConstants.PROGRAM_PLACEHOLDER, view, callback);
            }
        } else {
            channel.loadImage(view, callback);
        }

    }

    public String getProgramId() {
        return programId;
    }

    public String getChannelId() {
        return channelId;
    }

    public Integer getAgeRating() {
        return ageRating;
    }

    public boolean canRecord() {
        boolean hasEpgPvrLicense = false;

        try {
            hasEpgPvrLicense = LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.EPGPVR);
        } catch (Exception error) {
            // Any failure counts as having no license, which makes canRecord return false.
            Logger.warn(Program.class.getSimpleName(), "error retrieving license status for EPG_PVR, assuming user doesn't have license for program recordings");
        }

        // All three must hold, so a program flagged both recordable and barred never passes.
        return hasEpgPvrLicense && recordable && !barred;
    }

    public List<String> getGenres() {
        return genres;
    }

    public boolean isBarred() {
        return barred;
    }

    public boolean isOnNow() {
        Date now = Clock.now();
        // Half-open interval: true at the exact start instant and false at the exact end instant.
        return (now.equals(getStartDate()) || now.after(getStartDate())) && now.before(getEndDate());
    }

    public boolean hasStarted() {
        // Strictly after the start, so at the exact start instant this is false while isOnNow is
        // already true.
        return Clock.now().after(getStartDate());
    }

    public boolean isUpcoming() {
        // Also strict: at the exact start instant a program is neither upcoming nor started.
        return Clock.now().before(getStartDate());
    }

    /**
     * True once the end has passed; at the exact end instant the program is already past.
     */
    public boolean isPast() {
        return !Clock.now().before(getEndDate());
    }

    /**
     * The server's recordable flag alone; canRecord also checks the license and barring.
     */
    public boolean isRecordable() {
        return recordable;
    }

    /**
     * Placeholders fill the EPG gaps where no program is known.
     */
    public boolean isPlaceholder() {
        return source == EpgSource.NO_PROGRAM;
    }

    @Override
    public String toString() {
        // Both getStartTime on a null start and a null source throw, so the exception is caught
        // and a fixed message is returned instead.
        try {
            return String.format("Program [title: %s, channelId: %s, start: %d, end: %d, source: %s]", title, channelId, getStartTime(),
                    getEndTime(), source.toString());
        } catch (Exception e) {
            Logger.error(Program.class.getSimpleName(), "Program to string failed", e);
            return "exception while returning program as string";
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public EpgSource getSource() {
        return source;
    }

    public SeriesInfo getSeriesInfo() {

        return seriesInfo;
    }

    public int getDurationInMillis() {
        // Built from whole minutes, so a 45-minute program gives 45 × 60 × 1000 = 2,700,000.
        return getDurationInSeconds() * 1000;
    }

}
