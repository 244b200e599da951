/*
 * A full-screen dialog that shows one subscription package: its title, poster, description,
 * cheapest price and period, the actions that fit its type and status, and a horizontal strip of
 * its products. onStart reads the package id from the arguments and calls loadSubscription. That
 * call shows the loading state and fetches the package, its status and an active flag on a
 * background task. SubscriptionLoadCallback hands the result to bindSubscription, which fills the
 * views, rebuilds the actions in updateActions and, when the package has changed, reloads the
 * strip through onBottomStripSelected. The arrows, tablet swipes and the navigator move to a
 * neighbouring package by loading a new id. Subscribe and unsubscribe actions reload the current
 * package and then notify the static listener shared by all instances.
 */
package tv.fenlebex.subscriptions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.MainActivity;
import tv.fenlebex.dialogs.MessageDialogFragment;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.RentalPeriodUnit;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionStatus;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionType;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.purchase.PurchaseCallback;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.settings.views.dialog.PinVerifyDialog;
import tv.fenlebex.utils.AbstractAppDialogFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.callbacks.ItemCallback;
import tv.fenlebex.utils.callbacks.RectCallback;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.layouts.ActionItem;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.ContentOptionsDividerDecoration;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import app.remote.RemoteKeyHandler;
import tv.mult.fasternet.mobile.R;

public class SubscriptionDetailsFragment extends AbstractAppDialogFragment {

    private static final String TAG = SubscriptionDetailsFragment.class.getName();
    /**
     * Replaced by a new PosterAdapter each time products arrive, rather than updated in place.
     */
    private PosterAdapter contentsAdapter;
    /**
     * The package currently bound, or null before the first bindSubscription. bindSubscription
     * compares ids against it, and onBottomStripSelected needs it to be non-null before it fetches
     * anything.
     */
    private SubscriptionPackage subscription = null;
    /**
     * Set only by newInstance and not stored in the arguments bundle, so a fragment the system
     * recreates has no navigator and loadAdjacent does nothing.
     */
    private SubscriptionNavigator navigator;
    private TextView titleText;

    /**
     * Base for the background load callbacks. On both success and failure it hides the loading
     * animation and shows the main and title layouts, undoing showLoading. Only a non-null success
     * result is forwarded to onResult; a failure leaves the previous content showing with no
     * message.
     */
    abstract class SubscriptionResultCallback<T> extends ResponseCallback<T> {

        @Override
        public void onSuccess(final T result)
        {
            loadingAnimation.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }

            if (result == null) {
                return;
            }

            onResult(result);
        }

