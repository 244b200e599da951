package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;

import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Play button of the info bar. It shows pause while the player plays or seeks and play otherwise.
 * In start-over mode it offers to play the shown program from its start.
 */
public class ChannelInfoBarPlayIconLayout extends FlippableImageView {

    private PlayerAction iconState = PlayerAction.STOPPED;
    private Channel channel;
    private boolean startOverMode;

    public ChannelInfoBarPlayIconLayout(Context context) {
        super(context);
        showIconState();
    }

    public ChannelInfoBarPlayIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        showIconState();
    }

    public PlayerAction getIconState() {
        return iconState;
    }

    public void setIconState(PlayerAction state) {
        iconState = state;
        if (!startOverMode) {
            showIconState();
        }
    }

    public void resetIconState() {
        setIconState(PlayerAction.STOPPED);
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Takes the player state only when it belongs to the channel set with setChannel.
     */
    public void updateState(String channelId, PlayerAction state) {
        if (channel != null && channel.getId().equals(channelId)) {
            setIconState(state);
        }
    }

    /**
     * The bar shows the program that plays: the button pauses and resumes it.
     */
    public void setLiveMode() {
        startOverMode = false;
        setEnabledLook(true);
        showIconState();
    }

    /**
     * The bar shows another program, which the button plays from its start.
     */
    public void setStartOverMode() {
        startOverMode = true;
        setEnabledLook(true);
        ThemeHelper.applyTheme(this, ThemeConfig.create().setImageRes(R.drawable.cib_start_over_icon));
    }

    public void disable() {
        setEnabledLook(false);
    }

    public void updateLayoutDirection() {
        setFlipped(DeviceHelper.isRtl());
    }

    private void setEnabledLook(boolean enabled) {
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    private void showIconState() {
        boolean playing = iconState == PlayerAction.PLAYING || iconState == PlayerAction.PLAY
                || iconState == PlayerAction.SEEK || iconState == PlayerAction.SEEKING;
        ThemeHelper.applyTheme(this, ThemeConfig.create().setImageRes(playing ? R.drawable.cib_pause_icon : R.drawable.cib_play_icon));
    }
}
