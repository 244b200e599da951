/*
 * Shows a grid of live channel tiles over a mosaic channel and lets the viewer pick one with the
 * D-pad or by tapping, then tune to it. setChannel builds the grid once from the mosaic config's
 * matrix string and tile ids, and stores each tile's channel id as its tag, which selection and
 * tuning read back. Selecting a tile loads that tile's current program and channel in the
 * background and feeds the channel back into setChannel, which runs the parental lock check again
 * for the remembered mosaic channel. A failed check sets the shared locked flag, which blocks tile
 * selection and Enter, and the listener from setChannel also hides the grid.
 */
package tv.fenlebex.video;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.mosaic.MosaicConfig;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.keys.KeyTranslator;
import tv.fenlebex.video.gestures.SwipeHandler;
import tv.fenlebex.video.layouts.ProgramProgressController;
import tv.fenlebex.video.playback.PlayConfig;
import tv.mult.fasternet.mobile.R;

public class MosaicInfoOverlay extends LiveInfoOverlayFragment implements EventListener, SwipeHandler {

    /**
     * Index into tiles of the selected tile; -1 until the first selection, so an Enter press
     * before any selection reaches tuneToTile's bounds check and is only logged.
     */
    private int selectedIndex = -1;
    /**
     * The last channel seen whose media type is MOSAIC; null or non-mosaic channels passed to
     * setChannel leave it unchanged, so a tile's channel passed in by loadTileInfo does not
     * replace it unless that channel is itself a mosaic.
     */
    private Channel channel = null;
    /**
     * True after the latest parental lock check failed and false after one passed; read by
     * handleKeyEvent and selectTile.
     */
    private boolean locked = false;
    private FrameLayout mosaicLayout;
    /**
     * Tile views in row-major order, created in applyTheme and filled once by setChannel, so a
     * list index equals (row - 1) * columns + (column - 1) with rows and columns counted from 1.
     */
    private List<View> tiles;

