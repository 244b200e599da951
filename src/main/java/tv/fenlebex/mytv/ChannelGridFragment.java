/*
 * Shows one My TV page as a grid of either recommended programs or the channels of one category,
 * with each cell drawn by ProgramItemView. onCreateView reads the page arguments and starts a
 * background load whose callback installs a GridAdapter. It also wires key, selection, tap and
 * long-press handling; each action takes the cell's ProgramItemViewHolder from the view tag and
 * uses its program together with categoryId. While the page is resumed, a self-reposting runnable
 * on a main-thread Handler redraws the grid every minute, so onCreateView must create the handler
 * before onResume runs.
 */
package tv.fenlebex.mytv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import common.TimeRangeFormatter;
import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.sharedviews.ProgramItemView;
import tv.fenlebex.sharedviews.ProgramItemView.ProgramItemViewHolder;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.clicks.AdapterViewClickHandler;
import tv.fenlebex.utils.clicks.ItemClickListener;
import tv.mult.fasternet.mobile.R;

public class ChannelGridFragment extends AbstractGridViewFragment
{
    private GridView gridView2;
    /**
     * Category passed to content actions; taken from the arguments, or set on the worker thread
     * from the first category when this is the recommended page.
     */
    private long categoryId = 0;

    private Handler handler;
    /**
     * Page index from the POSITION argument, -1 when absent; only index 0 can show the what's-on
     * help in getView.
     */
    private int position;

    // redraws the grid once a minute
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // invalidateViews makes getView rebind every visible cell, so time ranges and current
            // programs are refreshed.
            gridView2.invalidateViews();
            // Reposting from inside run keeps the cycle going until onPause removes the pending
            // callback.
            handler.postDelayed(refreshRunnable, 60000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        handler = new Handler(Looper.getMainLooper());

        View view = inflater.inflate(R.layout.fragment_mytv_grid, container, false);
        gridView2 = (GridView) view.findViewById(R.id.rtl_gridView);
        // Four columns on restricted or phone devices, three otherwise; the same count sets the
        // row step in keyListener.
        columnCount = (DeviceHelper.isRestricted() || DeviceHelper.isPhoneDevice()) ? 4 : 3;
        gridView2.setNumColumns(columnCount);

        position = getArguments().getInt("POSITION", -1);

        if (getArguments().getBoolean("RECOMMENDED", false))
        {
            // Recommended page: the worker fetches the first category id and the recommended
            // programs, and the callback installs an adapter of Program items.
            new AsyncLibraryTask<List<Program>>(new AsyncWork<List<Program>>() {
            @Override
            public List<Program> run() throws Exception {
                List<ChannelCategory> categories = ContentManager.getInstance().getCategories(ChannelListType.ALL);

                // Runs on the worker thread; with categories whose ids are 7 and 9, actions on
                // this page use category 7.
                categoryId =  categories.get(0).getId();

                return ContentCategory.getInstance().getRecommendedPrograms();
            }
            }, new ResponseCallback<List<Program>>()
            {
                @Override
                public void onSuccess(List<Program> result)
                {
                    // The grid's width at the moment the result arrives is passed as the adapter's
                    // column width.
                    GridAdapter<Program> adapter = new GridAdapter<Program>(getActivity(), result, gridView2.getWidth(), columnCount);
                    gridView2.setAdapter(adapter);

                    // Once the grid's bounds are known, help screen 201 points at its centre: a
                    // grid at left 0, top 100, 900 by 600 gives a target of (450, 400).
                    HelpUtils.addBoundsListener(gridView2, new OnBoundsListener() {
                        @Override
                        public void onBoundsReady(int r, int i, int width, int height) {
                            HelpUtils.showHelp((MainActivity) getActivity(), 201, new HelpTarget(r + width / 2, i + height / 2, true, HelpTarget.Alignment.CENTER));
                        }
                    });
                }
            }).execute();
        }
        else
        {
            // Defaults to -1 when the argument is missing; the worker below reads this field, so
            // it must be set before execute.
            categoryId = getArguments().getLong("CATEGORY_ID", -1);

            new AsyncLibraryTask<List<Channel>>(new AsyncWork<List<Channel>>() {
            @Override
            public List<Channel> run() throws Exception {
                return ContentManager.getInstance().getChannels(categoryId, true);
            }
            }, new ResponseCallback<List<Channel>>()
            {
                @Override
                public void onSuccess(List<Channel> result)
                {
                    GridAdapter<Channel> adapter = new GridAdapter<Channel>(getActivity(), result, gridView2.getWidth(), columnCount);
                    gridView2.setAdapter(adapter);
                }
            }).execute();

        }

        gridView2.setOnKeyListener(keyListener);

        gridView2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Passes the selected item index to the base class.
                notifyRowSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        AdapterViewClickHandler.attach(gridView2, new ItemClickListener()
        {
            @Override
            public void onSingleTap(View view, int position)
            {
                // Each cell view carries its holder as a tag, set when ProgramItemView creates the
                // view.
                final ProgramItemViewHolder holder = (ProgramItemViewHolder) view.getTag();

                // A cell whose holder has no program yet ignores the tap.
                if (holder.program == null) {
                    return;
                }

                ContentActions.playContent(holder.program, categoryId, (MainActivity) getActivity());
            }

            @Override
            public void onDoubleTap(View view, int position)
            {

            }
        });

        gridView2.setOnItemLongClickListener(longClickListener);

        return view;
    }

