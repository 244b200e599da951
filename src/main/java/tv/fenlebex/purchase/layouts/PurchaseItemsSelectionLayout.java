/*
 * Fills the layout with one inflated row per price item kept from a product's matching purchase
 * offers, and reports which row the user picks. populateItems sorts offers and prices by value,
 * filters prices with isAlreadyListed, and builds each row's period, price, audio and quality
 * views. It tags each row with a random UUID and stores the row's data plus the caller's listener
 * in itemsByTag under that tag. onClick, reached by click or touch-up, marks one row selected and
 * activated and calls the listener; the getSelected methods map the focused or selected row back
 * through the same tag.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.Price;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.PriceType;
import tv.fenlebex.library.managers.store.api.model.PurchaseOffer;
import tv.fenlebex.library.managers.store.api.model.RentalPeriodUnit;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

/**
 * Rows are direct children of this layout, and the layout itself is the click and touch listener
 * of every enabled row.
 */
public class PurchaseItemsSelectionLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Maps each row's UUID tag to its ItemEntry and the listener passed to populateItems; only
     * populateItems adds to it, and every lookup goes through a row's tag.
     */
    HashMap<String, Pair<ItemEntry, PriceSelectionListener>> itemsByTag;

    //--------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // The tag is the UUID string set in populateItems; a view whose tag is not in the map
        // yields a null entry, so only the selection update below runs.
        String tag = (String) v.getTag();
        Pair<ItemEntry, PriceSelectionListener> entry = itemsByTag.get(tag);
        // Rows are added straight to this layout, so the parent is this layout and the loop walks
        // every row, leaving only the clicked one selected and activated.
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

        // The listener is called after the states are set, so a getSelectedProduct call made from
        // it with no focused row finds the new row.
        if (entry != null) {
            entry.second.onPriceSelected(entry.first.getProduct(), entry.first.getVariant());
        }
    }

    //--------------------------------------------------------------------------------------------
    public Collection<Pair<ItemEntry, PriceSelectionListener>> getItems() {
        // Returns the map's live values view, so rows added later show up in it; its order follows
        // the HashMap, not the row order.
        return itemsByTag.values();
    }

    //--------------------------------------------------------------------------------------------
    public SubscriptionProduct getSelectedProduct() {

        // Get focused child and dispatch
        if (getFocusedChild() != null) {
            // A focused row wins over any selected row; getFocusedChild gives the direct child
            // holding focus, which here is a row.
            String tag = (String) getFocusedChild().getTag();
            Pair<ItemEntry, PriceSelectionListener> entry = itemsByTag.get(tag);
            if (entry != null) {
                return entry.first.getProduct();
            }
            // A focused row with an unknown tag gives null without falling back to the
            // selected-row scan.
            return null;

        } else {
            // With no focus, the first row in child order with the selected state decides; onClick
            // and focusFirstEnabledItem set that state.
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child.isSelected()) {
                    String tag = (String) child.getTag();
                    Pair<ItemEntry, PriceSelectionListener> entry = itemsByTag.get(tag);
                    if (entry != null) {
                        return entry.first.getProduct();
                    }
                }
            }
            // Null when the layout is empty or no selected row has a known tag.
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------
    public PriceItem getSelectedPriceItem() {

        // Get focused child and dispatch
        if (getFocusedChild() != null) {
            // Same lookup as getSelectedProduct, the focused row first and then the first selected
            // row, but returning the row's PriceItem.
            String tag = (String) getFocusedChild().getTag();
            Pair<ItemEntry, PriceSelectionListener> entry = itemsByTag.get(tag);
            if (entry != null) {
                return entry.first.getPriceItem();
            }
            return null;

        } else {
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child.isSelected()) {
                    String tag = (String) child.getTag();
                    Pair<ItemEntry, PriceSelectionListener> entry = itemsByTag.get(tag);
                    if (entry != null) {
                        return entry.first.getPriceItem();
                    }
                }
            }
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseOffer getSelectedPurchaseInfoItem() {

        // Get focused child and dispatch
        if (getFocusedChild() != null) {
            // Returns the offer stored for the row, the one its PriceItem was taken from.
            String tag = (String) getFocusedChild().getTag();
            Pair<ItemEntry, PriceSelectionListener> entry = itemsByTag.get(tag);
            if (entry != null) {
                return entry.first.getPurchaseInfo();
            }
            return null;

        } else {
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child.isSelected()) {
                    String tag = (String) child.getTag();
                    Pair<ItemEntry, PriceSelectionListener> entry = itemsByTag.get(tag);
                    if (entry != null) {
                        return entry.first.getPurchaseInfo();
                    }
                }
            }
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up action selects, so a cancelled gesture changes nothing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onClick(v);
        }
        // Returning true consumes every touch event, so the view's own click handling does not run
        // from touch and onClick fires once per finger-up.
        return true;
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseItemsSelectionLayout(Context context) {
        super(context);
        // Every constructor creates the map, so onClick and the getters can read itemsByTag
        // without a null check.
        initItems();
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseItemsSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems();
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseItemsSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initItems();
    }

    //--------------------------------------------------------------------------------------------
    private void initItems() {
        itemsByTag = new HashMap<>();
    }

    //--------------------------------------------------------------------------------------------
    private boolean isAlreadyListed(List<PriceItem> list, PriceItem priceItem) {
        // Scans the prices already shown and rejects the candidate as soon as one rule matches; on
        // an empty list it returns false, so the first candidate of a populate pass is always
        // shown.
        for (PriceItem item : list) {

            // By price
            if (Double.compare(item.getPrice().getValue(), priceItem.getPrice().getValue()) < 0) {
                // Rejects when a shown price is strictly lower: with 5 shown, a candidate of 8
                // gives Double.compare(5, 8) < 0 and is skipped, while a candidate of 5 gives 0
                // and goes on to the id check.
                return true;
            }

            // By id
            if (item.getId().equals(priceItem.getId())) {
                // Equal ids reject, so one PriceItem id reached through two offers is shown once;
                // listed items need a non-null id, since equals is called on it.
                return true;
            }
        }

        // Reached only when no shown price is lower and no id matches.
        return false;
    }

    //--------------------------------------------------------------------------------------------
    public void populateItems(SubscriptionProduct product, final ContentMedia variant, List<Subscription> userSubscriptions, PriceSelectionListener priceSelectionListener) {

        // Nothing to show without a product
        if (product == null) {
            // A null product adds no rows and leaves existing rows and map entries as they are.
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // If product has purchase offers
        if (product.getPurchaseOffers() != null && product.getPurchaseOffers().size() > 0) {

            // Get the offers matching the user's subscriptions
            ArrayList<PurchaseOffer> offersList = product.getMatchingOffers(userSubscriptions);
            // A product whose offers give no match for the user's subscriptions also adds no rows;
            // priceList below holds only this call's shown prices, so a later populateItems call
            // filters against a fresh list.
            if (!offersList.isEmpty()) {

                // Init helpers
                List<PriceItem> priceList = new ArrayList<>();

                // Sort offers by their lowest price
                Collections.sort(offersList, new Comparator() {
                    //----------------------------------------------------------------------------------
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        // Orders offers ascending by the cheapest price in each, so the offer
                        // holding the lowest price gives the first rows.
                        return compareOffers((PurchaseOffer) lhs, (PurchaseOffer) rhs);
                    }

                    // --------------------------------------------------------------------------------
                    public int compareOffers(PurchaseOffer o1, PurchaseOffer o2) {

                        // Extract lowest price items
                        PriceItem item1 = Collections.min(o1.getPriceList(), new Comparator() {
                            //----------------------------------------------------------------------------------
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                // Collections.min throws NoSuchElementException on an empty list,
                                // so every matching offer needs at least one price item for this
                                // sort.
                                return comparePrices((PriceItem) lhs, (PriceItem) rhs);
                            }

                            // --------------------------------------------------------------------------------
                            public int comparePrices(PriceItem o1, PriceItem o2) {
                                return Double.compare(o1.getPrice().getValue(), o2.getPrice().getValue());
                            }
                        });

                        PriceItem item2 = Collections.min(o2.getPriceList(), new Comparator() {
                            //----------------------------------------------------------------------------------
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return comparePrices((PriceItem) lhs, (PriceItem) rhs);
                            }

                            // --------------------------------------------------------------------------------
                            public int comparePrices(PriceItem o1, PriceItem o2) {
                                return Double.compare(o1.getPrice().getValue(), o2.getPrice().getValue());
                            }
                        });

                        // Compares the two minimums only: an offer whose cheapest price is 3 sorts
                        // before one whose cheapest is 7, whatever their other prices.
                        return Double.compare(item1.getPrice().getValue(), item2.getPrice().getValue());
                    }
                });

                // Iterate offers
                for (final PurchaseOffer purchaseOffer : offersList) {

                    // Order by price
                    Collections.sort(purchaseOffer.getPriceList(), new Comparator() {
                        //----------------------------------------------------------------------------------
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            // Sorts the offer's price list in place, ascending; isAlreadyListed
                            // depends on this order, because a cheaper item arriving after a
                            // dearer one would not be rejected by its price rule.
                            return comparePrices((PriceItem) lhs, (PriceItem) rhs);
                        }

                        // --------------------------------------------------------------------------------
                        public int comparePrices(PriceItem o1, PriceItem o2) {
                            return Double.compare(o1.getPrice().getValue(), o2.getPrice().getValue());
                        }
                    });

                    // Iterate items
                    for (PriceItem priceItem : purchaseOffer.getPriceList()) {

                        // Check if already listed
                        if (isAlreadyListed(priceList, priceItem)) {
                            // Skipped items get neither a row nor a map entry.
                            continue;
                        } else {
                            // Recorded before the row is built, so the next candidates are checked
                            // against it.
                            priceList.add(priceItem);
                        }

                        // Get the view
                        View itemView = inflater.inflate(R.layout.layout_purchase_dialog_purchaseable_item, null);

                        // Apply background
                        ThemeHelper.applyBackgroundDrawable(itemView, getBackgroundFocusDrawable());

                        // Apply rental period text
                        ThemmedTextView rentalPeriodText = itemView.findViewById(R.id.purchaseable_item_rental_period);
                        {
                            // The unit must be non-null, since switching on a null enum throws
                            // NullPointerException.
                            RentalPeriodUnit unit = priceItem.getRentalPeriodUnit();
                            switch (unit) {
                                case DAY:
                                case MONTH:
                                case HOUR:
                                    String value = RentalPeriodUnit.getLocalizationConstant(unit);
                                    // Values of 2 or more use the plural key, the unit's constant
                                    // with S appended: 3 DAY shows 3, a space, then the text for
                                    // the plural key, while 1 DAY uses the singular key.
                                    if (priceItem.getRentalPeriodValue() >= 2) {
                                        value += "S";
                                    }
                                    rentalPeriodText.setText(priceItem.getRentalPeriodValue() + " " + LocalizationManager.getInstance().get(value, String.class));
                                    break;
                                // A fixed period shows only the unit's text with no number; any
                                // unit not listed in this switch leaves the inflated text
                                // unchanged.
                                case FIXED:
                                    rentalPeriodText.setText(LocalizationManager.getInstance().get(RentalPeriodUnit.getLocalizationConstant(unit), String.class));
                                    break;
                            }
                        }

                        // Apply price
                        // Get price for item
                        Price price = priceItem.getPrice();

                        // Set text
                        ThemmedTextView priceText = itemView.findViewById(R.id.purchaseable_item_price);

                        // In case of currency
                        if (price.getType() == PriceType.CURRENCY) {

                            // Purchaseable
                            String priceString = LocalizationManager.getInstance().formatCurrency(price.getSymbol(), price.getValue());
                            // Offers without client purchase get the operator message appended
                            // right after the formatted amount.
                            if (!purchaseOffer.isClientPurchaseEnabled()) {
                                priceString += LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_CALL_OPERATOR, String.class);
                            }
                            priceText.setText(priceString);

                        } else {

                            // Purchaseable
                            String priceString = LocalizationManager.getInstance().formatCurrency(price.getSymbol(), price.getValue());

                            // For setting the multi pp sign instead of $
                            int index = priceString.length() - 2;
                            // Other price types reuse the currency formatter and then overlay the
                            // second-to-last character with an icon: a formatted string of length
                            // 6 puts it over index 4; fewer than two characters would give an
                            // invalid span range.
                            SpannableStringBuilder spanTxt = new SpannableStringBuilder(priceString);
                            Bitmap icon = ThemeManager.getInstance().getBitmapDrawable(R.drawable.purchase_pp_sign).getBitmap();

                            // Scales the icon to five more than the price text's line height, in
                            // the units getLineHeight returns.
                            int size[] = {priceText.getLineHeight() + 5};
                            icon = ThemeManager.getInstance().scaleBitmap(icon, size[0]);
                            // The ImageSpan covers one character, from index up to index + 1, so
                            // that character is drawn as the icon while the string itself is kept.
                            spanTxt.setSpan(new ImageSpan(getContext(), icon), index, index + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            // Check purchase capabilities
                            if (!purchaseOffer.isClientPurchaseEnabled()) {
                                // Appended after the span is set and beyond its end, so the
                                // operator text follows the icon without being covered by it.
                                spanTxt.append(LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_CALL_OPERATOR, String.class));
                            }

                            // Set text
                            priceText.setText(spanTxt);
                        }

                        // Show audios in case of content variant source
                        ThemmedTextView audios = itemView.findViewById(R.id.purchaseable_item_audios);

                        // Video format
                        LinearLayout qualityIconsHolder = itemView.findViewById(R.id.purchaseable_item_quality_icons_holder);

                        // Config
                        ThemeConfig config = ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l);

                        // In case of product source
                        if (variant == null) {
                            // Without a variant the row shows no audio or quality data, and GONE
                            // removes both views from the row's layout.
                            audios.setText("");
                            audios.setVisibility(View.GONE);

                            qualityIconsHolder.removeAllViews();
                            qualityIconsHolder.setVisibility(View.GONE);
                        }
                        // In case of media source
                        else {
                            // get audios
                            ArrayList<String> mediaAudioLanguages = variant.getAudioLanguages();
                            // An empty language list shows the missing-value message; the list
                            // must not be null, since isEmpty is called on it.
                            if (mediaAudioLanguages.isEmpty()) {
                                audios.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_MULTI_VARIANT_ATTRIBUTE_VALUE_MISSING, String.class));

                            } else {
                                // Each language gets its own line, so two languages give two
                                // lines.
                                audios.setText(StringUtils.join(mediaAudioLanguages, "\n"));
                            }

                            // Cleared first so the holder ends up with only the icons added below.
                            qualityIconsHolder.removeAllViews();

                            // Setup Video Quality icons
                            ImageView qualityImageView = new ImageView(getContext());
                            // The uhd test must come before hd, because any quality containing uhd
                            // also contains hd and would otherwise get the HD icon; a quality
                            // matching none of the three still adds an ImageView with no drawable.
                            if (variant.getQuality().toLowerCase().contains("uhd")) {
                                qualityImageView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_quality_uhd));
                            } else if (variant.getQuality().toLowerCase().contains("hd")) {
                                qualityImageView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_quality_hd));
                            } else if (variant.getQuality().toLowerCase().contains("sd")) {
                                qualityImageView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_quality_sd));
                            }

                            // Both icons share this pixel height from the
                            // quality_icon_image_height dimension, with width following the
                            // drawable.
                            int height = getResources().getDimensionPixelSize(R.dimen.quality_icon_image_height);
                            qualityImageView.setPadding(5, 0, 5, 0);
                            qualityImageView.setScaleType(ImageView.ScaleType.CENTER);
                            qualityImageView.setAdjustViewBounds(true);

                            qualityImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));

                            qualityIconsHolder.addView(qualityImageView);

                            // Setup Video 3D attribute
                            if (variant.isThreeD()) {
                                // A 3D variant gets a second icon after the quality one, with the
                                // same padding, scale type and height.
                                ImageView threeDImageView = new ImageView(getContext());
                                {
                                    threeDImageView.setPadding(5, 0, 5, 0);
                                    threeDImageView.setScaleType(ImageView.ScaleType.CENTER);
                                    threeDImageView.setAdjustViewBounds(true);
                                    threeDImageView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_content_3d));

                                    threeDImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));

                                    qualityIconsHolder.addView(threeDImageView);
                                }
                            }

                            // Shown explicitly, as the counterpart of the GONE set in the
                            // product-only branch.
                            audios.setVisibility(View.VISIBLE);
                            qualityIconsHolder.setVisibility(View.VISIBLE);
                        }

                        // Init UUID tag
                        String uuid = UUID.randomUUID().toString();
                        // A fresh random UUID per row is the key tying the row to its entry in
                        // itemsByTag; onClick and the getSelected methods read it back from the
                        // tag.
                        itemView.setTag(uuid);

                        // Set focusable / enabled feature
                        itemView.setFocusableInTouchMode(purchaseOffer.isClientPurchaseEnabled());
                        // Rows of offers without client purchase are neither focusable nor enabled
                        // and get no click or touch listener, so the user cannot select them and
                        // hasEnabledItem and focusFirstEnabledItem pass over them.
                        itemView.setFocusable(purchaseOffer.isClientPurchaseEnabled());
                        itemView.setEnabled(purchaseOffer.isClientPurchaseEnabled());
                        itemView.setOnClickListener(purchaseOffer.isClientPurchaseEnabled() ? this : null);
                        itemView.setOnTouchListener(purchaseOffer.isClientPurchaseEnabled() ? this : null);

                        // Add the theme config to the text view
                        ThemeHelper.applyTheme(audios, config);
                        // The same large text size is applied to the audio, rental period and
                        // price text.
                        ThemeHelper.applyTheme(rentalPeriodText, config);
                        ThemeHelper.applyTheme(priceText, config);

                        // For the first child only
                        if (getChildCount() == 0) {

                            // Set key listener for first view
                            itemView.setOnKeyListener(new OnKeyListener() {
                                //----------------------------------------------------------------------------------
                                @Override
                                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                                    // Consume the up key on the first item
                                    int remoteIntentKey = RemoteKeyHandler.handleKey(keyCode);
                                    // Only a row added while the layout is empty gets this
                                    // listener; it consumes the key when RemoteKeyHandler maps it
                                    // to D-pad up, so focus does not move up out of the first row,
                                    // and lets every other key through.
                                    return remoteIntentKey == KeyEvent.KEYCODE_DPAD_UP;
                                }
                            });
                        }

                        // Rows are appended in loop order, so child order follows the sorted
                        // offers and the ascending prices within each.
                        addView(itemView);

                        // Add to map
                        Pair<ItemEntry, PriceSelectionListener> entry = new Pair<>(new ItemEntry(product, purchaseOffer, priceItem, variant), priceSelectionListener);
                        // Pairs the row's product, offer, price item and variant with this call's
                        // listener, so rows from different populateItems calls can report to
                        // different listeners.
                        itemsByTag.put(uuid, entry);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    public static StateListDrawable getBackgroundFocusDrawable() {

        // Apply background
        ColorDrawable focusedDrawable = new ColorDrawable();
        // The theme's focus background color is resolved anew for each drawable built.
        focusedDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));

        // Get selector
        StateListDrawable bg = new StateListDrawable();
        // One color drawable serves the pressed, focused and activated states, so a row activated
        // by onClick stays highlighted after losing focus.
        bg.addState(new int[]{android.R.attr.state_pressed}, focusedDrawable);
        bg.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        bg.addState(new int[]{android.R.attr.state_activated}, focusedDrawable);
        // StateListDrawable picks the first matching entry and the empty state set matches every
        // view, so it must stay last; a row in none of the three states gets no background.
        bg.addState(new int[]{}, null);
        // A new drawable is built on each call, so each row gets its own instance.
        return bg;
    }

    //--------------------------------------------------------------------------------------------
    public void clearItems() {
        // Removes the rows without requesting layout; removeAllViews on the now-empty layout then
        // requests layout and a redraw.
        removeAllViewsInLayout();
        removeAllViews();
    }

    //--------------------------------------------------------------------------------------------
    public boolean hasEnabledItem() {
        // True when any row is enabled, meaning it came from an offer with client purchase; false
        // on an empty layout.
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            if (getChildAt(i).isEnabled()) {
                return true;
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------------------------
    public boolean focusFirstEnabledItem() {
        // Focuses and marks the first enabled row in child order, setting the selected state that
        // the getSelected scans read.
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            View child = getChildAt(i);
            if (child.isEnabled()) {
                child.requestFocus();
                child.setSelected(true);
                child.setActivated(true);
                return true;
            }
        }

        // False when no row is enabled, an empty layout included; focus is then left unchanged.
        return false;
    }

    //--------------------------------------------------------------------------------------------
    public static class ItemEntry {

        //--------------------------------------------------------------------------------------------
        private SubscriptionProduct product;
        /**
         * Null when populateItems was given no variant, the product-only case.
         */
        private ContentMedia variant;
        private PriceItem priceItem;
        /**
         * The offer whose price list supplied this row's price item.
         */
        private PurchaseOffer purchaseInfo;

        //--------------------------------------------------------------------------------------------
        public ItemEntry(SubscriptionProduct product, PurchaseOffer purchaseInfo, PriceItem priceItem, ContentMedia variant) {
            // The constructor takes the offer before the price item and the variant last, an order
            // that differs from the fields.
            this.product = product;
            this.variant = variant;
            this.priceItem = priceItem;
            this.purchaseInfo = purchaseInfo;
        }

        //--------------------------------------------------------------------------------------------
        public SubscriptionProduct getProduct() {
            return product;
        }

        //--------------------------------------------------------------------------------------------
        public ContentMedia getVariant() {
            return variant;
        }

        //--------------------------------------------------------------------------------------------
        public PriceItem getPriceItem() {
            return priceItem;
        }

        //--------------------------------------------------------------------------------------------
        public PurchaseOffer getPurchaseInfo() {
            return purchaseInfo;
        }
    }
}
