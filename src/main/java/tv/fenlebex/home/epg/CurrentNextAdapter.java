/*
 * Feeds a RecyclerView of channel cards, each showing the programme on air now and the one after
 * it. onBindViewHolder fills the channel name at once, then starts two independent async tasks
 * that fetch the current and the next programme. Their callbacks hand the results to
 * bindCurrentShow and bindNextShow. Each holder remembers the channel it was last bound to, and a
 * result is dropped when the holder has since been recycled for another channel. A loading overlay
 * covers a fresh card until data arrives, and focus changes restyle the current-show part.
 */
package tv.fenlebex.home.epg;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.CurrentShowImageLayout;
import tv.fenlebex.utils.NextShowImageView;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.ProgramProgress;
import tv.mult.fasternet.mobile.R;

public class CurrentNextAdapter extends RecyclerView.Adapter<CurrentNextAdapter.CurrentNextViewHolder> {

    /**
     * Layout resource inflated for every item; any layout used must contain all the ids the view
     * holder looks up.
     */
    private final int layoutId;
    private final List<Channel> items;
    private final int backgroundColor;
    /**
     * Fixed pixel width forced onto each item view; -1 keeps the width from the layout.
     */
    private final int itemWidth;

    public CurrentNextAdapter(int layoutId, List<Channel> items, int itemWidth) {
        this.layoutId = layoutId;
        this.items = items;
        this.itemWidth = itemWidth;

        // Resolved once per adapter and used by onFocusChange as the progress bar background when
        // the item is not focused.
        this.backgroundColor = ThemeHelper.resolveColor("color-background-transparent-light");
    }

