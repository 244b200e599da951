/*
 * Shows one promotion banner in a dialog, either as a web page in a JavaScript-enabled WebView or
 * as a title, text and poster, with an optional horizontal strip of on-demand products below it.
 * newInstance stores the banner id in the arguments, and onCreateView binds, themes and wires the
 * views, their focus order and their key handling. onStart then reads the id back and starts two
 * background tasks, one that finds the banner and one that fetches products for the strip. A size
 * listener records the strip's measured dimensions, and the adapter built when products arrive is
 * sized from them. Picking any strip item opens the player for it and dismisses the dialog.
 */
package tv.fenlebex.promotions;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.fling.FlingItem;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.banner.model.Banner;
import tv.fenlebex.library.managers.content.impl.PromotionsManager;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.callbacks.ItemCallback;
import tv.fenlebex.utils.callbacks.RectCallback;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.adapters.MovieOptionsAdapter;
import tv.fenlebex.video.contentoptions.AbstractContentOptionsDialogFragment;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.ContentOptionsClickAdapter;
import tv.fenlebex.video.layouts.recycler.ContentOptionsDividerDecoration;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.mult.fasternet.mobile.R;

/**
 * Reuses the view fields, listeners and dismiss helpers inherited from the content-options dialog,
 * and leaves the parental, arrow-navigation and fling hooks empty.
 */
public class PromotionOptionsFragment extends AbstractContentOptionsDialogFragment {
    /**
     * Made visible only for banners that carry a web page, and the page start and finish callbacks
     * toggle webViewProgress over it.
     */
    private WebView webView;
    private FrameLayout webViewProgress;

    /**
     * Key under which newInstance stores the banner id and onStart reads it back.
     */
    private static final String PROMOTION_BUNDLE_ARG = "PROMOTION_BUNDLE_ARG";

    private MovieOptionsAdapter recommendedAdapter;
    /**
     * These three sizes are written by the strip's size listener and passed to the adapter built
     * in onStart, and they stay 0 until the strip reports a size.
     */
    private int recommendedItemHeight;
    private int recommendedItemWidth;
    private int imageWidth;
    /**
     * May be absent from the inflated layout, so every use checks it for null first.
     */
    private View closeWebViewButton;

    /**
     * The id is carried in the arguments bundle and is only used later, in onStart, to look up the
     * banner.
     */
    public static PromotionOptionsFragment newInstance(long contentId) {
        PromotionOptionsFragment fragment = new PromotionOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(PROMOTION_BUNDLE_ARG, contentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_promotion_options, container);

        // Fills the inherited view fields that the key listeners, the callbacks and onStart use
        // later.
        titleView = (TextView) rootView.findViewById(R.id.content_title);
        descriptionView = (TextView) rootView.findViewById(R.id.content_description);
        contentImage = (PosterImageView) rootView.findViewById(R.id.content_image);
        loadingAnimation = rootView.findViewById(R.id.program_options_content_loading_animation);
        descriptionContainer = rootView.findViewById(R.id.content_description_container);
        bottomStripRecyclerView = (ContentOptionsRecyclerView) rootView.findViewById(R.id.content_options_bottom_strip_recycler_view);
        bottomStripNoContentText = (ThemmedTextView) rootView.findViewById(R.id.bottom_strip_no_content_text);
        recommendationsTitle = (ThemmedTextView) rootView.findViewById(R.id.content_recommendations_title);
        relatedWebHitsTitle = (ThemmedTextView) rootView.findViewById(R.id.content_related_web_hits_title);
        bottomStripHolder = (LinearLayout) rootView.findViewById(R.id.content_options_bottom_strip_holder);
        productContentsTitle = (ThemmedTextView) rootView.findViewById(R.id.product_contents_title);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.content_title_layout);
        webViewProgress = (FrameLayout) rootView.findViewById(R.id.web_view_progress);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        // Enabled so that the promoted pages can run their scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        separatorView1 = rootView.findViewById(R.id.recommended_separator1);
        separatorView2 = rootView.findViewById(R.id.recommended_separator2);