        @Override
        public void onFailure(Throwable throwable)
        {
            loadingAnimation.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }
        }

        protected abstract void onResult(T result);
    }

    /**
     * Returns the package before the current one (false) or after it (true). A null return is
     * logged and ignored by loadAdjacent.
     */
    public interface SubscriptionNavigator {
        SubscriptionPackage getAdjacentSubscription(boolean next);
    }

    private PosterImageView posterImage;
    private View loadingAnimation;
    private TextView descriptionText;
    private TextView descriptionTitle;
    private ThemmedTextView contentsTitle;
    private ContentOptionsRecyclerView bottomStrip;
    private ProgramOptionsMainContentLayout mainLayout;
    private LinearLayout titleLayout;

    private void setNavigator(SubscriptionNavigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Only the id goes into the arguments, and onStart fetches the package again from it. The
     * subscription must be non-null because getId is called on it.
     */
    public static SubscriptionDetailsFragment newInstance(SubscriptionPackage subscription, SubscriptionNavigator navigator)
    {
        SubscriptionDetailsFragment fragment = new SubscriptionDetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("SUBSCRIPTION_ID", subscription.getId());

        fragment.setArguments(bundle);
        fragment.setNavigator(navigator);
        return fragment;
    }

    /**
     * Static, so every instance shares one listener and it outlives the fragment. Calling
     * setListener on any instance replaces it.
     */
    private static Refreshable sListener;

    private ContentOptionsActionsLayout actionsContainer;
    private ProgressBar actionsLoading;
    // Text displayed above the bottom strip, when there are no contents
    private ThemmedTextView noContentText;
    private ProgressBar loadingSpinner;

    private FullScreenProgressOverlay actionOverlay;
    private LinearLayout descriptionHolder;

    /**
     * Pixel gap after each poster. The divider decoration draws it, and it is also added to each
     * item width.
     */
    private int dividerWidth;
    /**
     * Last size reported by the strip's size listener. Both values stay 0 until the strip is first
     * laid out, and holderHeight sets the poster height.
     */
    private int holderWidth;
    private int holderHeight;
    private ContentOptionsScrollView optionsScroll;
    private ThemmedTextView priceText;
    private ThemmedTextView priceValue;

    /**
     * Of these key callbacks from the strip, only onReset does anything: it moves focus back to
     * the description holder.
     */
    final private ItemCallback keyEventListener = new ItemCallback<Object>()
    {
        @Override
        public void onIndex(int itemIndex)
        {

        }

        @Override
        public void onItem(Object item, int itemIndex)
        {

        }

        @Override
        public void onReset()
        {
            descriptionHolder.requestFocus();
        }
    };
    private ThemmedTextView callOperatorText;
    private ThemmedTextView activePeriodText;
    private ThemmedTextView activeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_fragment_subscription_details, container);

        LinearLayoutManager manager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);

        // These titles come from a shared layout. This screen hides them and shows only the
        // product contents title.
        view.findViewById(R.id.content_recommendations_title).setVisibility(View.GONE);
        view.findViewById(R.id.content_related_web_hits_title).setVisibility(View.GONE);

        // The arrows exist only in some layouts, so the left arrow's presence decides whether both
        // arrows are set up.
        if (view.findViewById(R.id.arrow_left_view) != null) {
            setupArrow(view.findViewById(R.id.arrow_left_view), "ARROW_LEFT_TAG");
            setupArrow(view.findViewById(R.id.arrow_right_view), "ARROW_RIGHT_TAG");

            // chooseForDevice picks between the previous and next drawables, and the order is
            // swapped for the right arrow, so a device can get mirrored arrow images.
            ThemeHelper.applyThemeToChild(view, R.id.arrow_left_image, ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.cib_previous_show_arrow, R.drawable.cib_next_show_arrow)));
            ThemeHelper.applyThemeToChild(view, R.id.arrow_right_image, ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.cib_next_show_arrow, R.drawable.cib_previous_show_arrow)));
        }

        titleText = view.findViewById(R.id.subscription_title);
        TextView propertiesText = view.findViewById(R.id.subscription_properties);
        descriptionText = view.findViewById(R.id.subscription_description);
        descriptionTitle = view.findViewById(R.id.subscription_description_title);
        posterImage = view.findViewById(R.id.subscription_image);
        loadingAnimation = view.findViewById(R.id.subscription_loading_animation);
        actionsContainer = view.findViewById(R.id.actions_container);
        actionsLoading = view.findViewById(R.id.actions_container_loading_animation);
        noContentText = view.findViewById(R.id.bottom_strip_no_content_text);
        contentsTitle = view.findViewById(R.id.product_contents_title);
        bottomStrip = view.findViewById(R.id.content_options_bottom_strip_recycler_view);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        actionOverlay = view.findViewById(R.id.action_loading_overlay);
        titleLayout = view.findViewById(R.id.subscription_title_layout);
        mainLayout = view.findViewById(R.id.main_subscription_layout);

        descriptionHolder = view.findViewById(R.id.subscription_description_holder);

        activeText = view.findViewById(R.id.subscription_active_text);
        priceText = view.findViewById(R.id.subscription_price_text);
        priceValue = view.findViewById(R.id.subscription_price_value);
        callOperatorText = view.findViewById(R.id.subscription_call_operator_text);
        activePeriodText = view.findViewById(R.id.subscription_active_period_text);

        ThemeHelper.applyThemeToChild(view, R.id.subscription_options_holder, ThemeConfig.create().setBackgroundColor("color-background-transparent-light"));

        View separator1 = view.findViewById(R.id.recommended_separator1);
        separator1.setVisibility(View.VISIBLE);
        View separator2 = view.findViewById(R.id.recommended_separator2);
        separator2.setVisibility(View.VISIBLE);

        ThemeHelper.applyTheme(separator1, ThemeConfig.create().setBackgroundColor("color-separator"));
        ThemeHelper.applyTheme(separator2, ThemeConfig.create().setBackgroundColor("color-separator"));

        ThemeConfig textTheme = ThemeConfig.create().setTextColor("color-text");
        ThemeConfig textHighlightedTheme = ThemeConfig.create().setTextColor("color-text-highlighted");

        ThemeHelper.applyTheme(callOperatorText, textTheme.setTextSizeRes(R.dimen.font_size_xl));
        ThemeHelper.applyTheme(activePeriodText, textTheme.setTextSizeRes(R.dimen.font_size_l));

        ThemeHelper.applyTheme(priceText, textTheme.setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyTheme(priceValue, textTheme.setTextSizeRes(R.dimen.font_size_xl));

        ThemeHelper.applyTheme(titleText, textHighlightedTheme.setTextSizeRes(R.dimen.font_size_xxl));
        ThemeHelper.applyTheme(propertiesText, textTheme.setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyTheme(descriptionText, textTheme.setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(contentsTitle, ThemeConfig.create()
                .setText(MessageKey.BEETV_SUBSCRIPTION_CONTENTS_TEXT)
                .setTextSizeRes(R.dimen.font_size_l));

        ThemeHelper.applyTheme(activeText, ThemeConfig.create()
                .setTextColor("color-text-highlighted")
                .setTextSizeRes(R.dimen.font_size_m));

        ThemeHelper.applyTheme(descriptionTitle, ThemeConfig.create()
                .setTextSizeRes(R.dimen.font_size_l)
                .setFont(FontWeight.BOLD)
                .setTextColor("color-text"));


        // contentsTitle doubles as the "all contents" selector. It has no MOVIE or CHANNEL tag, so
        // clicking it reloads the strip with both content types.
        contentsTitle.setVisibility(View.VISIBLE);

        contentsTitle.setFocusable(true);
        contentsTitle.setClickable(true);
        contentsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomStripSelected(v);
            }
        });

        // Tablets get swipe navigation. A right swipe loads the previous package and a left swipe
        // the next, matching the left and right arrows. FOCUS_BEFORE_DESCENDANTS lets the scroll
        // view take focus before its children.
        if (DeviceHelper.isTabletDevice()) {
            optionsScroll = view.findViewById(R.id.content_options_entire_holder);
            optionsScroll.setOnFlingListenerAndContainer(new ContentOptionsScrollView.SwipeListener() {
                @Override
                public void onSwipeRight() {
                    loadAdjacent(false);
                }

                @Override
                public void onSwipeLeft() {
                    loadAdjacent(true);
                }
            }, mainLayout);

            optionsScroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            optionsScroll.setFocusable(true);
            optionsScroll.setFocusableInTouchMode(true);
        }

        // The description holder shows a border-only outline when pressed, focused, selected or
        // activated. StateListDrawable uses the first entry that matches, so the empty catch-all
        // state with no drawable must be added last.
        GradientDrawable gradientDrawableFocused = new GradientDrawable();
        gradientDrawableFocused.setColor(Color.TRANSPARENT);
        gradientDrawableFocused.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width), ThemeHelper.resolveColor("color-border"));

        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawableFocused);
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, gradientDrawableFocused);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, gradientDrawableFocused);
        stateDrawable.addState(new int[]{android.R.attr.state_activated}, gradientDrawableFocused);
        stateDrawable.addState(new int[] {}, null);

        ThemeHelper.applyBackgroundDrawable(descriptionHolder, stateDrawable);

        // Links D-pad focus between the strip and the description holder. Moving left from the
        // description lands on the left arrow, and its focus listener loads the previous package.
        bottomStrip.setNextFocusUpId(R.id.subscription_description_holder);

        descriptionHolder.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        descriptionHolder.setNextFocusLeftId(R.id.arrow_left_view);

        ThemeHelper.applyBackgroundDrawable(activeText, new WaveRibbonDrawable(view.getContext()));

        descriptionTitle.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_CONTENT_OPTION_DESCRIPTION, String.class));

        // Hidden here; bindSubscription shows it only when the package is active.
        activeText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_ACTIVE_TEXT, String.class));
        activeText.setVisibility(View.GONE);

        bottomStrip.setOnKeyEventPressed(keyEventListener);

        // The recorded size is read later, when handleProducts sizes the posters.
        bottomStrip.setOnSizeChangedListener(new RectCallback() {
            @Override
            public void onRect(int w, int h, int oldW, int oldH) {
                holderWidth = w;
                holderHeight = h;
            }
        });

        dividerWidth = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);

        // An empty adapter with zero sizes, so the strip has an adapter before any products load.
        contentsAdapter = new PosterAdapter(R.layout.layout_product_contents_list_item, new ArrayList<SubscriptionProduct>(), 0, 0, 0, 0);

        bottomStrip.setLayoutManager(manager);
        bottomStrip.setItemAnimator(new DefaultItemAnimator());
        bottomStrip.addItemDecoration(new ContentOptionsDividerDecoration(dividerWidth));
        bottomStrip.setAdapter(contentsAdapter);

        // RemoteKeyHandler maps the raw key code first, and only ACTION_DOWN events are handled.
        // Guide dismisses the dialog and opens the menu page. Back dismisses but still returns
        // false, so the event also reaches the dialog's default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                int keyCode = RemoteKeyHandler.handleKey(i);

                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Custom remote key code
                    if (keyCode == 2030) {
                        dismiss();
                        ((MainActivity) getActivity()).openLiveTv();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_GUIDE) {
                        dismiss();
                        ((MainActivity) getActivity()).openMenuPage(true);
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                    }
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Both arrows share the same two listeners, so the tag is what tells handleArrowFocus which
     * direction to load.
     */
    private void setupArrow(View view, String tag) {
        view.setTag(tag);

        ThemeHelper.applyBackgroundDrawable(view, ContentOptionsActionsLayout.getFocusDrawable());

        view.setOnFocusChangeListener(focusChangeListener);
        view.setOnClickListener(clickListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        // Builds an untitled, full-screen dialog with the themed image background. The window
        // feature is requested here, before onCreateView sets any content, which
        // Window.requestFeature requires.
        final Dialog dialog = new Dialog(this.getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Drawable drawable = ThemeHelper.getDrawable(R.drawable.image_background, false);
        dialog.getWindow().setBackgroundDrawable(drawable);

        return dialog;
    }

    /**
     * Loading happens as soon as an arrow gains focus, so moving D-pad focus onto an arrow
     * navigates without a click.
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                handleArrowFocus(v);
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleArrowFocus(v);
        }
    };

    /**
     * The left tag loads the previous package (false) and the right tag the next (true). Views
     * with any other tag, or none, are ignored.
     */
    private void handleArrowFocus(View v) {
        Object tag = v.getTag();

        if (tag != null && tag instanceof String) {
            String stringTag = (String) tag;

            if (stringTag.equals("ARROW_LEFT_TAG")) {
                loadAdjacent(false);
            } else if (stringTag.equals("ARROW_RIGHT_TAG")) {
                loadAdjacent(true);
            }
        }
    }

    /**
     * Runs on every start with force set to true, so returning to the dialog refreshes the actions
     * and price. The contents strip is reloaded only if the package id has changed.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Bundle args = getArguments();

        String id = null;

        if (args != null) {
            id = args.getString("SUBSCRIPTION_ID");
        }

        if (id != null) {
            loadSubscription(id, true);
        }
    }

    /**
     * The activity must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public void show(Activity activity)
    {
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        show(fragmentManager, TAG);
    }

    public void setListener(Refreshable listener)
    {
        sListener = listener;
    }

    /**
     * Clears the strip and shows the spinner, then fetches the products for the types chosen by
     * the view's tag. "MOVIE" gives ON_DEMAND, "CHANNEL" gives LIVE, and any other view, including
     * contentsTitle, gives both. contentsTitle is greyed out first and v is then themed normally,
     * so when v is contentsTitle the later theme wins and it stays normal and selected.
     */
    private void onBottomStripSelected(View v)
    {
        Logger.debug(TAG, "onBottomStripSelection " + v);

        loadingSpinner.setVisibility(View.VISIBLE);
        noContentText.setVisibility(View.GONE);

        contentsAdapter.setItems(new ArrayList<SubscriptionProduct>());
        contentsAdapter.notifyDataSetChanged();

        ThemeConfig themeConfig = ThemeConfig.create().setTextColor("color-text-disabled");

        ThemeHelper.applyTheme(contentsTitle, themeConfig);

        ThemeHelper.applyTheme(v, ThemeConfig.create().setTextColor("color-text"));
        v.setSelected(true);

        ContentType[] types;
        if (v.getTag() != null && v.getTag().equals("MOVIE"))
        {
            contentsTitle.setSelected(false);
            types = new ContentType[]{ContentType.ON_DEMAND};
        } else if (v.getTag() != null && v.getTag().equals("CHANNEL"))
        {
            contentsTitle.setSelected(false);
            types = new ContentType[]{ContentType.LIVE};
        } else
        {
            types = new ContentType[]{ContentType.ON_DEMAND, ContentType.LIVE};
        }

        // With no package bound, nothing is fetched and the spinner stays visible.
        if (this.subscription != null) {
            final ContentType[] finalType = types;

            new AsyncLibraryTask<>(new AsyncWork()
            {
                @Override
                public Object run() throws Exception
                {
                    return fetchProducts();
                }

                public ArrayList<SubscriptionProduct> fetchProducts() throws Exception
                {
                    return (ArrayList) StoreManager.getInstance().getSubscriptions(subscription.getId(), finalType);
                }
            }, new ResponseCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleProducts((ArrayList<SubscriptionProduct>) result);
                }

                public void handleProducts(ArrayList<SubscriptionProduct> products)
                {
                    // The result can arrive after the fragment has been detached. Returning early
                    // here avoids calling getResources without a host.
                    if (!isAdded()) {
                        return;
                    }

                    if (products != null && products.size() > 0)
                    {
                        // Poster height follows the strip height and width keeps the portrait
                        // image ratio. For example, with holderHeight 300, an image height dimen
                        // of 240 and an image width dimen of 160, width = (int)(300 × 160 / 240) =
                        // 200 and itemWidth = 200 + dividerWidth. If the strip hasn't been
                        // measured yet, height is 0 and so is every poster.
                        int height = holderHeight;
                        float maxDimension = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                        int width = (int) (height * (getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width) / maxDimension));

                        int itemWidth = width + dividerWidth;
                        int itemHeight = height;

                        contentsAdapter = new PosterAdapter(R.layout.layout_product_contents_list_item, products, itemWidth, itemHeight, width, height);

                        bottomStrip.setAdapter(contentsAdapter);
                        bottomStrip.setVisibility(View.VISIBLE);
                    } else {
                        bottomStrip.setVisibility(View.GONE);
                        noContentText.setVisibility(View.VISIBLE);
                    }

                    loadingSpinner.setVisibility(View.GONE);
                }

                // On failure the strip is hidden and the no-content text shown, just as for an
                // empty result.
                @Override
                public void onFailure(Throwable throwable) {
                    bottomStrip.setVisibility(View.GONE);
                    loadingSpinner.setVisibility(View.GONE);
                    noContentText.setVisibility(View.VISIBLE);
                }
            }).execute();
        }
    }

    /**
     * The flag is passed on as the force argument of bindSubscription. A null id returns before
     * the loading state is shown.
     */
    private void loadSubscription(final String id, boolean shouldLoadActionsAndContents)
    {
        if (id == null) {
            return;
        }

        showLoading();

        new AsyncLibraryTask<>(new AsyncWork()
        {
            @Override
            public Object run() throws Exception
            {
                return fetchSubscription();
            }

            // The triple holds the package, its current subscription status, and whether it is
            // active.
            public org.apache.commons.lang3.tuple.ImmutableTriple<SubscriptionPackage, Subscription, Boolean> fetchSubscription() throws Exception
            {
                return SubscriptionManagerImpl.getInstance().getSubscriptionAndStatus(id);
            }
        }, new SubscriptionLoadCallback(this, shouldLoadActionsAndContents))
        .execute();
    }

    /**
     * SubscriptionResultCallback reverses this. INVISIBLE, unlike GONE, keeps the layout's space,
     * so the screen does not reflow while loading.
     */
    private void showLoading()
    {
        loadingAnimation.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.INVISIBLE);

        if (titleLayout != null) {
            titleLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds only when the package id differs from the current one (compared case-insensitively) or
     * when force is true; otherwise it does nothing.
     */
    final void bindSubscription(final SubscriptionPackage subscription, Subscription subscriptionStatus, boolean isActive, boolean shouldForceUpdateAndContents)
    {
        if (subscription == null) {
            return;
        }

        boolean shouldLoadActionsAndContents = this.subscription == null || !subscription.getId().equalsIgnoreCase(this.subscription.getId());

        if (!shouldForceUpdateAndContents && !shouldLoadActionsAndContents) {
            return;
        }

        // Stored before onBottomStripSelected runs, so the product fetch uses the new package id.
        this.subscription = subscription;

        actionsContainer.setVisibility(View.GONE);
        actionsLoading.setVisibility(View.VISIBLE);

        titleText.setText(subscription.getTitle());

        subscription.loadPoster(posterImage.getImageView(), new ImageCallback()
        {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, ImageView imageView)
            {
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        });

        String objectDescription = subscription.getDescription();

        if (StringUtils.isNotBlank(objectDescription)) {
            if (descriptionTitle != null) {
                descriptionTitle.setVisibility(View.VISIBLE);
            }

            descriptionText.setText(objectDescription);
        } else {
            if (descriptionTitle != null) {
                descriptionTitle.setVisibility(View.GONE);
            }

            descriptionText.setText("");
        }

        // The actions are rebuilt on every bind, including forced rebinds of the same package.
        updateActions(subscription, subscriptionStatus, isActive);

        // Reload the contents strip when a different subscription is shown
        if (shouldLoadActionsAndContents) {
            onBottomStripSelected(contentsTitle);
        }

        String priceValue = "";

        String period = "";
        // The template's %PERIOD% placeholder is later replaced with the period phrase built
        // below.
        String template = LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_PURCHASE_PERIOD, String.class);
        PriceItem cheapestOption = subscription.getPurchaseInfo().getCheapestPrice();

        RentalPeriodUnit unit = cheapestOption.getRentalPeriodUnit();
        long value = cheapestOption.getRentalPeriodValue();

        // For DAY, MONTH and HOUR, a value of 2 or more appends "S" to the label key and prefixes
        // the count. MONTH with value 3 gives "3 " plus the plural text, while value 1 gives the
        // singular text with no number. FIXED uses the unit's text alone. Any other unit leaves
        // period empty.
        switch (unit) {
            case DAY:
            case MONTH:
            case HOUR:
                String label = RentalPeriodUnit.getLocalizationConstant(unit);
                period = "";

                if (value >= 2) {
                    label += "S";
                    period = value + " ";
                }

                period += LocalizationManager.getInstance().get(label, String.class);
                break;
            case FIXED:
                period = LocalizationManager.getInstance().get(RentalPeriodUnit.getLocalizationConstant(unit), String.class);
                break;
        }

        // If formatting the price throws, the price text shows the general error title and the
        // exception is logged. The price value view keeps whatever text it already had. The local
        // priceValue string is separate from this.priceValue, which is the view.
        try {
            priceValue = template.replace("%PERIOD%", period);

            this.priceValue.setText(LocalizationManager.getInstance().formatCurrency(subscription.getPurchaseInfo().getCheapestPrice().getPrice().getSymbol(), subscription.getPurchaseInfo().getCheapestPrice().getPrice().getValue()));
            priceText.setText(priceValue);
        } catch (Exception e) {
            priceText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_GENERAL_ERROR_DIALOG_TITLE, String.class));
            Logger.exception(TAG, e);
        }

        activeText.setVisibility(isActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing without a navigator. Otherwise it loads the neighbouring package with force set
     * to true.
     */
    private void loadAdjacent(boolean shouldLoadNext)
    {
        if (navigator != null) {
            SubscriptionPackage newContent = navigator.getAdjacentSubscription(shouldLoadNext);

            if (newContent == null) {
                Logger.error(TAG, "getNextPreviousSubscription returned null");
                return;
            }

            loadSubscription(newContent.getId(), true);
        }
    }

    /**
     * For EXTRA packages: if active with RECURRING status, it offers a PIN-protected unsubscribe
     * action when the package is purchasable and the unsubscribe option is enabled, and shows the
     * call-operator text otherwise. If active but not recurring, it offers subscribe when
     * purchasable and shows the end date. If not active, it offers subscribe when purchasable.
     * Other package types get no actions, only the call-operator text matching isActive.
     */
    private void updateActions(final SubscriptionPackage subscription, Subscription status, final boolean isActive)
    {
        callOperatorText.setVisibility(View.INVISIBLE);
        actionsContainer.setVisibility(View.GONE);
        activePeriodText.setVisibility(View.GONE);

        actionsLoading.setVisibility(View.VISIBLE);
        actionsContainer.clearActions();

        final ArrayList<ActionItem> items = new ArrayList<>();

        if (subscription.getType() == SubscriptionType.EXTRA) {
            if (isActive) {
             // status is dereferenced only in this active branch. The inactive branch never reads
             // it.
             if (status.getStatus() == SubscriptionStatus.RECURRING) {
                    if (subscription.getPurchaseInfo().isAvailable()) {
                        // The configuration value is unboxed directly into the condition.
                        if (ConfigurationManager.getInstance().get("local.UNSUBSCRIBE_OPTION_ENABLED", Boolean.class)) {
                            items.add(new ActionItem(ContentAction.UNSUBSCRIBE, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The system PIN must be verified before the background call
                                    // runs. Cancelling the PIN dialog does nothing.
                                    final PinVerifyDialog dialog = PinVerifyDialog.newInstance(AuthType.SYSTEM);

                                    dialog.setListener(new PinVerifyDialog.PinVerifyListener() {
                                        @Override
                                        public void onVerified() {
                                            // The overlay shows progress here. On success it
                                            // switches to the unsubscribed message; on failure
                                            // showErrorMessage hides it.
                                            showActionLoading();

                                            new AsyncLibraryTask<>(new AsyncWork() {
                                                @Override
                                                public Object run() throws Exception {
                                                    return cancelSubscription();
                                                }

                                                public Boolean cancelSubscription() throws Exception {
                                                    return SubscriptionManagerImpl.getInstance().hasStatus(subscription, SubscriptionStatus.CANCELED);
                                                }
                                            }, new ResponseCallback() {
                                                @Override
                                                public void onSuccess(Object result) {
                                                    handleUnsubscribed((Boolean) result);
                                                }

                                                // Shows the success message, reloads the package
                                                // with force so the actions reflect the new status,
                                                // and asks the shared listener to refresh.
                                                public void handleUnsubscribed(Boolean isUnsubscribed) {
                                                    showUnsubscribedMessage();
                                                    loadSubscription(subscription.getId(), true);

                                                    if (sListener != null) {
                                                        sListener.refresh();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Throwable throwable) {
                                                    showErrorMessage(MessageKey.BEETV_SUBSCRIPTION_UNSUBSCRIBE_ERROR);
                                                }

                                            }).execute();
                                        }

                                        @Override
                                        public void onCancelled() {

                                        }
                                    });

                                    dialog.show(getActivity().getSupportFragmentManager(), PinVerifyDialog.TAG);
                                }
                            }));
                        } else {
                            callOperatorText.setVisibility(View.VISIBLE);
                            callOperatorText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_UNSUBSCRIBE_CALL_OPERATOR, String.class));
                        }
                    } else {
                        callOperatorText.setVisibility(View.VISIBLE);
                        callOperatorText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_UNSUBSCRIBE_CALL_OPERATOR, String.class));
                     }
                } else {
                    if (subscription.getPurchaseInfo().isAvailable()) {
                        items.add(new ActionItem(ContentAction.SUBSCRIBE, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PurchaseDialogLauncher.showSubscriptionPurchase(subscription, new PurchaseCallback() {
                                    @Override
                                    public void onComplete() {
                                        loadSubscription(subscription.getId(), true);

                                        if (sListener != null) {
                                            sListener.refresh();
                                        }
                                    }
                                }, getActivity());
                            }
                        }));
                    }

                    // The end time of the availability period is formatted as a date and put into
                    // %PERIOD%.
                    Date date = new Date(status.getAvailabilityPeriod().getEndMillis());
                    String endDate = LocalizationManager.getInstance().formatDate(date);

                    activePeriodText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_AVAILABLE_TILL, String.class).replace("%PERIOD%", endDate));
                    activePeriodText.setVisibility(View.VISIBLE);
                }
            } else {
                if (subscription.getPurchaseInfo().isAvailable()) {
                    items.add(new ActionItem(ContentAction.SUBSCRIBE, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PurchaseDialogLauncher.showSubscriptionPurchase(subscription, new PurchaseCallback() {
                                @Override
                                public void onComplete() {
                                    loadSubscription(subscription.getId(), true);

                                    if (sListener != null) {
                                        sListener.refresh();
                                    }
                                }
                            }, getActivity());
                        }
                    }));
                }
            }

        } else {
            callOperatorText.setVisibility(View.VISIBLE);

            if (isActive) {
                callOperatorText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_UNSUBSCRIBE_CALL_OPERATOR, String.class));
            } else {
                callOperatorText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIBE_CALL_OPERATOR, String.class));
            }
        }

        // The items are built synchronously above, so the loading indicator can be hidden here.
        actionsLoading.setVisibility(View.GONE);

        if (items.size() > 0) {
            actionsContainer.setActions(items);
            actionsContainer.setVisibility(View.VISIBLE);

            // On restricted devices focus goes to the first action. The call is posted so it runs
            // after the container has taken the new actions. With no actions, focus falls back to
            // the description.
            if (DeviceHelper.isRestricted()) {
                new Handler().post(() -> actionsContainer.setSelection(0));
            }
        } else {
            actionsContainer.setVisibility(View.GONE);

            if (DeviceHelper.isRestricted()) {
                descriptionHolder.requestFocus();
            }
        }

        // Tablets scroll back to the top. On other devices focus goes to the title and then to the
        // actions container, so the container ends up focused if it can take focus.
        if (DeviceHelper.isTabletDevice()) {
            optionsScroll.scrollTo(0, 0);
        } else {
            titleText.requestFocus();
            actionsContainer.requestFocus();
        }
    }

    /**
     * Hides the action overlay first. No dialog appears when the key has no translation.
     */
    protected void showErrorMessage(MessageKey messageKey)
    {
        hideActionLoading();

        String message = LocalizationManager.getInstance().translate(messageKey.getKey());

        if (message != null) {
            new MessageDialogFragment(message).show(getFragmentManager(), "ErrorDialogFragment");
        }
    }

    private void showActionLoading() {
        actionOverlay.showProgress();
    }

    private void showUnsubscribedMessage() {
        actionOverlay.showMessage(MessageKey.BEETV_UNSUBSCRIBED_SUCCESSFULLY);
    }

    private void hideActionLoading() {
        actionOverlay.hide();
    }


}
