/*
 * Shows one TV program's details, the actions available for it, and a bottom strip holding either
 * recommended programs or web hits related to the program. A selection from the strip, from a key
 * press, from arrow navigation or from a subclass goes through showProgramById and loadProgram,
 * which fetch the program with an AsyncLibraryTask and pass it to showProgram. showProgram fills
 * the text and images, fetches the channel and the channel's live product for pricing, and calls
 * loadRelatedContent to build the action buttons. Each action button runs its own task and, on
 * success, calls loadRelatedContent again so the buttons match the new recording, reminder or
 * purchase state. currentProgramId, currentChannelId and selectedIndex carry the selection between
 * these calls, and onPause and onStart keep the open strip tab in the fragment arguments.
 */
package tv.fenlebex.video.contentoptions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import common.TimeRangeFormatter;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingItem;
import tv.fenlebex.fling.FlingProvider;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.QuotaExceededException;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.error.ApiError;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.store.api.model.Price;
import tv.fenlebex.library.managers.store.api.model.PriceType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.search.impl.SearchProvider;
import tv.fenlebex.library.managers.search.model.ContentWebResourceHit;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.purchase.PurchaseCallback;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.callbacks.ItemCallback;
import tv.fenlebex.utils.callbacks.RectCallback;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.ShareIntents;
import tv.fenlebex.video.adapters.HitListAdapter;
import tv.fenlebex.video.adapters.ProgramOptionsAdapter;
import tv.fenlebex.video.detail.info.DetailInfoFormatter;
import tv.fenlebex.video.layouts.ActionItem;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.recycler.ContentOptionsClickAdapter;
import tv.fenlebex.video.playback.PlayConfig.PlayMode;
import tv.mult.fasternet.mobile.R;

/**
 * Abstract base class for program options.
 */
public abstract class AbstractProgramOptionsDialogFragment extends AbstractContentOptionsDialogFragment {

    /**
     * Id of the program last requested or shown. loadProgram sets it before its fetch starts, so a
     * second request for the same id is dropped, and the web-hits tab looks up its program by this
     * id when its task runs.
     */
    protected String currentProgramId = null;
    /**
     * Id of the channel whose name, number and logo are on screen. It is set only in the channel
     * callback of showProgram, and showProgram skips the channel fetch when the requested channel
     * id already equals it.
     */
    protected String currentChannelId = null;
    /**
     * Null-checked before every use in showProgram and before theming in onViewReady, since the
     * inflated layout may not contain this view.
     */
    protected TextView dateTimeText;
    protected TextView channelNameText;
    protected TextView channelNumberText;
    /**
     * Null-checked in showProgram before the channel logo is loaded into it.
     */
    protected ImageView channelImage;
    /**
     * Width given to strip item adapters, set by the strip's size callback in onViewReady. It
     * stays 0 until the strip first reports a size, so an adapter built before then gets 0 for
     * both width and height.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Adapter for the web-hits list; a new one is created on each successful web-hit load.
     */
    private HitListAdapter relatedAdapter;
    /**
     * Adapter for the recommended programs; a new one is created on each successful recommendation
     * load.
     */
    private ProgramOptionsAdapter recommendationAdapter;
    /**
     * Looked up only on tablets, and loadRelatedContent scrolls it only under the same tablet
     * check.
     */
    private ContentOptionsScrollView optionsScrollView;
    /**
     * Strip position of the program last opened from the strip, used by onArrowNavigate to step to
     * the neighbouring item. The value -1 means no strip item has been opened, and arrows then go
     * to scrollContent.
     */
    private int selectedIndex = -1;

