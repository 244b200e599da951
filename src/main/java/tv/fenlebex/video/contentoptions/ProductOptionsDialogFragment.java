/*
 * Shows a dialog for one store product: poster, title, description, ratings, price or subscription
 * notice, capability icons, action buttons and a bottom strip of tabs. Loading starts in onStart
 * from the PRODUCT_ID and optional MEDIA_ID arguments. loadProduct fetches the data on a
 * background task, and showProduct stores product, media and info in shared fields. From there it
 * calls updateRatings, the capability methods and showActionButtons, plus applyProductOptions and
 * focusFirstOption when the product changes. The strip is a single RecyclerView whose adapter
 * selectTab swaps per tab, and the click and key listeners decide what a tap means from the
 * current adapter's type. Arrow keys and swipes step through the product's on-demand items or,
 * with no item chosen, through ProductNavigator.
 */
package tv.fenlebex.video.contentoptions;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;

import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingItem;
import tv.fenlebex.fling.FlingLayerLayout;
import tv.fenlebex.fling.FlingProvider;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.core.PreferenceKey;
import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.error.ApiError;
import tv.fenlebex.library.managers.search.impl.SearchProvider;
import tv.fenlebex.library.managers.search.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.ContentInfoNotFoundException;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.store.api.model.Period;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductItem;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.mycontent.callbacks.ActionListener;
import tv.fenlebex.mycontent.views.NotchRibbonDrawable;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.playout.multivariant.MultiVariantDialog;
import tv.fenlebex.playout.multivariant.VariantSelectionListener;
import tv.fenlebex.purchase.PurchaseCallback;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.settings.views.dialog.ConfirmDialog;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.callbacks.ItemCallback;
import tv.fenlebex.utils.callbacks.RectCallback;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.ShareIntents;
import tv.fenlebex.video.adapters.HitListAdapter;
import tv.fenlebex.video.adapters.MovieOptionsAdapter;
import tv.fenlebex.video.adapters.PosterListAdapter;
import tv.fenlebex.video.detail.info.DetailInfoFormatter;
import tv.fenlebex.video.layouts.ActionItem;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.ContentOptionsClickAdapter;
import tv.fenlebex.video.layouts.recycler.ContentOptionsDividerDecoration;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.mult.fasternet.mobile.R;

/**
 * Fields used here but not declared, such as titleView, bottomStripRecyclerView, the show* tab
 * flags and the arrow views, come from AbstractContentOptionsDialogFragment and are bound in
 * onCreateView. The current selection lives in product, storeItem and storeDetails. Most view
 * updates and click handlers read these fields rather than parameters, so showProduct must set
 * them before any view work that depends on them.
 */
