/*
 * Main menu entry reporting SubscriptionsMenuFragment as its content, with a fixed title key and
 * the subscription icon pair themed by the base view.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.subscriptions.SubscriptionsMenuFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class SubscriptionsMenuItemView extends AbstractContentMenuItemView {

    public SubscriptionsMenuItemView(Context context)
    {
        super(context);
    }

    @Override
    protected MessageKey getTitleLocalizationKey()
    {
        return MessageKey.BEETV_MAIN_MENU_ITEM_SUBSCRIPTIONS;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        // The broadcast that selects this item must carry this view's own class name, not this
        // fragment's name.
        return SubscriptionsMenuFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_subscription_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_subscription_icon;
    }
}
