package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import common.TimeRangeFormatter;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Grid tile for a program: its image (or its channel's logo), title and time range. createView
 * builds the tile with a ProgramItemViewHolder as its tag; bind fills it, loading what it lacks in
 * the background.
 */
public class ProgramItemView {

    /**
     * Told the program's channel once it has been loaded for a tile.
     */
    public interface OnChannelLoadedListener {
        void onChannelLoaded(Channel channel);
    }

    public static class ProgramItemViewHolder {
        public TextView title;
        public TextView time;
        public ImageView image;
        /**
         * The program bound to the tile, null until it is known.
         */
        public Program program;
        /**
         * The tile view the background loads are tied to, so that a recycled tile drops the
         * results of its previous item.
         */
        public View taskKey;
    }

    /**
     * Tiles share the grid width equally: a 1200 px grid with 4 columns gives 300 px tiles, whose
     * image is 16:9.
     */
    public static View createView(Context context, ViewGroup parent, int gridWidth, int columns) {
        View view = LayoutInflater.from(context).inflate(R.layout.shared_program_item, parent, false);
        int width = gridWidth / columns;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);

        ProgramItemViewHolder holder = new ProgramItemViewHolder();
        holder.title = (TextView) view.findViewById(R.id.program_item_title);
        holder.time = (TextView) view.findViewById(R.id.program_item_time);
        holder.image = (ImageView) view.findViewById(R.id.program_item_image);
        holder.image.getLayoutParams().height = width * 9 / 16;
        holder.taskKey = view;

        ThemeHelper.applyTheme(holder.title, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(holder.time, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_m));

        view.setTag(holder);
        return view;
    }

    /**
     * Binds a program the caller already has. With bindTexts the title and time range are set
     * from it; otherwise the caller has set them. The channel is then loaded for the image and
     * handed to the listener.
     */
    public static void bind(final ProgramItemViewHolder holder, final Program program, boolean bindTexts, final OnChannelLoadedListener listener) {
        holder.program = program;
        holder.image.setImageDrawable(null);
        if (program == null) {
            if (bindTexts) {
                holder.title.setText("");
                holder.time.setText("");
            }
            return;
        }
        if (bindTexts) {
            holder.title.setText(ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()));
            holder.time.setText(TimeRangeFormatter.format(LocalizationManager.getInstance().formatDateTime(program.getStartDate(), true), program.getStartDate(), program.getEndDate()));
        }
        loadChannel(holder, program, program.getChannelId(), listener);
    }

    /**
     * Binds a program known by id: it is loaded first and then bound as above. programCallback,
     * when given, is told the loaded program or the failure. If the program cannot be loaded the
     * tile still shows its channel.
     */
    public static void bind(final ProgramItemViewHolder holder, final String programId, final String channelId, final boolean bindTexts,
                            final ResponseCallback<Program> programCallback, final OnChannelLoadedListener listener) {
        holder.program = null;
        holder.image.setImageDrawable(null);
        if (bindTexts) {
            holder.title.setText("");
            holder.time.setText("");
        }
        new AsyncLibraryTask<Program>(holder.taskKey, programId, new AsyncWork<Program>() {
            @Override
            public Program run() throws Exception {
                return ContentCategory.getInstance().getProgram(programId);
            }
        }, new ResponseCallback<Program>() {
            @Override
            public void onSuccess(Program program) {
                if (programCallback != null) programCallback.onSuccess(program);
                bind(holder, program, bindTexts, listener);
            }

            @Override
            public void onFailure(Throwable error) {
                if (programCallback != null) programCallback.onFailure(error);
                loadChannel(holder, null, channelId, listener);
            }
        }).execute();
    }

    private static void loadChannel(final ProgramItemViewHolder holder, final Program program, final String channelId, final OnChannelLoadedListener listener) {
        final ImageCallback imageCallback = new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, ImageView imageView) {
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        };
        new AsyncLibraryTask<Channel>(holder.taskKey, program != null ? program.getProgramId() : channelId, new AsyncWork<Channel>() {
            @Override
            public Channel run() throws Exception {
                return ContentManager.getInstance().getChannel(channelId);
            }
        }, new ResponseCallback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                // The program shows its channel's logo where it has no image of its own.
                if (program != null) {
                    program.setChannel(channel);
                    program.loadImage(holder.image, imageCallback);
                } else {
                    channel.loadImage(holder.image, imageCallback);
                }
                if (listener != null) {
                    listener.onChannelLoaded(channel);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (program != null) {
                    program.loadImage(holder.image, imageCallback);
                }
            }
        }).execute();
    }
}
