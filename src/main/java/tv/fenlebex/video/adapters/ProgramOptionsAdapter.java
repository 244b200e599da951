/*
 * Shows a list of programs as focusable rows, each with an image, a title masked by parental
 * control and a subtitle made from the channel name and start date. Rows take the adapter's fixed
 * width and height when a width is given, and mark themselves selected while focused. At bind time
 * the subtitle is cleared and tagged with its program. A background channel lookup then writes the
 * subtitle only if the row still holds that same program. The program list is kept by reference
 * and also returned by getItems.
 */
package tv.fenlebex.video.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Row views come from the layout resource passed in, so that layout must contain the four ids
 * looked up in ViewHolder.
 */
public class ProgramOptionsAdapter extends RecyclerView.Adapter<ProgramOptionsAdapter.ViewHolder> {

    /*
        Member variables
    */
    private int layoutResId;
    /**
     * Not copied: a caller that changes this list changes what getItemCount and onBindViewHolder
     * read.
     */
    private List<Program> items;
    /**
     * Zero keeps the inflated layout's own size; only the width is tested, so itemHeight is
     * applied only when itemWidth is above zero.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    /**
     * Non-static inner class, so the constructor can read the adapter's itemWidth and itemHeight.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        public ImageView image;
        public TextView title;
        public TextView subtitle;
        public DisplayContentOptionsFocusOverlay overlay;

        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.program_options_list_item_image);
            title = (TextView) v.findViewById(R.id.program_options_list_item_title);
            subtitle = (TextView) v.findViewById(R.id.program_options_list_item_subtitle);
            overlay = (DisplayContentOptionsFocusOverlay) v.findViewById(R.id.program_options_list_item_overlay);

            // The view was inflated with a parent and attachToRoot false, which gives it layout
            // params to overwrite here.
            if (itemWidth > 0) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                v.setLayoutParams(params);
            }

            ThemeHelper.applyTheme(title, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l).setTextColor("color-text"));
            ThemeHelper.applyTheme(subtitle, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m).setTextColor("color-text"));

            // Rows must be focusable to take D-pad focus; the listener then turns focus into the
            // selected state.
            v.setFocusable(true);
            v.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Selected follows focus exactly, so a row is selected only while it holds focus.
            v.setSelected(hasFocus);
        }
    }


    public ProgramOptionsAdapter(int layoutResId, List<Program> items, int itemWidth, int itemHeight) {
        this.layoutResId = layoutResId;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    /**
     * Joins the non-empty parts in order with a bold middle dot, as HTML. A skipped part leaves no
     * stray separator: with channel "A" and date "C" only, the result is "A <b>&middot;</b> C".
     */
    private String buildSubtitle(String channelName, String dateTime, String date) {
        List<String> parts = new ArrayList<>();

        if (StringUtils.isNotBlank(channelName))
            parts.add(StringUtils.trim(channelName));

        if (StringUtils.isNotBlank(dateTime))
            parts.add(StringUtils.trim(dateTime));

        if (StringUtils.isNotBlank(date))
            parts.add(StringUtils.trim(date));

        // With all three parts blank the list is empty and the join yields an empty string.
        return StringUtils.join(parts, " <b>&middot;</b> ");
    }

    @Override
    public ProgramOptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row its layout params without
        // adding it to the list yet.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ProgramOptionsAdapter.ViewHolder holder, int i) {
        final Program program = items.get(i);

        holder.title.setText(ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()));

        // Clearing stops a reused row from showing the previous program's subtitle. The tag marks
        // which program the pending lookup is for.
        holder.subtitle.setText(null);
        holder.subtitle.setTag(program);

        // Get the channel - this is needed for some information like channel name
        new AsyncLibraryTask<Channel>(new AsyncWork<Channel>() {
            @Override
            public Channel run() throws Exception {
                return ContentManager.getInstance().getChannel(program.getChannelId());
            }
        }, new ResponseCallback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                // Reference check: if the holder was bound to another program while the channel
                // loaded, this result is dropped.
                if (holder.subtitle.getTag() != program)
                    return;
                String dateText = LocalizationManager.getInstance().formatDateTime(program.getStartDate(), true);
                // Both strings come from the same start date; the full date-time is formatted with
                // the flag set to true.
                String shortDate = LocalizationManager.getInstance().formatShortDate(program.getStartDate());

                // Html.fromHtml turns the &middot; entity and the bold tags into styled text.
                String subtitle = buildSubtitle(channel.getName(), dateText, shortDate);
                holder.subtitle.setText(Html.fromHtml(subtitle));
            }
        }).execute();

        // Clearing first stops a reused row from showing the old image while the new one loads.
        holder.image.setImageBitmap(null);
        // Both callback forms set the drawable: one on this holder's image, the other on the view
        // that the loader passes back.
        program.loadImage(holder.image, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmap) {
                holder.image.setImageDrawable(bitmap);
            }

            @Override
            public void onImageLoaded(BitmapDrawable bitmap, ImageView imageView) {
                imageView.setImageDrawable(bitmap);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns the live list, the same one the adapter reads.
     */
    public List<Program> getItems() {
        return this.items;
    }

}