    /**
     * On PARENTAL_LOCKED the mosaic channel's lock is checked again; a passed check only clears
     * locked, while a failed one leaves the grid as it is and refreshes the info bar with the
     * mosaic channel's current program.
     */
    @Override
    public void onEvent(EventType type, Event event) {
        super.onEvent(type, event);

        if (type == EventType.PARENTAL_LOCKED) {
            setLockListener(new ParentalLockListener() {
                @Override
                public void onShown() {
                    // NOP
                }

                @Override
                public void onHidden() {
                    if (channel != null) {
                        new AsyncLibraryTask<>(
                                new AsyncWork() {
                                    @Override
                                    public Object run() throws Exception {
                                        return loadProgram();
                                    }

                                    public Program loadProgram() throws Exception {
                                        return ContentCategory.getInstance().getCurrentProgram(channel.getId());
                                    }
                                }, new ResponseCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                onProgramLoaded((Program)obj);
                            }

                            public void onProgramLoaded(Program info) {
                                infoBarHolder.showProgram(info, ProgramProgressController.AnimateDirection.ANIMATE_NONE);
                                setProgram(info);
                            }
                        }).execute();
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the PARENTAL_LOCKED subscription made in applyTheme, so onEvent gets no lock
        // events after the fragment stops.
        EventBus.getInstance().unregister(this, EventType.PARENTAL_LOCKED);
    }

    @Override
    protected void applyTheme(View root) {
        // Routes touch input to handleTap for tile hit testing.
        this.touchHandler = this;
        // setChannel calls tiles.size() without a null check, so this method must run before the
        // first setChannel call.
        tiles = new ArrayList<>();
        mosaicLayout = (FrameLayout) root.findViewById(R.id.live_info_mosaic_layout);
        subtitlesIcon.setVisibility(View.GONE);
        EventBus.getInstance().register(this, true, new EventType[] {EventType.PARENTAL_LOCKED});
    }

    /**
     * Callbacks for the outcome of a parental lock check: onShown runs when the check passes and
     * onHidden when it throws.
     */
    private interface ParentalLockListener
    {
        void onShown();
        void onHidden();
    }

    /**
     * Checks the parental lock of the stored mosaic channel in the background and does nothing
     * while no mosaic channel has been stored. The check counts as passed when checkParentalLock
     * returns without throwing, and any exception leads to onFailure; locked is written before the
     * listener runs, so the listener already sees the new value.
     */
    private void setLockListener(final ParentalLockListener listener) {
        if (channel == null) {
            return;
        }
        new AsyncLibraryTask<>(
                new AsyncWork() {
                    @Override
                    public Object run() throws Exception {
                        return checkLock();
                    }

                    public Boolean checkLock() throws Exception {
                        ContentOptionsProvider.getInstance().checkParentalLock(channel.getId(),
                                                                               ContentType.CHANNEL);
                        // The returned value carries no meaning; reaching this line is what marks
                        // the channel as unlocked.
                        return true;
                    }
                }, new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {
                onLockChecked((Boolean)obj);
            }

            public void onLockChecked(Boolean notUsed) {
                locked = false;
                listener.onShown();
            }

            @Override
            public void onFailure(Throwable error) {
                locked = true;
                listener.onHidden();
                // The base failure handling runs only after the lock flag and the listener have
                // been handled.
                super.onFailure(error);
            }
        }).execute();
    }

    /**
     * Reads the mosaic channel field on the background thread; it is called only from setChannel's
     * onHidden, which runs after setLockListener has found a non-null channel.
     */
    private void loadProgramForChannel() {
        new AsyncLibraryTask<>(
                new AsyncWork() {
                    @Override
                    public Object run() throws Exception {
                        return loadProgram();
                    }

                    public Program loadProgram() throws Exception {
                        return ContentCategory.getInstance().getCurrentProgram(channel.getId());
                    }
                }, new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {
                onProgramLoaded((Program)obj);
            }

            public void onProgramLoaded(Program info) {
                infoBarHolder.showProgram(info, ProgramProgressController.AnimateDirection.ANIMATE_NONE);
                setProgram(info);
            }
        }).execute();
    }

    /**
     * Called both for the channel being played and, through loadTileInfo, for each selected tile's
     * channel, or with null when that lookup fails. The parameter shadows the field, so the lock
     * check below always targets the stored mosaic channel and not the argument, and the grid is
     * built only on the first call whose argument carries a mosaic config.
     */
    @Override
    protected void setChannel(Channel channel) {
        super.setChannel(channel);
        if (channel != null && channel.getMediaType() == ChannelMediaType.MOSAIC) {
            this.channel = channel;
        }

        // A passed check shows the grid, and a failed one hides it and loads the mosaic channel's
        // own current program into the info bar.
        setLockListener(new ParentalLockListener() {
            @Override
            public void onShown() {
                mosaicLayout.setVisibility(View.VISIBLE);
                locked = false;
            }

            @Override
            public void onHidden() {
                mosaicLayout.setVisibility(View.GONE);
                locked = true;

                loadProgramForChannel();
            }
        });

        // The empty-list guard keeps later calls from loadTileInfo from building a second grid; a
        // matrix error returns before any tile is added, so the next qualifying call tries again.
        if (tiles.size() == 0 && channel != null && channel.getMosaicConfig() != null) {
            MosaicConfig config = channel.getMosaicConfig();
            // The matrix has the form rows x columns: "2x3" splits into "2" and "3", giving 2 rows
            // of 3 tiles, and anything that does not split into exactly two parts is logged and
            // skipped.
            String[] split = config.getMatrix().split("x");
            if (split.length != 2) {
                Logger.error("MosaicInfoOverlayFragment", "Matrix dimensions are wrong");
                return;
            }
            // Integer.valueOf throws NumberFormatException on a part that is not a plain number,
            // such as " 2" with a leading space, and that exception leaves setChannel.
            int rows = Integer.valueOf(split[0]);
            int columns = Integer.valueOf(split[1]);

            // build mosaic in following layout:
            //           column 1         column 2
            //         ___________________________
            //    row1 | configTiles[0]  configTiles[1] |
            //         ___________________________
            //    row2 | configTiles[2]  configTiles[3] |
            //         ___________________________
            //
            int i = -1, j;
            // The outer vertical layout holds one horizontal layout per matrix row.
            LinearLayout concreteLayout = new LinearLayout(getActivity());
            concreteLayout.setOrientation(LinearLayout.VERTICAL);
            concreteLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            for (int row = 1; row <= rows; row++) {
                LinearLayout container = new LinearLayout(getActivity());
                container.setOrientation(LinearLayout.HORIZONTAL);
                // Height 0 with weight 1 gives every row an equal share of the grid height; each
                // tile below also gets weight 1, so with 3 columns each tile takes a third of its
                // row's width.
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

                for (j = 1; j <= columns; j++) {
                    View view = new View(getActivity());
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                       LinearLayout.LayoutParams.MATCH_PARENT,
                                                                       1.0f));

                    // One transparent drawable with a stroke in the focus colour serves as the
                    // border for every highlighted state.
                    GradientDrawable stroke = new GradientDrawable();
                    stroke.setColor(Color.TRANSPARENT);
                    stroke.setStroke(getResources().getDimensionPixelSize(R.dimen.mosaic_border), ThemeHelper.resolveColor("color-focus"));

                    StateListDrawable border = new StateListDrawable();
                    border.addState(new int[] {android.R.attr.state_pressed}, stroke);
                    border.addState(new int[] {android.R.attr.state_focused}, stroke);
                    border.addState(new int[] {android.R.attr.state_selected}, stroke);
                    border.addState(new int[] {android.R.attr.state_activated}, stroke);
                    // The empty state set matches any state, so a tile in none of the four states
                    // above shows no border; it has to come last because StateListDrawable uses
                    // the first entry that matches.
                    border.addState(new int[] {}, null);

                    ThemeHelper.applyBackgroundDrawable(view, border);

                    tiles.add(view);

                    // i keeps counting across rows, so in a 2x2 grid the first tile of the second
                    // row takes tile id index 2. The tile id list needs at least rows * columns
                    // entries, or get throws.
                    i++;
                    view.setTag(config.getTileIds().get(i));
                    container.addView(view);
                }

                concreteLayout.addView(container);
            }

            // After the grid is attached, tile index 2 is selected, which in a 2x2 grid is row 2,
            // column 1; with fewer than three tiles selectTile wraps that index to 0, and the
            // selection starts loadTileInfo, which calls setChannel again.
            mosaicLayout.addView(concreteLayout);
            // select the initial tile
            selectTile(2);
        }
    }

    /**
     * Enter tunes to the selected tile unless locked, and Enter while locked falls through to the
     * base handler. Left and Right move the selection with wrap-around, and every key, including
     * those passed to the base class, is reported as consumed because each path returns true.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        int translatedKeyCode = KeyTranslator.translate(RemoteKeyHandler.handleKey(keyCode));
        if (translatedKeyCode == KeyEvent.KEYCODE_ENTER && !locked) {
            tuneToTile(selectedIndex);
            return true;
        }

        // left and right navigation
        if (translatedKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            selectTile(selectedIndex - 1);
            return true;
        } else if (translatedKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            selectTile(selectedIndex + 1);
            return true;
        }

        super.handleKeyEvent(keyCode, event);
        return true;
    }

    /**
     * Ignored entirely while locked. Out-of-range positions wrap, so with 4 tiles 4 becomes 0 and
     * -1 becomes 3. Choosing the tile that is already selected tunes to it instead, so a second
     * tap on a tile plays its channel, and with a single tile any Left or Right press does too.
     */
    private void selectTile(int position) {
        if (locked) {
            return;
        }

        // correct position if out of bounds
        if (position >= tiles.size()) {
            position = 0;
        } else if (position < 0) {
            position = tiles.size() - 1;
        }

        if (position == selectedIndex) {
            tuneToTile(position);
            return;
        }

        // Clears the selected state on every other tile, so only one border shows; the matching
        // tile also shows the overlay in manual mode and starts loading its program and channel.
        for (View v : tiles) {
            if (tiles.indexOf(v) == position) {
                v.setSelected(true);
                showOverlay(VideoOverlayFragment.VisibilityMode.MANUAL);
                this.selectedIndex = position;
                loadTileInfo(selectedIndex);
            } else {
                v.setSelected(false);
            }
        }
    }

    /**
     * Plays the channel whose id is stored as the tile's tag; an index of -1, meaning nothing is
     * selected yet, or one past the end is logged and ignored.
     */
    private void tuneToTile(int position) {
        if (tiles == null) {
            return;
        }

        if (position < 0 || position >= tiles.size()) {
            Logger.error("MosaicInfoOverlayFragment", "Cannot switch to channel, position is out of view size! (position " + position + ", view size: " + tiles.size());
            return;
        }

        activity.playChannel((String)tiles.get(position).getTag(), PlayConfig.PlayMode.NORMAL);
    }

    /**
     * Starts two independent background loads for the tile's channel id, so their callbacks can
     * finish in either order. The current program goes to the info bar, and the channel goes to
     * setChannel, which updates the base overlay and runs the lock check again; a failed channel
     * lookup passes null, which still runs the check but builds nothing.
     */
    private void loadTileInfo(final int position) {
        new AsyncLibraryTask<>(
                new AsyncWork() {
                    @Override
                    public Object run() throws Exception {
                        return loadProgram();
                    }

                    public Program loadProgram() throws Exception {
                        return ContentCategory.getInstance().getCurrentProgram((String) tiles.get(position).getTag());
                    }
                }, new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {
                onProgramLoaded((Program)obj);
            }

            public void onProgramLoaded(Program info) {
                infoBarHolder.showProgram(info, ProgramProgressController.AnimateDirection.ANIMATE_NONE);
                setProgram(info);
            }
        }).execute();

        new AsyncLibraryTask<>(
                new AsyncWork() {
                    @Override
                    public Object run() throws Exception {
                        return loadChannel();
                    }

                    public Channel loadChannel() throws Exception {
                        return ContentManager.getInstance().getChannel((String)tiles.get(position).getTag());
                    }
                }, new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {
                onChannelLoaded((Channel)obj);
            }

            public void onChannelLoaded(Channel info) {
                setChannel(info);
            }

            @Override
            public void onFailure(Throwable error) {
                setChannel(null);
            }
        }).execute();
    }

    @Override
    protected void showOverlay(VideoOverlayFragment.VisibilityMode mode) {
        super.showOverlay(mode);
    }

    @Override
    protected void hideOverlay() {
        super.hideOverlay();
    }

    /**
     * Expects screen coordinates because isPointInView compares them with getLocationOnScreen. The
     * first tile containing the point is selected, and a tap on the tile that is already selected
     * tunes to it through selectTile.
     */
    @Override
    public boolean handleTap(float x, float y) {
        if (tiles == null || tiles.size() <= 0) {
            return false;
        }

        for (View v : tiles) {
            if (isPointInView(x, y, v)) {
                selectTile(tiles.indexOf(v));
                return true;
            }
        }

        return false;
    }

    /**
     * The strict comparisons exclude the edges: for a tile at left 100 with width 200, x = 100 and
     * x = 300 miss while x = 150 hits.
     */
    public static boolean isPointInView(float x, float y, View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];

        return x > left && x < left + v.getWidth() && y > top && y < top + v.getHeight();
    }
}