    @Override
    protected void onAccessGranted()
    {
        // Redraws so that getView reapplies ParentalControl.maskIfLocked to every visible title.
        gridView2.invalidateViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Draws at once and schedules the next redraw one minute later.
        refreshRunnable.run();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the minute cycle so that no redraw is posted while the page is paused.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Handles only key-down events, after RemoteKeyHandler remaps the code; every path returns
     * false, so the grid's own key handling still runs afterwards.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
        {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            {
                keyCode = RemoteKeyHandler.handleKey(keyCode);

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                {
                    // move by one full row and keep it scrolled into view
                    int position = gridView2.getSelectedItemPosition();
                    // With 3 columns and item 5 selected, up targets item 2 and down targets item
                    // 8.
                    position += keyCode == KeyEvent.KEYCODE_DPAD_UP ? (-columnCount) : columnCount;

                    // A target outside 0 to count-1, such as up from the first row or down past
                    // the last item, is left to the grid's default handling.
                    if (position >= 0 && position < gridView2.getCount())
                    {
                        // The offset from the top is the grid height divided by the column count:
                        // a 900 px grid with 3 columns places the target 300 px down, with a
                        // duration of 0.
                        int height = gridView2.getHeight() / columnCount;
                        gridView2.smoothScrollToPositionFromTop(position, height, 0);
                    }
                    else {
                        return false;
                    }
                }
                else
                {
                    View selectedView = gridView2.getSelectedView();
                    if (selectedView != null)
                    {
                        final ProgramItemViewHolder holder = (ProgramItemViewHolder) selectedView.getTag();
                        // Only key code 2031 and media play/pause are forwarded to ContentActions,
                        // together with the selected cell's program.
                        if(keyCode == 2031 || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
                            ContentActions.handleAction(keyCode, holder.program, categoryId, (MainActivity) getActivity());
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Opens the live channel only when the holder has a program with an id; returning true
     * consumes the long press, and false lets it fall through.
     */
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final ProgramItemViewHolder holder = (ProgramItemViewHolder) view.getTag();
            if(null != holder.program && null != holder.program.getProgramId()) {
                PlayerLauncher.openLiveChannel(holder.program, getActivity());
                return true;
            }
            return false;
        }
    };

    /**
     * Adapter over either programs or channels; it keeps the given list without copying it, and
     * each item's id is its position.
     */
    public class GridAdapter<T> extends BaseAdapter
    {
        private final int columnWidth;
        private final int numColumns;

        private Context context;
        private List<T> items;

        public GridAdapter(Context context, List<T> items, int columnWidth, int numColumns)
        {
            this.context = context;
            this.columnWidth = columnWidth;
            this.items = items;
            this.numColumns = numColumns;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View oldView, ViewGroup parent)
        {
            View newView = oldView;
            if (newView == null)
            {
                // The help check below runs only for newly created cells, so a recycled view does
                // not trigger it.
                newView = ProgramItemView.createView(context, parent, columnWidth, numColumns);

                // Help targets the second cell of page 0, and only when the activity's
                // dispatchHelpItem returns true for WHATSON.
                if (position == 1 && ChannelGridFragment.this.position == 0 && ((MainActivity) getActivity()).dispatchHelpItem(HelpScreenLayout.HelpItem.WHATSON)) {
                    final View anchor = newView;

                    // Posting defers attaching the bounds listener until after getView has
                    // returned the new view.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            HelpUtils.addBoundsListener(anchor, new OnBoundsListener() {
                                @Override
                                public void onBoundsReady(int r, int i, int width, int height) {
                                    HelpUtils.showHelp((MainActivity) getActivity(), 201, new HelpTarget(r + width / 2, i + height / 2, true, HelpTarget.Alignment.CENTER));
                                }
                            });
                        }
                    });
                }
            }

            final ProgramItemViewHolder holder = (ProgramItemViewHolder) newView.getTag();

            // Items are bound by their runtime type, so one adapter class serves both kinds of
            // page.
            final Object item = items.get(position);
            if (item instanceof Program)
            {
                final Program program = (Program) item;

                // The title is passed through parental control, keyed by the program and its
                // channel id.
                holder.title.setText(ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()));
                holder.time.setText(TimeRangeFormatter.format(LocalizationManager.getInstance().formatDateTime(program.getStartDate(), true), program.getStartDate(), program.getEndDate()));

                // If the title is still blank once the program's channel has loaded, the channel
                // name is shown instead.
                ProgramItemView.bind(holder, program, false, new ProgramItemView.OnChannelLoadedListener() {
                    @Override
                    public void onChannelLoaded(Channel channel) {
                        if (StringUtils.isBlank(holder.title.getText().toString())) {
                            holder.title.setText(channel.getName());
                        }
                    }
                });
            }
            else if (item instanceof Channel)
            {
                // channels show their current program, loaded in the background
                final Channel channel = (Channel) item;

                // Created with the holder's taskKey and the channel id; the current program for
                // the channel is fetched off the main thread.
                new AsyncLibraryTask<Program>(holder.taskKey, channel.getId(), new AsyncWork<Program>() {
                    @Override
                    public Program run() throws Exception {
                        return ContentCategory.getInstance().getCurrentProgram(((Channel)item).getId());
                    }
                }, new ResponseCallback<Program>() {
                    @Override
                    public void onSuccess(Program item2) {
                        // Binds the fetched current program into the same holder, with the same
                        // channel-name fallback for a blank title.
                        ProgramItemView.bind(holder, item2, true, new ProgramItemView.OnChannelLoadedListener() {
                            @Override
                            public void onChannelLoaded(Channel c) {
                                if (StringUtils.isBlank(holder.title.getText().toString())) {
                                    holder.title.setText(c.getName());
                                }
                            }
                        });
                    }
                }).execute();
            }

            return newView;
        }
    }
}
