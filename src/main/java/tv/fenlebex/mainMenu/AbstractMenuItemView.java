/*
 * A focusable main menu entry that inflates an icon and a title, then keeps their look in step
 * with three inputs: focus changes, a local "ITEM_SELECTED_INTENT" broadcast that names the
 * selected item's class, and USER_LANGUAGE_CHANGED events that re-theme the title text. The
 * selected flag is the shared state: activate and deactivate set it, and applyUnfocusedStyle reads
 * it to choose selected or plain colors and icon. Subclasses supply the title key and the two icon
 * resources. These are called from this constructor before subclass constructors run, so they must
 * not rely on subclass fields.
 */
package tv.fenlebex.mainMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

abstract public class AbstractMenuItemView extends FrameLayout implements EventListener
{
    private static final String TAG = AbstractMenuItemView.class.getSimpleName();

    private ImageView iconView;
    private TextView titleView;

    /**
     * True while this item is the one named by the last selection broadcast; it decides which
     * colors and icon remain after focus leaves.
     */
    private boolean selected = false;

    // Selects this item when the broadcast names its class, deselects it otherwise
    private BroadcastReceiver selectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentData = intent.getStringExtra("INTENT_DATA");
            // Compared with the runtime class's full name, so each concrete subclass matches only
            // its own broadcasts; a broadcast naming EpgMenuItemView activates that item and
            // deactivates every other registered item.
            if (intentData.equals(AbstractMenuItemView.this.getClass().getName()))
            {
                activate();
            }
            else
            {
                deactivate();
            }
        }
    };

    protected abstract MessageKey getTitleLocalizationKey();

    protected abstract int getFocusedImageThemeKey();
    protected abstract int getImageThemeKey();

    public AbstractMenuItemView(Context context)
    {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LocalBroadcastManager.getInstance(context).registerReceiver(selectionReceiver, new IntentFilter("ITEM_SELECTED_INTENT"));
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setFocusable(true);
        setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    applyFocusedStyle();
                }
                else
                {
                    applyUnfocusedStyle();
                }
            }
        });

        // Subscribes only to language changes; onEvent re-themes the title when one arrives.
        EventBus.getInstance().register(this, true, new EventType[] {EventType.USER_LANGUAGE_CHANGED});
        // Inflation ends in deactivate, so every item starts unselected with the plain icon and
        // dimmed alpha.
        inflateViews(inflater);
    }

    @Override
    public void onEvent(EventType event, Event data)
    {
        if (event == EventType.USER_LANGUAGE_CHANGED)
        {
            Logger.info(TAG, "Received USER_LANGUAGE_CHANGED, invalidating " + getTitleLocalizationKey());
            // Re-applies the bold font together with the localized text so the title follows the
            // new language.
            ThemeHelper.applyTheme(titleView, ThemeConfig.create().setFont(FontWeight.BOLD).setText(getTitleLocalizationKey()));
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // Unregistering first leaves the receiver with a single registration whether or not the
        // constructor's registration is still active.
        manager.unregisterReceiver(selectionReceiver);
        manager.registerReceiver(selectionReceiver, new IntentFilter("ITEM_SELECTED_INTENT"));
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Broadcasts stop reaching the view while it is detached; onAttachedToWindow registers it
        // again.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(selectionReceiver);
        super.onDetachedFromWindow();
    }

    protected void inflateViews(LayoutInflater inflater)
    {
        // With attachToRoot set, the layout's children are added to this FrameLayout and the
        // returned root is this item.
        View viewRoot = inflater.inflate(R.layout.layout_main_menu_item, this, true);
        iconView = (ImageView) viewRoot.findViewById(R.id.menu_item_icon);

        titleView = (TextView) viewRoot.findViewById(R.id.menu_item_title);
        ThemeHelper.applyTheme(titleView,
                ThemeConfig.create().setFont(FontWeight.BOLD).
                setText(getTitleLocalizationKey()));

        deactivate();
    }

    private void activate()
    {
        // Set before styling because applyUnfocusedStyle reads it to pick colors and icon.
        selected = true;

        setBackgroundColor(ThemeHelper.resolveColor("color-selected"));

        // Full alpha marks the selected item; deactivate dims icon and title to 0.65.
        iconView.setAlpha(1.0f);

        titleView.setAlpha(1.0f);
        titleView.setTextColor(ThemeHelper.resolveColor("color-text-selected"));

        // On restricted devices this then overrides the selected background and title color with
        // the focus colors; on other devices it only swaps in the focused icon.
        applyFocusedStyle();
    }

    private void deactivate()
    {
        selected = false;

        setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        iconView.setAlpha(0.65f);

        titleView.setAlpha(0.65f);
        titleView.setTextColor(ThemeHelper.resolveColor("color-text"));

        applyUnfocusedStyle();
    }

    private void applyFocusedStyle()
    {
        // Only restricted devices get a focus-specific text color and background; elsewhere focus
        // shows through the focused icon alone.
        if (DeviceHelper.isRestricted())
        {
            ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColor("color-focus").setTextSizeRes(R.dimen.font_size_s));
            setBackgroundColor(ThemeHelper.resolveColor("color-focus-background"));
        }

        ThemeHelper.applyTheme(iconView, ThemeConfig.create().setImageRes(getFocusedImageThemeKey()));
    }

    private void applyUnfocusedStyle()
    {
        // A selected item keeps the focused icon and selected colors after losing focus; with
        // selected false it gets "color-text", the plain icon and "color-deselected".
        String colorKey = selected ? "color-text-selected" : "color-text";
        int imageKey = selected ? getFocusedImageThemeKey() : getImageThemeKey();

        ThemeHelper.applyTheme(titleView,
                ThemeConfig.create().
                        setTextColor(colorKey).
                        setTextSizeRes(R.dimen.font_size_s));
        setBackgroundColor(ThemeHelper.resolveColor( selected ? "color-selected" : "color-deselected"));

        ThemeHelper.applyTheme(iconView, ThemeConfig.create().setImageRes(imageKey));
    }
}
