/*
 * A vertical RecyclerView that lists channels, each row a ChannelViewHolder filled from a Pair of
 * Channel and EpgPair. setChannels has to be called first, since it stores the list and installs
 * the adapter that every other method checks for or reads through. Up and down keys are handled
 * here instead of by the default focus search: they move a remembered focusedPosition by one row
 * and focus that row's view in a runnable posted to the main-thread handler, while left or right
 * is swallowed on an outermost page. focusCurrentItem and focusItemWithRetry post to the same
 * handler so that rows which are not yet laid out can still take focus.
 */
package tv.fenlebex.channelsModule;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.ProgramProgress;
import tv.fenlebex.video.detail.info.DetailInfoFormatter;
import tv.mult.fasternet.mobile.R;

public class ChannelsModuleLayout extends RecyclerView {

    private long categoryId;
    private List<Pair> channels;
    private ChannelsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Handler handler;
    private int focusedPosition;
    private boolean isMostLeft;
    private boolean isMostRight;

    public ChannelsModuleLayout(Context context) {
        super(context);

        init(context);
    }

    public ChannelsModuleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ChannelsModuleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        // Tells RecyclerView that adapter changes do not alter this view's own size, so it does
        // not re-measure itself on every change.
        setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);

        setLayoutManager(layoutManager);

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call installs a fresh adapter over the given list; the list is kept by reference, so
     * the adapter reads whatever it holds at bind time.
     */
    public void setChannels(final List<Pair> channels, final long categoryId, boolean isMostLeft, boolean isMostRight) {
        this.channels = channels;
        this.categoryId = categoryId;
        adapter = new ChannelsAdapter();
        // Keeps up to 30 off-screen rows bound before they go to the shared recycled pool.
        setItemViewCacheSize(30);
        setAdapter(adapter);
        this.isMostLeft = isMostLeft;
        this.isMostRight = isMostRight;
    }

    public void refreshAdapter() {
        // The check keeps this a no-op until setChannels has installed an adapter.
        if (adapter != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        // The remote's key code is translated first, so every test below sees the mapped value.
        keyCode = RemoteKeyHandler.handleKey(keyCode);

        // Consuming the key on an outermost page keeps focus from leaving on that side; both key
        // down and key up are consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isMostRight) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && isMostLeft) {
            return true;
        }

        // Up and down are always consumed, key up included, except when no adapter is set or when
        // up is pressed on the first row, where returning false lets focus leave the list.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (adapter == null) {
                    return false;
                }
                boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP;
                boolean bottomReached = false;
                // The focused row's tag, set by ChannelViewHolder.setPosition, gives its position;
                // with no focused child the last remembered focusedPosition is used. For example,
                // with 10 channels and row 9 focused, down is consumed and nothing moves.
                View focusedView = layoutManager.getFocusedChild();
                if (focusedView != null) {
                    focusedPosition = (int) layoutManager.getFocusedChild().getTag();
                    bottomReached = focusedPosition == channels.size() - 1;
                }

                if (focusedPosition <= 0 && up) {
                    return false;
                }

                if (bottomReached && !up) {
                    return true;
                }

                // From row 3, down sets focusedPosition to 4; the view for row 4 is looked up in a
                // posted runnable after this event returns, and if it has no view by then focus
                // stays where it was.
                focusedPosition += up ? -1 : 1;

                handler.removeCallbacks(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = layoutManager.findViewByPosition(focusedPosition);
                        if (view != null) {
                            view.requestFocus();
                        }
                    }
                });

                // Keep the neighbour of the newly focused item in view
                if (!up) {
                    // Down onto row 4 scrolls to row 5 and up onto row 3 scrolls to row 2; at
                    // either end of the list no scroll happens.
                    if (focusedPosition < channels.size() - 1) {
                        scrollToPosition(focusedPosition + 1);
                    }
                } else if (focusedPosition > 0) {
                    scrollToPosition(focusedPosition - 1);
                }
            }

            return true;
        }
        // Remote-specific key, handled as a long press on the focused item
        if (keyCode == 2031) {
            // Acts only on key down and uses the remembered focusedPosition rather than the
            // focused child; the key up for this code falls through to the default dispatch.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                View view = layoutManager.findViewByPosition(focusedPosition);
                if (view != null) {
                    view.performLongClick();
                }

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void focusCurrentItem() {
        // Waits 100 ms so that rows rebound by refreshAdapter have views; if the row at
        // focusedPosition still has none, nothing is focused and no retry is made.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = layoutManager.findViewByPosition(focusedPosition);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }, 100);
    }

    // Retries until the item's view is laid out, at most 20 times
    public void focusItemWithRetry(final int position, final int retry) {
        // Does nothing while the adapter is unset or the list is empty.
        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        }
        // Starting from retry 0, lookups run with retry 0 through 20, each 250 ms after the
        // previous one, so up to 21 lookups spread over about 5.25 seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = layoutManager.findViewByPosition(position);
                if (view != null) {
                    // focusedPosition changes only when the view was found, so key handling
                    // continues from the row that actually took focus.
                    focusedPosition = position;
                    view.requestFocus();
                } else if (retry < 20){
                    focusItemWithRetry(position, retry + 1);
                }
            }
        }, 250);
    }


    @SuppressWarnings("unchecked")
    private class ChannelsAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public ChannelsAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemCount() {
            // Reads the outer view's channels field, so the count follows whatever list
            // setChannels last stored.
            return channels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ChannelViewHolder) holder, position);
        }

        public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.channels_linear_layout_view_item, parent, false);
            return new ChannelViewHolder(view);
        }

        /**
         * Every view is set in both branches because holders are recycled: a row that showed a
         * program has to be cleared when it is rebound to a channel without one.
         */
        public void bindHolder(final ChannelViewHolder holder, int position) {
            Pair pair = channels.get(position);
            final Channel channel = (Channel) pair.first;
            final EpgPair epgPair = (EpgPair) pair.second;
            final Program program = epgPair.getFirst();
            final Program nextProgram = epgPair.getSecond();
            {
                if (program != null) {
                    holder.bind(program, categoryId);

                    // The formatter gets only the duration and age rating, with an empty genre
                    // list; its result is HTML, hence Html.fromHtml below.
                    String genres = DetailInfoFormatter.format(null,
                            new DetailInfoFormatter.MetaInfo() {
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
                                    return Collections.emptyList();
                                }
                            });
                    holder.currentProgramGenres.setText(Html.fromHtml(genres));

                    holder.currentProgramTime.setText(LocalizationManager.getInstance().formatShortDate(program.getStartDate()));
                    // The title is passed to maskIfLocked together with the program and its
                    // channel id, and whatever it returns is shown in place of the title.
                    holder.currentProgramName.setText(ParentalControl.maskIfLocked(program.getTitle(),
                            program, program.getChannelId()));

                    // Max and progress are both whole minutes: with totalMinutes 90 and
                    // elapsedMinutes 30 the bar is one third full.
                    ProgramProgress progress = ContentActions.getProgramTiming(program);
                    holder.progressBar.setMax(progress.totalMinutes);
                    holder.progressBar.setProgress(progress.elapsedMinutes);

                    // In right-to-left layouts the bar is rotated 180 degrees so that it fills
                    // from the right.
                    if (DeviceHelper.isRtl()) {
                        holder.progressBar.setRotation(180);
                    }
                } else {
                    holder.currentProgramGenres.setText("");
                    holder.currentProgramTime.setText("");
                    holder.currentProgramName.setText("");
                    holder.progressBar.setProgress(0);
                }
            }

            if (nextProgram != null) {
                String genres = DetailInfoFormatter.format(null,
                        new DetailInfoFormatter.MetaInfo() {
                            @Override
                            public int getDurationMinutes() {
                                return nextProgram.getDuration();
                            }

                            @Override
                            public Integer getAgeRating() {
                                return nextProgram.getAgeRating();
                            }

                            @Override
                            public List<String> getGenres() {
                                return Collections.emptyList();
                            }
                        });
                holder.nextProgramGenres.setText(Html.fromHtml(genres));
                holder.nextProgramTime.setText(LocalizationManager.getInstance().formatShortDate(nextProgram.getStartDate()));
                holder.nextProgramName.setText(ParentalControl.maskIfLocked(nextProgram.getTitle(), nextProgram, nextProgram.getChannelId()));
            } else {
                holder.nextProgramGenres.setText("");
                holder.nextProgramTime.setText("");
                holder.nextProgramName.setText("");
            }
            // The channel number must be non-null, since it is unboxed with intValue before
            // localised formatting.
            holder.number.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber().intValue()));
            holder.name.setText(channel.getName());

            // The position tag is what dispatchKeyEvent reads to learn which row has focus.
            holder.setPosition(position);
            // The callback receives the target view back and sets the loaded drawable on it.
            channel.loadImage(holder.logo, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable logo, ImageView targetView) {
                    targetView.setImageDrawable(logo);
                }
            });
        }
    }
}
