/*
 * A full-screen overlay shown during an advertisement that displays the time left and, once
 * enabled, a skip control. Touches are swallowed and keys are consumed while it is shown. Clicking
 * the skip control, or pressing any key while it is visible, hides the overlay and asks
 * MediaPlayerManager to skip the advertisement through an AsyncLibraryTask. show reveals only the
 * overlay and the countdown, so the skip control appears only after showSkip, and hide sets it
 * back to gone for the next showing.
 */
package tv.fenlebex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class FullScreenTAOverlay extends RelativeLayout {

    private static final String TAG = FullScreenTAOverlay.class.getSimpleName();

    private ImageView skipIcon;
    private ThemmedTextView skipTextView;
    private ThemmedTextView timeLeftTextView;
    private LinearLayout skipLayout;
    private String timeLeftTemplate;
    /**
     * Holds the template last used by setTimeLeft, not the substituted text.
     */
    private String timeLeftText;

    public FullScreenTAOverlay(Context context) {
        super(context);
        initView();
    }

    public FullScreenTAOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FullScreenTAOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_full_screen_ta_overlay, this, true);

        skipIcon = (ImageView)findViewById(R.id.skip_image);
        skipTextView = (ThemmedTextView)findViewById(R.id.skip_text_view);
        timeLeftTextView = (ThemmedTextView)findViewById(R.id.time_left_text_view);
        skipLayout = (LinearLayout) findViewById(R.id.skip_layout);

        // The skip label is fixed here, while the time-left text is set on each setTimeLeft call.
        ThemeHelper.applyTheme(skipTextView, ThemeConfig.create().
            setTextSizeRes(R.dimen.font_size_xxxl).
            setTextColor("color-text").
            setText(MessageKey.BEETV_ADVERTISING_SKIP_TEXT));

        ThemeHelper.applyTheme(timeLeftTextView, ThemeConfig.create().
            setTextSizeRes(R.dimen.font_size_xxl).
            setTextColor("color-text"));

        ThemeHelper.applyTheme(skipIcon, ThemeConfig.create().
            setImageRes(R.drawable.fast_forward_icon_enabled));

        ThemeHelper.applyTheme(skipLayout, ThemeConfig.create()
            .setBackgroundColor("color-background-transparent-dark"));

        // Looked up once at construction, so every later countdown uses this text.
        timeLeftTemplate = LocalizationManager.getInstance().get(MessageKey.BEETV_ADVERTISING_ADVERTISEMENT_TIME_LEFT, String.class);

        skipLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view){
                // Hides first, so the overlay disappears at once whatever the skip request's
                // outcome.
                hide();
                skipAd();
            }
        });
    }

    public void show() {
        // Leaves skipLayout as it is; after a hide it stays gone until showSkip.
        if (this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
            timeLeftTextView.setVisibility(VISIBLE);
        }
    }

    public void hide() {
        if (this.getVisibility() == VISIBLE) {
            this.setVisibility(GONE);
            timeLeftTextView.setVisibility(GONE);
            skipLayout.setVisibility(GONE);
        }
    }

    public void showSkip() {
        // Can be called while the overlay is hidden, but the control appears only once the overlay
        // itself is visible.
        skipLayout.setVisibility(VISIBLE);
    }

    public void setTimeLeft(long timeLeft) {
        timeLeftText = timeLeftTemplate;
        // Replaces every %PERIOD% with the number exactly as given, with no unit conversion: 15
        // puts 15 in that place.
        timeLeftTextView.setText(timeLeftText.replace("%PERIOD%", String.valueOf(timeLeft)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // swallow all touch events
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed while the overlay is shown, even when no skip is offered, so none
        // passes on to other handlers.
        if(isShown()) {
            if(skipLayout.isShown()) {
                hide();
                skipAd();
            }

            return true;
        }

        // When the overlay is not shown, the key is left for other handlers.
        return false;
    }

    /**
     * Only success is logged, and the returned value is not used.
     */
    private void skipAd() {
        new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                MediaPlayerManager.getInstance().skipAdvertisement();
                return true;
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean skipped) {
                Logger.debug(TAG, "Ad skipped");
            }
        }).execute();
    }
}
