package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Subtitle and audio track button of the info bar. It is shown and enabled only while the stream
 * has tracks to choose from.
 */
public class InfoBarSubtitlesIconLayout extends FlippableImageView {

    public InfoBarSubtitlesIconLayout(Context context) {
        super(context);
        init();
    }

    public InfoBarSubtitlesIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ThemeHelper.applyTheme(this, ThemeConfig.create().setImageRes(R.drawable.cib_subtitles_icon));
        hideIcon();
    }

    public void showIcon() {
        setEnabled(true);
        setVisibility(View.VISIBLE);
    }

    public void hideIcon() {
        setEnabled(false);
        setVisibility(View.GONE);
    }

    public void updateLayoutDirection() {
        setFlipped(DeviceHelper.isRtl());
    }
}
