/*
 * Shows one category of channels together with the program now on air and the one after it.
 * onCreateView reads the category id, page position and edge flags from the arguments, then loads
 * every channel on a background task along with its current program and, when one was found, its
 * next program. The result goes to ChannelsModuleLayout, or a no-content message appears when the
 * list is empty or loading failed. While the fragment is resumed, a runnable on the main-thread
 * handler rebinds the list every minute, and onPause removes it.
 */
package tv.fenlebex.channelsModule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.mycontent.callbacks.IndexCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ManagerEventFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class ChannelsFragment extends ManagerEventFragment implements IndexCallback {

    private static final String TAG = "b";

    private long categoryId;
    private int position;
    private boolean isMostLeft;
    private boolean isMostRight;

    private TextView noContentView;
    private ProgressBar loadingSpinner;
    private ProgressBar mainProgressBar;
    private ChannelsModuleLayout channelsLayout;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The handler must exist before onResume, which follows onCreateView, starts the refresh
        // cycle on it.
        handler = new Handler(Looper.getMainLooper());

        // Missing keys fall back to -1 for the id and position and to false for both edge flags;
        // the fragment must still be created with an arguments bundle, since getArguments returns
        // null otherwise.
        categoryId = getArguments().getLong("CATEGORY_ID", -1);
        position = getArguments().getInt("POSITION", -1);
        isMostLeft = getArguments().getBoolean("IS_MOST_LEFT", false);
        isMostRight = getArguments().getBoolean("IS_MOST_RIGHT", false);

        final View v = inflater.inflate(R.layout.fragment_channels, container, false);

        mainProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_main_activity);
        channelsLayout = (ChannelsModuleLayout) v.findViewById(R.id.channelsLayoutRecyclerView);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.channels_fragment_loading_spinner);
        noContentView = (TextView) v.findViewById(R.id.channels_fragment_no_content);
        // The message can take focus; its colour switches to the focus colour while it is focused
        // and back to the disabled colour, the one showNoContent sets, when it is not.
        noContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ThemeHelper.applyTheme(noContentView,
                            ThemeConfig.create().setTextColor("color-focus"));
                } else {
                    ThemeHelper.applyTheme(noContentView,
                            ThemeConfig.create().setTextColor("color-text-disabled"));
                }
            }
        });
        loadingSpinner.setVisibility(View.VISIBLE);

        AsyncLibraryTask<List<Pair>> loader = new AsyncLibraryTask<>(new AsyncWork<List<Pair>>() {
            @Override
            public List<Pair> run() throws Exception {
                // Runs off the main thread; an exception from getChannels is not caught here, so
                // it escapes run and no channel is listed.
                List<Channel> channels = ContentManager.getInstance().getChannels(categoryId, true);

                List<Pair> channelList = new ArrayList<>();
                for (Channel channel : channels) {
                    Program current = null;
                    // A failed current-program lookup affects only that channel: it is still
                    // listed, with a null current program, and no next program is requested for
                    // it.
                    try {
                        current = ContentCategory.getInstance().getCurrentProgram(channel.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Program next = null;
                    if (current != null) {
                        try {
                            next = ContentCategory.getInstance().getNextProgram(current.getProgramId());
                        } catch (RestApiException | NoUserLoggedInException | ProgramNotFoundException | ProgramDateLimitReachedException e) {
                            Logger.error(TAG, e);
                        }
                    }
                    // Each Pair holds the Channel first and the EpgPair second, the order in which
                    // ChannelsModuleLayout casts them back.
                    channelList.add(new Pair(channel, new EpgPair(current, next)));
                }
                return channelList;
            }
        }, new ResponseCallback<List<Pair>>() {
            @Override
            public void onSuccess(List<Pair> response) {
                showChannels(response);
            }

            @Override
            public void onFailure(Throwable t) {
                // On failure channelsLayout never receives a list, so its adapter stays unset and
                // later refreshes and focus requests do nothing.
                loadingSpinner.setVisibility(View.GONE);
                showNoContent();
                if (mainProgressBar != null) {
                    mainProgressBar.setVisibility(View.GONE);
                }
            }

            public void showChannels(List<Pair> channels){
                if (mainProgressBar != null) {
                    mainProgressBar.setVisibility(View.GONE);
                }
                // The list is handed over even when empty; showNoContent then hides the layout and
                // shows the message.
                channelsLayout.setChannels(channels, categoryId, isMostLeft, isMostRight);

                if (channels == null || channels.size() == 0) {
                    showNoContent();
                } else {
                    showContent();
                }
                // Only the page at position 0 takes focus after loading, starting on its first
                // row; focusItemWithRetry waits until that row has a view.
                if (position == 0) {
                    channelsLayout.focusItemWithRetry(0, 0);
                }
                loadingSpinner.setVisibility(View.GONE);
            }
        });

        loader.execute();

        return v;
    }

    private void showNoContent() {
        noContentView.setVisibility(View.VISIBLE);
        ThemeHelper.applyTheme(noContentView,
                ThemeConfig.create().setTextColor("color-text-disabled")
                        .setText(MessageKey.BEETV_NO_CONTENT));
        channelsLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        noContentView.setVisibility(View.GONE);
        channelsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a refresh at once and schedules the next one, so each resume restarts the
        // one-minute cycle.
        refreshRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this removal the self-posting runnable would keep refreshing after the fragment
        // is paused.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onAccessGranted() {
        refreshChannels();
    }

    // Refreshes the list once a minute while resumed
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshChannels();
            // The runnable posts itself again 60000 ms later, so a single call keeps the cycle
            // going until onPause removes it.
            handler.postDelayed(refreshRunnable, 60000L);
        }
    };

    private void refreshChannels() {
        // Rebinds every row from the list already held, so times, titles and progress bars are
        // recomputed but no channels or programs are fetched again.
        channelsLayout.refreshAdapter();
        // Focus is put back on the remembered row only on restricted devices and only when the
        // list already holds focus.
        if (DeviceHelper.isRestricted() && channelsLayout.hasFocus()) {
            channelsLayout.focusCurrentItem();
        }
    }


    @Override
    public void onIndexChanged(int index) {
        // On restricted devices any index change moves focus to the first row of this list;
        // elsewhere it is ignored.
        if (DeviceHelper.isRestricted()) {
            channelsLayout.focusItemWithRetry(0, 0);
        }
    }
}