        ThemeHelper.applyTheme(separatorView1, ThemeConfig.create().setBackgroundColor("color-separator"));
        ThemeHelper.applyTheme(separatorView2, ThemeConfig.create().setBackgroundColor("color-separator"));

        // These locals resolve the same ids as the fields above, so hiding them hides the
        // inherited title views as well.
        View productContentsTitle = rootView.findViewById(R.id.product_contents_title);
        productContentsTitle.setVisibility(View.GONE);
        View relatedWebHitsTitle = rootView.findViewById(R.id.content_related_web_hits_title);
        relatedWebHitsTitle.setVisibility(View.GONE);

        // Touch clicks on strip items go to optionsListener, while key presses on the strip go to
        // bottomStripListener.
        bottomStripRecyclerView.addOnItemTouchListener(new ContentOptionsClickAdapter(getActivity().getBaseContext(), optionsListener));
        bottomStripRecyclerView.setOnKeyEventPressed(bottomStripListener);

        bottomStripRecyclerView.setOnSizeChangedListener(new RectCallback() {
            @Override
            public void onRect(int l, int t, int r, int b) {
                // For example, dimensions of 120 by 180 give a ratio of about 0.667, so a value of
                // 300 gives an image width of 200 and an item width of 200 plus the divider size.
                float recomendedItemWidthToHeightRatio = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width)
                        / (float) getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                recommendedItemHeight = t;
                imageWidth = (int) ((double) recommendedItemHeight * recomendedItemWidthToHeightRatio);
                recommendedItemWidth = imageWidth + itemDividerSize;
            }
        });

        // The size listener above reads this value only when the strip is laid out, and layout
        // happens after this assignment.
        itemDividerSize = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);
        linearLayoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        bottomStripRecyclerView.setLayoutManager(linearLayoutManager);
        bottomStripRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bottomStripRecyclerView.addItemDecoration(new ContentOptionsDividerDecoration(itemDividerSize));
        bottomStripRecyclerView.setLayoutManager(linearLayoutManager);

        // The empty list and zero sizes make a placeholder adapter until onStart swaps in one
        // built from fetched products.
        List<Product> products = new ArrayList<>();
        recommendedAdapter = new MovieOptionsAdapter(R.layout.layout_movie_products_recomended_list_item,
                products, 0, 0, 0, 0);
        bottomStripRecyclerView.setAdapter(recommendedAdapter);

        try {
            // Only bit 0 of the theme value matters: "3" turns recommendations on and "2" turns
            // them off, while a missing or non-numeric value falls through to the catch block and
            // defaults to showing them.
            int interfaceState = Integer
                    .parseInt(ThemeManager.getInstance().getValue("content-options-layout", String.class));
            showRecommendations = ((interfaceState & 1) > 0);
        } catch (Exception e) {
            showRecommendations = true;
            Logger.error(String.format("Exception while parsing theme value for %s : %s", "content-options-layout", e.getMessage()));
        }

        if (showRecommendations) {
            recommendationsTitle.setFocusable(true);
            recommendationsTitle.setTextIsSelectable(true);
        }

        // Shows the progress overlay while a page loads, and when the page finishes it hides the
        // overlay and moves focus into the page so the remote can drive it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewProgress.setVisibility(View.GONE);
                webView.requestFocus();
            }

        });

        // Back first walks the WebView's own history and consumes the key; only when there is no
        // history left is the page cleared.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            } else if (PromotionOptionsFragment.this.webView != null) {
                                PromotionOptionsFragment.this.webView.stopLoading();
                                // After the page is cleared the method returns false, so the key
                                // is not consumed and the dialog's key handling still receives it.
                                PromotionOptionsFragment.this.webView.loadUrl("");
                                PromotionOptionsFragment.this.webView.reload();
                                break;
                            }
                    }
                }
                return false;
            }
        });

        try {
            int interfaceState = Integer
                    .parseInt(ThemeManager.getInstance().getValue("content-options-layout", String.class));
            showRecommendations = ((interfaceState & 1) > 0);
        } catch (Exception e) {
            showRecommendations = true;
            Logger.error(String.format("Exception while parsing theme value for %s : %s", "content-options-layout", e.getMessage()));
        }

        // Hides the inherited field, which is the same view the local variable above already hid.
        this.relatedWebHitsTitle.setVisibility(View.GONE);

        ThemeConfig highlightedWhiteText = ThemeConfig.create().setTextColor("color-text-highlighted");
        ThemeHelper.applyTheme(titleView, highlightedWhiteText);

        // With recommendations on, the no-content text is prepared for an empty result; with them
        // off, the strip and its title are removed and the holder's weight sum is set to 0.
        if (showRecommendations) {
            ThemeHelper.applyTheme(
                    bottomStripNoContentText,
                    ThemeConfig.create().setText(MessageKey.BEETV_NO_CONTENT));
            ThemeHelper.applyTheme(recommendationsTitle, highlightedWhiteText);
        } else {
            bottomStripHolder.setVisibility(View.GONE);
            recommendationsTitle.setVisibility(View.GONE);
            View view = rootView.findViewById(R.id.program_options_holder);
            if (view != null && view instanceof LinearLayout) {
                ((LinearLayout) view).setWeightSum(0);
            }
        }

        ThemeConfig normalWhiteText = ThemeConfig.create().setTextColor("color-text");
        ThemeHelper.applyTheme(descriptionView, normalWhiteText);

        closeWebViewButton = rootView.findViewById(R.id.close_btn_web_view);

        mainContentLayout = (ProgramOptionsMainContentLayout)rootView.findViewById(R.id.main_program_options_content);

        // The button first clears and reloads the web page, then hands the click to the inherited
        // close listener.
        if (closeWebViewButton != null) {
            closeWebViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PromotionOptionsFragment.this.webView != null) {
                        PromotionOptionsFragment.this.webView.stopLoading();
                        PromotionOptionsFragment.this.webView.loadUrl("");
                        PromotionOptionsFragment.this.webView.reload();
                    }
                    closeClickListener.onClick(v);
                }
            });

            ThemeHelper.applyTheme(closeWebViewButton, ThemeConfig.create().setBackgroundRes(R.drawable.close_icon));
        }

        // Gives the description a border only while it is pressed, focused, selected or activated.
        if (descriptionContainer != null) {
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setColor(Color.TRANSPARENT);
            normalDrawable.setStroke(
                    getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
                    ThemeHelper.resolveColor("color-border"));

            StateListDrawable selectionStateDrawable = new StateListDrawable();
            selectionStateDrawable.addState(new int[]{android.R.attr.state_pressed}, normalDrawable);
            selectionStateDrawable.addState(new int[]{android.R.attr.state_focused}, normalDrawable);
            selectionStateDrawable.addState(new int[]{android.R.attr.state_selected}, normalDrawable);
            selectionStateDrawable.addState(new int[]{android.R.attr.state_activated}, normalDrawable);
            // A StateListDrawable uses the first state set that matches, so this empty set must
            // stay last, where it matches every other state and draws nothing.
            selectionStateDrawable.addState(new int[]{}, null);

            ThemeHelper.applyBackgroundDrawable(descriptionView, selectionStateDrawable);
        }

        ThemeHelper.applyTheme(
                titleView,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_xxl));
        ThemeHelper.applyTheme(
                descriptionView,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m));
        if (descriptionTitleView != null) {
            ThemeHelper.applyTheme(
                    descriptionTitleView,
                    ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_DESCRIPTION).setTextSizeRes(R.dimen.font_size_m).setFont(FontWeight.BOLD));
        }
        ThemeHelper.applyTheme(
                recommendationsTitle,
                ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_RECOMMENDATIONS).setTextSizeRes(R.dimen.font_size_l));

        // Sets an explicit D-pad path: the titles move down into the strip and up to the
        // description, and the strip moves up to its holder.
        recommendationsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        relatedWebHitsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        productContentsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        recommendationsTitle.setNextFocusUpId(R.id.content_description_container);
        relatedWebHitsTitle.setNextFocusUpId(R.id.content_description_container);
        productContentsTitle.setNextFocusUpId(R.id.content_description_container);
        bottomStripRecyclerView.setNextFocusUpId(R.id.content_options_bottom_strip_holder);

        bottomStripHolder.setFocusable(true);

        // Called once all views are bound and themed, so the inherited setup sees the finished
        // hierarchy.
        onViewReady(rootView);

        // Sends the dialog's key events through onKey below.
        getDialog().setOnKeyListener(this);

        return rootView;
    }

    /**
     * Maps a touched position to the adapter that is current at click time, which is the one
     * onStart installed once products loaded, and opens that product with an empty sibling list
     * before dismissing.
     */
    ContentOptionsClickAdapter.ClickListener optionsListener = new ContentOptionsClickAdapter.ClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            MovieOptionsAdapter adapter = (MovieOptionsAdapter) bottomStripRecyclerView.getAdapter();
            Product program = adapter.getItems().get(pos);
            PlayerLauncher.openWithSiblings(program, new ArrayList<>(), getActivity(), null);
            dismissDelayed();
        }

        @Override
        public void onItemLongClick(View v, int pos) {
            MovieOptionsAdapter adapter = (MovieOptionsAdapter) bottomStripRecyclerView.getAdapter();
            Product program = adapter.getItems().get(pos);
            PlayerLauncher.openWithSiblings(program, new ArrayList<>(), getActivity(), null);
            dismissDelayed();
        }
    };

    /**
     * Gets key-driven selections from the strip, either as a product or as an index into the
     * current adapter, and treats both the same as a touch click.
     */
    ItemCallback<Product> bottomStripListener = new ItemCallback<Product>() {

        @Override
        public void onItem(Product item, int index) {
            PlayerLauncher.openWithSiblings(item, new ArrayList<>(), getActivity(), null);
            dismissDelayed();
        }

        @Override
        public void onIndex(int index) {
            MovieOptionsAdapter adapter = (MovieOptionsAdapter) bottomStripRecyclerView.getAdapter();
            Product program = adapter.getItems().get(index);
            PlayerLauncher.openWithSiblings(program, new ArrayList<>(), getActivity(), null);
            dismissDelayed();
        }

        // Moves focus back to the description after a 50 ms delay on the main looper, so the
        // request runs after the strip's current key handling has finished.
        @Override public void onReset() {
            final Handler handler = new Handler(Looper.getMainLooper());
            if (descriptionView != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        descriptionView.requestFocus();
                    }
                }, 50);
            }
        }
    };

    /**
     * Adds nothing of its own, so dialog key events follow the inherited behaviour.
     */
    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return super.onKey(dialog, keyCode, event);
    }

    @Override protected void onParentalStateChanged(EventType eventType) {
    }

    @Override
    protected void onArrowNavigate(boolean show) {
    }

    /**
     * Returning null gives the inherited dialog no fling target for this content.
     */
    @Override
    protected FlingItem getFlingContainer() {
        return null;
    }

    /**
     * Runs on every start, so the banner and the product list are fetched again each time the
     * dialog becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = getArguments();
        if (bundle != null) {
            loadPromotion(bundle.getLong(PROMOTION_BUNDLE_ARG));

            // Products are fetched only when the theme bit read in onCreateView allowed
            // recommendations.
            if (showRecommendations) {
                AsyncLibraryTask<List<Product>> getOnDemandProductsTask = new AsyncLibraryTask<>(
                        new AsyncWork<List<Product>>() {
                            @Override
                            public List<Product> run() throws Exception {
                                return fetchOnDemandProducts();
                            }

                            public List<Product> fetchOnDemandProducts() throws Exception {
                                return StoreManager.getInstance().getProductsByType(ContentType.ON_DEMAND);
                            }
                        }, new ResponseCallback<List<Product>>() {
                    @Override
                    public void onSuccess(List<Product> products) {
                        showRecommendedProducts(products);
                    }

                    public void showRecommendedProducts(List<Product> products) {
                        // A null or empty result hides the list and shows the no-content text
                        // instead.
                        boolean showProducts = products != null && products.size() > 0;
                        if (showProducts) {
                            bottomStripHolder.setVisibility(View.VISIBLE);
                            // A new adapter replaces the placeholder, sized from the values the
                            // size listener captured, which are still 0 if the strip has not been
                            // laid out yet.
                            recommendedAdapter = new MovieOptionsAdapter(R.layout.layout_movie_products_recomended_list_item,
                                    products, recommendedItemWidth, recommendedItemHeight, imageWidth, recommendedItemHeight);
                            bottomStripRecyclerView.setAdapter(recommendedAdapter);
                        } else {
                            bottomStripRecyclerView.setVisibility(View.GONE);
                            bottomStripNoContentText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // On failure the whole strip holder is hidden, not just the list.
                        bottomStripHolder.setVisibility(View.GONE);
                    }
                });
                getOnDemandProductsTask.execute();
            }
            // Scrolls the description back to the top 50 ms later, after the newly loaded content
            // has had a chance to lay out.
            if (descriptionContainer != null) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                descriptionContainer.setScrollY(0);
                            }
                        }, 50);
            }
        } else {
            // Without an arguments bundle there is no banner id, so only an error is shown.
            showError(MessageKey.BEETV_GENERAL_ERROR);
        }
    }

    /**
     * Searches the banners off the main thread, then switches the dialog between web mode and text
     * mode depending on the banner found.
     */
    private void loadPromotion(final long promotionId) {
        AsyncLibraryTask<Banner> task = new AsyncLibraryTask<>(new AsyncWork<Banner>() {

            @Override
            public Banner run() throws Exception {
                return findBannerById();
            }

            // A linear scan returns the first banner whose id matches, or null when none does; a
            // null result shows nothing and only stops the loading animation.
            public Banner findBannerById() throws Exception {
                Banner bannerWithId = null;
                List<Banner> banners = PromotionsManager.getInstance().getBanners();
                for (Banner banner : banners) {
                    if (banner.getId() == promotionId) {
                        bannerWithId = banner;
                        break;
                    }
                }
                return bannerWithId;
            }

        }, new ResponseCallback<Banner>() {

            @Override
            public void onSuccess(Banner banner) {
                showBanner(banner);
            }

            // A non-empty web page wins: the WebView and close button are shown and the title,
            // text and image are hidden. Otherwise the reverse happens and the banner's title,
            // text and image are filled in.
            public void showBanner(Banner banner) {
                if (banner != null) {
                    if (!TextUtils.isEmpty(banner.getWebPage())) {
                        PromotionOptionsFragment.this.webView.setVisibility(View.VISIBLE);
                        if (closeWebViewButton != null) {
                            closeWebViewButton.setVisibility(View.VISIBLE);
                        }
                        PromotionOptionsFragment.this.webView.loadUrl(banner.getWebPage());

                        titleView.setVisibility(View.GONE);
                        descriptionView.setVisibility(View.GONE);
                        contentImage.setVisibility(View.GONE);
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.GONE);
                        }
                    } else {
                        PromotionOptionsFragment.this.webView.setVisibility(View.GONE);
                        if (closeWebViewButton != null) {
                            closeWebViewButton.setVisibility(View.GONE);
                        }
                        titleView.setVisibility(View.VISIBLE);
                        descriptionView.setVisibility(View.VISIBLE);
                        contentImage.setVisibility(View.VISIBLE);
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.VISIBLE);
                        }
                        titleView.setText(banner.getTitle());
                        descriptionView.setText(banner.getText());
                        // The image arrives through a callback, so the poster stays empty until
                        // the drawable is loaded.
                        banner.loadImage(contentImage.getImageView(), new ImageCallback() {
                            @Override
                            public void onImageLoaded(BitmapDrawable drawable) {
                                contentImage.setImageDrawable(drawable);
                            }
                        });
                    }
                    // Restricted devices never show the close button, whichever mode was chosen
                    // above.
                    if (DeviceHelper.isRestricted() && closeWebViewButton != null) {
                        closeWebViewButton.setVisibility(View.GONE);
                    }
                }
                // The loading animation is stopped on every outcome, including a missing banner
                // and a failed task.
                loadingAnimation.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable error) {
                loadingAnimation.setVisibility(View.GONE);
            }
        });
        task.execute();
    }
}