    /**
     * Binds the program-specific views, applies their theme, and wires the strip's touch, key and
     * size listeners. selectTab and loadRelatedContent use loadingSpinner, the strip listeners and
     * the item size set up here, so this has to run before them.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onViewReady(View view) {
        contentImage.applyPlaceholderBackground();
        dateTimeText = (TextView) view.findViewById(R.id.program_date_time_span);
        channelNameText = (TextView) view.findViewById(R.id.program_options_channel_name);
        channelNumberText = (TextView) view.findViewById(R.id.program_options_channel_number);
        channelImage = (ImageView) view.findViewById(R.id.program_options_channel_image);
        // loadingSpinner is a field of the parent class assigned here; selectTab shows it at the
        // start of each tab load and hides it when results arrive.
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
        // The scroll holder exists only in the tablet layout, so it is looked up only on tablets.
        if (DeviceHelper.isTabletDevice()) {
            optionsScrollView = (ContentOptionsScrollView) view.findViewById(R.id.content_options_entire_holder);
        }
        // One config is shared by the date, channel name and channel number texts, so all three
        // get the highlighted text colour and medium font size.
        ThemeConfig themeConfig = ThemeConfig.create()
                .setTextColor("color-text-highlighted")
                .setTextSizeRes(R.dimen.font_size_m);
        if (dateTimeText != null) {
            ThemeHelper.applyTheme(dateTimeText, themeConfig);
        }
        ThemeHelper.applyTheme(channelNameText, themeConfig);
        ThemeHelper.applyTheme(channelNumberText, themeConfig);
        // Turns taps and long presses on strip items into programClickListener calls carrying the
        // item's adapter position.
        bottomStripRecyclerView.addOnItemTouchListener(new ContentOptionsClickAdapter(getActivity()
                .getBaseContext(),
                programClickListener));
        // Key presses inside the strip are reported to keyEventListener, which opens items and
        // returns focus to the tabs on reset.
        bottomStripRecyclerView.setOnKeyEventPressed(keyEventListener);

        // Draws a WaveRibbonDrawable behind the date and time text.
        ThemeHelper.applyBackgroundDrawable(dateTimeText, new WaveRibbonDrawable(view.getContext()));

        if (descriptionContainer != null) {
            // The scroll reset is posted to the main looper with a 90 ms delay, so it runs after
            // this method has returned. The description then starts at its top even if filling it
            // in the meantime moved its scroll position.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    descriptionContainer.setScrollY(0);
                }
            }, 90);
        }

        // Called whenever the strip changes size; it recomputes the item size used by adapters
        // created afterwards, but it does not touch adapters that already exist.
        bottomStripRecyclerView.setOnSizeChangedListener(new RectCallback() {
            @Override
            public void onRect(int width, int height, int oldWidth, int oldHeight) {
                // landscapeImageHeight is a float, so the ratio below is a floating-point division
                // rather than an integer one.
                float landscapeImageHeight = getResources().getDimensionPixelSize(R.dimen.content_options_landscape_image_height);
                float imageRatio = getResources().getDimensionPixelSize(R.dimen.content_options_landscape_image_width) / landscapeImageHeight;
                // Width is the strip height times 0.66 times the landscape image ratio, plus the
                // divider. For example, with dimens of 320 by 180 px the ratio is about 1.78; a
                // strip 300 px high gives 300 × 0.66 = 198 and 198 × 1.78 ≈ 352, which the int
                // cast truncates before itemDividerSize is added.
                imageWidth = (int) ((height * 0.66f) * imageRatio) + itemDividerSize;
                // Items take the full strip height, while only 66 % of it is used to derive the
                // width.
                imageHeight = height;
            }
        });

        // Theme
        ThemeHelper.applyTheme(view.findViewById(R.id.show_channel_container), ThemeConfig.create()
                .setBackgroundColor("color-background-transparent-light"));
        ThemeHelper.applyTheme(optionsHolder, ThemeConfig.create()
                .setBackgroundColor("color-background-transparent-light"));
    }

    /**
     * Clears the strip, shows the spinner, and then loads recommendations when the recommendations
     * title was chosen. Any other view, including the web-hits title, loads web hits for
     * currentProgramId instead.
     */
    @Override
    public void selectTab(final View view) {
        loadingSpinner.setVisibility(View.VISIBLE);
        bottomStripNoContentText.setVisibility(View.GONE);
        // A fresh empty adapter with zero sizes replaces the previous list while loading. Clicks
        // read their items from whatever adapter is current, so this keeps the old items from
        // being shown or opened during the load.
        ProgramOptionsAdapter adapter = new ProgramOptionsAdapter(R.layout.layout_program_options_recomended_list_item, new ArrayList<Program>(), 0, 0);
        bottomStripRecyclerView.setAdapter(adapter);
        super.selectTab(view);
        if (view == recommendationsTitle) {
            new AsyncLibraryTask<>(new AsyncWork<List<Program>>() {
                @Override
                public List<Program> run() throws Exception {
                    return load();
                }

                public List<Program> load() throws Exception {
                    // The call takes no program argument, so the recommended list does not depend
                    // on which program is being shown.
                    return ContentCategory.getInstance().getRecommendedPrograms();
                }

            }, new ResponseCallback<List<Program>>() {
                @Override
                public void onSuccess(List<Program> response) {
                    handle(response);
                }

                public void handle(List<Program> programs) {
                    // A null result and an empty result are treated the same: both end in the
                    // no-content text.
                    boolean hasData = programs != null && programs.size() > 0;
                    // If the tab view is no longer on screen when the result arrives, the result
                    // is dropped and the views, including the spinner, are left as they are.
                    if (view != null && view.isShown()) {

                        if (hasData) {
                            bottomStripRecyclerView.setVisibility(View.VISIBLE);
                            // Uses imageWidth and imageHeight as they are when the result arrives,
                            // not as they were when the tab was chosen.
                            recommendationAdapter = new ProgramOptionsAdapter(R.layout.layout_program_options_recomended_list_item,
                                    programs, imageWidth, imageHeight);
                            bottomStripRecyclerView.setAdapter(recommendationAdapter);
                        } else {
                            bottomStripRecyclerView.setVisibility(View.GONE);
                            bottomStripNoContentText.setVisibility(View.VISIBLE);
                        }
                        loadingSpinner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Unlike the empty-result path, this leaves the strip's visibility unchanged;
                    // the strip still holds the empty adapter set at the start of selectTab.
                    bottomStripNoContentText.setVisibility(View.VISIBLE);
                    loadingSpinner.setVisibility(View.GONE);
                }
            }).execute();
        }
        // If the clicked tab is the webHit tab
        else {
            // Web-hit branch: the search uses the current program's title and is restricted to
            // program content.
            new AsyncLibraryTask<>(new AsyncWork<List<ContentWebResourceHit>>() {
                @Override
                public List<ContentWebResourceHit> run() throws Exception {
                    return load();
                }

                public List<ContentWebResourceHit> load() throws Exception {
                    // Reads currentProgramId when the task runs, so the hits follow whichever
                    // program is current at that moment.
                    Program relatedProgram = ContentCategory.getInstance().getProgram(currentProgramId);
                    // A parental-locked program returns null, which handle treats as no hits, so
                    // no search is made with the program's title.
                    if (ParentalControl.isLocked(relatedProgram, relatedProgram.getChannelId())) {
                        return null;
                    }
                    // The title still passes through parental masking before it is used as the
                    // search text.
                    String title = ParentalControl.maskIfLocked(relatedProgram.getTitle(), relatedProgram, relatedProgram.getChannelId());
                    tv.fenlebex.library.managers.search.model.SearchApi searchProvider = SearchProvider.getInstance();
                    return searchProvider.searchContentHits(title, ContentType.PROGRAM);
                }

            }, new ResponseCallback<List<ContentWebResourceHit>>() {
                @Override
                public void onSuccess(List<ContentWebResourceHit> response) {
                    handle(response);
                }

                public void handle(List<ContentWebResourceHit> contentWebResourceHits) {
                    // Null or empty hits reuse onFailure to show the no-content state. onFailure
                    // ignores its argument, so passing null is fine.
                    if (contentWebResourceHits == null || contentWebResourceHits.size() == 0) {
                        onFailure(null);
                        return;
                    }
                    bottomStripRecyclerView.setVisibility(View.VISIBLE);
                    bottomStripNoContentText.setVisibility(View.GONE);
                    // The adapter is built only while the fragment is attached to an activity, but
                    // the visibility changes and hiding the spinner happen either way.
                    if (getActivity() != null) {
                        relatedAdapter = new HitListAdapter(R.layout.layout_content_related_web_hit_item,
                                contentWebResourceHits, imageWidth, imageHeight);
                        bottomStripRecyclerView.setAdapter(relatedAdapter);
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

    @Override
    public void onPause() {
        super.onPause();
        // True only when the web-hits tab is both enabled and selected. It is stored under
        // "RECOMMENDATION_BUNDLE_ARG" even though it tracks the web-hits tab.
        boolean isRelatedWebTabSelected = showRelatedWebHits && relatedWebHitsTitle.isSelected();
        // With no arguments bundle nothing is saved, and onStart then falls back to its default
        // tab order.
        if (getArguments() != null) {
            getArguments().putBoolean("RECOMMENDATION_BUNDLE_ARG", isRelatedWebTabSelected);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The saved flag wins. Without it, recommendations are loaded if enabled, otherwise web
        // hits if enabled, and if neither is enabled no tab is loaded.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getBoolean("RECOMMENDATION_BUNDLE_ARG")) {
            selectTab(relatedWebHitsTitle);
            // Marks the web-hits title selected after loading it, so onPause, onReset and
            // showProgram see that tab as the active one.
            relatedWebHitsTitle.setSelected(true);
        } else {
            if (showRecommendations) {
                selectTab(recommendationsTitle);
            } else if (showRelatedWebHits) {
                selectTab(relatedWebHitsTitle);
            }
        }
    }

    /**
     * Maps a strip position back to the item of whichever adapter is currently set, so the action
     * depends on which tab last filled the strip.
     */
    final ContentOptionsClickAdapter.ClickListener programClickListener = new ContentOptionsClickAdapter.ClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter) {
                Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                // A program airing now starts live playback of its channel instead of opening its
                // details; selectedIndex is left unchanged in that case.
                if (program.isOnNow()) {
                    ((MainActivity) getActivity()).playChannel(program.getChannelId(), PlayMode.NORMAL);
                } else {
                    // Opens the program's details with restoreFocus true, which also reloads the
                    // web hits if that tab is selected.
                    showProgramById(program.getProgramId(), program.getChannelId(), true);
                    // Remembers the position so the left and right arrows can step through the
                    // strip from here.
                    selectedIndex = position;
                }
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitListAdapter) {
                ContentWebResourceHit contentWebResourceHit = ((HitListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                onContentItemSelected(contentWebResourceHit);
            } else {
                // Adapters other than the two known types are only logged, so such clicks have no
                // effect.
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support long for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }

        // A long press on a program always opens its details, even when it is airing now.
        @Override
        public void onItemLongClick(View view, int position) {
            if (bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter) {
                Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                showProgramById(program.getProgramId(), program.getChannelId(), true);
                selectedIndex = position;
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitListAdapter) {
                ContentWebResourceHit contentWebResourceHit = ((HitListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(position);
                onContentItemSelected(contentWebResourceHit);
            } else {
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support long for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }
    };

    /**
     * Receives key events from the strip: onItem carries the model itself, onIndex carries a
     * position in the current adapter, and onReset hands focus back.
     */
    final ItemCallback<Object> keyEventListener = new ItemCallback<Object>() {
        @Override
        public void onItem(Object model, int position) {
            // Unlike onIndex and the click listener, this path has no airing-now check, so a live
            // program opens its details.
            if (model instanceof Program) {
                Program program = (Program) model;
                showProgramById(program.getProgramId(), program.getChannelId(), true);
                selectedIndex = position;
            } else if (model instanceof ContentWebResourceHit) {
                onContentItemSelected((ContentWebResourceHit) model);
            } else {
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support key for " + model.getClass());
            }
        }

        @Override
        public void onIndex(int index) {
            // Same rules as a tap: a program airing now starts its channel, otherwise its details
            // open and the position is remembered.
            if (bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter) {
                Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(index);
                if (program.isOnNow()) {
                    ((MainActivity) getActivity()).playChannel(program.getChannelId(), PlayMode.NORMAL);
                } else {
                    showProgramById(program.getProgramId(), program.getChannelId(), true);
                    selectedIndex = index;
                }
            } else if (bottomStripRecyclerView.getAdapter() instanceof HitListAdapter) {
                ContentWebResourceHit contentWebResourceHit = ((HitListAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(index);
                onContentItemSelected(contentWebResourceHit);
            } else {
                Logger.debug("AbstractProgramOptionsAppDialogFragment", "need to support long for " + bottomStripRecyclerView.getAdapter().getClass());
            }
        }

        @Override
        public void onReset() {
            // Focus returns to the first available target, in this order: the selected
            // recommendations tab, the selected web-hits tab, the description, then the actions.
            // If none of them applies, focus is not moved.
            if (recommendationsTitle.isSelected() && showRecommendations) {
                recommendationsTitle.requestFocus();
            } else if (relatedWebHitsTitle.isSelected() && showRelatedWebHits) {
                relatedWebHitsTitle.requestFocus();
            } else if (descriptionContainer != null) {
                descriptionContainer.requestFocus();
            } else if (actionsLayout.hasActions()) {
                actionsLayout.requestFocus();
            }
        }
    };

    /**
     * Display program content and options, based on the selected program.
     *
     * @param program
     * @param channelId
     * @param restoreFocus
     */
    protected void showProgram(final Program program, final String channelId, boolean restoreFocus) {
        // When the program or channel id is null the method returns before changing anything, so
        // the previous program stays on screen.
        boolean isValidInput = program != null && channelId != null;
        if (!isValidInput) {
            return;
        }
        // The separators are only ever shown here, never hidden, once any strip or product section
        // is enabled.
        if (showRelatedWebHits || showRecommendations || showProductContents) {
            separatorView1.setVisibility(View.VISIBLE);
            separatorView2.setVisibility(View.VISIBLE);
        }
        // Overwrites the id set by loadProgram with the id of the program actually loaded.
        currentProgramId = program.getProgramId();
        // Parental masking uses the program's own channel id, not the channelId parameter.
        titleView.setText(ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()));

        // Exposes duration, age rating and genres to DetailInfoFormatter. Its HTML output is
        // parsed with Html.fromHtml before being set on the properties view.
        DetailInfoFormatter.MetaInfo info = new DetailInfoFormatter.MetaInfo() {
            @Override
            public int getDurationMinutes() {
                return program.getDuration();
            }

            @Override
            public Integer getAgeRating() {
                return program.getAgeRating();
            }

            @Override
            public List<String> getGenres() {
                return program.getGenres();
            }
        };
        String formattedInfo = DetailInfoFormatter.format(null, info);
        propertiesView.setText(Html.fromHtml(formattedInfo));

        // A null, empty or whitespace-only description (per StringUtils.isNotBlank) hides the
        // description title and clears the text, so the previous program's text does not remain.
        String description = ParentalControl.maskIfLocked(program.getDescription(), program, program.getChannelId());
        if (StringUtils.isNotBlank(description)) {
            if (descriptionTitleView != null) {
                descriptionTitleView.setVisibility(View.VISIBLE);
            }
            descriptionView.setText(description);
        } else {
            if (descriptionTitleView != null) {
                descriptionTitleView.setVisibility(View.GONE);
            }
            descriptionView.setText("");
        }

        // A failed image load changes nothing, so the image view keeps whatever it held before.
        program.loadImage(contentImage, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmapDrawable) {
                contentImage.setImageDrawable(bitmapDrawable);
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });

        if (dateTimeText != null) {
            // The localized start date is combined with the start and end times by
            // TimeRangeFormatter into the range shown on the date line.
            String date = LocalizationManager.getInstance().formatDateTime(program.getStartDate(), true);
            dateTimeText.setText(TimeRangeFormatter.format(date, program.getStartDate(), program.getEndDate()));
        }
        // Rebuilds the action buttons for this program. It always passes restoreFocus false,
        // whatever this method received.
        loadRelatedContent(program, false);

        // event channel is different from currentChannelId
        if (!channelId.equals(currentChannelId)) {
            // The channel is fetched only when its id differs from currentChannelId. Because
            // currentChannelId is updated only in the callback, two quick calls for the same new
            // channel both fetch it.
            new AsyncLibraryTask<>(new AsyncWork<Channel>() {
                @Override
                public Channel run() throws Exception {
                    return load();
                }

                public Channel load() throws Exception {
                    return ContentManager.getInstance().getChannel(channelId);
                }
            }, new ResponseCallback<Channel>() {
                @Override
                public void onSuccess(Channel response) {
                    handle(response);
                }

                public void handle(Channel channel) {
                    currentChannelId = channel.getId();
                    channelNameText.setText(channel.getName());
                    // The channel number goes through localized number formatting as an int.
                    channelNumberText.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber().intValue()));
                    if (channelImage != null) {
                        channel.loadImage(channelImage, new ImageCallback() {
                            @Override
                            public void onImageLoaded(BitmapDrawable bitmapDrawable, ImageView imageView) {
                                channelImage.setImageDrawable(bitmapDrawable);
                            }
                        });
                    }
                }
            }).execute();
        }
        // The web hits depend on the current program, so they are reloaded only when restoring
        // focus with that tab selected; the recommendations are not reloaded.
        if (restoreFocus && showRelatedWebHits && relatedWebHitsTitle.isSelected()) {
            selectTab(relatedWebHitsTitle);
        }
        // Looks up the channel's LIVE product for the price line. When the product is unavailable,
        // the subscription packages that include the channel are fetched as well.
        new AsyncLibraryTask<>(new AsyncWork<Pair<Product, List<SubscriptionPackage>>>() {
            @Override
            public Pair<Product, List<SubscriptionPackage>> run() throws Exception {
                return load();
            }

            public Pair<Product, List<SubscriptionPackage>> load() throws Exception {
                Product product = StoreManager.getInstance().getProduct(String.valueOf(channelId),
                        ProductType.LIVE);
                // The second pair element is null whenever the product is available, and handle
                // checks that element before building the package list.
                if (product.getAvailability() == Availability.UNAVAILABLE_BUT_VISIBLE
                        || product.getAvailability() == Availability.UNAVAILABLE) {
                    List<SubscriptionPackage> subscriptionForProgram = SubscriptionManagerImpl.getInstance()
                            .getProductsByCategory(String.valueOf(channelId), ProductType.LIVE, true);
                    return new Pair<>(product, subscriptionForProgram);
                } else {
                    return new Pair<>(product, null);
                }
            }
        }, new ResponseCallback<Pair<Product, List<SubscriptionPackage>>>() {
            @Override
            public void onSuccess(Pair<Product, List<SubscriptionPackage>> response) {
                handle(response);
            }

            public void handle(Pair<Product, List<SubscriptionPackage>> productListPair) {
                // The not-in-subscription text is hidden first, and shown again only by the
                // unavailable branch below.
                notInSubscriptionText.setVisibility(View.GONE);
                final Product product = productListPair.first;
                final List<SubscriptionPackage> productsByCategory = productListPair.second;

                // Products of any other availability and type match none of the branches below and
                // leave priceText unchanged.
                if (product.getAvailability() == Availability.UNAVAILABLE_BUT_VISIBLE
                        || product.getAvailability() == Availability.UNAVAILABLE) {
                    // An unavailable product has no price to show, so the price text is cleared.
                    priceText.setText("");
                    // An empty package list gives the short message; a non-empty list gives the
                    // long message with the package titles.
                    if (productsByCategory != null && productsByCategory.size() == 0) {
                        notInSubscriptionText.setText(LocalizationManager.getInstance()
                                .get(MessageKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_SHORT, String.class));
                    } else if (productsByCategory != null) {
                        // Example: packages titled "Sport" and "Basic" sort to "Basic", "Sport",
                        // and are joined as "Basic\nSport" in place of %SUBSCRIPTION_LIST% in the
                        // long message. String.compareTo is case-sensitive, so uppercase titles
                        // sort before lowercase ones.
                        ArrayList<String> sortableCategory = new ArrayList<>();
                        for (SubscriptionPackage subsc : productsByCategory) {
                            sortableCategory.add(subsc.getTitle());
                        }
                        Collections.sort(sortableCategory, new Comparator<String>() {
                            @Override
                            public int compare(String s1, String s2) {
                                return s1.compareTo(s2);
                            }
                        });
                        ThemeHelper.applyTheme(priceText, ThemeConfig.create()
                                .setTextColor("color-text")
                                .setTextSizeRes(R.dimen.font_size_m));
                        String notInSubscriptionMessageLong = LocalizationManager.getInstance()
                                .get(MessageKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_LONG, String.class);
                        String subscState = notInSubscriptionMessageLong.replace("%SUBSCRIPTION_LIST%",
                                StringUtils.join(sortableCategory, "\n"));
                        notInSubscriptionText.setText(subscState);
                    }
                    notInSubscriptionText.setVisibility(View.VISIBLE);

                } else if (product instanceof SubscriptionProduct) {
                    // For a subscription product, the cheapest price among the user's
                    // subscriptions is fetched in a second task and formatted into priceText.
                    final SubscriptionProduct subscription = (SubscriptionProduct) product;
                    new AsyncLibraryTask<>(new AsyncWork<Price>() {
                        @Override
                        public Price run() throws Exception {
                            return load();
                        }

                        public Price load() throws Exception {
                            return subscription.getCheapestPriceItem(SubscriptionManagerImpl.getInstance().getSubscriptions()).getPrice();
                        }
                    }, new ResponseCallback<Price>() {
                        @Override
                        public void onSuccess(Price response) {
                            handle(response);
                        }

                        public void handle(Price price) {
                            if (price != null) {
                                // Currency prices show either the translated free label or the
                                // formatted amount, at the xxl font size.
                                if (price.getType() == PriceType.CURRENCY) {
                                    if (price.isFree()) {
                                        priceText.setText(LocalizationManager.getInstance().translate(MessageKey.BEETV_CONTENT_PRICE_FREE.getKey()));
                                    } else {
                                        priceText.setText(LocalizationManager.getInstance().formatCurrency(price.getSymbol(), price.getValue()));
                                    }
                                    ThemeHelper.applyTheme(priceText, ThemeConfig.create()
                                            .setTextColor("color-text")
                                            .setTextSizeRes(R.dimen.font_size_xxl));
                                    ThemeHelper.applyTheme(priceText, ThemeConfig.create()
                                            .setTextColor("color-text")
                                            .setTextSizeRes(R.dimen.font_size_xxl));

                                } else {
                                    // Any other price type is formatted at the xl font size, with
                                    // one character overlaid by the purchase sign image.
                                    ThemeHelper.applyTheme(priceText, ThemeConfig.create()
                                            .setTextColor("color-text")
                                            .setTextSizeRes(R.dimen.font_size_xl));
                                    String formattedPrice = LocalizationManager.getInstance().formatCurrency(price.getSymbol(), price.getValue());
                                    // The image covers the second-to-last character. For a
                                    // formatted string of 6 characters, index is 4 and the span
                                    // covers [4, 5), so the string must have at least two
                                    // characters.
                                    int index = formattedPrice.length() - 2;
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(formattedPrice);
                                    BitmapDrawable drawable = ThemeManager.getInstance().getBitmapDrawable(R.drawable.purchase_pp_sign);
                                    // The icon is scaled to 5 px more than the text's line height.
                                    int iconSize = priceText.getLineHeight() + 5;
                                    Bitmap bitmap = drawable.getBitmap();
                                    bitmap = ThemeManager.getInstance().scaleBitmap(bitmap, iconSize);
                                    ssb.setSpan(new ImageSpan(priceText.getContext(), bitmap), index, index + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    priceText.setText(ssb);
                                }
                            } else {
                                // A null price is only logged, and priceText keeps its previous
                                // content.
                                Logger.debug("AbstractProgramOptionsAppDialogFragment", "Can not set the price, because it is null!");
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // Failure to fetch the price shows the general error text at the
                            // medium font size.
                            priceText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_GENERAL_ERROR, String.class));
                            ThemeHelper.applyTheme(priceText, ThemeConfig.create()
                                    .setTextColor("color-text")
                                    .setTextSizeRes(R.dimen.font_size_m));
                            Logger.error("AbstractProgramOptionsAppDialogFragment", throwable);
                        }
                    }).execute();

                } else if (product instanceof PurchasedProduct) {
                    // For an already purchased product the paid price is read from its purchase
                    // info. Any exception while reading that chain shows the general error text
                    // instead.
                    final PurchasedProduct purchasedProduct = (PurchasedProduct) product;
                    try {
                        priceText.setText(LocalizationManager.getInstance().formatCurrency(purchasedProduct.getPurchaseInfo().getPriceItem().getPrice().getSymbol(), purchasedProduct.getPurchaseInfo().getPriceItem().getPrice().getValue()));
                        ThemeHelper.applyTheme(priceText, ThemeConfig.create()
                                .setTextColor("color-text")
                                .setTextSizeRes(R.dimen.font_size_xxl));
                    } catch (Exception e) {
                        ThemeHelper.applyTheme(priceText, ThemeConfig.create()
                                .setTextColor("color-text")
                                .setTextSizeRes(R.dimen.font_size_m));
                        priceText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_GENERAL_ERROR, String.class));
                        Logger.error("AbstractProgramOptionsAppDialogFragment", e);
                    }
                }
            }
        }).execute();
    }

    /**
     * Show a program by a program and channel id.
     *
     * @param programId
     * @param channelId
     * @param restoreFocus
     */
    protected void showProgramById(String programId, String channelId, boolean restoreFocus) {
        // Passes reload false, so asking for the program that is already current does nothing.
        loadProgram(programId, channelId, false, restoreFocus);
    }

    /**
     * Load a program by a program and channel id.
     *
     * @param programId
     * @param channelId
     * @param reload
     * @param restoreFocus
     */
    protected void loadProgram(final String programId, final String channelId, boolean reload, final boolean restoreFocus) {
        // A null program id or channel id is ignored, leaving the current state untouched.
        if (programId == null || channelId == null) {
            return;
        }
        // Without reload, a request for the current program id returns at once. For example,
        // opening the shown program again from the strip starts no fetch; pass reload true to
        // force one.
        if (!reload && programId.equals(currentProgramId)) {
            return;
        }
        // Hides any subscription notice left over from the previous program before the new one
        // loads.
        notInSubscriptionText.setVisibility(View.GONE);
        // Set before the fetch starts, so repeated requests for the same id while it is still
        // loading are dropped by the check above.
        currentProgramId = programId;

        showLoadingState();
        new AsyncLibraryTask<>(new AsyncWork<Program>() {
            @Override
            public Program run() throws Exception {
                return load();
            }

            public Program load() throws Exception {
                return ContentCategory.getInstance().getProgram(programId);
            }
        }, new ContentLoadCallback<Program>() {
            @Override
            protected void onContentLoaded(Program program) {
                // The loaded program is shown with the channel id and focus flag this call
                // received.
                showProgram(program, channelId, restoreFocus);
            }
        }).execute();

        // The description is scrolled to its top at once, before the new program arrives.
        if (descriptionContainer != null) {
            descriptionContainer.scrollTo(0, 0);
        }
        // Re-enables arrow focus that loadRelatedContent may have disabled for an earlier
        // restoreFocus reload.
        if (arrowLeftView != null) {
            arrowLeftView.setFocusable(true);
            arrowRightView.setFocusable(true);
        }
    }

    /**
     * Handles arrow navigation when no program from the bottom strip is selected.
     *
     * @param isRight
     */
    protected abstract void scrollContent(boolean isRight);

    /**
     * Show actions related to the program.
     *
     * @param program
     * @param restoreFocus
     */
    protected void loadRelatedContent(final Program program, final boolean restoreFocus) {
        // With restoreFocus the arrows stay unfocusable until the actions finish loading; both the
        // success and failure callbacks turn them back on.
        if (restoreFocus && arrowLeftView != null) {
            arrowLeftView.setFocusable(false);
            arrowRightView.setFocusable(false);
        }
        // Old buttons are cleared and the layout hidden behind a loading animation until the new
        // action list arrives.
        actionsLayout.clearActions();
        // Focus is parked on the title while the action buttons are being rebuilt.
        titleView.requestFocus();
        actionsLayout.setVisibility(View.GONE);
        actionsLoadingAnimation.setVisibility(View.VISIBLE);
        new AsyncLibraryTask<>(new AsyncWork<List<ContentAction>>() {
            @Override
            public List<ContentAction> run() throws Exception {
                return load();
            }

            public List<ContentAction> load() {
                // Fetches the actions allowed for this program id, ordered by a
                // RecordingOrderSorter.
                return ContentOptionsProvider.getInstance().getProgramActions(program.getProgramId(), new RecordingOrderSorter());
            }
        }, new ResponseCallback<List<ContentAction>>() {
            @Override
            public void onSuccess(List<ContentAction> response) {
                handle(response);
            }

            public void handle(List<ContentAction> result) {
                // Records whether any action handled by setupActionLayout in the default branch
                // was added.
                boolean isDynamicActionAvailable = false;
                actionsLayout.setContentType(ContentType.PROGRAM);
                final List<ActionItem> actionItems = new ArrayList<>();
                // Each known action becomes one ActionItem in the order received; anything else is
                // passed to setupActionLayout.
                for (ContentAction action : result) {
                    switch (action) {
                        case PLAY:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                                        @Override
                                        public Boolean run() throws Exception {
                                            return load();
                                        }

                                        public Boolean load() {
                                            // If the program is still within the timeshift window,
                                            // it is played directly; otherwise an existing
                                            // recording of it is looked for.
                                            return RecordingManager.getInstance().isInTimeshiftWindow(program.getProgramId());
                                        }
                                    }, new ResponseCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean response) {
                                            handle(response);
                                        }

                                        public void handle(Boolean hasTimeshifting) {
                                            // The Boolean result is unboxed here.
                                            if (hasTimeshifting) {
                                                ((MainActivity) getActivity()).playProgram(program.getProgramId(), null, PlayMode.NORMAL);
                                            } else {
                                                new AsyncLibraryTask<>(new AsyncWork<RecordingItem>() {
                                                    @Override
                                                    public RecordingItem run() throws Exception {
                                                        return load();
                                                    }

                                                    public RecordingItem load() throws Exception {
                                                        return RecordingManager.getInstance().getRecordingForProgram(program.getProgramId());
                                                    }
                                                }, new ResponseCallback<RecordingItem>() {
                                                    @Override
                                                    public void onSuccess(RecordingItem response) {
                                                        handle(response);
                                                    }

                                                    public void handle(RecordingItem recordingItem) {
                                                        // When no recording is found, nothing happens, and
                                                        // only a failure of the lookup shows the general
                                                        // error.
                                                        if (recordingItem != null) {
                                                            MainActivity mainActivity = (MainActivity) getActivity();
                                                            // Plays the recording with a null start position.
                                                            mainActivity.playRecording(recordingItem.getRecordingId(), (Long) null, PlayMode.NORMAL);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable throwable) {
                                                        showError(MessageKey.BEETV_GENERAL_ERROR);
                                                    }
                                                }
                                                ).execute();
                                            }
                                        }
                                    }).execute();
                                }
                            }
                            ));
                            break;
                        case WATCH_LIVE:
                            // WATCH_LIVE and SWITCH_TO_CHANNEL both start live playback of the
                            // program's channel.
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    mainActivity.playChannel(program.getChannelId(), PlayMode.NORMAL);
                                }
                            }));
                            break;
                        case SWITCH_TO_CHANNEL:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    mainActivity.playChannel(program.getChannelId(), PlayMode.NORMAL);
                                }
                            }));
                            break;
                        case RECORD:
                            // The recording-related actions get listeners built by the
                            // create*Listener methods below, so subclasses can override them.
                            actionItems.add(new ActionItem(action, createRecordListener(program)));
                            break;
                        case RECORD_SERIES:
                            actionItems.add(new ActionItem(action, createRecordSeriesListener(program)));
                            break;
                        case DELETE_RECORDING:
                            actionItems.add(new ActionItem(action, createDeleteRecordingListener(program)));
                            break;
                        case DELETE_RECORDED_SERIES:
                            actionItems.add(new ActionItem(action, createDeleteSeriesListener(program)));
                            break;
                        case SAVE_EPISODE:
                            actionItems.add(new ActionItem(action, createSaveEpisodeListener(program)));
                            break;
                        case SET_REMINDER:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Shows full-screen progress until the reminder request
                                    // returns.
                                    showFullScreenProgress();
                                    new AsyncLibraryTask<>(new AsyncWork<Reminder>() {
                                        @Override
                                        public Reminder run() throws Exception {
                                            return load();
                                        }

                                        public Reminder load() throws Exception {
                                            // The user's auto-reminder time is multiplied by 60 to
                                            // give notificationSeconds; for example, 5 becomes
                                            // 300.
                                            int notificationSeconds = UserManager.getInstance().getCurrentUser().getAutoReminderTime() * 60;
                                            return ContentCategory.getInstance().addReminder(program.getProgramId(), notificationSeconds);
                                        }
                                    }, new ResponseCallback<Reminder>() {
                                        @Override
                                        public void onSuccess(Reminder response) {
                                            handle(response);
                                        }

                                        public void handle(Reminder reminder) {
                                            // Hides the progress and rebuilds the actions so the
                                            // list reflects the new reminder.
                                            hideFullScreenProgress();
                                            loadRelatedContent(program, true);
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        case UNSET_REMINDER:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removes the reminder, then calls pauseFullScreenProgress
                                    // rather than hideFullScreenProgress before rebuilding the
                                    // actions.
                                    showFullScreenProgress();
                                    new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                                        @Override
                                        public Boolean run() throws Exception {
                                            return load();
                                        }

                                        public Boolean load() throws Exception {
                                            ContentCategory.getInstance().removeReminder(program);
                                            return true;
                                        }
                                    }, new ResponseCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean response) {
                                            handle(response);
                                        }

                                        public void handle(Boolean ignore) {
                                            pauseFullScreenProgress();
                                            loadRelatedContent(program, true);
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        case FLING:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The fling container is built by getFlingContainer only when
                                    // the fling layout asks its provider for it.
                                    flingLayout.show(new FlingProvider() {
                                        @Override
                                        public FlingItem fetch() {
                                            return getFlingContainer();
                                        }
                                    });
                                }
                            }));
                            break;
                        case PURCHASE:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the channel purchase dialog; completing a purchase
                                    // rebuilds the actions.
                                    PurchaseDialogLauncher.showChannelPurchase(program.getChannelId(), new PurchaseCallback() {
                                        @Override
                                        public void onComplete() {
                                            loadRelatedContent(program, true);
                                        }
                                    }, getActivity());
                                }
                            }));
                            break;
                        case PAY_PER_VIEW:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AsyncLibraryTask<>(new AsyncWork<Product>() {
                                        @Override
                                        public Product run() throws Exception {
                                            return load();
                                        }

                                        public Product load() throws Exception {
                                            // The pay-per-view product is looked up by the program
                                            // id and then passed to the product purchase dialog.
                                            return StoreManager.getInstance().getProduct(String.valueOf(program.getProgramId()), ProductType.PAY_PER_VIEW);
                                        }
                                    }, new ResponseCallback<Product>() {
                                        @Override
                                        public void onSuccess(Product response) {
                                            handle(response);
                                        }

                                        public void handle(Product product) {
                                            PurchaseDialogLauncher.showProductPurchase(product, new PurchaseCallback() {
                                                @Override
                                                public void onComplete() {
                                                    loadRelatedContent(program, true);
                                                }
                                            }, getActivity());
                                        }
                                    }).execute();
                                }
                            }));
                            break;
                        case SHARE:
                            // get information from channel
                            final Context appContext = getActivity().getApplicationContext();
                            // The application context is captured when the list is built and is
                            // used later for the toast.
                            if (program != null) {
                                actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fullScreenProgress.showProgress();
                                        // The share image URI is taken from the image shown in
                                        // contentImage at click time, before the channel is
                                        // fetched.
                                        final Uri uri = ShareImageUtils.getImageShareUri(contentImage.getImageView(), getActivity().getApplicationContext());
                                        AsyncLibraryTask<Channel> task = new AsyncLibraryTask<>(new AsyncWork<Channel>() {
                                            @Override
                                            public Channel run() throws Exception {
                                                return load();
                                            }

                                            public Channel load() throws Exception {
                                                return ContentManager.getInstance().getChannel(program.getChannelId());
                                            }
                                        }, new ResponseCallback<Channel>() {
                                            @Override
                                            public void onSuccess(Channel response) {
                                                handle(response);
                                            }

                                            public void handle(Channel channel) {
                                                // The share intent combines the program, its channel
                                                // and the image URI. A null intent shows the
                                                // no-program toast instead of the chooser.
                                                Intent shareIntent = ShareIntents.createLiveShareIntent(program, channel, uri);
                                                if (shareIntent != null) {
                                                    // The chooser is created with a null title.
                                                    startActivity(Intent.createChooser(shareIntent, null));
                                                } else {
                                                    Toast.makeText(appContext, LocalizationManager.getInstance().translate(MessageKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()), Toast.LENGTH_LONG).show();
                                                }
                                                // The progress overlay is hidden on both the success
                                                // and failure paths of the channel load.
                                                fullScreenProgress.hide();
                                            }

                                            @Override
                                            public void onFailure(Throwable throwable) {
                                                fullScreenProgress.hide();
                                            }
                                        });
                                        task.execute();
                                    }
                                }));
                            }
                            break;
                        case SAVE_RECORDING:
                            // SAVE_RECORDING uses the timeshift listener, which records with
                            // RecordingType.TIMESHIFT.
                            actionItems.add(new ActionItem(action, createTimeshiftListener(program)));
                            break;
                        default:
                            // Actions with no dedicated case are added to actionsLayout by
                            // setupActionLayout, and its boolean result is ORed into the flag.
                            isDynamicActionAvailable |= setupActionLayout(action, actionsLayout);
                            break;
                    }
                }
                // Focus goes back to the title after the buttons are built.
                titleView.requestFocus();
                // The options holder is shown when any action exists and hidden otherwise;
                // setActions is called only when something is shown.
                if (actionItems.size() > 0 || isDynamicActionAvailable) {
                    actionsLayout.setActions(actionItems);
                    actionsLayout.setVisibility(View.VISIBLE);
                    optionsHolder.setVisibility(View.VISIBLE);
                } else {
                    optionsHolder.setVisibility(View.GONE);
                }
                // On tablets the options scroll back to the top; on other devices focus moves to
                // the actions.
                if (DeviceHelper.isTabletDevice()) {
                    optionsScrollView.scrollTo(0, 0);
                } else {
                    actionsLayout.requestFocus();
                }
                actionsLoadingAnimation.setVisibility(View.GONE);
                // On restricted devices with no focusable action, focus goes to the description if
                // it exists.
                if (!actionsLayout.hasFocusableActions() && descriptionContainer != null && DeviceHelper.isRestricted()) {
                    descriptionContainer.requestFocus();
                }
                // Turns the arrows back on after a restoreFocus reload.
                if (restoreFocus) {
                    if (arrowLeftView != null) {
                        arrowLeftView.setFocusable(true);
                        arrowRightView.setFocusable(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // On failure only the arrow focus is restored.
                if (restoreFocus && arrowLeftView != null) {
                    arrowLeftView.setFocusable(true);
                    arrowRightView.setFocusable(true);
                }
            }
        }).execute();
    }

    @Override
    protected void onArrowNavigate(boolean next) {
        // Strip navigation applies only after an item has been opened from the strip and while a
        // non-empty program list is shown; otherwise the subclass's scrollContent runs.
        if (selectedIndex != -1 && bottomStripRecyclerView != null && bottomStripRecyclerView.getAdapter() != null
                && bottomStripRecyclerView.getAdapter() instanceof ProgramOptionsAdapter
                && bottomStripRecyclerView.getAdapter().getItemCount() > 0) {
            if (next) {
                // Wraps forwards: with 5 items at index 4, next gives 5, which is reset to 0.
                selectedIndex++;
                if (selectedIndex >= bottomStripRecyclerView.getAdapter().getItemCount()) {
                    selectedIndex = 0;
                }
            } else {
                // Wraps backwards: from index 0, previous gives -1, which becomes 4 for 5 items.
                // This also clamps an index that is past the end after the list shrank.
                selectedIndex--;
                if (selectedIndex < 0 || selectedIndex >= bottomStripRecyclerView.getAdapter().getItemCount()) {
                    selectedIndex = bottomStripRecyclerView.getAdapter().getItemCount() - 1;
                }
            }
            Program program = ((ProgramOptionsAdapter) bottomStripRecyclerView.getAdapter()).getItems().get(selectedIndex);
            // Opens the neighbouring program with restoreFocus true; when the neighbour is already
            // the current program, loadProgram ignores it.
            showProgramById(program.getProgramId(), program.getChannelId(), true);
        } else {
            scrollContent(next);
        }
    }

    /**
     * Callback for timeshifting listener.
     *
     * @param program the program to save the timeshift recording for
     * @return the callback
     */
    protected View.OnClickListener createTimeshiftListener(final Program program) {
        // Records the program with RecordingType.TIMESHIFT. Any successful response, even a null
        // item, hides the progress and rebuilds the actions, while failures go to
        // handleRecordingError.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFullScreenProgress();
                new AsyncLibraryTask<>(new AsyncWork<RecordingItem>() {
                    @Override
                    public RecordingItem run() throws Exception {
                        return load();
                    }

                    public RecordingItem load() throws Exception {
                        return RecordingManager.getInstance().record(RecordingType.TIMESHIFT, program.getProgramId());
                    }
                }, new ResponseCallback<RecordingItem>() {
                    @Override
                    public void onSuccess(RecordingItem response) {
                        handle(response);
                    }

                    public void handle(RecordingItem item) {
                        hideFullScreenProgress();
                        loadRelatedContent(program, true);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        handleRecordingError(throwable);
                    }
                }).execute();
            }
        };
    }

    /**
     * Callback for recordProgram listener.
     *
     * @param program the program to record
     */
    protected View.OnClickListener createRecordListener(final Program program) {
        // Records the program with RecordingType.PROGRAM. A null item shows the record error
        // instead of rebuilding the actions.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenProgress();
                new AsyncLibraryTask<>(new AsyncWork<RecordingItem>() {
                    @Override
                    public RecordingItem run() throws Exception {
                        return load();
                    }

                    public RecordingItem load() throws Exception {
                        return RecordingManager.getInstance().record(RecordingType.PROGRAM, program.getProgramId());
                    }
                }, new ResponseCallback<RecordingItem>() {
                    @Override
                    public void onSuccess(RecordingItem response) {
                        handle(response);
                    }

                    public void handle(RecordingItem item) {
                        if (item != null) {
                            hideFullScreenProgress();
                            loadRelatedContent(program, true);
                        } else {
                            showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        handleRecordingError(throwable);
                    }
                }).execute();
            }
        };
    }

    /**
     * Finds the recording for this program and deletes it by its recording id.
     */
    protected View.OnClickListener createDeleteRecordingListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenProgress();
                new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return load();
                    }

                    // Returns true whenever both calls complete; any exception from the lookup or
                    // the delete goes to onFailure.
                    public Boolean load() throws Exception {
                        RecordingItem recordingItem = RecordingManager.getInstance().getRecordingForProgram(program.getProgramId());
                        RecordingManager.getInstance().deleteRecording(recordingItem.getRecordingId());
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        handle(response);
                    }

                    public void handle(Boolean isSuccess) {
                        if (isSuccess) {
                            // Calls pauseFullScreenProgress rather than hideFullScreenProgress
                            // before rebuilding the actions.
                            pauseFullScreenProgress();
                            loadRelatedContent(program, true);
                        } else {
                            showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Asks for a series recording using the program id and channel id.
     */
    protected View.OnClickListener createRecordSeriesListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenProgress();
                new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return load();
                    }

                    public Boolean load() throws Exception {
                        RecordingManager.getInstance().recordSeries(program.getProgramId(), program.getChannelId());
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        handle(response);
                    }

                    public void handle(Boolean isSuccess) {
                        if (isSuccess) {
                            hideFullScreenProgress();
                            loadRelatedContent(program, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Each returned error is checked in turn: code 159 shows the
                        // quota-exceeded message and code 61 shows the record error. Several
                        // matching errors show several messages, in list order.
                        if (throwable instanceof RestApiException) {
                            List<ApiError> errors = ((RestApiException) throwable).getErrors();
                            for (ApiError error : errors) {
                                if (error.getErrorCode() == 159) {
                                    showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
                                } else if (error.getErrorCode() == 61) {
                                    showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                                }
                            }
                            // After the loop, the record error is shown again if the full-screen
                            // progress is still reported as shown.
                            if (isFullScreenProgressShown()) {
                                showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                            }
                        } else {
                            showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                        }
                    }
                }).execute();
            }
        };
    }

    /**
     * Deletes the recorded series named by the program's series info, limited to its channel.
     */
    protected View.OnClickListener createDeleteSeriesListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenProgress();
                new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return load();
                    }

                    public Boolean load() throws Exception {
                        RecordingManager.getInstance().deleteRecordedSeries(program.getSeriesInfo().getSeriesId(), program.getChannelId());
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        handle(response);
                    }

                    public void handle(Boolean isSuccess) {
                        if (isSuccess) {
                            pauseFullScreenProgress();
                            loadRelatedContent(program, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_TRIGGER_ACTION_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Finds the recording for this program and saves the episode by its recording id.
     */
    protected View.OnClickListener createSaveEpisodeListener(final Program program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenProgress();
                new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return load();
                    }

                    public Boolean load() throws Exception {
                        RecordingItem recordingItem = RecordingManager.getInstance().getRecordingForProgram(program.getProgramId());
                        RecordingManager.getInstance().saveEpisode(recordingItem.getRecordingId());
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        handle(response);
                    }

                    public void handle(Boolean isSuccess) {
                        if (isSuccess) {
                            hideFullScreenProgress();
                            loadRelatedContent(program, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_TRIGGER_ACTION_ERROR);
                    }
                }).execute();
            }
        };
    }


    /**
     * Maps a failed recording request to an error message; it is shared by the single-program and
     * timeshift recording listeners.
     */
    private void handleRecordingError(Throwable throwable) {
        if (throwable instanceof RestApiException) {
            List<ApiError> errors = ((RestApiException) throwable).getErrors();
            // A RestApiException with a null or empty error list gets the generic record error.
            if (errors == null || errors.isEmpty()) {
                showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
            } else {
                for (ApiError error : errors) {
                    // Only code 61 has its own message here, and the progress check below decides
                    // whether any other error list shows the record error.
                    if (error.getErrorCode() == 61) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                    }
                }
                if (isFullScreenProgressShown()) {
                    showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                }
            }
        } else if (throwable instanceof QuotaExceededException) {
            // A QuotaExceededException shows the quota message; in the series listener that case
            // is reached through error code 159 instead.
            showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
        } else {
            // Any other throwable falls back to the generic record error.
            showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
        }
    }
}
