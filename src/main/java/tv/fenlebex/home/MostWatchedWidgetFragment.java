/*
 * Fills a dashboard widget with two sections: the most watched live TV channels with the program
 * now airing on each, and a row of store content items. onCreateView builds and themes both
 * sections, then checks the VOD license in a background task. That task's callback can hide the
 * movie section and grow the shared slot arrays to six on non-tablets, and only then inflates item
 * layouts into each slot. onStart starts two self-rescheduling runnables on the main-thread
 * handler: an hourly full reload and a five-minute rebind of the cached channel list. onStop
 * removes both from the handler. Binding for both sections reads the same itemIds array, so the
 * slot count set by the license callback governs how many items either section can show.
 */
package tv.fenlebex.home;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.LocalDateTime;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ManagerEventFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.interaction.ItemInteractionHelper;
import tv.fenlebex.utils.interaction.ItemInteractionListener;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.vod.widgets.PosterImageView;
import app.remote.RemoteKeyHandler;
import tv.mult.fasternet.mobile.R;

/**
 * Most Watched dashboard widget fragment.
 */
public class MostWatchedWidgetFragment extends ManagerEventFragment {

    /** View holding the watched Live TV programs. */
    private View liveTvView;

    /** View holding the most watched movies. */
    private View movieView;

    /** Handler. */
    private Handler handler;

    /** Cached channels. */
    private List<Channel> channels;

    /** Progress bar for Live TV section. */
    private ProgressBar liveTvProgress;

    /** Progress bar for Movie section. */
    private ProgressBar movieProgress;

    /** Flag indicating whether VOD (Movie) feature is available. */
    private boolean vodLicensed = true;

    /** View IDs. */
    // CHECKSTYLE:OFF
    private int[] itemIds = new int[] {
        R.id.most_watched_item_0,
        R.id.most_watched_item_1,
        R.id.most_watched_item_2
    };

    /**
     * Appended to itemIds only when VOD is unlicensed on a non-tablet, turning three live TV slots
     * into six (3 + 3); the movie section is hidden in that case.
     */
    private int[] extraItemIds = new int[] {
            R.id.most_watched_item_3,
            R.id.most_watched_item_4,
            R.id.most_watched_item_5
    };

    /**
     * Dividers and spacers are paired alternatives. updateSeparators shows dividers only on
     * restricted devices and spacers only on the others.
     */
    private int[] dividerIds = new int[] {
            R.id.most_watched_divider_0,
            R.id.most_watched_divider_1,
            R.id.most_watched_divider_2
    };

    /**
     * Spacers are shown on non-restricted devices; on restricted ones they are hidden and the
     * dividers take their place.
     */
    private int[] spacerIds = new int[] {
            R.id.most_watched_spacer_0,
            R.id.most_watched_spacer_1,
            R.id.most_watched_spacer_2,
    };

    /**
     * Appended to dividerIds along with extraItemIds, so the live TV section then toggles five
     * dividers instead of three.
     */
    private int[] extraDividerIds = new int[] {
            R.id.most_watched_divider_3,
            R.id.most_watched_divider_4
    };

    /**
     * Appended to spacerIds along with extraItemIds, giving five spacers to toggle in six-slot
     * mode.
     */
    private int[] extraSpacerIds = new int[] {
            R.id.most_watched_spacer_3,
            R.id.most_watched_spacer_4
    };
    // CHECKSTYLE:ON

    /** Widget data refresher Runnable. Executes every hour. */
    private Runnable liveTvRefresher = new Runnable() {
        // Reloads both sections and then reposts itself 60 * 60 * 1000 = 3,600,000 ms later.
        // onStart calls run directly, so the first load happens immediately rather than after an
        // hour.
        @Override
        public void run() {
            loadWidgetData();
            handler.postDelayed(liveTvRefresher, 60 * 60 * 1000);
        }
    };