public class ProductOptionsDialogFragment extends AbstractContentOptionsDialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Adapter of the product-contents tab. It is replaced each time that tab finishes loading, and
     * the click listeners recognise this tab by its PosterListAdapter type.
     */
    private PosterListAdapter productContentsAdapter;

    /**
     * The rating holders start hidden in onCreateView. updateRatings fills both texts and shows
     * each holder only when its value is nonzero.
     */
    private ThemmedTextView imdbRatingText;
    private View imdbRatingHolder;
    private ThemmedTextView rottenTomatoesRatingText;
    private View rottenTomatoesHolder;
    /**
     * Notice shown for unavailable products. It holds the short not-in-subscription wording for an
     * empty package list, or the long wording listing package titles.
     */
    private ThemmedTextView notInSubscriptionText2;
    /**
     * Price line. Depending on product type and outcome it shows the cheapest subscription price,
     * the purchase price, a free label or a general error, and it is cleared for unavailable
     * products.
     */
    private ThemmedTextView priceText2;

    /**
     * Bound only on tablets and null elsewhere, so every use is guarded by
     * DeviceHelper.isTabletDevice().
     */
    private ContentOptionsScrollView optionsScrollView;

    /**
     * Last size reported by the recycler's size listener, and 0 until it first reports one.
     * selectTab sizes strip items from these values when results arrive.
     */
    private int recyclerWidth;
    private int recyclerHeight;
    /**
     * Pixel gap between strip items. It is used by the item decoration and is also added to each
     * poster's width in the poster tabs.
     */
    private int dividerItemSize;

    private TextView subtitlesText;
    private TextView audiosText;
    private ThemmedTextView audiosTitleText;
    private ThemmedTextView subtitlesTitleText;
    private LinearLayout capabilitiesHolder;
    private ThemmedTextView packageText;
    private ThemmedTextView preOrderText;
    private LinearLayout qualitiesIconHolder;
    private TextView qualitiesText;
    private ThemmedTextView directorText;
    private View directorHolder;
    private ThemmedTextView castText;
    private View castHolder;
    private ThemmedTextView availableFromText;
    private ContentOptionsActionsLayout actionsLayout2;

    private MovieOptionsAdapter recommendationsAdapter;
    private HitListAdapter relatedWebHitsAdapter;

    /**
     * Maps each playable variant of a single-item product to its products. loadProduct fills it
     * only for single-item products, so for a multi-item product it keeps whatever value it had.
     * Read by updateContentCapabilities and bindProductDetails.
     */
    private Map<PurchasableMedia, List<Product>> variantsByContent;
    /**
     * The product on screen, set only in showProduct. Background tasks read it when they run, so
     * they see whichever product is current then, not necessarily the one they were started for.
     */
    private Product product;
    /**
     * Media and info of one item chosen inside a package, both null when the product itself is
     * shown. showProduct takes the item branch only when both are non-null.
     */
    private ContentMedia storeItem;
    private ContentInfo storeDetails;

    /**
     * Supplies neighbouring products for arrow navigation when no item is selected. Set through
     * setProductNavigator, which newInstance calls.
     */
    private ProductNavigator productNavigator;
    /**
     * Called by notifyActionListener after a favourite is added or removed. It may be null, in
     * which case nothing is notified.
     */
    private ActionListener dismissCallback;

    /**
     * Key handler for the bottom recycler. onIndex repeats itemListener's dispatch by adapter
     * type, onItem forwards to itemListener with no view, and onReset sends focus back to the
     * strip holder.
     */
    final ItemCallback keyEventListener = new ItemCallback<Object>() {
        @Override
        public void onItem(Object item, int index) {
            itemListener.onItemClick(null, index);
        }

        @Override
        public void onIndex(int index) {
            // The adapter type tells which tab is showing: MovieOptionsAdapter means
            // recommendations, HitListAdapter web hits, PosterListAdapter the product's contents.
            if (bottomStripRecyclerView.getAdapter() instanceof MovieOptionsAdapter) {
                Product product = ((MovieOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(index);
                // Opens the chosen product in this same dialog with no media id, replacing the
                // current content and, since the id differs, rebuilding the tabs.
                loadProduct(product.getId(), null);
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitListAdapter) {
                ContentWebResourceHit hit = ((HitListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(index);
                onContentItemSelected(hit);
            } else if (bottomStripRecyclerView.getAdapter() instanceof PosterListAdapter) {
                Pair<ContentMedia, ContentInfo> product = ((PosterListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(index);
                // Keeps the current product but shows the chosen item's media and info. refresh is
                // true so showProduct redraws even though the product id has not changed.
                showProduct(ProductOptionsDialogFragment.this.product, product.first, product.second, true);
            } else {
                Logger.debug("ProductOptionsAppDialogFragment", "need to support click for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }

        @Override
        public void onReset() {
            // Focus goes to the holder, whose focus listener passes it on to the selected tab
            // title or clears it.
            bottomStripHolder.requestFocus();
        }
    };

    /**
     * Touch handler for strip items, attached through ContentOptionsClickAdapter in onViewReady.
     * position indexes the items of whichever adapter is current.
     */
    final ContentOptionsClickAdapter.ClickListener itemListener = new ContentOptionsClickAdapter.ClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (bottomStripRecyclerView.getAdapter() instanceof MovieOptionsAdapter) {
                Product product = ((MovieOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                loadProduct(product.getId(), null);
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitListAdapter) {
                ContentWebResourceHit webHit = ((HitListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                onContentItemSelected(webHit);
            } else if (bottomStripRecyclerView.getAdapter() instanceof PosterListAdapter) {
                Pair<ContentMedia, ContentInfo> product = ((PosterListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                showProduct(ProductOptionsDialogFragment.this.product, product.first, product.second, true);
            } else {
                Logger.debug("ProductOptionsAppDialogFragment", "need to support click for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            // A long press behaves exactly like a click.
            itemListener.onItemClick(view, position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout into the dialog's container. The lookups below bind inherited and
        // own fields, and onViewReady at the end relies on several of them being set.
        View contentOptionsGroup = inflater.inflate(R.layout.dialog_fragment_product_options, container);

        // Arrow views exist only in some layouts. When absent, the arrow fields stay unset and
        // later code checks arrowLeftView for null before touching either arrow.
        if (contentOptionsGroup.findViewById(R.id.arrow_left_view) != null) {
            arrowLeftView = contentOptionsGroup.findViewById(R.id.arrow_left_view);
            setupArrow(arrowLeftView, "ARROW_LEFT_TAG");
            arrowRightView = contentOptionsGroup.findViewById(R.id.arrow_right_view);
            setupArrow(arrowRightView, "ARROW_RIGHT_TAG");
            // chooseForDevice picks one of two drawables, and the left and right arrows pass the
            // same pair in opposite order.
            ThemeHelper.applyThemeToChild(contentOptionsGroup, R.id.arrow_left_image, ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.cib_previous_show_arrow, R.drawable.cib_next_show_arrow)));
            ThemeHelper.applyThemeToChild(contentOptionsGroup, R.id.arrow_right_image, ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.cib_next_show_arrow, R.drawable.cib_previous_show_arrow)));
        }

        flingLayout = (FlingLayerLayout) contentOptionsGroup.findViewById(R.id.fling_view_layout);
        helpScreenLayout = (HelpScreenLayout) contentOptionsGroup.findViewById(R.id.help_view_layout);
        titleView = (TextView) contentOptionsGroup.findViewById(R.id.content_title);
        propertiesView = (TextView) contentOptionsGroup.findViewById(R.id.content_properties);
        descriptionView = (TextView) contentOptionsGroup.findViewById(R.id.content_description);
        descriptionTitleView = (TextView) contentOptionsGroup.findViewById(R.id.content_description_title);
        contentImage = (PosterImageView) contentOptionsGroup.findViewById(R.id.content_image);
        loadingAnimation = contentOptionsGroup.findViewById(R.id.program_options_content_loading_animation);
        actionsLayout2 = (ContentOptionsActionsLayout) contentOptionsGroup.findViewById(R.id.actions_container);
        actionsLoadingAnimation = (ProgressBar) contentOptionsGroup.findViewById(R.id.actions_container_loading_animation);
        descriptionContainer = contentOptionsGroup.findViewById(R.id.content_description_container);
        bottomStripNoContentText = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.bottom_strip_no_content_text);
        recommendationsTitle = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.content_recommendations_title);
        relatedWebHitsTitle = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.content_related_web_hits_title);
        productContentsTitle = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.product_contents_title);
        bottomStripRecyclerView = (ContentOptionsRecyclerView) contentOptionsGroup.findViewById(R.id.content_options_bottom_strip_recycler_view);
        bottomStripHolder = (LinearLayout) contentOptionsGroup.findViewById(R.id.content_options_bottom_strip_holder);
        loadingSpinner = (ProgressBar) contentOptionsGroup.findViewById(R.id.loading_spinner);
        fullScreenProgress = (FullScreenProgressOverlay) contentOptionsGroup.findViewById(R.id.action_loading_overlay);
        titleLayout = (LinearLayout) contentOptionsGroup.findViewById(R.id.content_title_layout);
        mainContentLayout = (ProgramOptionsMainContentLayout) contentOptionsGroup.findViewById(R.id.main_program_options_content);
        optionsHolder = contentOptionsGroup.findViewById(R.id.content_options_holder);
        imdbRatingText = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.imdb_rating_text);
        rottenTomatoesRatingText = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.rottentomatoes_rating_text);
        ImageView imdbIcon = (ImageView) contentOptionsGroup.findViewById(R.id.imdb_icon);
        ImageView rottenTomatoesIcon = (ImageView) contentOptionsGroup.findViewById(R.id.rottentomatoes_icon);
        imdbRatingHolder = contentOptionsGroup.findViewById(R.id.imdb_rating_holder);
        rottenTomatoesHolder = contentOptionsGroup.findViewById(R.id.rottentomatoes_rating_holder);
        notInSubscriptionText2 = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.content_not_in_your_subscription_text);
        availableFromText = (ThemmedTextView) contentOptionsGroup.findViewById(R.id.content_available_from_text);

        // Both ratings stay hidden until updateRatings finds a nonzero value for them.
        imdbRatingHolder.setVisibility(View.GONE);
        rottenTomatoesHolder.setVisibility(View.GONE);

        separatorView1 = contentOptionsGroup.findViewById(R.id.recommended_separator1);
        separatorView2 = contentOptionsGroup.findViewById(R.id.recommended_separator2);

        ThemeHelper.applyTheme(separatorView1, ThemeConfig.create().setBackgroundColor("color-separator"));
        ThemeHelper.applyTheme(separatorView2, ThemeConfig.create().setBackgroundColor("color-separator"));

        ThemeConfig highlightedTitles = ThemeConfig.create().setTextColor("color-text-highlighted");
        ThemeHelper.applyTheme(titleView, highlightedTitles);
        ThemeHelper.applyTheme(notInSubscriptionText2, highlightedTitles.setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(availableFromText, highlightedTitles.setTextSizeRes(R.dimen.font_size_l));

        ThemeConfig lightTitles = ThemeConfig.create().setTextColor("color-text");
        ThemeHelper.applyTheme(propertiesView, lightTitles);
        ThemeHelper.applyTheme(descriptionView, lightTitles);
        ThemeHelper.applyTheme(descriptionTitleView, lightTitles);

        ThemeHelper.applyTheme(optionsHolder, ThemeConfig.create().setBackgroundColor("color-background-transparent-light"));

        ThemeHelper.applyTheme(imdbRatingText, lightTitles.setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(rottenTomatoesRatingText, lightTitles.setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(imdbIcon, ThemeConfig.create().setImageRes(R.drawable.imdb_icon));
        ThemeHelper.applyTheme(rottenTomatoesIcon, ThemeConfig.create().setImageRes(R.drawable.rottentomatoes_icon));

        // Only tablets get the swipeable scroll view. A right swipe goes to the previous item and
        // a left swipe to the next, both through onArrowNavigate.
        if (DeviceHelper.isTabletDevice()) {
            optionsScrollView = (ContentOptionsScrollView) contentOptionsGroup.findViewById(R.id.content_options_entire_holder);
            optionsScrollView.setOnFlingListenerAndContainer(new ContentOptionsScrollView.SwipeListener() {
                @Override
                public void onSwipeRight() {
                    onArrowNavigate(false);
                }

                @Override
                public void onSwipeLeft() {
                    onArrowNavigate(true);
                }
            }, mainContentLayout);
            // FOCUS_BEFORE_DESCENDANTS gives the scroll view itself the first chance at focus
            // before its children, and the two setFocusable calls make it able to take it by key
            // and by touch.
            optionsScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            optionsScrollView.setFocusable(true);
            optionsScrollView.setFocusableInTouchMode(true);
        }
        // When the description loses focus while the actions row holds focus, focus is requested
        // on the row again and its first action is selected.
        descriptionContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (actionsLayout2.getCount() > 0 && actionsLayout2.hasFocus()) {
                        actionsLayout2.requestFocus();
                        actionsLayout2.setSelection(0);
                    }
                }
            }
        });
        // Routes the dialog's key events to onKey below, which leaves all handling to the parent
        // class.
        getDialog().setOnKeyListener(this);

        // Transparent fill with a themed border stroke. It is used as the highlighted state for
        // the description container and for the three tab titles.
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        normal.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width), ThemeHelper.resolveColor("color-border"));

        // StateListDrawable uses the first entry whose states match. The empty-state entry with no
        // drawable therefore has to come last, or it would match every state and the border would
        // never appear.
        StateListDrawable srSelectors = new StateListDrawable();
        if (descriptionContainer != null) {
            srSelectors.addState(new int[]{android.R.attr.state_pressed}, normal);
            srSelectors.addState(new int[]{android.R.attr.state_focused}, normal);
            srSelectors.addState(new int[]{android.R.attr.state_selected}, normal);
            srSelectors.addState(new int[]{android.R.attr.state_activated}, normal);
            srSelectors.addState(new int[]{}, null);
            ThemeHelper.applyBackgroundDrawable(descriptionContainer, srSelectors);
        }

        // Each tab title gets its own StateListDrawable with only a focused state, so a title
        // shows the border while focused and has no background otherwise.
        StateListDrawable srSelectorsList = new StateListDrawable();
        srSelectorsList.addState(new int[]{android.R.attr.state_focused}, normal);
        srSelectorsList.addState(new int[]{}, null);
        ThemeHelper.applyBackgroundDrawable(recommendationsTitle, srSelectorsList);

        StateListDrawable srSelectorsList2 = new StateListDrawable();
        srSelectorsList2.addState(new int[]{android.R.attr.state_focused}, normal);
        srSelectorsList2.addState(new int[]{}, null);
        ThemeHelper.applyBackgroundDrawable(relatedWebHitsTitle, srSelectorsList2);

        StateListDrawable srSelectorsList3 = new StateListDrawable();
        srSelectorsList3.addState(new int[]{android.R.attr.state_focused}, normal);
        srSelectorsList3.addState(new int[]{}, null);
        ThemeHelper.applyBackgroundDrawable(productContentsTitle, srSelectorsList3);

        // Vertical focus path: tab titles go up to the description and down to the strip, and the
        // strip goes up to its holder, whose listener forwards to the selected title.
        recommendationsTitle.setNextFocusUpId(R.id.content_description_container);
        relatedWebHitsTitle.setNextFocusUpId(R.id.content_description_container);
        productContentsTitle.setNextFocusUpId(R.id.content_description_container);
        recommendationsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        relatedWebHitsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        productContentsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        bottomStripRecyclerView.setNextFocusUpId(R.id.content_options_bottom_strip_holder);

        bottomStripHolder.setFocusable(true);
        // When the holder gains focus, it passes focus to a title that is both enabled by its show
        // flag and selected. Titles are checked in the order recommendations, web hits, product
        // contents, and with no match the holder drops focus.
        bottomStripHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (showRecommendations && recommendationsTitle.isSelected()) {
                        recommendationsTitle.requestFocus();
                    } else if (showRelatedWebHits && relatedWebHitsTitle.isSelected()) {
                        relatedWebHitsTitle.requestFocus();
                    } else if (showProductContents && productContentsTitle.isSelected()) {
                        productContentsTitle.requestFocus();
                    } else {
                        v.clearFocus();
                    }
                }
            }
        });

        // These calls run after the colour configs above and set the final text sizes for title,
        // properties and description.
        ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_xxl));
        ThemeHelper.applyTheme(propertiesView, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyTheme(descriptionView, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_RECOMMENDATIONS).setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_RELATED_WEB_SEARCH).setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setText(MessageKey.BEETV_PRODUCT_CONTENTS_TEXT).setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(bottomStripNoContentText, ThemeConfig.create().setText(MessageKey.BEETV_NO_CONTENT).setTextSizeRes(R.dimen.font_size_l).setTextColor("color-text-disabled"));
        // descriptionTitleView may be missing from the layout, hence the null check.
        if (descriptionTitleView != null) {
            ThemeHelper.applyTheme(descriptionTitleView, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_DESCRIPTION).setTextSizeRes(R.dimen.font_size_m).setFont(FontWeight.BOLD));
        }

        // onViewReady binds the remaining detail views. It must run after the assignments above
        // because it reads descriptionView, descriptionTitleView, bottomStripRecyclerView and
        // titleView.
        onViewReady(contentOptionsGroup);
        return contentOptionsGroup;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Overridden only to delegate, so key handling is unchanged from the parent class.
        return super.onKey(dialog, keyCode, event);
    }

    /**
     * Decides which bottom-strip tabs exist for this product and wires their focus and clicks.
     * Product contents appear for any product with more than one item and then rule out web hits.
     * Recommendations need their theme bit and the user's isVodRecommend. Web hits need their
     * theme bit and an enabled SearchProvider. With no tab left, the whole strip is hidden.
     */
    private void applyProductOptions(Product product) {
        showProductContents = !product.hasSingleItem();
        showRelatedWebHits = false;
        showRecommendations = false;
        try {
            // theme value is a bit mask: 1 = recommendations, 2 = related web hits
            int layoutFlags = Integer.parseInt(ThemeManager.getInstance().getValue("content-options-layout", String.class));
            // A theme value of 3 enables both tabs, 1 only recommendations, 2 only web hits, and 0
            // neither.
            showRecommendations = (layoutFlags & 1) > 0;
            showRelatedWebHits = (layoutFlags & 2) > 0;
        } catch (Exception e) {
            showRecommendations = true;
            showRelatedWebHits = true;
            Logger.error(String.format("Exception while parsing theme value for %s : %s",
                    "content-options-layout", e.getMessage()));
        }
        // A multi-item product shows its own contents in the strip instead of web search results.
        if (showProductContents) {
            showRelatedWebHits = false;
        }
        showRelatedWebHits &= SearchProvider.getInstance().isEnabled();
        try {
            // With no user logged in, the exception is logged and recommendations keep the
            // theme-derived setting.
            if (!UserManager.getInstance().getCurrentUser().isVodRecommend()) {
                showRecommendations = false;
            }
        } catch (NoUserLoggedInException e) {
            Logger.error("ProductOptionsAppDialogFragment", e.getMessage());
        }
        // All three flags are false here, so the recycler, spinner, empty text and holder are all
        // hidden.
        if (!showProductContents && !showRecommendations && !showRelatedWebHits) {
            bottomStripRecyclerView.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE);
            bottomStripNoContentText.setVisibility(View.GONE);
            bottomStripHolder.setVisibility(View.GONE);
        } else {
            bottomStripHolder.setVisibility(View.VISIBLE);
            if (showProductContents) {
                // Titles of disabled tabs lose focusability and their click listener, so D-pad
                // navigation skips them and taps do nothing.
                productContentsTitle.setFocusable(true);
                productContentsTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(v);
                    }
                });
            } else {
                productContentsTitle.setFocusable(false);
                productContentsTitle.setOnClickListener(null);
            }
            if (showRecommendations) {
                recommendationsTitle.setFocusable(true);
                recommendationsTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(v);
                    }
                });
            } else {
                recommendationsTitle.setFocusable(false);
                recommendationsTitle.setOnClickListener(null);
            }
            if (showRelatedWebHits) {
                relatedWebHitsTitle.setFocusable(true);
                relatedWebHitsTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(v);
                    }
                });
            } else {
                relatedWebHitsTitle.setFocusable(false);
                relatedWebHitsTitle.setOnClickListener(null);
            }
        }
        // In right-to-left layouts the title and properties align to the end, and the description
        // container gets right padding taken from the properties margin dimension.
        if (DeviceHelper.isRtl()) {
            titleView.setGravity(Gravity.END);
            propertiesView.setGravity(Gravity.END);
            descriptionContainer.setPadding(0, 0,
                    (int) getResources().getDimension(R.dimen.program_options_content_properties_margin_top), 0);
        }
        // This method only makes the separators visible; it does not hide them again when a later
        // product has no tabs.
        if (showRelatedWebHits || showRecommendations || showProductContents) {
            separatorView1.setVisibility(View.VISIBLE);
            separatorView2.setVisibility(View.VISIBLE);
        }
        // Visibility follows the final flags. focusFirstOption reads these visibilities to choose
        // which tab to open.
        relatedWebHitsTitle.setVisibility(showRelatedWebHits ? View.VISIBLE : View.GONE);
        recommendationsTitle.setVisibility(showRecommendations ? View.VISIBLE : View.GONE);
        productContentsTitle.setVisibility(showProductContents ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the first visible tab in the order product contents, recommendations, web hits,
     * which starts that tab's load through selectTab. With no visible tab nothing is loaded.
     */
    private void focusFirstOption() {
        if (productContentsTitle.getVisibility() == View.VISIBLE) {
            selectTab(productContentsTitle);
        } else if (recommendationsTitle.getVisibility() == View.VISIBLE) {
            selectTab(recommendationsTitle);
        } else if (relatedWebHitsTitle.getVisibility() == View.VISIBLE) {
            selectTab(relatedWebHitsTitle);
        }
    }

    /**
     * Binds the detail views (director, cast, languages, qualities, ribbons, price), styles them
     * and sets up the bottom recycler. It is called at the end of onCreateView, so the inherited
     * fields it uses are already bound.
     */
    @Override
    protected void onViewReady(View contentDetailsView) {
        directorText = (ThemmedTextView) contentDetailsView.findViewById(R.id.content_director);
        ThemmedTextView directorTitle = (ThemmedTextView) contentDetailsView.findViewById(R.id.content_director_title);
        castText = (ThemmedTextView) contentDetailsView.findViewById(R.id.content_cast);
        ThemmedTextView castTitle = (ThemmedTextView) contentDetailsView.findViewById(R.id.content_cast_title);
        subtitlesText = (TextView) contentDetailsView.findViewById(R.id.content_options_available_subtitles);
        audiosText = (TextView) contentDetailsView.findViewById(R.id.content_options_available_audios);
        audiosTitleText = (ThemmedTextView) contentDetailsView.findViewById(R.id.content_options_available_audios_title_text);
        subtitlesTitleText = (ThemmedTextView) contentDetailsView.findViewById(R.id.content_options_available_subtitles_title_text);
        capabilitiesHolder = (LinearLayout) contentDetailsView.findViewById(R.id.content_capabilities_holder);
        qualitiesText = (TextView) contentDetailsView.findViewById(R.id.content_options_available_qualities_text);
        packageText = (ThemmedTextView) contentDetailsView.findViewById(R.id.package_text);
        preOrderText = (ThemmedTextView) contentDetailsView.findViewById(R.id.dialog_fragment_item_pre_order_text);
        ThemeConfig textConfig = ThemeConfig.create().setTextColor("color-text-highlighted").setTextSizeRes(R.dimen.font_size_m);
        // packageText and preOrderText are optional in the layout. Each gets the highlighted text
        // style and a ribbon background, a wave for the package label and a notch for pre-order.
        if (packageText != null) {
            ThemeHelper.applyTheme(packageText, textConfig);
            ThemeHelper.applyBackgroundDrawable(packageText, new WaveRibbonDrawable(contentDetailsView.getContext()));
            packageText.setText(LocalizationManager.getInstance().translate(MessageKey.BEETV_PACKAGE.getKey()));
        }
        if (preOrderText != null) {
            ThemeHelper.applyTheme(preOrderText, textConfig);
            ThemeHelper.applyBackgroundDrawable(preOrderText, new NotchRibbonDrawable(contentDetailsView.getContext()));
            // The pre-order label is upper-cased with the default locale's rules.
            preOrderText.setText(LocalizationManager.getInstance().translate(MessageKey.BEETV_PURCHASE_PREORDER.getKey()).toUpperCase());
        }
        qualitiesIconHolder = (LinearLayout) contentDetailsView.findViewById(R.id.content_options_available_qualities_icon_holder);
        directorHolder = contentDetailsView.findViewById(R.id.content_director_holder);
        castHolder = contentDetailsView.findViewById(R.id.content_cast_holder);
        priceText2 = (ThemmedTextView) contentDetailsView.findViewById(R.id.product_price_text);

        // All capability rows start hidden. updateContentCapabilities or updateStoreCapabilities
        // shows them once a product or item is known.
        subtitlesText.setVisibility(View.GONE);
        audiosText.setVisibility(View.GONE);
        subtitlesTitleText.setVisibility(View.GONE);
        audiosTitleText.setVisibility(View.GONE);
        qualitiesIconHolder.setVisibility(View.GONE);
        qualitiesText.setVisibility(View.GONE);

        ThemeHelper.applyTheme(descriptionView, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(directorText, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(castText, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(qualitiesText, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(qualitiesText, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));

        ThemeHelper.applyTheme(descriptionTitleView, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_DESCRIPTION).setTextSizeRes(R.dimen.font_size_l).setFont(FontWeight.BOLD).setTextColor("color-text"));
        ThemeHelper.applyTheme(castTitle, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_CASTING).setTextSizeRes(R.dimen.font_size_l).setFont(FontWeight.BOLD).setTextColor("color-text"));
        ThemeHelper.applyTheme(qualitiesText, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTIONS_AVAILABLE_QUALITIES).setTextSizeRes(R.dimen.font_size_l).setFont(FontWeight.BOLD).setTextColor("color-text"));
        ThemeHelper.applyTheme(directorTitle, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_DIRECTOR).setTextSizeRes(R.dimen.font_size_l).setFont(FontWeight.BOLD).setTextColor("color-text"));
        ThemeHelper.applyTheme(audiosTitleText, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTIONS_AVAILABLE_AUDIOS).setTextSizeRes(R.dimen.font_size_l).setFont(FontWeight.BOLD).setTextColor("color-text"));
        ThemeHelper.applyTheme(subtitlesTitleText, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTIONS_AVAILABLE_SUBTITLES).setTextSizeRes(R.dimen.font_size_l).setFont(FontWeight.BOLD).setTextColor("color-text"));

        castHolder.setVisibility(View.GONE);
        directorHolder.setVisibility(View.GONE);

        qualitiesIconHolder.setVisibility(View.GONE);

        // Taps go through ContentOptionsClickAdapter to itemListener and key presses to
        // keyEventListener, and both end in the same dispatch by adapter type.
        bottomStripRecyclerView.addOnItemTouchListener(new ContentOptionsClickAdapter(getActivity().getBaseContext(), itemListener));
        bottomStripRecyclerView.setOnKeyEventPressed(keyEventListener);
        // Stores the recycler size for selectTab's item sizing; the old size is not needed.
        bottomStripRecyclerView.setOnSizeChangedListener(new RectCallback() {
            @Override
            public void onRect(int width, int height, int oldWidth, int oldHeight) {
                recyclerWidth = width;
                recyclerHeight = height;
            }
        });
        dividerItemSize = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);
        linearLayoutManager = new LinearLayoutManager(contentDetailsView.getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        bottomStripRecyclerView.setLayoutManager(linearLayoutManager);
        bottomStripRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bottomStripRecyclerView.addItemDecoration(new ContentOptionsDividerDecoration(dividerItemSize));
        // Starts with an empty recommendations adapter so the recycler has an adapter before any
        // tab has loaded.
        recommendationsAdapter = new MovieOptionsAdapter(R.layout.layout_movie_products_recomended_list_item,
                new ArrayList<Product>(), 0, 0, 0, 0);

        bottomStripRecyclerView.setAdapter(recommendationsAdapter);

        // Resets the description scroll after 50 ms on the main looper, so it runs after the
        // pending layout pass rather than inside onCreateView.
        if (descriptionContainer != null && descriptionContainer instanceof ScrollView) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    descriptionContainer.setScrollY(0);
                }
            }, 50);
        }
        // Focus goes to the title after the same delay, so the dialog opens with focus at the top.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.requestFocus();
            }
        }, 50);
    }

    @Override
    protected void onParentalStateChanged(EventType eventType) {
        // Redraws the current selection with refresh true, so maskIfLocked runs again on titles
        // and descriptions under the new parental state. showProduct returns at once if no product
        // is loaded yet.
        showProduct(product, storeItem, storeDetails, true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the ids stored by newInstance. This runs on every start of the fragment, so each
        // return to it reloads the product from the store.
        Bundle args = getArguments();

        String productId = null;
        if (args != null) {
            productId = args.getString("PRODUCT_ID");
        }

        // Without PRODUCT_ID nothing loads and the dialog keeps its empty views.
        if (productId != null) {
            loadProduct(productId, args.getString("MEDIA_ID", null));
        }
    }

    /**
     * Tab selected callback
     *
     * @param tabTitle the selected tab
     */
    @Override
    public void selectTab(View tabTitle) {
        // Every tab switch first shows the spinner, hides the empty text and puts in an empty
        // placeholder adapter, so old items vanish while the new list loads. The parent's
        // selectTab then runs before the tab-specific load starts.
        loadingSpinner.setVisibility(View.VISIBLE);
        bottomStripNoContentText.setVisibility(View.GONE);
        bottomStripRecyclerView.setAdapter(new MovieOptionsAdapter(R.layout.layout_movie_products_recomended_list_item,
                new ArrayList<Product>(), 0, 0, 0, 0));
        super.selectTab(tabTitle);
        if (tabTitle == recommendationsTitle) {
            new AsyncLibraryTask<>(new AsyncWork<List<Product>>() {

                @Override
                public List<Product> run() throws Exception {
                    return loadOnDemandProducts();
                }

                List<Product> loadOnDemandProducts() throws Exception {
                    // The recommendations tab lists all on-demand products in the store, not items
                    // related to the shown product.
                    return StoreManager.getInstance().getProductsByType(ProductType.ON_DEMAND);
                }

            }, new ResponseCallback<List<Product>>() {
                @Override
                public void onSuccess(List<Product> result) {
                    showOnDemandProducts(result);
                }

                void showOnDemandProducts(List<Product> onDemandProducts) {
                    // The result can arrive after the dialog has been removed. isAdded() false
                    // skips all view work, including hiding the spinner.
                    if (!isAdded()) {
                        return;
                    }
                    boolean onDemandAvailable = !(onDemandProducts == null || onDemandProducts.size() <= 0);
                    if (onDemandAvailable) {
                        // Posters fill the recycler height, and their width follows the portrait
                        // image proportions. Example: a recycler 300 px high with portrait
                        // dimensions 200 wide by 300 high gives a ratio of about 0.667, widthGuess
                        // about 200, and itemWidth 200 plus the divider.
                        int byHeight = recyclerHeight;
                        float aspectRatio = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                        float byAspectRatio = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width) / aspectRatio;
                        int widthGuess = (int) (byHeight * byAspectRatio);
                        int itemWidth = widthGuess + dividerItemSize;
                        // Sorted by localized title ignoring case, so "alien" and "Alien" sort
                        // together. The sort reorders the returned list in place.
                        Collections.sort(onDemandProducts, new Comparator<Product>() {
                            @Override
                            public int compare(Product o1, Product o2) {
                                return compareByTitle(o1, o2);
                            }

                            int compareByTitle(Product p1, Product p2) {
                                return p1.getLocalizedTitle().compareToIgnoreCase(p2.getLocalizedTitle());
                            }
                        });
                        bottomStripRecyclerView.setVisibility(View.VISIBLE);
                        recommendationsAdapter = new MovieOptionsAdapter(R.layout.layout_movie_products_recomended_list_item,
                                onDemandProducts, itemWidth, byHeight, widthGuess, byHeight);

                        bottomStripRecyclerView.setAdapter(recommendationsAdapter);
                    } else {
                        bottomStripRecyclerView.setVisibility(View.GONE);
                        bottomStripNoContentText.setVisibility(View.VISIBLE);
                    }
                    loadingSpinner.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // On failure the placeholder adapter stays and the no-content text appears.
                    loadingSpinner.setVisibility(View.GONE);
                    bottomStripNoContentText.setVisibility(View.VISIBLE);
                }

            }).execute();
        } else if (tabTitle == relatedWebHitsTitle) {
            new AsyncLibraryTask<>(new AsyncWork<List<ContentWebResourceHit>>() {

                @Override
                public List<ContentWebResourceHit> run() throws Exception {
                    return loadRelatedWebHits();
                }

                List<ContentWebResourceHit> loadRelatedWebHits() {
                    // With no product, or one over the parental age limit, the task returns null,
                    // and the callback treats that like a failure.
                    if (product == null) {
                        return null;
                    }
                    if (ParentalControl.exceedsAgeLimit(product.getAgeRating())) {
                        return null;
                    }
                    // The search uses the product's localized title and always asks for movie
                    // hits.
                    return SearchProvider.getInstance().searchContentHits(product.getLocalizedTitle(), ContentType.MOVIE);
                }

            }, new ResponseCallback<List<ContentWebResourceHit>>() {
                @Override
                public void onSuccess(List<ContentWebResourceHit> result) {
                    showRelatedWebHits(result);
                }

                void showRelatedWebHits(List<ContentWebResourceHit> contentWebResourceHits) {
                    if (contentWebResourceHits == null || contentWebResourceHits.size() == 0) {
                        // An empty or null result calls onFailure with a null throwable to show
                        // the no-content text.
                        onFailure(null);
                    } else {
                        bottomStripRecyclerView.setVisibility(View.VISIBLE);
                        bottomStripNoContentText.setVisibility(View.GONE);
                        // Hits share the recycler width evenly across a fixed column count with
                        // dividers between them. Example: width 1000, divider 10 and 5 columns
                        // give 1000 - 10 × 4 = 960, so each item is 192 wide and as tall as the
                        // recycler.
                        int recommendationColumns = getRecommendationColumns();
                        int striped = recyclerWidth - (dividerItemSize * (recommendationColumns - 1));
                        int itemWidth = striped / recommendationColumns;
                        int itemHeight = recyclerHeight;
                        // If the activity is gone, no adapter is set, but the spinner is still
                        // hidden below.
                        if (getActivity() != null) {
                            Collections.sort(contentWebResourceHits, new Comparator<ContentWebResourceHit>() {
                                @Override
                                public int compare(ContentWebResourceHit o1, ContentWebResourceHit o2) {
                                    return compareByText(o1, o2);
                                }

                                int compareByText(ContentWebResourceHit hit1, ContentWebResourceHit hit2) {
                                    return hit1.getTitle().compareToIgnoreCase(hit2.getTitle());
                                }
                            });
                            relatedWebHitsAdapter = new HitListAdapter(R.layout.layout_content_related_web_hit_item, contentWebResourceHits, itemWidth, itemHeight);
                            bottomStripRecyclerView.setAdapter(relatedWebHitsAdapter);
                        }
                        loadingSpinner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    bottomStripRecyclerView.setVisibility(View.GONE);
                    loadingSpinner.setVisibility(View.GONE);
                    bottomStripNoContentText.setVisibility(View.VISIBLE);
                }

            }).execute();
        } else if (product != null) {
            // Any other tab, which means the product-contents title, loads the product's items.
            // With no product loaded, no task starts.
            new AsyncLibraryTask<>(new AsyncWork<ArrayList<Pair<ContentMedia, ContentInfo>>>() {
                @Override
                public ArrayList<Pair<ContentMedia, ContentInfo>> run() throws Exception {
                    return loadProductContents();
                }

                ArrayList<Pair<ContentMedia, ContentInfo>> loadProductContents() throws Exception {
                    ArrayList<Pair<ContentMedia, ContentInfo>> items = new ArrayList<>();
                    // Each item id is resolved to its media via getPrice and then to its info.
                    // Items lacking either are dropped, so the strip can list fewer entries than
                    // the product has items.
                    for (ProductItem item : product.getItems()) {
                        ContentMedia media = StoreManager.getInstance().getPrice(item.getId());
                        ContentInfo info = media != null ? StoreManager.getInstance().getContentInfo(media.getContentInfoId()) : null;
                        if (media != null && info != null) {
                            items.add(new Pair<>(media, info));
                        }
                    }
                    return items;
                }

            }, new ResponseCallback<ArrayList<Pair<ContentMedia, ContentInfo>>>() {
                @Override
                public void onSuccess(ArrayList<Pair<ContentMedia, ContentInfo>> result) {
                    showProductContents(result);
                }

                void showProductContents(ArrayList<Pair<ContentMedia, ContentInfo>> items) {
                    if (!isAdded()) {
                        return;
                    }
                    // A null or empty list shows the no-content text instead of the recycler.
                    boolean htStripAvailable = !(items == null || items.size() <= 0);
                    if (htStripAvailable) {
                        int byHeight = recyclerHeight;
                        float aspectRatio = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                        float byAspectRatio = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width) / aspectRatio;
                        int widthGuess = (int) (byHeight * byAspectRatio);
                        int itemWidth = widthGuess + dividerItemSize;
                        // Sorted by the content info title ignoring case, so the strip order can
                        // differ from the product's item order.
                        Collections.sort(items, new Comparator<Pair<ContentMedia, ContentInfo>>() {
                            @Override
                            public int compare(Pair<ContentMedia, ContentInfo> o1, Pair<ContentMedia, ContentInfo> o2) {
                                return compareByTitle(o1, o2);
                            }

                            int compareByTitle(Pair<ContentMedia, ContentInfo> p1, Pair<ContentMedia, ContentInfo> p2) {
                                return p1.second.getTitle().compareToIgnoreCase(p2.second.getTitle());
                            }
                        });
                        productContentsAdapter = new PosterListAdapter(R.layout.layout_product_contents_list_item, items, itemWidth, byHeight, widthGuess, byHeight);
                        bottomStripRecyclerView.setAdapter(productContentsAdapter);
                        bottomStripRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        bottomStripRecyclerView.setVisibility(View.GONE);
                        bottomStripNoContentText.setVisibility(View.VISIBLE);
                    }
                    loadingSpinner.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    bottomStripRecyclerView.setVisibility(View.GONE);
                    loadingSpinner.setVisibility(View.GONE);
                    bottomStripNoContentText.setVisibility(View.VISIBLE);
                }

            }).execute();
        }
    }

    /**
     * Fetches a product by id, its variant map when it has a single item and, when mediaId is
     * given, that media's record and info. It shows the loading state first and hands the triple
     * to ProductLoadCallback. A null productId does nothing.
     */
    private void loadProduct(final String productId, final String mediaId) {
        if (productId == null) {
            return;
        }
        showLoadingState();

        new AsyncLibraryTask<>(new AsyncWork<ImmutableTriple<Product, ContentMedia, ContentInfo>>() {
            @Override
            public ImmutableTriple<Product, ContentMedia, ContentInfo> run() throws Exception {
                return loadProductAndPackage();
            }

            ImmutableTriple<Product, ContentMedia, ContentInfo> loadProductAndPackage() throws Exception {
                Product product = StoreManager.getInstance().getProductById(productId);
                // variantsByContent is written from the background task and read later on the main
                // thread by the view code.
                if (product.hasSingleItem()) {
                    variantsByContent = ContentQueryManager.getInstance().getMediaItemsByInfo(product);
                }
                // With a mediaId, the triple carries the chosen item's media and info. Without
                // one, both are null and the product itself is shown.
                if (mediaId != null) {
                    ContentMedia media = StoreManager.getInstance().getPrice(mediaId);
                    return new ImmutableTriple<>(product, media, StoreManager.getInstance().getContentInfo(media.getContentInfoId()));
                } else {
                    return new ImmutableTriple<>(product, null, null);
                }
            }
        }, new ProductLoadCallback(this)).execute();

    }

    /**
     * set ratings
     */
    private void updateRatings() {
        // Known info gives the ratings at once. Otherwise a single-item product fetches its first
        // item's info in the background, and a multi-item product without a selected item hides
        // both holders. A zero hides its holder; a rating of 7.5 shows as "7.5" and a meter of 85
        // as "85%".
        if (storeDetails != null) {
            float rating = storeDetails.getImdbRating();
            imdbRatingText.setText(String.valueOf(rating));
            imdbRatingHolder.setVisibility((rating != 0.0) ? View.VISIBLE : View.GONE);
            int rottentomatoesMeter = storeDetails.getRottenTomatoesMeter();
            rottenTomatoesRatingText.setText(String.valueOf(rottentomatoesMeter) + "%");
            rottenTomatoesHolder.setVisibility((rottentomatoesMeter != 0) ? View.VISIBLE : View.GONE);
        } else {
            if (product != null && product.hasSingleItem()) {
                new AsyncLibraryTask<>(new AsyncWork<Pair<Float, Integer>>() {
                    @Override
                    public Pair<Float, Integer> run() throws Exception {
                        return loadRatings();
                    }

                    // Uses the same lookup chain as elsewhere: first item id to media via
                    // getPrice, then media to info via its content info id.
                    Pair<Float, Integer> loadRatings() throws Exception {
                        ContentMedia media = StoreManager.getInstance()
                                .getPrice(product.getItems().get(0).getId());
                        ContentInfo info = StoreManager.getInstance().getContentInfo(media.getContentInfoId());

                        return new Pair<>(info.getImdbRating(), info.getRottenTomatoesMeter());
                    }
                }, new ResponseCallback<Pair<Float, Integer>>() {
                    @Override
                    public void onSuccess(Pair<Float, Integer> result) {
                        showRatings(result);
                    }

                    void showRatings(Pair<Float, Integer> ratings) {
                        float rating = ratings.first;
                        int rottentomatoesMeter = ratings.second;

                        imdbRatingText.setText(String.valueOf(rating));
                        imdbRatingHolder.setVisibility((rating != 0.0) ? View.VISIBLE : View.GONE);
                        rottenTomatoesRatingText.setText(String.valueOf(rottentomatoesMeter) + "%");
                        rottenTomatoesHolder.setVisibility((rottentomatoesMeter != 0) ? View.VISIBLE : View.GONE);
                    }
                }).execute();
            } else {
                imdbRatingHolder.setVisibility(View.GONE);
                rottenTomatoesHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Central render step. It stores the selection in the fields, then updates details, ratings,
     * title, poster, description, capabilities, actions and price. With refresh false it skips all
     * work when the product id matches the current one ignoring case, so "ABC" and "abc" count as
     * the same product.
     */
    final void showProduct(Product product, ContentMedia item, ContentInfo details, boolean refresh) {
        if (product == null) {
            return;
        }

        // True when nothing was shown before or the id differs. The same flag decides near the end
        // whether the tabs are rebuilt.
        boolean changedSelection = this.product == null || !product.getId().equalsIgnoreCase(this.product.getId());
        if (!refresh && !changedSelection) {
            return;
        }

        // Clears both notices and shows the action spinner before the fields change; the
        // availability section below shows the notices again as needed.
        notInSubscriptionText2.setVisibility(View.GONE);
        availableFromText.setVisibility(View.GONE);

        actionsLayout2.setVisibility(View.GONE);
        actionsLoadingAnimation.setVisibility(View.VISIBLE);

        // These fields must be set before bindProductDetails, updateRatings and the action
        // handlers run, because those read them.
        this.product = product;
        storeItem = item;
        storeDetails = details;

        bindProductDetails(product, storeItem, storeDetails, propertiesView, directorText, directorHolder, castText, castHolder);

        updateRatings();

        // Item branch: one movie inside a package, shown with its own title, poster and
        // description. The package ribbon is hidden.
        if (storeDetails != null && storeItem != null) {
            if (packageText != null) {
                packageText.setVisibility(View.GONE);
            }
            titleView.setText(ParentalControl.maskIfLocked(storeDetails.getTitle(), storeDetails.getAgeRating()));
            storeDetails.loadPoster(contentImage.getImageView(), new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bitmap, ImageView target) {
                    target.setImageDrawable(bitmap);
                }
            });
            String topText;
            // A missing item description falls back to the product's description, masked by the
            // product's age rating instead of the item's.
            if (storeDetails.getDescription() != null) {
                topText = storeDetails.getDescription();
                topText = ParentalControl.maskIfLocked(topText, storeDetails.getAgeRating());
            } else {
                topText = this.product.getDescription();
                topText = ParentalControl.maskIfLocked(topText, this.product.getAgeRating().intValue());
            }
            // Blank text hides the description heading and empties the description.
            if (StringUtils.isNotBlank(topText)) {
                if (descriptionTitleView != null) {
                    descriptionTitleView.setVisibility(View.VISIBLE);
                }
                descriptionView.setText(topText);
            } else {
                if (descriptionTitleView != null) {
                    descriptionTitleView.setVisibility(View.GONE);
                }
                descriptionView.setText(""); //$NON-NLS$
            }

            updateStoreCapabilities(storeItem);

        } else {
            // Product branch: the package ribbon appears only for multi-item products.
            if (packageText != null) {
                packageText.setVisibility(!product.hasSingleItem() ? View.VISIBLE : View.GONE);
            }
            titleView.setText(ParentalControl.maskIfLocked(product.getLocalizedTitle(), product));
            product.loadPoster(contentImage.getImageView(), new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bitmap, ImageView target) {
                    target.setImageDrawable(bitmap);
                }
            });
            String description = product.getDescription();
            description = ParentalControl.maskIfLocked(description, product);

            if (StringUtils.isNotBlank(description)) {
                if (descriptionTitleView != null) {
                    descriptionTitleView.setVisibility(View.VISIBLE);
                }
                descriptionView.setText(description);
            } else {
                if (descriptionTitleView != null) {
                    descriptionTitleView.setVisibility(View.GONE);
                }
                descriptionView.setText(""); //$NON-NLS$
            }

            updateContentCapabilities(product);
        }

        // Actions load for this product and item; item equals storeItem at this point.
        showActionButtons(product, item);
        if (descriptionContainer != null && descriptionContainer instanceof ScrollView) {
            descriptionContainer.scrollTo(0, 0);
        }

        // Rebuilding tabs only for a new product keeps the current tab when a different item of
        // the same package is picked.
        if (changedSelection) {
            applyProductOptions(product);
            focusFirstOption();
        }

        /**
         * check for availability etc.
         */
        if (product.getAvailability() == Availability.UNAVAILABLE ||
                product.getAvailability() == Availability.UNAVAILABLE_BUT_VISIBLE) {

            // Unavailable products show no price. For a subscription product, the packages that
            // include it are listed instead.
            priceText2.setText("");

            new AsyncLibraryTask<>(new AsyncWork<List<SubscriptionPackage>>() {
                @Override
                public List<SubscriptionPackage> run() throws Exception {
                    return loadPackages();
                }

                // Only a SubscriptionProduct is looked up; for any other type the result is null.
                List<SubscriptionPackage> loadPackages() throws Exception {
                    List<SubscriptionPackage> packages = null;
                    if (ProductOptionsDialogFragment.this.product instanceof SubscriptionProduct) {
                        packages = SubscriptionManagerImpl.getInstance().getProductsByFilter((SubscriptionProduct) ProductOptionsDialogFragment.this.product);
                    }
                    return packages;
                }
            }, new ResponseCallback<List<SubscriptionPackage>>() {
                @Override
                public void onSuccess(List<SubscriptionPackage> result) {
                    showPackages(result);
                }

                void showPackages(List<SubscriptionPackage> packages) {
                    // Three cases: an empty list gives the short not-in-subscription text, a
                    // non-empty list the long text with package titles, and null leaves the text
                    // as it was. The notice is made visible in all three cases.
                    if (packages != null && packages.size() == 0) {
                        String notInSubscription = LocalizationManager.getInstance().translate(MessageKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_SHORT.getKey());
                        notInSubscriptionText2.setText(notInSubscription);
                    } else if (packages != null) {
                        ArrayList<String> pack = new ArrayList<>();
                        String packageBody = "";
                        for (SubscriptionPackage sp : packages) {
                            pack.add(sp.getTitle());
                        }
                        // Titles sort case-sensitively with compareTo and are joined by newlines.
                        // Example: Sports and Movies become "Movies\nSports" in place of
                        // %SUBSCRIPTION_LIST%.
                        Collections.sort(pack, new Comparator<String>() {
                            @Override
                            public int compare(String title1, String title2) {
                                return compareTitles(title1, title2);
                            }

                            int compareTitles(String title1, String title2) {
                                return title1.compareTo(title2);
                            }
                        });
                        ThemeHelper.applyTheme(priceText2,
                                ThemeConfig.create()
                                        .setTextColor("color-text")
                                        .setTextSizeRes(R.dimen.font_size_m)
                        );
                        packageBody = StringUtils.join(pack, "\n"); //$NON-NLS$

                        String notInSubscription = LocalizationManager.getInstance().translate(MessageKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_LONG.getKey());
                        notInSubscription = notInSubscription.replace("%SUBSCRIPTION_LIST%", packageBody); //$NON-NLS$
                        notInSubscriptionText2.setText(notInSubscription);
                    }
                    notInSubscriptionText2.setVisibility(View.VISIBLE);
                }
            }).execute();

        } else {
            // isAvailable() true shows both the pre-order ribbon and the available-from line, and
            // the date is filled in below per product type. Products that are neither subscription
            // nor purchased leave the price line unchanged.
            final boolean available = product.isAvailable();
            preOrderText.setVisibility(available ? View.VISIBLE : View.GONE);
            availableFromText.setVisibility(available ? View.VISIBLE : View.GONE);
            // Subscription products need the user's subscriptions to pick the cheapest price item,
            // so the price is set only when that background load returns.
            if (product instanceof SubscriptionProduct) {
                final SubscriptionProduct subscriptionProduct = (SubscriptionProduct) product;
                final Product shownProduct = product;
                new AsyncLibraryTask<>(new AsyncWork<List<Subscription>>() {
                    @Override
                    public List<Subscription> run() throws Exception {
                        return loadSubscriptions();
                    }

                    List<Subscription> loadSubscriptions() throws Exception {
                        return SubscriptionManagerImpl.getInstance().getSubscriptions();
                    }
                }, new ResponseCallback<List<Subscription>>() {
                    @Override
                    public void onSuccess(List<Subscription> result) {
                        showPrice(result);
                    }

                    void showPrice(List<Subscription> subscriptions) {
                        // A free price item shows the translated free label. Otherwise the amount
                        // is formatted from the price's currency symbol and value.
                        PriceItem priceItem = subscriptionProduct.getCheapestPriceItem(subscriptions);
                        String translatedPrice = priceItem.isFree() ?
                                LocalizationManager.getInstance().translate(
                                        ((MessageKey.BEETV_CONTENT_PRICE_FREE.getKey()))) : LocalizationManager.getInstance()
                                .formatCurrency(priceItem.getPrice().getSymbol(),
                                        priceItem.getPrice().getValue());
                        priceText2.setText(translatedPrice);
                        ThemeHelper.applyTheme(priceText2,
                                ThemeConfig.create()
                                        .setTextColor("color-text")
                                        .setTextSizeRes(R.dimen.font_size_xxl)
                        );

                        // The available-from date is the consumption period's start time,
                        // formatted by LocalizationManager and put into %DATE_TIME%.
                        if (available) {
                            String date = LocalizationManager.getInstance().formatTime(new Date(((SubscriptionProduct) shownProduct)
                                    .getConsumptionPeriod().getStartTime()));

                            String availableFrom = LocalizationManager.getInstance().translate(MessageKey.BEETV_PURCHASE_PREORDER_AVAILABLE_AT.getKey());
                            availableFrom = availableFrom.replace("%DATE_TIME%", date); //$NON-NLS$
                            availableFromText.setText(availableFrom);

                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the error is logged, and the price line shows the general
                        // error at a smaller size than a real price.
                        Logger.error("ProductOptionsAppDialogFragment", throwable);

                        priceText2.setText(LocalizationManager.getInstance().translate(MessageKey.BEETV_GENERAL_ERROR.getKey()));
                        ThemeHelper.applyTheme(priceText2,
                                ThemeConfig.create()
                                        .setTextColor("color-text")
                                        .setTextSizeRes(R.dimen.font_size_l)
                        );
                    }
                }).execute();
            } else if (product instanceof PurchasedProduct) {
                // get purchase price
                PurchasedProduct purchasedProduct = ((PurchasedProduct) product);
                // The purchase info chain can contain nulls. A NullPointerException anywhere in it
                // is caught, and the price line then shows the general error.
                try {
                    priceText2.setText(LocalizationManager.getInstance().formatCurrency(purchasedProduct.getPurchaseInfo().getPriceItem().getPrice().getSymbol(), purchasedProduct.getPurchaseInfo().getPriceItem().getPrice().getValue()));
                    ThemeHelper.applyTheme(priceText2,
                            ThemeConfig.create()
                                    .setTextColor("color-text")
                                    .setTextSizeRes(R.dimen.font_size_xxl)
                    );
                    if (available) {
                        String date = LocalizationManager.getInstance().formatTime(new Date(purchasedProduct.getConsumptionPeriod().getStartTime()));

                        String availableFrom = LocalizationManager.getInstance().translate(MessageKey.BEETV_PURCHASE_PREORDER_AVAILABLE_AT.getKey());
                        availableFrom = availableFrom.replace("%DATE_TIME%", date); //$NON-NLS$
                        availableFromText.setText(availableFrom);

                    }
                } catch (NullPointerException e) {
                    Logger.error("ProductOptionsAppDialogFragment", "NPE while trying to determine display price for product" + purchasedProduct, e);
                    ThemeHelper.applyTheme(priceText2, ThemeConfig.create()
                                    .setTextColor("color-text")
                                    .setTextSizeRes(R.dimen.font_size_l)
                    );
                    priceText2.setText(LocalizationManager.getInstance().translate(MessageKey.BEETV_GENERAL_ERROR.getKey()));
                }
            }
        }
    }

    /**
     * Adds a square icon of the given height, with 5 px padding on the left and right, drawn from
     * ThemeManager. FIT_CENTER with adjusted bounds keeps the image's proportions inside the
     * square.
     */
    private void addQualityIcon(LinearLayout container, int id, int height) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        imageView.setPadding(5, 0, 5, 0);
        imageView.setImageDrawable(ThemeManager.getInstance().getDrawable(id));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView);
    }

    /**
     * Product-level capabilities for a single-item product, merged over all variants in
     * variantsByContent. A multi-item product or a missing map hides the whole block.
     * LinkedHashSet drops duplicates and keeps first-seen order.
     */
    private void updateContentCapabilities(Product product) {
        if (product.hasSingleItem()) {
            if (variantsByContent != null) {
                Set<String> content = new LinkedHashSet<>();
                Set<String> audios = new LinkedHashSet<>();
                Set<String> subtitles = new LinkedHashSet<>();

                for (PurchasableMedia item : variantsByContent.keySet()) {
                    if (item.isThreeD()) {
                        content.add("3d"); //$NON-NLS$
                    }
                    if (item.getQuality() != null) {
                        // Qualities are lower-cased. Empty values and any containing not-available
                        // are skipped.
                        if (!item.getQuality().toLowerCase().contains("not-available") && item.getQuality().length() > 0) { //$NON-NLS$
                            content.add(item.getQuality().toLowerCase());
                        }
                    }
                    subtitles.addAll(item.getSubtitleLanguages());
                    audios.addAll(item.getAudioLanguages());
                }

                // Example: variants with audio languages en, de and en, fr give "en\nde\nfr".
                if (audios.size() > 0) {
                    String audiosContainer = StringUtils.join(audios, "\n"); //$NON-NLS$
                    audiosText.setText(audiosContainer);
                    audiosText.setVisibility(View.VISIBLE);
                    audiosTitleText.setVisibility(View.VISIBLE);
                } else {
                    audiosText.setVisibility(View.GONE);
                    audiosTitleText.setVisibility(View.GONE);
                }

                if (subtitles.size() > 0) {
                    String subtitlesContainer = StringUtils.join(subtitles, "\n"); //$NON-NLS$
                    subtitlesText.setText(subtitlesContainer);
                    subtitlesText.setVisibility(View.VISIBLE);
                    subtitlesTitleText.setVisibility(View.VISIBLE);

                } else {
                    subtitlesText.setVisibility(View.GONE);
                    subtitlesTitleText.setVisibility(View.GONE);
                }

                qualitiesIconHolder.removeAllViews();

                if (content.size() > 0) {
                    qualitiesText.setVisibility(View.VISIBLE);
                    int iconHeight = getResources().getDimensionPixelSize(R.dimen.quality_icon_image_height);
                    // uhd wins over hd through the else-if, so at most one of those two icons
                    // shows; sd and 3d each add their own icon.
                    if (content.contains("uhd")) {
                        addQualityIcon(qualitiesIconHolder, R.drawable.icon_quality_uhd, iconHeight);
                    } else if (content.contains("hd")) {
                        addQualityIcon(qualitiesIconHolder, R.drawable.icon_quality_hd, iconHeight);
                    }
                    if (content.contains("sd")) {
                        addQualityIcon(qualitiesIconHolder, R.drawable.icon_quality_sd, iconHeight);
                    }

                    if (content.contains("3d")) {
                        addQualityIcon(qualitiesIconHolder, R.drawable.icon_content_3d, iconHeight);
                    }

                    qualitiesIconHolder.setVisibility(View.VISIBLE);
                } else {
                    qualitiesIconHolder.setVisibility(View.GONE);
                    qualitiesText.setVisibility(View.GONE);
                }


                // The capabilities block shows when any of qualities, subtitles or audios is
                // visible.
                boolean contentAvailable = (qualitiesIconHolder.getVisibility() == View.VISIBLE) ||
                        (subtitlesText.getVisibility() == View.VISIBLE) ||
                        (audiosText.getVisibility() == View.VISIBLE);
                if (contentAvailable) {
                    capabilitiesHolder.setVisibility(View.VISIBLE);
                } else {
                    capabilitiesHolder.setVisibility(View.GONE);
                }

            } else {
                capabilitiesHolder.setVisibility(View.GONE);
            }
        } else {
            capabilitiesHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Capabilities for one chosen media item. A null item hides every row. Flags are collected
     * into a comma-separated string, and the icons are chosen by substring checks on it.
     */
    private void updateStoreCapabilities(ContentMedia content) {
        String contentString = "";
        if (content == null) {
            audiosText.setVisibility(View.GONE);
            audiosTitleText.setVisibility(View.GONE);
            subtitlesText.setVisibility(View.GONE);
            subtitlesTitleText.setVisibility(View.GONE);
            qualitiesIconHolder.setVisibility(View.GONE);
            qualitiesText.setVisibility(View.GONE);
            capabilitiesHolder.setVisibility(View.GONE);
            return;
        }
        if (content.isThreeD()) {
            // Example: 3D media with quality UHD builds ",3d,,uhd". The uhd check adds the UHD
            // icon; the else-if stops a second HD icon even though "uhd" contains "hd"; 3d adds
            // the 3D icon.
            contentString += "" + "," + "3d" + ",";
        }
        if (content.getQuality() != null) {
            if (!content.getQuality().toLowerCase().contains("not-available") && content.getQuality().length() > 0) { //$NON-NLS$
                contentString += "," + content.getQuality().toLowerCase();
            }
        }

        // Languages come straight from the media, joined by newlines in the order the media
        // returns them.
        if (content.getAudioLanguages().size() > 0) {
            String audiosContainer = StringUtils.join(content.getAudioLanguages(), "\n"); //$NON-NLS$
            audiosText.setText(audiosContainer);
            audiosText.setVisibility(View.VISIBLE);
            audiosTitleText.setVisibility(View.VISIBLE);
        } else {
            audiosText.setVisibility(View.GONE);
            audiosTitleText.setVisibility(View.GONE);
        }

        if (content.getSubtitleLanguages().size() > 0) {
            String subtitlesContainer = StringUtils.join(content.getSubtitleLanguages(), "\n"); //$NON-NLS$
            subtitlesText.setText(subtitlesContainer);
            subtitlesText.setVisibility(View.VISIBLE);
            subtitlesTitleText.setVisibility(View.VISIBLE);

        } else {
            subtitlesText.setVisibility(View.GONE);
            subtitlesTitleText.setVisibility(View.GONE);

        }

        qualitiesIconHolder.removeAllViews();

        if (!TextUtils.isEmpty(contentString)) {
            qualitiesText.setVisibility(View.VISIBLE);
            int iconHeight = getResources().getDimensionPixelSize(R.dimen.quality_icon_image_height);
            if (contentString.contains("uhd")) {
                addQualityIcon(qualitiesIconHolder, R.drawable.icon_quality_uhd, iconHeight);
            } else if (contentString.contains("hd")) {
                addQualityIcon(qualitiesIconHolder, R.drawable.icon_quality_hd, iconHeight);
            }
            if (contentString.contains("sd")) {
                addQualityIcon(qualitiesIconHolder, R.drawable.icon_quality_sd, iconHeight);
            }

            if (contentString.contains("3d")) {
                addQualityIcon(qualitiesIconHolder, R.drawable.icon_content_3d, iconHeight);
            }

            qualitiesIconHolder.setVisibility(View.VISIBLE);
        } else {
            qualitiesIconHolder.setVisibility(View.GONE);
            qualitiesText.setVisibility(View.GONE);
        }


        boolean contentAvailable = (qualitiesIconHolder.getVisibility() == View.VISIBLE) ||
                (subtitlesText.getVisibility() == View.VISIBLE) ||
                (audiosText.getVisibility() == View.VISIBLE);
        if (contentAvailable) {
            capabilitiesHolder.setVisibility(View.VISIBLE);
        } else {
            capabilitiesHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Fills director, cast and the properties line. The properties line uses the item's info when
     * item and info are both set, otherwise variantsByContent if it is loaded; with neither, it
     * keeps its old text. A null product stops after director and cast.
     */
    public void bindProductDetails(final Product product, final ContentMedia item, final ContentInfo info,
                                   TextView textView, TextView directorText, View directorContainer,
                                   TextView castText, View castingContainer) {

        String director;
        String cast;
        // Director and cast come from the product when one is given, otherwise from info.
        if (product != null) {
            director = product.getDirector();
        } else {
            director = info.getDirector();
        }
        if (product != null) {
            cast = product.getCast();
        } else {
            cast = info.getCast();
        }
        // An empty or null value hides its holder.
        if (TextUtils.isEmpty(director)) {
            directorContainer.setVisibility(View.GONE);
        } else {
            directorContainer.setVisibility(View.VISIBLE);
            directorText.setText(director);
        }
        if (TextUtils.isEmpty(cast)) {
            castingContainer.setVisibility(View.GONE);
        } else {
            castingContainer.setVisibility(View.VISIBLE);
            castText.setText(cast);
        }
        if (product == null) {
            return;
        }
        if (item != null && info != null) {
            final ArrayList<String> extraDetails = new ArrayList<>();
            String title = product.getLocalizedTitle();
            title = ParentalControl.maskIfLocked(title, product);
            // The package line names the product, masked when it is parentally locked, in place of
            // %PACKAGE_TITLE%.
            String packageTitle = LocalizationManager.getInstance().translate(MessageKey.BEETV_CONTENT_PART_OF_PACKAGE.getKey());
            packageTitle = packageTitle.replace("%PACKAGE_TITLE%", title); //$NON-NLS$

            extraDetails.add(packageTitle);
            textView.setText(Html.fromHtml(DetailInfoFormatter.format(extraDetails, new DetailInfoFormatter.MetaInfo() {
                @Override
                public int getDurationMinutes() {
                    // Uses the first media resource's duration as milliseconds with integer
                    // division: 5,400,000 gives 90 minutes and 5,399,999 gives 89. With no
                    // resources the duration is 0.
                    if (item != null && item.getMediaResources() != null && item.getMediaResources().size() > 0 && item.getMediaResources().get(0) != null) {
                        return item.getMediaResources().get(0).getDuration() / (1000 * 60);
                    }
                    return 0;
                }

                @Override
                public Integer getAgeRating() {
                    return info.getAgeRating();
                }

                @Override
                public List<String> getGenres() {
                    return info.getGenres();
                }
            })));

        } else if (variantsByContent != null) {
            String notice = null;
            // A single-item product with more than one variant gets the several-products notice. A
            // multi-item product with more than one item gets the several-movies notice. Otherwise
            // there is no notice line.
            if (product.hasSingleItem()) {
                if (variantsByContent.keySet().size() > 1) {
                    notice = LocalizationManager.getInstance().translate(MessageKey.BEETV_CONTENT_AVAILABLE_IN_SEVERAL_PRODUCTS.getKey());
                } else {
                    notice = null;
                }
            } else {
                if (product.getItems() != null) {
                    if (product.getItems().size() > 1) {
                        notice = LocalizationManager.getInstance().translate(MessageKey.BEETV_PRODUCT_CONTAINS_SEVERAL_MOVIES.getKey());
                    }
                }
            }
            final ArrayList<String> extraDetails = new ArrayList<>();
            if (notice != null) {
                extraDetails.add(notice);
            }
            textView.setText(Html.fromHtml(DetailInfoFormatter.format(extraDetails, new DetailInfoFormatter.MetaInfo() {
                @Override
                public int getDurationMinutes() {
                    // The product's duration is cast to int with no unit conversion here.
                    return (int) product.getDuration();
                }

                @Override
                public Integer getAgeRating() {
                    return product.getAgeRating();
                }

                @Override
                public List<String> getGenres() {
                    return product.getGenres();
                }
            })));
        }
    }

    @Override
    protected void onArrowNavigate(boolean next) {
        // With no item selected, arrows move to the neighbouring product from productNavigator; a
        // null neighbour leaves the dialog unchanged.
        if (storeItem == null && productNavigator != null) {
            Product nextProduct = productNavigator.adjacentProduct(next);
            if (nextProduct != null) {
                loadProduct(nextProduct.getId(), null);
            }
            return;
        }

        if (storeItem == null || product == null || product.getItems() == null || product.getItems().size() <= 0) {
            return;
        }
        // Finds the current item's position by id ignoring case. The loop does not stop early, so
        // with duplicate ids the last match wins. Not found leaves -1 and ends navigation.
        int index = -1;
        for (int i = 0; i < product.getItems().size(); i++) {
            if (product.getItems().get(i).getId().equalsIgnoreCase(storeItem.getId())) {
                index = i;
            }
        }
        if (index == -1) {
            return;
        }

        // At most count steps, wrapping at both ends, looking for an ON_DEMAND item. Example: A
        // on-demand, B not, C on-demand, current A. Next visits B, skips it and takes C; previous
        // goes to -1, wraps to 2 and takes C.
        int step = next ? 1 : -1;
        int count = product.getItems().size();
        String contentId = null;
        for (int i = 0; i < count && contentId == null; i++) {
            index += step;
            if (index == -1) {
                index = product.getItems().size() - 1;
            } else if (index == product.getItems().size()) {
                index = 0;
            }

            if (product.getItems().get(index).getType() == ProductType.ON_DEMAND) {
                contentId = product.getItems().get(index).getId();
            }
        }
        // If no on-demand item was found, the current item is loaded again. The product id is
        // reused either way.
        loadProduct(product.getId(), contentId == null ? storeItem.getId() : contentId);
    }

    @Override
    protected FlingItem getFlingContainer() {
        // A selected item takes precedence. Otherwise a single-item product uses its first item,
        // and a multi-item product without a selection gives null. The media api ContentType is
        // written out in full because the imported ContentType is a different class.
        if (storeItem != null) {
            return new FlingItem(storeItem.getId(), tv.fenlebex.library.managers.media.api.model.ContentType.MOVIE, null);
        } else if (product != null && product.hasSingleItem()) {
            return new FlingItem(product.getItems().get(0).getId(), tv.fenlebex.library.managers.media.api.model.ContentType.MOVIE, null);
        }

        Logger.error("ProductOptionsAppDialogFragment", "Cannot provide fling info, content either multi-item product or no certain media provided");
        return null;
    }

    /**
     * Column count for web hits: 3 on tablets, 5 elsewhere.
     */
    private int getRecommendationColumns() {
        if (DeviceHelper.isTabletDevice()) {
            return 3;
        }
        return 5;
    }

    /**
     * Rebuilds the action row from actions loaded in the background. The arrows are made
     * unfocusable while loading and become focusable again on success or failure. Click handlers
     * read storeItem and storeDetails at click time, but product and item from these parameters.
     */
    private void showActionButtons(final Product product, final ContentMedia item) {
        if (arrowLeftView != null) {
            arrowLeftView.setFocusable(false);
            arrowRightView.setFocusable(false);
        }
        titleView.requestFocus();

        actionsLayout2.setVisibility(View.GONE);
        actionsLoadingAnimation.setVisibility(View.VISIBLE);

        new AsyncLibraryTask<>(new AsyncWork<List<ContentAction>>() {
            @Override
            public List<ContentAction> run() throws Exception {
                return loadActions();
            }

            List<ContentAction> loadActions() throws ContentInfoNotFoundException {
                List<ContentAction> availableActions;
                // Item actions are for one movie of a multi-item product; a single-item product
                // (e.g. opened from a shared link with its media) takes the product's own actions.
                if (item != null && !product.hasSingleItem()) {
                    availableActions = ContentOptionsProvider.getInstance().getProductItemActions(product.getId(), item, new RecordingOrderSorter());
                } else {
                    availableActions = ContentOptionsProvider.getInstance().getActionsForInfo(product, new RecordingOrderSorter());
                }
                return availableActions;
            }

        }, new ResponseCallback<List<ContentAction>>() {
            @Override
            public void onSuccess(List<ContentAction> result) {
                showActions(result);
            }

            void showActions(List<ContentAction> availableActions) {
                actionsLayout2.clearActions();
                actionsLayout2.setContentType(ContentType.MOVIE);
                // An empty action list hides the whole options holder.
                optionsHolder.setVisibility(availableActions.size() == 0 ? View.GONE : View.VISIBLE);

                ArrayList<ActionItem> actionItems = new ArrayList<>();

                boolean customActionsAvailable = false;

                for (ContentAction action : availableActions) {
                    switch (action) {
                        case PLAY:
                            actionItems.add(
                                    new ActionItem(action, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A multi-item product without a selected item cannot
                                            // play and shows an error. A single-item product must
                                            // pass checkAvailability and then resolves its
                                            // variants. A multi-item product with a selected item
                                            // plays that item directly.
                                            if (product.hasSingleItem() || storeItem == null || storeDetails == null) {
                                                if (!product.hasSingleItem()) {
                                                    showError(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                                                } else {
                                                    if (!checkAvailability(product)) {

                                                        return;
                                                    }

                                                    new AsyncLibraryTask<>(new AsyncWork<Map<PurchasableMedia, List<Product>>>() {

                                                        @Override
                                                        public Map<PurchasableMedia, List<Product>> run()
                                                                throws Exception {
                                                            return loadVariants();
                                                        }

                                                        Map<PurchasableMedia, List<Product>> loadVariants()
                                                                throws Exception {
                                                            return ContentQueryManager.getInstance().getMediaItemsByInfo(
                                                                    product);
                                                        }

                                                    }, new ResponseCallback<Map<PurchasableMedia, List<Product>>>() {
                                                        @Override
                                                        public void onSuccess(
                                                                Map<PurchasableMedia, List<Product>> result) {
                                                            showVariants(result);
                                                        }

                                                        void showVariants(
                                                                Map<PurchasableMedia, List<Product>> variants) {
                                                            if (variants != null) {
                                                                // Empty variants are only logged, one variant plays
                                                                // at once, and several open a selection menu.
                                                                if (variants.isEmpty()) {
                                                                    Logger.error("ProductOptionsAppDialogFragment", "Movie variants are empty!");

                                                                } else if (variants.size() == 1) {
                                                                    ((MainActivity) getActivity()).playContent(
                                                                            variants.keySet().iterator().next(),
                                                                            PlayConfig.PlayMode.NORMAL);
                                                                } else {

                                                                    ArrayList<PurchasableMedia> menuOfVariants = new ArrayList<>(
                                                                            variants.keySet());

                                                                    Collections.sort(menuOfVariants,
                                                                            new Comparator<PurchasableMedia>() {
                                                                                @Override
                                                                                public int compare(
                                                                                        PurchasableMedia content,
                                                                                        PurchasableMedia content2) {
                                                                                    return compareVariants(
                                                                                            content, content2);
                                                                                }

                                                                                int compareVariants(
                                                                                        PurchasableMedia content,
                                                                                        PurchasableMedia content2) {
                                                                                    // Variants sort by the printed form of their audio
                                                                                    // language collection followed by quality, with a
                                                                                    // null quality treated as empty. Example: a variant
                                                                                    // printing as [de] with sd sorts before one printing
                                                                                    // as [en] with hd.
                                                                                    return content.getAudioLanguages()
                                                                                            .toString()
                                                                                            .concat(StringUtils.defaultString(content.getQuality()))
                                                                                            .compareTo(
                                                                                                    content2
                                                                                                            .getAudioLanguages()
                                                                                                            .toString()
                                                                                            .concat(StringUtils.defaultString(content2.getQuality())));
                                                                                }
                                                                            });

                                                                    MultiVariantDialog.show(menuOfVariants,
                                                                            new VariantSelectionListener() {
                                                                                @Override
                                                                                public void onVariantSelected(
                                                                                        PurchasableMedia variant) {
                                                                                    // The chosen variant plays only if the fragment
                                                                                    // still has an activity when the choice is made.
                                                                                    MainActivity activity = (MainActivity) getActivity();
                                                                                    if(activity!=null){
                                                                                        activity.playContent(variant, PlayConfig.PlayMode.NORMAL);
                                                                                    }

                                                                                }
                                                                            }, getActivity());
                                                                }
                                                            } else {
                                                                Logger.error("ProductOptionsAppDialogFragment", "Movie variants are null!");
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable throwable) {
                                                            // A failed variant lookup shows the general playback
                                                            // error.
                                                            showError(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                                                        }
                                                    }).execute();
                                                }
                                            } else {
                                                // A selected item plays as a PurchasableMedia built
                                                // from the stored info and media; with no activity
                                                // nothing happens.
                                                MainActivity activity = (MainActivity) getActivity();
                                                if(activity!=null){
                                                    activity.playContent(new PurchasableMedia(storeDetails, storeItem), PlayConfig.PlayMode.NORMAL);
                                                }

                                            }
                                        }
                                    })
                            );
                            break;
                        case PURCHASE_PACKAGE:
                        case PURCHASE:
                        case PRE_ORDER:
                            actionItems.add(new ActionItem(action,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Purchase, package purchase and pre-order all open
                                            // the product purchase dialog. On completion, the
                                            // actions are loaded again for the same product and
                                            // item.
                                            PurchaseDialogLauncher.showProductPurchase(product,
                                                    new PurchaseCallback() {
                                                        @Override
                                                        public void onComplete() {
                                                            showActionButtons(product, item);
                                                        }
                                                    }, getActivity());
                                        }
                                    }));
                            break;
                        case WATCH_TRAILER:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A selected item inside a package plays its own trailer by
                                    // id. A single-item product searches its variants for a
                                    // trailer. Anything else shows an error.
                                    if (!product.hasSingleItem() && storeItem != null && storeDetails != null) {
                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).playTrailer(storeItem.getId(), null, PlayConfig.PlayMode.NORMAL);
                                        }
                                    } else if (product.hasSingleItem()) {
                                        new AsyncLibraryTask<>(new AsyncWork<String>() {
                                            @Override
                                            public String run() throws Exception {
                                                return findTrailerMediaId();
                                            }

                                            // Returns the id of the first variant's media whose
                                            // promo media has a live product in MediaManager. That
                                            // media's own id, not the promo's, is passed as the
                                            // trailer id. No match returns null, which is shown as
                                            // an error.
                                            String findTrailerMediaId() throws Exception {
                                                for (PurchasableMedia variant : ContentQueryManager.getInstance()
                                                        .getMediaItemsByInfo(product).keySet()) {
                                                    ContentMedia media = StoreManager.getInstance().getPrice(variant.getMediaId());
                                                    if (media != null && media.getPromo() != null
                                                            && MediaManager.getInstance().hasLiveProduct(media.getPromo().getMediaId())) {
                                                        return media.getId();
                                                    }
                                                }
                                                return null;
                                            }
                                        }, new ResponseCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                startTrailer(result);
                                            }

                                            void startTrailer(String mediaId) {
                                                if (mediaId != null) {
                                                    if (getActivity() != null) {
                                                        ((MainActivity) getActivity()).playTrailer(mediaId, null, PlayConfig.PlayMode.NORMAL);
                                                    }
                                                } else {
                                                    showError(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable throwable) {
                                                showError(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                                            }
                                        }).execute();
                                    } else {
                                        showError(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
                                    }
                                }
                            }));
                            break;
                        case FLING:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Fling opens only if checkAvailability passes.
                                    // getFlingContainer is called later through the provider, so
                                    // it uses the selection current at that time.
                                    if (checkAvailability(product)) {
                                        flingLayout.show(new FlingProvider() {
                                            @Override
                                            public FlingItem fetch() {
                                                return getFlingContainer();
                                            }
                                        });
                                    }
                                }
                            }));
                            break;

                        case MARK_FAVORITE:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Progress covers the screen while saving. On success it is
                                    // hidden, the actions reload, and dismissCallback is told.
                                    showFullScreenProgress();
                                    new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                                        @Override
                                        public Boolean run() throws Exception {
                                            return saveFavorite();
                                        }

                                        Boolean saveFavorite() throws Exception {
                                            StoreManager.getInstance().addFavorite(product);
                                            return true;
                                        }
                                    }, new ResponseCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            handleFavoriteSaved(result);
                                        }

                                        void handleFavoriteSaved(Boolean result) {
                                            hideFullScreenProgress();
                                            showActionButtons(product, item);
                                            notifyActionListener();
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            if (throwable instanceof RestApiException) {
                                                RestApiException restError = (RestApiException) throwable;
                                                if (restError.getErrors() != null) {
                                                    for (ApiError error : restError.getErrors()) {
                                                        // Each API error with code 70 shows the
                                                        // favourite-exists message. The general
                                                        // set-favourite error still follows when the
                                                        // fragment is visible. Failures that are not
                                                        // RestApiException always show the general error.
                                                        if (error.getErrorCode() == 70) {
                                                            showError(MessageKey.BEETV_CONTENT_OPTION_FAVORITE_MOVIE_EXISTS);
                                                        }
                                                    }
                                                }
                                                if (isVisible()) {
                                                    showError(MessageKey.BEETV_CONTENT_OPTION_SET_FAVORITE_MOVIE_ERROR);
                                                }
                                            } else {
                                                showError(MessageKey.BEETV_CONTENT_OPTION_SET_FAVORITE_MOVIE_ERROR);
                                            }
                                        }


                                    }).execute();
                                }
                            }));
                            break;

                        case UNMARK_FAVORITE:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same flow as adding a favourite, but it calls removeFavorite
                                    // on the store.
                                    showFullScreenProgress();
                                    new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                                        @Override
                                        public Boolean run() throws Exception {
                                            return removeFavorite();
                                        }

                                        Boolean removeFavorite() throws Exception {
                                            StoreManager.getInstance().removeFavorite(product);
                                            return true;
                                        }
                                    }, new ResponseCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            handleFavoriteRemoved(result);
                                        }

                                        void handleFavoriteRemoved(Boolean result) {
                                            hideFullScreenProgress();
                                            showActionButtons(product, item);
                                            notifyActionListener();
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            if (throwable instanceof RestApiException) {
                                                RestApiException restError = (RestApiException) throwable;
                                                if (restError.getErrors() != null) {
                                                    for (ApiError error : restError.getErrors()) {
                                                        // Each API error with code 71 shows the
                                                        // favourite-not-found message. The general remove
                                                        // error still follows when the fragment is visible.
                                                        if (error.getErrorCode() == 71) {
                                                            showError(MessageKey.BEETV_CONTENT_OPTION_FAVORITE_MOVIE_NOT_FOUND);
                                                        }
                                                    }
                                                }
                                                if (isVisible()) {
                                                    showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_FAVORITE_ERROR);
                                                }
                                            } else {
                                                showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_FAVORITE_ERROR);
                                            }
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        case SHARE:
                            // Share has three forms. With storeDetails, the intent is built at
                            // once from the known info. With only an item, that item's info is
                            // fetched first. Otherwise the info of the product's first item is
                            // fetched. Each records SHARE_BUTTON_PRESSED_KEY as true.
                            if (storeDetails != null) {
                                actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SharedPreferenceStore create = SharedPreferenceStore.create();
                                        create.putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getActivity().getBaseContext());
                                        // The share image comes from the poster currently shown in
                                        // contentImage.
                                        final Uri imageUri = ShareImageUtils.getImageShareUri(contentImage.getImageView(), getActivity().getApplicationContext());
                                        //add the image uri to the intent
                                        Intent shareIntent = ShareIntents.createVodShareIntent(storeDetails, imageUri);
                                        // createVodShareIntent can return null; then no chooser
                                        // opens.
                                        if (shareIntent != null) {
                                            startActivity(Intent.createChooser(shareIntent, null));
                                        }
                                    }
                                }));
                            } else if (item != null) {
                                actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SharedPreferenceStore create = SharedPreferenceStore.create();
                                        create.putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getActivity().getBaseContext());
                                        fullScreenProgress.showProgress();
                                        new AsyncLibraryTask<>(new AsyncWork<ContentInfo>() {
                                            @Override
                                            public ContentInfo run() throws Exception {
                                                return loadShareDetails();
                                            }

                                            ContentInfo loadShareDetails() throws Exception {
                                                ContentMedia currentContent = StoreManager.getInstance().getPrice(String.valueOf(item.getId()));
                                                return StoreManager.getInstance().getContentInfo(currentContent.getContentInfoId());
                                            }
                                        }, new ResponseCallback<ContentInfo>() {
                                            @Override
                                            public void onSuccess(ContentInfo result) {
                                                showShare(result);
                                            }

                                            void showShare(ContentInfo details) {
                                                fullScreenProgress.hide();
                                                Intent shareIntent = ShareIntents.createVodShareIntent(details, ShareImageUtils.getImageShareUri(contentImage.getImageView(), getActivity().getApplicationContext()));
                                                if (shareIntent != null) {
                                                    startActivity(Intent.createChooser(shareIntent, null));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable throwable) {
                                                // Failure only hides the progress, and nothing is
                                                // shared.
                                                fullScreenProgress.hide();
                                            }
                                        }).execute();
                                    }
                                }));
                            } else {
                                actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SharedPreferenceStore create = SharedPreferenceStore.create();
                                        create.putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getActivity().getBaseContext());
                                        fullScreenProgress.showProgress();
                                        new AsyncLibraryTask<>(new AsyncWork<ContentInfo>() {
                                            @Override
                                            public ContentInfo run() throws Exception {
                                                return loadShareDetailsForProduct();
                                            }

                                            ContentInfo loadShareDetailsForProduct() throws Exception {
                                                ContentMedia currentContent = StoreManager.getInstance().getPrice(product.getItems().get(0).getId());
                                                return StoreManager.getInstance().getContentInfo(currentContent.getContentInfoId());
                                            }
                                        }, new ResponseCallback<ContentInfo>() {
                                            @Override
                                            public void onSuccess(ContentInfo result) {
                                                showShare(result);
                                            }

                                            void showShare(ContentInfo details) {
                                                fullScreenProgress.hide();
                                                Intent shareIntent = ShareIntents.createVodShareIntent(details, ShareImageUtils.getImageShareUri(contentImage.getImageView(), getActivity().getApplicationContext()));
                                                if (shareIntent != null) {
                                                    startActivity(Intent.createChooser(shareIntent, null));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable throwable) {
                                                fullScreenProgress.hide();
                                            }
                                        }).execute();
                                    }
                                }));
                            }
                            break;
                        // Actions not handled above are offered to setupActionLayout, which adds
                        // them to actionsLayout2 itself. Its result only affects whether the row
                        // is shown.
                        default:
                            customActionsAvailable |= setupActionLayout(action, actionsLayout2);
                            break;
                    }
                }

                actionsLoadingAnimation.setVisibility(View.GONE);

                // The row shows when the list held any actions. setActions receives only the
                // built-in items, since other actions were already added by setupActionLayout.
                if (availableActions.size() > 0 || customActionsAvailable) {
                    actionsLayout2.setActions(actionItems);
                    actionsLayout2.setVisibility(View.VISIBLE);
                } else {
                    actionsLayout2.setVisibility(View.GONE);
                }

                // Tablets scroll back to the top. Other devices move focus to the title and then
                // to the action row, so the row ends up holding focus.
                if (DeviceHelper.isTabletDevice()) {
                    optionsScrollView.scrollTo(0, 0);
                } else {
                    titleView.requestFocus();
                    actionsLayout2.requestFocus();
                }

                // With no focusable action, restricted devices put focus on a scrolling
                // description instead.
                if (!actionsLayout2.hasFocusableActions()) {
                    if (descriptionContainer != null && descriptionContainer instanceof ScrollView) {
                        if (DeviceHelper.isRestricted())
                            descriptionContainer.requestFocus();
                    }
                }
                if (arrowLeftView != null) {
                    arrowLeftView.setFocusable(true);
                    arrowRightView.setFocusable(true);
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failure restores arrow focusability only.
                if (arrowLeftView != null) {
                    arrowLeftView.setFocusable(true);
                    arrowRightView.setFocusable(true);
                }
            }
        }).execute();

    }

    /**
     * Returns true only for subscription or purchased products whose consumption period exists, is
     * not upcoming and is active. An upcoming period shows a dialog with its start time in
     * %DATE_TIME%, and an ended one shows the expired message. Other product types (logged) and a
     * null period return false with no dialog.
     */
    public boolean checkAvailability(Product product) {
        Period period;
        if (product instanceof SubscriptionProduct) {
            period = ((SubscriptionProduct) product).getConsumptionPeriod();
        } else if (product instanceof PurchasedProduct) {
            period = ((PurchasedProduct) product).getConsumptionPeriod();
        } else {
            Logger.error("ProductOptionsAppDialogFragment", "checkAvailability -> Unhandled product type !");
            return false;
        }

        if (period == null) {
            return false;
        }

        if (period.isUpcoming()) {
            String date = LocalizationManager.getInstance().formatTime(new Date(period.getStartTime()));

            String availableFrom = LocalizationManager.getInstance().translate(MessageKey.BEETV_PURCHASE_PREORDER_AVAILABLE_AT.getKey());
            availableFrom = availableFrom.replace("%DATE_TIME%", date); //$NON-NLS$

            ConfirmDialog.show(getFragmentManager(),
                    ParentalControl.maskIfLocked(product.getLocalizedTitle(), product),
                    availableFrom,
                    new ConfirmDialog.ConfirmListener() {

                        // The listener is empty; the dialog only informs.
                        @Override
                        public void onConfirm() {
                        }
                    }, false);
            return false;
        } else if (!period.isActive()) {
            String notAvailable = LocalizationManager.getInstance().translate(MessageKey.BEETV_PURCHASE_AVAILABILITY_PERIOD_EXPIRED.getKey());
            ConfirmDialog.show(getFragmentManager(),
                    ParentalControl.maskIfLocked(product.getLocalizedTitle(), product),
                    notAvailable,
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                        }
                    }, false);
            return false;
        }
        return true;
    }

    private void notifyActionListener() {
        // Only notifies when a callback is set; with none this is a no-op.
        if (dismissCallback != null) {
            dismissCallback.onAction();
        }
    }

    public void setProductNavigator(ProductNavigator productNavigator) {
        this.productNavigator = productNavigator;
    }

    /**
     * Stores the product id and optional media id in the arguments that onStart reads. The
     * navigator is set on the instance only and is not part of the Bundle.
     */
    public static ProductOptionsDialogFragment newInstance(Product product, String mediaId, ProductNavigator productNavigator) {
        ProductOptionsDialogFragment fragment = new ProductOptionsDialogFragment();
        Bundle data = new Bundle();
        data.putString("PRODUCT_ID", product.getId());
        if (mediaId != null) {
            data.putString("MEDIA_ID", mediaId);
        }
        fragment.setArguments(data);
        fragment.setProductNavigator(productNavigator);
        return fragment;
    }


    /**
     * Gives the product before or after the current one for arrow navigation, or null when there
     * is none, which leaves the dialog unchanged.
     */
    public interface ProductNavigator {

        Product adjacentProduct(boolean next);

    }

}
