package tv.fenlebex.library.managers.content.api.channel.model;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.Serializable;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.api.channel.data.ChannelSummary;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.api.channel.mosaic.MosaicConfig;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;

/**
 * A channel the user can watch: the region's channel summary joined with the user's own record
 * for it. The record is null for a channel the user has never tuned.
 */
public class Channel implements Serializable {

    private ChannelDetails details;
    private ChannelSummary summary;
    /**
     * 1-based position in the list the channel was last returned in.
     */
    private int position;

    public Channel(ChannelDetails details, ChannelSummary summary) {
        this.details = details;
        this.summary = summary;
    }

    public String getId() {
        return summary.getId();
    }

    /**
     * Unique id used for statistics.
     */
    public String getUid() {
        return summary.getUid();
    }

    public String getName() {
        return summary.getName();
    }

    public Integer getNumber() {
        return summary.getNumber();
    }

    public String getDescription() {
        return summary.getDescription();
    }

    public Integer getAgeRating() {
        return summary.getAgeRating();
    }

    public boolean isAdult() {
        return summary.isAdult();
    }

    public boolean isHd() {
        return summary.isHd();
    }

    public boolean hasCatchUp() {
        return summary.hasCatchUp();
    }

    public boolean isRecordingEnabled() {
        return summary.isRecordingEnabled();
    }

    public boolean isLive() {
        return summary.isLive();
    }

    /**
     * Id of the channel category the channel is played in by default.
     */
    public Long getGroupId() {
        return summary.getGroupId();
    }

    public ChannelMediaType getMediaType() {
        return summary.getMediaType();
    }

    public MosaicConfig getMosaicConfig() {
        return summary.getMosaicConfig();
    }

    public ChannelSummary getSummary() {
        return summary;
    }

    /**
     * Where the user's playback of this channel last stood, in milliseconds; null when it was
     * live or the channel was never tuned.
     */
    public Long getLastPosition() {
        return details != null ? details.getPosition() : null;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Loads the channel logo. A parentally locked channel shows the theme's lock image instead.
     */
    public void loadImage(View view, ImageCallback callback) {
        if (ParentalControl.isLocked(this, getId())) {
            try {
                BitmapDrawable drawable = (BitmapDrawable) ThemeManager.getInstance().getDrawable(ImageConstants.PARENTAL_LOCK);
                if (drawable != null) {
                    if (view instanceof ImageView) {
                        callback.onImageLoaded(drawable, (ImageView) view);
                    } else {
                        callback.onImageLoaded(drawable);
                    }
                }
            } catch (Exception e) {
                Logger.error(Channel.class.getSimpleName(), e);
            }
        } else {
            ImageCache.getInstance().display(summary.getImageUrl(), ImageConstants.DEFAULT_IMAGE, view, callback);
        }
    }

    public void loadBackgroundImage(ImageView imageView, ImageCallback callback) {
        ImageCache.getInstance().display(summary.getBackgroundImageUrl(), ImageConstants.DEFAULT_IMAGE, imageView, callback);
    }
}