    /** Channel refresh Runnable. Executes every 5 minutes. */
    private Runnable channelRefresher = new Runnable() {

        @Override
        public void run() {
            // Passing true marks this as a periodic refresh: visible slots stay shown, and a slot
            // is redrawn only when its program id changes. Until the first successful load fills
            // the channels field, the list is null and bindChannels returns at once.
            bindChannels(channels, true);
            // Reposts itself after 5 * 60 * 1000 = 300,000 ms. This catches programs that change
            // within the hour without fetching the channel list again.
            handler.postDelayed(channelRefresher, 5 * 60 * 1000);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A main-looper handler runs both refreshers on the UI thread, where they may touch views,
        // and cancelRefresh can clear them with one call. onStart uses this handler, so it depends
        // on onCreateView having run first.
        handler = new Handler(Looper.getMainLooper());
        View root = inflater.inflate(R.layout.fragment_widget_most_watched_container, container, false);
        liveTvView = root.findViewById(R.id.most_watched_live_tv);
        movieView = root.findViewById(R.id.most_watched_video);

        // Both sections contain children with the same ids (progressBar, line_title, title_text,
        // and so on), so each lookup is scoped to its own section root.
        liveTvProgress = (ProgressBar) liveTvView.findViewById(R.id.progressBar);
        movieProgress = (ProgressBar) movieView.findViewById(R.id.progressBar);

        ThemeConfig separatorTheme = ThemeConfig.create().setBackgroundColor("color-separator");
        ThemeHelper.applyThemeToChild(liveTvView, R.id.line_title, separatorTheme);
        ThemeHelper.applyThemeToChild(liveTvView, R.id.line_bottom, separatorTheme);
        ThemeHelper.applyThemeToChild(movieView, R.id.line_title, separatorTheme);
        ThemeHelper.applyThemeToChild(movieView, R.id.line_bottom, separatorTheme);
        ThemeHelper.applyThemeToChild(liveTvView, R.id.title_text, ThemeConfig.create()
                .setText(MessageKey.BEETV_DASHBOARD_MOST_WATCHED_LIVE_TV)
                .setTextColor("color-text-highlighted"));
        ThemeHelper.applyThemeToChild(liveTvView, R.id.no_content_text, ThemeConfig.create()
                .setText(MessageKey.BEETV_NO_CONTENT).setTextColor("color-text-disabled"));
        ThemeHelper.applyThemeToChild(movieView, R.id.title_text, ThemeConfig.create()
                .setText(MessageKey.BEETV_DASHBOARD_MOST_WATCHED_VIDEO)
                .setTextColor("color-text-highlighted"));
        ThemeHelper.applyThemeToChild(movieView, R.id.no_content_text, ThemeConfig.create()
                .setText(MessageKey.BEETV_NO_CONTENT).setTextColor("color-text-disabled"));

        if (DeviceHelper.isRestricted()) {
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_0, separatorTheme);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_1, separatorTheme);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_2, separatorTheme);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_3, separatorTheme);
            ThemeHelper.applyThemeToChild(liveTvView, R.id.most_watched_spacer_4, separatorTheme);

            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_0, separatorTheme);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_1, separatorTheme);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_2, separatorTheme);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_3, separatorTheme);
            ThemeHelper.applyThemeToChild(movieView, R.id.most_watched_spacer_4, separatorTheme);
        }

        Resources res = getResources();

        // This value is applied below as the height of the live TV section, not of a mask view.
        int maskHeight = res.getDimensionPixelSize(R.dimen.dashboard_most_watched_livetv_container_height);
        int horizontalMargin = res.getDimensionPixelSize(R.dimen.dashboard_main_content_horizontal_margin);
        int topMargin = res.getDimensionPixelSize(R.dimen.dashboard_widget_top_margin);
        // Inflating against the container with attachToRoot false gives the root layout params
        // generated by that container. The cast therefore relies on the container being a
        // LinearLayout.
        LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) root.getLayoutParams();
        rootParams.setMargins(horizontalMargin, topMargin, horizontalMargin, 0);
        root.setLayoutParams(rootParams);

        LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) liveTvView.getLayoutParams();
        tvParams.height = maskHeight;
        liveTvView.setLayoutParams(tvParams);

        LinearLayout.LayoutParams vodParams = (LinearLayout.LayoutParams) movieView.getLayoutParams();
        vodParams.height = res.getDimensionPixelSize(R.dimen.dashboard_most_watched_movies_container_height);
        movieView.setLayoutParams(vodParams);

        final View separator = root.findViewById(R.id.line_separator);

        // Any exception from the license lookup is logged and swallowed, so vodLicensed keeps its
        // default of true and the movie section stays enabled. The Boolean result is always true
        // and the callback ignores it; the outcome travels through the field instead.
        new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {

            @Override
            public Boolean run() throws Exception {
                try {
                    vodLicensed = LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.VOD);
                } catch (Exception ie) {
                    Logger.error("MostWatchedWidgetFragment", ie);
                }
                return true;
            }
        }, new ResponseCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                if (!vodLicensed) {
                    if (!DeviceHelper.isTabletDevice()) {
                        // ArrayUtils.addAll returns new arrays, so the fields are reassigned.
                        // Every later read of itemIds, dividerIds and spacerIds sees the six-slot
                        // versions.
                        itemIds = ArrayUtils.addAll(itemIds, extraItemIds);
                        dividerIds = ArrayUtils.addAll(dividerIds, extraDividerIds);
                        spacerIds = ArrayUtils.addAll(spacerIds, extraSpacerIds);
                        // The weight sum is doubled and increased by 20 to fit the extra slots.
                        // For example, a sum of 100 becomes 220.
                        float weightSum = ((LinearLayout) liveTvView.findViewById(R.id.most_watched_content))
                                .getWeightSum();
                        ((LinearLayout) liveTvView.findViewById(R.id.most_watched_content))
                                .setWeightSum((weightSum*2) + 20);
                    }
                    movieView.setVisibility(View.GONE);
                }
                // Both calls come after the arrays may have been extended, so the extra dividers
                // and spacers are toggled too, and inflateItems fills all six slots.
                updateSeparators(liveTvView);
                updateSeparators(movieView);
                inflateItems(inflater, liveTvView, R.layout.layout_widget_most_watched_tv);
                inflateItems(inflater, movieView, R.layout.layout_widget_most_watched_movie);

                // Middle separator: hidden without VOD or on restricted devices, shown on phones
                if (separator != null) {
                    if (!vodLicensed) {
                        // On a licensed, non-restricted tablet none of these branches applies, and
                        // the separator keeps its layout visibility.
                        separator.setVisibility(View.GONE);
                    } else if (DeviceHelper.isRestricted()) {
                        separator.setVisibility(View.GONE);
                    } else if (DeviceHelper.isPhoneDevice()) {
                        separator.setVisibility(View.VISIBLE);
                        ThemeHelper.applyTheme(separator, separatorTheme);
                    }
                }
            }
        }).execute();

        return root;
    }

    /**
     * The parameter shadows the field of the same name and receives either section. Each divider
     * must contain an inline_separator child, which is tinted with the separator color. The title
     * and bottom lines are hidden on tablets and shown everywhere else.
     */
    private void updateSeparators(View liveTvView) {
        for (int separatorId: dividerIds) {
            View separator = liveTvView.findViewById(separatorId);
            separator.setVisibility(DeviceHelper.isRestricted() ? View.VISIBLE : View.GONE);
            View tintedSeparator = separator.findViewById(R.id.inline_separator);
            tintedSeparator.setBackgroundColor(ThemeHelper.resolveColor("color-separator"));
        }

        for (int spacerId: spacerIds) {
            liveTvView.findViewById(spacerId).setVisibility(DeviceHelper.isRestricted() ? View.GONE : View.VISIBLE);
        }

        for (int titleLineId : new int[] {
                R.id.line_title, R.id.line_bottom
        }) {
            liveTvView.findViewById(titleLineId).setVisibility(
                    DeviceHelper.isTabletDevice() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each runnable does its work and posts its next run, so exactly one pending post per
        // refresher follows each start. onStop clears both, which stops repeated start/stop cycles
        // from stacking duplicate schedules.
        liveTvRefresher.run();
        channelRefresher.run();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelRefresh();
    }

    /**
     * Cancel the refresh.
     */
    private void cancelRefresh() {
        // A null token removes every pending callback and message on this handler, which covers
        // both refreshers at once.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Load widget data.
     */
    private void loadWidgetData() {
        // The two sections load independently, each showing its own progress bar until showSection
        // hides it. An empty or failed channel result leaves the cached channels from an earlier
        // load in place for the five-minute refresher.
        liveTvProgress.setVisibility(View.VISIBLE);
        new AsyncLibraryTask<List<Channel>>(new AsyncWork<List<Channel>>() {
            @Override
            public List<Channel> run() throws Exception {
                return ContentManager.getInstance().getMostWatchedChannels();
            }

        }, new ResponseCallback<List<Channel>>() {
            @Override
            public void onFailure(Throwable error) {
                showSection(liveTvView, liveTvProgress, false);
            }

            @Override
            public void onSuccess(List<Channel> channels) {

                boolean hasContent = channels != null && channels.size() > 0;
                showSection(liveTvView, liveTvProgress, hasContent);

                if (hasContent) {
                    // Only a non-empty result replaces the cache, because channelRefresher rebinds
                    // from this field.
                    MostWatchedWidgetFragment.this.channels = channels;
                    bindChannels(channels, false);
                }
            }

        }).execute();

        // vodLicensed is read at call time. If this runs before the license callback, the field
        // still holds its default true and movies are requested.
        if (vodLicensed) {
            movieProgress.setVisibility(View.VISIBLE);
            new AsyncLibraryTask<List<ContentInfo>>(new AsyncWork<List<ContentInfo>>() {
                @Override
                public List<ContentInfo> run() throws Exception {
                    return StoreManager.getInstance().getPeriods();
                }
            }, new ResponseCallback<List<ContentInfo>>() {
                @Override
                public void onFailure(Throwable error) {
                    showSection(movieView, movieProgress, false);
                }

                @Override
                public void onSuccess(List<ContentInfo> contents) {
                    // bindMovies calls getResources, which throws once the fragment is detached,
                    // so a late result is dropped here.
                    if (!isAdded()) {
                        return;
                    }
                    boolean hasContent = contents != null && contents.size() > 0;
                    showSection(movieView, movieProgress, hasContent);

                    if (hasContent) {
                        bindMovies(contents);
                    }
                }

            }).execute();
        } else {
            movieView.setVisibility(View.GONE);
            movieProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Show or hide a section (TV or Movie).
     * @param contentView Content view
     * @param progressBar Progress bar
     * @param hasContent Has content flag
     */
    private void showSection(View contentView, ProgressBar progressBar, boolean hasContent) {
        // Exactly one of the content area and the "no content" text is visible after this call. A
        // failure is passed as hasContent false, so it looks the same as an empty result. The
        // progress bar is hidden in every case.
        View content = contentView.findViewById(R.id.most_watched_content);
        View noContent = contentView.findViewById(R.id.no_content_text);

        content.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        noContent.setVisibility(hasContent ? View.GONE : View.VISIBLE);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Inflate all most watched item views.
     * @param inflater Layout inflater
     * @param parent Parent view
     * @param resId Layout id to be inflated
     */
    private void inflateItems(LayoutInflater inflater, View parent, int resId) {
        for (int id : itemIds) {
            ViewGroup parentHolder = (ViewGroup) parent.findViewById(id);
            // With attachToRoot true, inflate returns parentHolder rather than the inflated
            // layout, so focus is set on the slot container itself. Each call appends another
            // child, so this must run once per section.
            View child = inflater.inflate(resId, parentHolder, true);
            child.setFocusable(true);
        }

        hideItems(parent);
    }

    /**
     * Hide all most watched item views.
     * @param section Section view
     */
    private void hideItems(View section) {
        for (int id : itemIds) {
            ViewGroup v = (ViewGroup) section.findViewById(id);
            // INVISIBLE rather than GONE keeps each slot's space. Showing fewer items therefore
            // does not shift the others or change the row layout.
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Bind channels to views.
     * @param channels Channels
     * @param suppressInvisible Whether this is a refresh that keeps the current items visible
     */
    private void bindChannels(List<Channel> channels, final boolean suppressInvisible) {
        if (channels == null || channels.isEmpty()) {
            return;
        }

        // While a full reload is in progress (its progress bar is visible), a periodic refresh is
        // skipped so it does not race with the fresh channel list.
        if (liveTvProgress.getVisibility() == View.VISIBLE && suppressInvisible) {
            return;
        }

        // A full bind hides every slot first. Slots beyond the channel count, or whose program
        // lookup returns null, then stay hidden. A refresh leaves the current slots visible.
        if (!suppressInvisible) {
            hideItems(liveTvView);
        }

        // The count is capped by both lengths. For example, six slots and four channels bind four;
        // three slots and ten channels bind three.
        int displayCount = Math.min(itemIds.length, channels.size());
        for (int index = 0; index < displayCount; index++) {
            final Channel channel = channels.get(index);
            // Each channel's current program is fetched in its own task, and results may arrive in
            // any order. The captured position ties each result to its own slot.
            final int position = index;
            new AsyncLibraryTask<Program>(new AsyncWork<Program>() {

                @Override
                public Program run() throws Exception {
                    return ContentCategory.getInstance().getCurrentProgram(channel.getId());
                }
            }, new ResponseCallback<Program>() {

                @Override
                public void onSuccess(Program program) {

                    if (program == null) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }

                    final View itemView = liveTvView.findViewById(itemIds[position]);
                    // The slot's tag holds the program id it last showed. On a refresh, an
                    // unchanged program skips all rebinding; a changed one redraws the whole slot,
                    // including its listeners.
                    if (suppressInvisible && itemView.getTag() != null) {
                        if (itemView.getTag().equals(program.getProgramId())) {
                            return;
                        }
                    }
                    itemView.setTag(program.getProgramId());
                    itemView.setVisibility(View.VISIBLE);

                    // Start and end times are each formatted twice, long and short. They are
                    // combined as HTML into "start<sup>short</sup>-end<sup>short</sup>".
                    LocalDateTime starttime = new LocalDateTime(program.getStartDate());
                    String timeFirst = LocalizationManager.getInstance().formatLocalDate(starttime);
                    String timeSecond = LocalizationManager.getInstance().formatLocalDateShort(starttime, true);

                    LocalDateTime endtime = new LocalDateTime(program.getEndDate());
                    String endTimeFirst = LocalizationManager.getInstance().formatLocalDate(
                            endtime);
                    String endTimeSecond = LocalizationManager.getInstance().formatLocalDateShort(
                            endtime, true);

                    ThemmedTextView timespan = (ThemmedTextView) itemView.findViewById(R.id.timespan);
                    timespan.setText(Html.fromHtml(String.format("%s<sup><small>%s</small></sup>-%s<sup"
                            + "><small>%s</small></sup>", timeFirst, timeSecond, endTimeFirst, endTimeSecond)));
                    ThemeHelper.applyTheme(timespan, ThemeConfig.create().setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_s));
                    ThemeHelper.applyBackgroundDrawable(timespan,
                            new WaveRibbonDrawable(itemView.getContext()));

                    // item name
                    TextView itemName = (TextView) itemView.findViewById(R.id.show_name);
                    // The title is passed through parental control together with the program and
                    // its channel id, so a locked program may show masked text.
                    itemName.setText(ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()));

                    // channel name
                    TextView channelName = (TextView) itemView.findViewById(R.id.channel_name);
                    channelName.setText(channel.getName());

                    // image
                    final PosterImageView image = (PosterImageView) itemView.findViewById(R.id.image);
                    final ImageView overlay = (ImageView) itemView.findViewById(R.id.overlay);

                    final float imageHeight = getResources()
                            .getDimensionPixelSize(R.dimen.content_options_landscape_image_height);
                    final float imageWidth = getResources()
                            .getDimensionPixelSize(R.dimen.content_options_landscape_image_width);
                    // The landscape dimensions fix the ratio. For example, 320 by 180 gives about
                    // 1.78, so a slot 400 px wide gets an image 225 px tall once its bounds are
                    // known.
                    final float aspectRatio = imageWidth / imageHeight;
                    HelpUtils.addBoundsListener(image, new OnBoundsListener() {

                        @Override
                        public void onBoundsReady(int x, int y, int width, int height) {
                            ViewGroup.LayoutParams imageParams = image.getLayoutParams();
                            // The int cast truncates, so the height rounds down to a whole pixel.
                            imageParams.height = (int) (width / aspectRatio);
                            image.setLayoutParams(imageParams);
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            // Resize overlay to match the image
                            RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlay
                                    .getLayoutParams();
                            overlayParams.width = width;
                            overlayParams.height = (int) (width / aspectRatio);
                            overlayParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            overlay.setLayoutParams(overlayParams);
                        }
                    });
                    program.loadImage(image.getImageView(), new ImageCallback() {
                        @Override
                        public void onImageLoaded(BitmapDrawable bitmap, ImageView view) {
                            view.setImageDrawable(bitmap);
                        }
                    });

                    // A click asks the host activity, which must be a MainActivity for the cast,
                    // to play the channel. A long click fetches the current program again, so it
                    // opens whatever is airing at press time rather than the program bound
                    // earlier.
                    ItemInteractionHelper.setInteractionListener(itemView, new ItemInteractionListener() {

                        @Override
                        public void onLongClick(View view) {

                            new AsyncLibraryTask<Program>(new AsyncWork<Program>() {

                                @Override
                                public Program run() throws Exception {
                                    return ContentCategory.getInstance().getCurrentProgram(channel.getId());
                                }
                            }, new ResponseCallback<Program>() {

                                @Override
                                public void onSuccess(Program program) {
                                    if (program != null) {
                                        PlayerLauncher.openLiveChannel(program, getActivity());
                                    }
                                }

                            }).execute();
                        }

                        @Override
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).playChannel(channel.getId(),
                                    PlayConfig.PlayMode.NORMAL);
                        }
                    });

                    itemView.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            RemoteKeyHandler keyHandler = null;

                            if (keyHandler.handleKey(keyCode) == 2031) {

                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    new AsyncLibraryTask<Program>(new AsyncWork<Program>() {

                                        @Override
                                        public Program run() throws Exception {
                                            return ContentCategory.getInstance().getCurrentProgram(channel.getId());
                                        }
                                    }, new ResponseCallback<Program>() {

                                        @Override
                                        public void onSuccess(Program program) {
                                            if (program != null) {
                                                PlayerLauncher.openLiveChannel(program, getActivity());
                                            }

                                        }

                                    }).execute();
                                }
                                // Returning true for both down and up of the matched key consumes
                                // the whole press, while the lookup starts only on key-down.
                                return true;
                            }
                            return false;
                        }
                    });

                    // Theming is applied after the text is set, so each rebind restores the size
                    // and color along with the content.
                    ThemeHelper.applyTheme(itemName, ThemeConfig.create()
                            .setTextSizeRes(R.dimen.font_size_l).setTextColor("color-text")
                            );

                    ThemeHelper.applyTheme(channelName, ThemeConfig.create()
                            .setTextSizeRes(R.dimen.font_size_m).setTextColor("color-text")
                            );
                }
            }).execute();
        }
    }

    /**
     * Bind movies to views.
     * @param contents Contents
     */
    private void bindMovies(List<ContentInfo> contents) {
        if (contents == null || contents.isEmpty()) {
            return;
        }
        // Movies always do a full rebind. Every slot is hidden first and only the first
        // displayCount slots are shown again.
        hideItems(movieView);

        // The movie row reads the same itemIds as live TV, so its count is capped by the current
        // slot array length.
        int displayCount = Math.min(itemIds.length, contents.size());
        for (int index = 0; index < displayCount; index++) {
            final ContentInfo content = contents.get(index);
            final View itemView = movieView.findViewById(itemIds[index]);
            itemView.setVisibility(View.VISIBLE);

            final PosterImageView image = (PosterImageView) itemView.findViewById(R.id.image);
            final ImageView overlay = (ImageView) itemView.findViewById(R.id.overlay);

            ItemInteractionHelper.setInteractionListener(itemView, new ItemInteractionListener() {

                @Override
                public void onLongClick(View view) {
                    // A long click does the same as a click.
                    onClick(view);
                }

                @Override
                public void onClick(View view) {
                    // Related products are fetched on every click. The first one is opened with
                    // the whole list passed as its siblings, and an empty list opens nothing.
                    new AsyncLibraryTask<ArrayList<Product>>(new AsyncWork<ArrayList<Product>>() {

                        @Override
                        public ArrayList<Product> run() throws Exception {
                            return StoreManager.getInstance().getRelatedProducts(content.getId());
                        }

                    }, new ResponseCallback<ArrayList<Product>>() {

                        @Override
                        public void onSuccess(ArrayList<Product> relatedProducts) {
                            if (!relatedProducts.isEmpty()) {
                                PlayerLauncher.openWithSiblings(relatedProducts.get(0), relatedProducts,
                                        getActivity(), null);
                            }
                        }

                    }).execute();
                }
            });

            itemView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RemoteKeyHandler keyHandler = null;

                if (keyHandler.handleKey(keyCode) == 2031) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only key-down triggers the click path. The press is consumed on both
                        // down and up, so the key does not reach other handlers.
                        itemView.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

            // Resize image
            final float imageHeight = getResources()
                    .getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
            final float imageWidth = getResources()
                    .getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
            // The portrait dimensions fix the ratio. For example, 200 by 300 gives about 0.667, so
            // a slot 150 px wide gets an image 225 px tall.
            final float aspectRatio = imageWidth / imageHeight;
            HelpUtils.addBoundsListener(image, new OnBoundsListener() {

                @Override
                public void onBoundsReady(int x, int y, int width, int height) {
                    ViewGroup.LayoutParams imageParams = image.getLayoutParams();
                    imageParams.height = (int) (width / aspectRatio);
                    image.setLayoutParams(imageParams);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Resize overlay to match the image
                    RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlay
                            .getLayoutParams();
                    overlayParams.width = width;
                    overlayParams.height = (int) (width / aspectRatio);
                    overlayParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    overlay.setLayoutParams(overlayParams);
                }
            });
            content.loadThumbnail(image.getImageView(), new ImageCallback() {

                @Override
                public void onImageLoaded(BitmapDrawable bitmap, ImageView view) {
                    view.setImageDrawable(bitmap);
                }
            });
        }
    }

    @Override
    protected void onAccessGranted() {
        // Reloads both sections immediately when the base class reports access granted. No new
        // refresher is posted, so the hourly schedule continues unchanged.
        loadWidgetData();
    }
}