    /**
     * Shows the card content and fills the current-programme fields, or fallback texts when
     * currentShow is null (no data or a failed fetch).
     */
    private void bindCurrentShow(Program currentShow, CurrentNextViewHolder holder) {
        holder.loadingOverlay.setVisibility(View.GONE);
        holder.itemContainer.setVisibility(View.VISIBLE);
        holder.currentShowName.setVisibility(View.VISIBLE);
        holder.currentShowDescription.setVisibility(View.VISIBLE);

        if (currentShow != null) {
            // Title and description go through ParentalControl.maskIfLocked together with the
            // programme and its channel id, so locked content shows the masked value, not the real
            // text.
            holder.currentShowName.setText(ParentalControl.maskIfLocked(currentShow.getTitle(), currentShow, currentShow.getChannelId()));
            holder.currentShowDescription.setText(ParentalControl.maskIfLocked(currentShow.getDescription(), currentShow, currentShow.getChannelId()));
            holder.currentShowStart.setText(LocalizationManager.getInstance().formatShortDate(currentShow.getStartDate()));

            ProgramProgress progress = ContentActions.getProgramTiming(currentShow);
            // The bar is scaled in minutes: ProgramProgress gives the show's total length as max
            // and the time already elapsed as progress.
            holder.progress.setMax(progress.totalMinutes);
            holder.progress.setProgress(progress.elapsedMinutes);
            holder.progress.setVisibility(View.VISIBLE);

            // The overlay was hidden at the top of this method, so this branch runs on every bind:
            // the overlay is shown again and the previous bitmap cleared while the new image
            // loads.
            if (holder.loadingOverlay.getVisibility() != View.VISIBLE) {
                holder.loadingOverlay.setVisibility(View.VISIBLE);
                holder.currentShowImage.clearCurrentShowBitmap();
            }

            currentShow.loadImage(holder.currentShowImage, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bmp) {
                    holder.currentShowImage.setCurrentShowBitmap(bmp);
                    // The overlay is lifted only once both the current image and the next image
                    // are present. A failure lifts it unconditionally so it cannot stay up
                    // forever.
                    if (holder.currentShowImage.isShowImageSet() && holder.nextShowImage.hasContent()) {
                        holder.loadingOverlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    holder.loadingOverlay.setVisibility(View.GONE);
                }
            });

        } else {
            // With no programme, the progress bar is hidden, the start field shows a localized
            // "now" text, and a themed placeholder replaces the image.
            holder.currentShowName.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_EPG_NO_PROGRAM_AVAILABLE, String.class));
            holder.progress.setVisibility(View.INVISIBLE);

            holder.currentShowDescription.setVisibility(View.INVISIBLE);
            holder.currentShowStart.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_TIME_NOW, String.class));
            holder.currentShowImage.setCurrentShowBitmap(ThemeHelper.getBitmapDrawable(ImageConstants.PROGRAM_PLACEHOLDER));
        }
    }

    /**
     * Counterpart of bindCurrentShow for the following programme; it uses the same masking,
     * overlay and placeholder handling, but has no progress bar.
     */
    private void bindNextShow(Program nextShow, CurrentNextViewHolder holder) {
        holder.loadingOverlay.setVisibility(View.GONE);
        holder.nextShowName.setVisibility(View.VISIBLE);
        holder.nextShowDescription.setVisibility(View.VISIBLE);
        holder.nextShowStart.setVisibility(View.VISIBLE);

        if (nextShow != null) {
            holder.nextShowName.setText(ParentalControl.maskIfLocked(nextShow.getTitle(), nextShow, nextShow.getChannelId()));
            holder.nextShowDescription.setText(ParentalControl.maskIfLocked(nextShow.getDescription(), nextShow, nextShow.getChannelId()));
            holder.nextShowStart.setText(LocalizationManager.getInstance().formatShortDate(nextShow.getStartDate()));

            if (holder.loadingOverlay.getVisibility() != View.VISIBLE) {
                holder.loadingOverlay.setVisibility(View.VISIBLE);
                holder.nextShowImage.clearNextShow();
            }

            // The loaded bitmap is stored through setNextShowBitmap, and the overlay check is the
            // same both-images-ready test used for the current show.
            nextShow.loadImage(holder.currentShowImage, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bmp) {
                    holder.nextShowImage.setNextShowBitmap(bmp);
                    if (holder.currentShowImage.isShowImageSet() && holder.nextShowImage.hasContent()) {
                        holder.loadingOverlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    holder.loadingOverlay.setVisibility(View.GONE);
                }
            });
        } else {
            holder.nextShowName.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_EPG_NO_PROGRAM_AVAILABLE, String.class));
            holder.nextShowDescription.setVisibility(View.INVISIBLE);
            // Unlike the current-show case, the next start time is removed from layout (GONE) when
            // there is no programme.
            holder.nextShowStart.setVisibility(View.GONE);
            holder.nextShowImage.setNextShowBitmap(ThemeHelper.getBitmapDrawable(ImageConstants.PROGRAM_PLACEHOLDER));
        }
    }

    @Override
    public CurrentNextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new CurrentNextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CurrentNextViewHolder holder, int position) {
        // Recording the channel on the holder is what lets the async callbacks below detect that
        // the holder was reused before their result arrived.
        final Channel channel = items.get(position);
        holder.boundChannel = channel;

        holder.channelName.setText(channel.getName());
        holder.nextShowNextText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_DASHBOARD_NEXT_PROGRAM, String.class));

        // An empty current-show name marks a holder that was never filled. It gets the overlay and
        // a hidden card, and both images are cleared so no stale artwork shows. A recycled holder
        // keeps its old content visible until new data replaces it.
        if (TextUtils.isEmpty(holder.currentShowName.getText())) {
            holder.loadingOverlay.setVisibility(View.VISIBLE);
            holder.itemContainer.setVisibility(View.GONE);

            holder.currentShowImage.clearCurrentShowBitmap();
            holder.nextShowImage.clearNextShow();
        }

        // Fetches the channel's current programme from ContentCategory by channel id. The fetch
        // for the next programme is started right after, and the two may finish in either order.
        AsyncLibraryTask<Program> currentShow = new AsyncLibraryTask<Program>(new AsyncWork() {
            @Override
            public Program run() throws Exception {
                return loadCurrentShow();
            }

            public Program loadCurrentShow() throws Exception {
                ContentCategory categories = ContentCategory.getInstance();
                return categories.getCurrentProgram(channel.getId());
            }
        }, new ResponseCallback<Program>() {

            @Override
            public void onSuccess(Program result) {
                applyCurrentShow(result);
            }

            public void applyCurrentShow(Program program) {
                // Reference comparison: if the holder now shows a different Channel object, this
                // result belongs to an old binding and is ignored.
                if (holder.boundChannel != channel) {
                    return;
                }
                bindCurrentShow(program, holder);
            }

            @Override
            public void onFailure(Throwable e) {
                if (holder.boundChannel != channel) {
                    return;
                }
                // A failed fetch is shown like an empty schedule, with the "no program available"
                // fallback.
                bindCurrentShow(null, holder);
            }
        });
        currentShow.execute();


        // Same pattern as the current-show task, asking ContentCategory for the next programme and
        // applying the same stale-holder check.
        AsyncLibraryTask<Program> nextShow = new AsyncLibraryTask<Program>(new AsyncWork() {
            @Override
            public Program run() throws Exception {
                return loadNextShow();
            }

            public Program loadNextShow() throws Exception {
                ContentCategory categories = ContentCategory.getInstance();
                return categories.getNextProgram(channel.getId());
            }
        }, new ResponseCallback<Program>() {

            @Override
            public void onSuccess(Program result) {
                applyNextShow(result);
            }

            public void applyNextShow(Program program) {
                if (holder.boundChannel != channel) {
                    return;
                }
                bindNextShow(program, holder);
            }

            @Override
            public void onFailure(Throwable e) {
                if (holder.boundChannel != channel) {
                    return;
                }
                bindNextShow(null, holder);
            }
        });
        nextShow.execute();

    }


    @Override
    public int getItemCount() {
        // A null list is treated as an empty list, not as an error.
        return items == null ? 0 : items.size();
    }


    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<Channel> getItems() {
        return items;
    }

    /**
     * Caches every child view of one card once. The holder is inner, not static, so it can read
     * itemWidth and backgroundColor from the adapter.
     */
    public class CurrentNextViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {

        private final ViewGroup itemContainer;
        private final TextView currentShowName;
        private final CurrentShowImageLayout currentShowImage;
        private final TextView currentShowDescription;
        private final TextView currentShowStart;

        private final NextShowImageView nextShowImage;
        private final TextView nextShowName;
        private final TextView nextShowDescription;
        private final TextView nextShowStart;
        private final TextView nextShowNextText;

        private final ViewGroup loadingOverlay;

        private final TextView channelName;
        private final ProgressBar progress;

        /**
         * Set on every bind and compared by the async callbacks. It is the only mutable state in
         * the holder.
         */
        private Channel boundChannel;

        public CurrentNextViewHolder(View itemView) {
            super(itemView);

            itemContainer = (ViewGroup) itemView.findViewById(R.id.current_next_show_item);

            currentShowImage = (CurrentShowImageLayout) itemView.findViewById(R.id.current_show_imageview);
            nextShowImage = (NextShowImageView) itemView.findViewById(R.id.next_show_imageview);

            progress = (ProgressBar) itemView.findViewById(R.id.curent_show_progress);

            channelName = (TextView) itemView.findViewById(R.id.channel_name);

            currentShowName = (TextView) itemView.findViewById(R.id.current_show_name);
            currentShowDescription = (TextView) itemView.findViewById(R.id.current_show_description);
            currentShowStart = (TextView) itemView.findViewById(R.id.current_show_start);

            nextShowName = (TextView) itemView.findViewById(R.id.next_show_name);
            nextShowDescription = (TextView) itemView.findViewById(R.id.next_show_description);
            nextShowStart = (TextView) itemView.findViewById(R.id.next_show_start);
            nextShowNextText = (TextView) itemView.findViewById(R.id.next_show_next_text);

            loadingOverlay = (ViewGroup) itemView.findViewById(R.id.current_next_loading_overlay);


            // Must run after super(itemView); it edits the params the item view already carries
            // from inflation with the parent.
            if (itemWidth != -1) {
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                lp.width = itemWidth;
                itemView.setLayoutParams(lp);
            }

            ThemeHelper.applyTheme(currentShowImage, ThemeConfig.create()
                    .setBackgroundColor("color-background-default"));


            // One shared config gives all text fields the theme's text colour. onFocusChange later
            // overrides the colour of the current-show name and description.
            ThemeConfig highlight = ThemeConfig.create().setTextColor("color-text");
            ThemeHelper.applyTheme(currentShowName, highlight);
            ThemeHelper.applyTheme(channelName, highlight);
            ThemeHelper.applyTheme(currentShowDescription, highlight);
            ThemeHelper.applyTheme(currentShowStart, highlight);

            ThemeHelper.applyTheme(nextShowName, highlight);
            ThemeHelper.applyTheme(nextShowDescription, highlight);
            ThemeHelper.applyTheme(nextShowStart, highlight);
            ThemeHelper.applyTheme(nextShowNextText, highlight);

            // Items are made focusable so that focus navigation can move across cards and trigger
            // the highlight below.
            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Focused cards switch the current-show texts to black and make the progress
            // background transparent. Unfocused cards use white text and the themed translucent
            // background.
            currentShowImage.setSelected(hasFocus);
            currentShowName.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            currentShowDescription.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);

            progress.setBackgroundColor(hasFocus ? Color.TRANSPARENT : backgroundColor);
        }
    }
}
