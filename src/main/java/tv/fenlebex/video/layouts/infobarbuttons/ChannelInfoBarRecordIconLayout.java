package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Record button of the info bar. It records the channel, or stops the channel's running
 * recordings; it is disabled for channels that cannot be recorded.
 */
public class ChannelInfoBarRecordIconLayout extends FlippableImageView {

    public enum IconStatus {
        RECORD,
        STOP_RECORD
    }

    /**
     * Null while disabled.
     */
    private IconStatus iconStatus;

    /**
     * Identifies the latest state lookup; results of earlier lookups are ignored.
     */
    private int stateRequest;

    public ChannelInfoBarRecordIconLayout(Context context) {
        super(context);
        disable();
    }

    public ChannelInfoBarRecordIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        disable();
    }

    public IconStatus getIconStatus() {
        return iconStatus;
    }

    /**
     * Looks up the channel's running recordings: with any the button stops them, otherwise it
     * records. A lookup failure disables it.
     */
    public void updateState(final Channel channel) {
        final int request = ++stateRequest;
        if (channel == null || !channel.isRecordingEnabled()) {
            disable();
            return;
        }
        new AsyncLibraryTask<Boolean>(() -> !RecordingManager.getInstance().getActiveRecordings(channel.getId()).isEmpty(),
                new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean recording) {
                        if (request != stateRequest) {
                            return;
                        }
                        setStatus(recording ? IconStatus.STOP_RECORD : IconStatus.RECORD);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (request != stateRequest) {
                            return;
                        }
                        disable();
                    }
                }).execute();
    }

    public void disable() {
        iconStatus = null;
        setEnabled(false);
        setAlpha(0.5f);
    }

    /**
     * Dims the button while a request runs.
     */
    public void setTransparency() {
        setAlpha(0.5f);
    }

    public void clearTransparency() {
        setAlpha(isEnabled() ? 1f : 0.5f);
    }

    public void updateLayoutDirection() {
        setFlipped(DeviceHelper.isRtl());
    }

    private void setStatus(IconStatus status) {
        iconStatus = status;
        setEnabled(true);
        setAlpha(1f);
        ThemeHelper.applyTheme(this, ThemeConfig.create().setImageRes(
                status == IconStatus.RECORD ? R.drawable.cib_record_enabled_icon : R.drawable.cib_stop_record_icon));
    }
}
