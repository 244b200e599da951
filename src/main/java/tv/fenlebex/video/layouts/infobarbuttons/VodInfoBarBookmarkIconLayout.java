/*
 * Frame around the bookmark icon that themes that child once inflation is done and mirrors the
 * whole frame in right-to-left layouts.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Bookmark button of the VOD info bar. It holds the bookmark icon (id cib_bookmark_icon), which
 * takes the clicks.
 */
public class VodInfoBarBookmarkIconLayout extends FrameLayout {

    public VodInfoBarBookmarkIconLayout(Context context) {
        super(context);
    }

    public VodInfoBarBookmarkIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child can only be found once the inflated children exist, so the theme is applied
        // here and not in a constructor.
        ThemeHelper.applyTheme(findViewById(R.id.cib_bookmark_icon), ThemeConfig.create().setImageRes(R.drawable.cib_bookmark_icon));
    }

    public void updateLayoutDirection() {
        // A scale of -1 mirrors the frame and everything in it about its pivot; 1 undoes it.
        setScaleX(DeviceHelper.isRtl() ? -1f : 1f);
    }
}
