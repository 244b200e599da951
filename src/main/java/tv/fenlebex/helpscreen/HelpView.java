/*
 * Builds a tooltip view that points at the screen coordinate held in a HelpTarget. The constructor
 * stores the target, hint id and message key, then initViews picks one of six tooltip layouts from
 * the target's side and alignment, sets the icon from the hint id and fills in the message and
 * instruction texts. onLayout then moves the view after every layout pass so the icon lands on the
 * target point. That step needs the measured width and height, which is why it can't be done in
 * the constructor.
 */
package tv.fenlebex.helpscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

@SuppressLint("ViewConstructor")
public class HelpView extends LinearLayout {

    /**
     * Read by both initViews and onLayout, so it must be non-null before construction finishes.
     */
    private HelpTarget target;
    private int helpId;
    private tv.fenlebex.utils.localization.MessageKey messageKey;
    /**
     * Kept as a field because onLayout uses its width and height for the offsets.
     */
    private ImageView iconView;

    public HelpView(Context context, int helpId, HelpTarget target, tv.fenlebex.utils.localization.MessageKey messageKey) {
        super(context);
        this.target = target;
        this.helpId = helpId;
        this.messageKey = messageKey;
        initViews();
    }

    private void initViews() {
        // In right-to-left mode LEFT and RIGHT swap layouts, so the arrow side follows the
        // mirrored screen. CENTER, or any other alignment, always uses the center layout.
        if (target.vertical == HelpTarget.Side.BOTTOM) {
            if (target.horizontal == HelpTarget.Alignment.LEFT) {
                if (DeviceHelper.isRtl()) {
                    inflate(getContext(), R.layout.help_tooltip_right, this);
                }
                else {
                    inflate(getContext(), R.layout.help_tooltip_left, this);
                }

            } else if (target.horizontal == HelpTarget.Alignment.RIGHT) {
                if (DeviceHelper.isRtl()) {
                    inflate(getContext(), R.layout.help_tooltip_left, this);
                }
                else {
                    inflate(getContext(), R.layout.help_tooltip_right, this);
                }

            } else {
                inflate(getContext(), R.layout.help_tooltip_center, this);
            }
        } else if (target.vertical == HelpTarget.Side.TOP) {
            if (target.horizontal == HelpTarget.Alignment.LEFT) {
                if (DeviceHelper.isRtl()) {
                    inflate(getContext(), R.layout.help_tooltip_upside_right, this);
                }
                else {
                    inflate(getContext(), R.layout.help_tooltip_upside_left, this);
                }
            } else if (target.horizontal == HelpTarget.Alignment.RIGHT) {
                if (DeviceHelper.isRtl()) {
                    inflate(getContext(), R.layout.help_tooltip_upside_left, this);
                }
                else {
                    inflate(getContext(), R.layout.help_tooltip_upside_right, this);
                }
            } else {
                inflate(getContext(), R.layout.help_tooltip_upside_center, this);
            }
        }
        // These ids are looked up in whichever layout was inflated, so each of the six layouts
        // must define them.
        TextView message = (TextView) findViewById(R.id.help_view_text);
        TextView gestureType = (TextView) findViewById(R.id.help_view_instructions);
        iconView = (ImageView) findViewById(R.id.help_view_icon);
        // Icon of the gesture or remote key that the hint explains
        switch (helpId){
            case 100:
            case 300:
            case 400:
            case 401:
            case 402:
            case 500:
            case 501:
            case 506:
            case 507:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_tap));
                break;
            case 101:
            case 102:
            case 200:
            case 201:
            case 301:
            case 600:
            case 601:
                // chooseForDevice picks one of the two swipe drawables. Ids 502 and 504 pass them
                // in reverse order, so they get the opposite direction from these ids.
                iconView.setImageDrawable(getResources().getDrawable(ThemeHelper.chooseForDevice(R.drawable.help_icon_swipe_left, R.drawable.help_icon_swipe_right)));
                break;
            case 502:
            case 504:
                iconView.setImageDrawable(getResources().getDrawable(ThemeHelper.chooseForDevice(R.drawable.help_icon_swipe_right, R.drawable.help_icon_swipe_left)));
                break;
            case 103:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_navigation));
                break;
            case 104:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_info));
                break;
            case 105:
            case 406:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_menu));
                break;
            case 106:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_blue));
                break;
            case 107:
            case 509:
            case 510:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_ok));
                break;
            case 403:
            case 511:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_red));
                break;
            case 404:
            case 512:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_green));
                break;
            case 405:
            case 513:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_yellow));
                break;
            case 503:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_longpress));
                break;
            case 505:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_vertical));
                break;
            case 508:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_vertical));
                break;
            case 514:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_horizontal));
                break;
            case 515:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_up));
                break;
            case 516:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_right));
                break;
            case 517:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_left));
                break;
        }
        // The message comes from the key given to the constructor. The instruction line depends
        // only on isRestricted.
        ThemeHelper.applyTheme(message, ThemeConfig.create().setText(messageKey));
        if (DeviceHelper.isRestricted()) {
            ThemeHelper.applyTheme(gestureType, ThemeConfig.create().setText(tv.fenlebex.utils.localization.MessageKey.BEETV_HELP_INSTRUCTIONS));
        }
        else {
            ThemeHelper.applyTheme(gestureType, ThemeConfig.create().setText(tv.fenlebex.utils.localization.MessageKey.BEETV_SWIPE_TO_NAVIGATE));
        }
        // Wrap-content RelativeLayout params let the view size itself to its content. Its
        // placement then comes from setX and setY in onLayout, not from layout rules.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Example for BOTTOM with LEFT in left-to-right mode: positionX 300, positionY 500 and a
        // 48 by 48 icon give x = 300 - 24 = 276 and y = 500 - 24 = 476. The tooltip hangs below
        // the point, half an icon above it.
        if (target.vertical == HelpTarget.Side.BOTTOM) {
            if (target.horizontal == HelpTarget.Alignment.LEFT) {
                if (DeviceHelper.isRtl()) {
                    setX(target.positionX - getWidth() + iconView.getWidth()/2);
                }
                else {
                    setX(target.positionX - iconView.getWidth()/2);
                }
                setY(target.positionY - iconView.getHeight()/2);

            } else if (target.horizontal == HelpTarget.Alignment.RIGHT) {
                if (DeviceHelper.isRtl()) {
                    setX(target.positionX);
                }
                else {
                    setX(target.positionX - getWidth() + iconView.getWidth()/2);
                }
                setY(target.positionY - iconView.getHeight()/2);
            } else {
                // Centered: x = 300 - 400 / 2 = 100, so the view's middle is on positionX.
                setX(target.positionX - (getWidth()/2));
                setY(target.positionY - iconView.getHeight()/2);
            }
        } else if (target.vertical == HelpTarget.Side.TOP) {
            // TOP variants place the view above the point: y = positionY - height + iconHeight /
            // 2. With positionY 500, height 200 and icon 48, y = 324, so the bottom edge ends 24
            // px below the point. Right-to-left LEFT uses x = positionX - width, with no icon
            // offset.
            if (target.horizontal == HelpTarget.Alignment.LEFT) {
                if (DeviceHelper.isRtl()) {
                    setX(target.positionX - getWidth());
                }
                else {
                    setX(target.positionX - iconView.getWidth()/2);
                }
                setY(target.positionY - getHeight()+iconView.getHeight()/2);
            } else if (target.horizontal == HelpTarget.Alignment.RIGHT) {
                if (DeviceHelper.isRtl()) {
                    setX(target.positionX);
                }
                else {
                    setX(target.positionX - getWidth() + iconView.getWidth()/2);
                }
                setY(target.positionY - getHeight()+iconView.getHeight()/2);
            } else {
                setX(target.positionX - (getWidth()/2));
                setY(target.positionY - getHeight()+iconView.getHeight()/2);
            }
        }
    }
}
