/*
 * Holds the views of one channel row in the channel list and turns taps on that row into playback
 * actions. The constructor looks up the row's child views and then styles them: text sizes and
 * colours, a background shown only while focused, and end margins on the two program-name views
 * unless the layout is right-to-left. The adapter fills the public views directly, calls bind to
 * store a program and a long value, and calls setPosition to tag the row with its adapter
 * position. A click plays the stored program and a long click opens its live channel, both only
 * once bind has supplied a non-null program and the row's context is a MainActivity.
 */
package tv.fenlebex.channelsModule;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.mycontent.views.QuotaProgressBar;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.mult.fasternet.mobile.R;

public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public ImageView logo;
    public ThemmedTextView name;
    public ThemmedTextView number;
    public ThemmedTextView currentProgramTime;
    public ThemmedTextView nextProgramTime;
    public ThemmedTextView currentProgramName;
    public ThemmedTextView currentProgramGenres;
    public ThemmedTextView nextProgramName;
    public ThemmedTextView nextProgramGenres;
    public QuotaProgressBar progressBar;
    /**
     * Set only through bind and null until then, which makes both click handlers ignore the event.
     */
    private Program program;
    private long currentTime;

    public ChannelViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // Rows are made focusable only on restricted devices; on other devices focusability stays
        // as the inflated layout defines it.
        if (DeviceHelper.isRestricted()) {
            itemView.setFocusable(true);
        }
        logo = (ImageView) itemView.findViewById(R.id.channels_layout_channel_icon);
        name = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_channel_name);
        number = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_channel_number);
        currentProgramTime = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_current_program_time);
        nextProgramTime = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_next_program_time);
        currentProgramName = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_current_program_name);
        currentProgramGenres = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_current_program_genres);
        nextProgramName = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_next_program_name);
        nextProgramGenres = (ThemmedTextView) itemView.findViewById(R.id.channels_layout_next_program_genres);
        progressBar = (QuotaProgressBar) itemView.findViewById(R.id.channels_layout_progress_bar);
        // Styling must run after all lookups because each step reads the fields assigned above;
        // calling it earlier would hand null views to the theme helper.
        applyFontStyles();
        applyFocusBackground();
        applyLayoutMargins();
    }

    private void applyFontStyles() {
        ThemeHelper.applyTheme(name,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(number,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(currentProgramTime,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(nextProgramTime,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));

        ThemeHelper.applyTheme(currentProgramName,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(nextProgramName,
                ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));

        // The genre lines are the only views styled differently: one size smaller (font_size_m
        // instead of font_size_l) and in the disabled text colour.
        ThemeHelper.applyTheme(currentProgramGenres,
                ThemeConfig.create().setTextColor("color-text-disabled")
                        .setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyTheme(nextProgramGenres,
                ThemeConfig.create().setTextColor("color-text-disabled")
                        .setTextSizeRes(R.dimen.font_size_m));
    }

    private void applyFocusBackground() {
        GradientDrawable focusedDrawable = new GradientDrawable();
        focusedDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
        focusedDrawable.setStroke(itemView.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
                ThemeHelper.resolveColor("color-focus-frame"));

        // A StateListDrawable uses the first entry whose states match, so the focused entry must
        // come first; the empty state array matches every other state, and its null drawable
        // leaves the row with no background while unfocused.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState( new int[] {android.R.attr.state_focused}, focusedDrawable);
        drawable.addState( new int[] {}, null);
        ThemeHelper.applyBackgroundDrawable(itemView, drawable);
    }

    private void applyLayoutMargins() {
        // In right-to-left layouts only the channel name is right-aligned, and the margin change
        // below is skipped.
        if (DeviceHelper.isRtl()) {
            name.setGravity(Gravity.RIGHT);
            return;
        }
        // getDimension returns pixels as a float and the cast truncates it, for example 16.5
        // becomes 16; only the right margin of each program-name view is replaced, and the left,
        // top and bottom margins stay as inflated.
        int marginLarge
                = (int) nextProgramName.getContext().getResources().getDimension(R.dimen.channels_layout_padding);
        LinearLayout.LayoutParams nextParams = (LinearLayout.LayoutParams) nextProgramName.getLayoutParams();
        nextParams.setMargins(nextParams.leftMargin,
                nextParams.topMargin,
                marginLarge,
                nextParams.bottomMargin);
        // Passing the changed params back through setLayoutParams makes the view request a new
        // layout with the new margin.
        nextProgramName.setLayoutParams(nextParams);
        LinearLayout.LayoutParams currentParams = (LinearLayout.LayoutParams) currentProgramName.getLayoutParams();
        currentParams.setMargins(currentParams.leftMargin,
                currentParams.topMargin,
                marginLarge,
                currentParams.bottomMargin);
        currentProgramName.setLayoutParams(currentParams);
    }

    /**
     * Only stores the values that the click handlers use later; it touches no views, so the
     * adapter fills the text fields itself.
     */
    public void bind(Program program, long currentTime) {
        this.program = program;
        this.currentTime = currentTime;
    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity = getMainActivity(v);
        if (mainActivity != null && program != null) {
            ContentActions.playContent(program, currentTime, mainActivity);
        }
    }

    /**
     * Returns null when the view's context is not itself a MainActivity, and both click handlers
     * then do nothing.
     */
    private MainActivity getMainActivity(View v) {
        Context context = v.getContext();
        if (context instanceof MainActivity) {
            return (MainActivity) context;
        }
        return null;
    }

    @Override
    public boolean onLongClick(View v) {
        MainActivity mainActivity = getMainActivity(v);
        if (mainActivity != null && program != null) {
            PlayerLauncher.openLiveChannel(program, mainActivity);
            return true;
        }
        return false;
    }

    /**
     * The tag holds the Integer position that ChannelsModuleLayout reads back from the focused row
     * in its key handling.
     */
    public void setPosition(int position) {
        itemView.setTag(position);
    }
}
