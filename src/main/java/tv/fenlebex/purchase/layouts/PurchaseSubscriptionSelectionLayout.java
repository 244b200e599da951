/*
 * Shows subscription packages as selectable rows, one row per showSubscription call, each built
 * from the package's cheapest price. Each row is tagged with a random UUID that keys its entry and
 * the caller's listener in itemsByTag. Rows reuse the purchase-item layout, show only the rental
 * period and price, and are always enabled. onClick, reached by click or touch-up, marks the
 * clicked row selected and activated and passes its package to the listener;
 * getSelectedSubscription maps the focused row, or else the first selected one, back to its
 * package through the tag.
 */
package tv.fenlebex.purchase.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.UUID;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.store.api.model.Price;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.PriceType;
import tv.fenlebex.library.managers.store.api.model.RentalPeriodUnit;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.mult.fasternet.mobile.R;

/**
 * The layout is the click and touch listener of every row it adds.
 */
public class PurchaseSubscriptionSelectionLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Maps each row's UUID tag to its SubscriptionEntry and the listener given to
     * showSubscription; only showSubscription adds to it.
     */
    HashMap<String, Pair<SubscriptionEntry, SubscriptionSelectionListener>> itemsByTag;

    //--------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // A tag missing from the map leaves entry null, so only the selection states change.
        String tag = (String) v.getTag();
        Pair<SubscriptionEntry, SubscriptionSelectionListener> entry = itemsByTag.get(tag);
        // The parent is this layout, so every row but the clicked one loses its selected and
        // activated state.
        ViewGroup vgroup = ((ViewGroup) v.getParent());
        for (int j = 0; j < vgroup.getChildCount(); ++j) {
            View child = vgroup.getChildAt(j);
            if (child == v) {
                child.setSelected(true);
                child.setActivated(true);
            } else {
                child.setSelected(false);
                child.setActivated(false);
            }
        }

        if (entry != null) {
            // Called after the states change, so getSelectedSubscription with no focused row finds
            // the clicked row.
            entry.second.onSubscriptionSelected(entry.first.getSubscription());
        }
    }

    //--------------------------------------------------------------------------------------------
    public SubscriptionPackage getSelectedSubscription() {

        // Get focused child and dispatch
        if (getFocusedChild() != null) {
            // A focused row decides first; an unknown tag there returns null without scanning.
            String tag = (String) getFocusedChild().getTag();
            Pair<SubscriptionEntry, SubscriptionSelectionListener> entry = itemsByTag.get(tag);
            if (entry != null) {
                return entry.first.getSubscription();
            }
            return null;

        } else {
            // Otherwise the first selected row in child order decides; null when none is selected
            // or its tag is unknown.
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child.isSelected()) {
                    String tag = (String) child.getTag();
                    Pair<SubscriptionEntry, SubscriptionSelectionListener> entry = itemsByTag.get(tag);
                    if (entry != null) {
                        return entry.first.getSubscription();
                    }
                }
            }
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onClick(v);
        }
        // Consuming every touch event keeps the view's own click handling from also firing on
        // touch, so onClick runs once per finger-up.
        return true;
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseSubscriptionSelectionLayout(Context context) {
        super(context);
        // Each constructor creates the map, so no method needs a null check on itemsByTag.
        initItems();
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseSubscriptionSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems();
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseSubscriptionSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initItems();
    }

    //--------------------------------------------------------------------------------------------
    private void initItems() {
        itemsByTag = new HashMap<>();
    }

    //--------------------------------------------------------------------------------------------
    public void showSubscription(SubscriptionPackage subscription, SubscriptionSelectionListener subscriptionSelectionListener) {

        // Nothing to show without a subscription
        if (subscription == null) {
            // A null package adds no row.
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Get the price item of the purchase info
        PriceItem priceItem = subscription.getPurchaseInfo().getCheapestPrice();

        // Get the view
        View rowNode = inflater.inflate(R.layout.layout_purchase_dialog_purchaseable_item, null);

        // Apply background
        ThemeHelper.applyBackgroundDrawable(rowNode, getBackgroundFocusDrawable());

        // Apply rental period text
        ThemmedTextView rentalPeriodText = (ThemmedTextView) rowNode.findViewById(R.id.purchaseable_item_rental_period);
        {
            // The price item comes from getCheapestPrice on the package's purchase info, and its
            // unit must be non-null for this switch.
            RentalPeriodUnit unit = priceItem.getRentalPeriodUnit();
            switch (unit) {

                case DAY:
                case MONTH:
                case HOUR:
                    String value = RentalPeriodUnit.getLocalizationConstant(unit);
                    // Values of 2 or more use the plural key by appending S: 1 MONTH uses the
                    // singular key, 12 MONTH the plural one, shown after the number and a space.
                    if (priceItem.getRentalPeriodValue() >= 2) {
                        value += "S";
                    }
                    rentalPeriodText.setText(priceItem.getRentalPeriodValue() + " " + LocalizationManager.getInstance().get(value, String.class));
                    break;
                case FIXED:
                    // A fixed period shows only its text; units outside this switch leave the
                    // inflated text unchanged.
                    rentalPeriodText.setText(LocalizationManager.getInstance().get(RentalPeriodUnit.getLocalizationConstant(unit), String.class));
                    break;
            }
        }

        // Apply price
        // Get price for item
        Price price = priceItem.getPrice();

        // Set text
        ThemmedTextView priceText = (ThemmedTextView) rowNode.findViewById(R.id.purchaseable_item_price);

        // In case of currency
        if (price.getType() == PriceType.CURRENCY) {

            // Purchaseable
            String priceString = LocalizationManager.getInstance().formatCurrency(price.getSymbol(), price.getValue());
            // No operator message is appended here, and the row is always enabled.
            priceText.setText(priceString);

        } else {

            // Purchaseable
            String priceString = LocalizationManager.getInstance().formatCurrency(price.getSymbol(), price.getValue());

            // For setting the multi pp sign instead of $
            int index = priceString.length() - 2;
            // Other price types overlay the second-to-last character with the scaled icon: a
            // formatted string of length 5 puts it over index 3; at least two characters are
            // needed for a valid span.
            SpannableStringBuilder spanTxt = new SpannableStringBuilder(priceString);
            Bitmap icon = ThemeManager.getInstance().getBitmapDrawable(R.drawable.purchase_pp_sign).getBitmap();

            // The icon is scaled to five more than the text's line height.
            int size[] = {priceText.getLineHeight() + 5};
            icon = ThemeManager.getInstance().scaleBitmap(icon, size[0]);
            spanTxt.setSpan(new ImageSpan(getContext(), icon), index, index + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // Set text
            priceText.setText(spanTxt);
        }

        // Show audios in case of content variant source
        ThemmedTextView audios = (ThemmedTextView) rowNode.findViewById(R.id.purchaseable_item_audios);

        // Video format
        LinearLayout qualityIconsHolder = (LinearLayout) rowNode.findViewById(R.id.purchaseable_item_quality_icons_holder);

        // Config
        ThemeConfig config = ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l);

        // Subscription rows never show audio languages or quality icons, so both views are hidden
        // and the holder emptied.
        audios.setVisibility(View.GONE);
        qualityIconsHolder.removeAllViews();
        qualityIconsHolder.setVisibility(View.GONE);

        // Init UUID tag
        String uuid = UUID.randomUUID().toString();
        // The random UUID links the row to its map entry, read back by onClick and
        // getSelectedSubscription.
        rowNode.setTag(uuid);

        // Set focusable / enabled feature
        rowNode.setFocusableInTouchMode(true);
        // Every subscription row is focusable, enabled and clickable, so hasEnabledItem is true
        // whenever a row exists.
        rowNode.setFocusable(true);
        rowNode.setEnabled(true);
        rowNode.setOnClickListener(this);
        rowNode.setOnTouchListener(this);

        // Add the theme config to the text view
        ThemeHelper.applyTheme(rentalPeriodText, config);
        // Only the two visible texts get the large text size.
        ThemeHelper.applyTheme(priceText, config);

        // For the first child only
        if (getChildCount() == 0) {

            // Set key listener for first view
            rowNode.setOnKeyListener(new OnKeyListener() {
                //----------------------------------------------------------------------------------
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Consume the up key on the first item
                    int remoteIntentKey = RemoteKeyHandler.handleKey(keyCode);
                    // Set only on a row added to an empty layout; it consumes the key when
                    // RemoteKeyHandler maps it to D-pad up, so focus does not move up out of the
                    // first row.
                    return remoteIntentKey == KeyEvent.KEYCODE_DPAD_UP;
                }
            });
        }

        // Rows appear in the order of showSubscription calls.
        addView(rowNode);

        // Add to map
        Pair<SubscriptionEntry, SubscriptionSelectionListener> entry =
                new Pair<>(new SubscriptionEntry<>(subscription, priceItem), subscriptionSelectionListener);
        itemsByTag.put(uuid, entry);
    }

    //--------------------------------------------------------------------------------------------
    public static StateListDrawable getBackgroundFocusDrawable() {

        // Apply background
        ColorDrawable focusedDrawable = new ColorDrawable();
        focusedDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));

        // Get selector
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, focusedDrawable);
        bg.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        bg.addState(new int[]{android.R.attr.state_activated}, focusedDrawable);
        // StateListDrawable uses the first matching state set, and the empty set matches all, so
        // it must stay last; rows in none of the three states get no background.
        bg.addState(new int[]{}, null);
        return bg;
    }

    //--------------------------------------------------------------------------------------------
    public void clearItems() {
        // Removes every row, then removeAllViews on the empty layout requests layout and a redraw.
        removeAllViewsInLayout();
        removeAllViews();
    }

    //--------------------------------------------------------------------------------------------
    public boolean hasEnabledItem() {
        // False only on an empty layout, since every row added here is enabled.
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            if (getChildAt(i).isEnabled()) {
                return true;
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------------------------
    public boolean focusFirstEnabledItem() {
        // Focuses and marks the first row, which is always enabled here; returns false on an empty
        // layout.
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            View child = getChildAt(i);
            if (child.isEnabled()) {
                child.requestFocus();
                child.setSelected(true);
                child.setActivated(true);
                return true;
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------------------------
    private static class SubscriptionEntry<T> {
        //--------------------------------------------------------------------------------------------
        private SubscriptionPackage subscription;

        //--------------------------------------------------------------------------------------------
        public SubscriptionEntry(SubscriptionPackage subscription, PriceItem priceItem) {
            this.subscription = subscription;
        }

        //--------------------------------------------------------------------------------------------
        public SubscriptionPackage getSubscription() {
            return subscription;
        }
    }
}
