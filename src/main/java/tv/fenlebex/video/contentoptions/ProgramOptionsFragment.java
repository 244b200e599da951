/*
 * Shows the options dialog for one EPG program and lets the user step to neighbouring programs.
 * onStart takes the program from the bundle's program id or, failing that, from a program set with
 * setCurrentProgram, then anchors two help items on the dialog and on the bottom strip. While a
 * ProgramProvider is set, stepping takes neighbours from it. Otherwise it asks ContentCategory for
 * the next or previous program on a background task, whose result comes back through epgCallback.
 * A parental lock change reloads the current program and, on unlock, may start the last watched
 * channel in the background.
 */
package tv.fenlebex.video.contentoptions;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingItem;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelResult;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.video.playback.PlayConfig;

public class ProgramOptionsFragment extends AbstractProgramOptionsDialogFragment {
    /**
     * Set by the host before stepping; while it is set, scrollContent takes neighbours from it. It
     * is cleared once it runs out, after which stepping falls back to ContentCategory.
     */
    private ProgramProvider programProvider;
    /**
     * Used only by onStart, and only when the arguments carry no program id, so it must be set
     * before the fragment starts.
     */
    protected Program currentProgram;

    public void setProgramProvider(final ProgramProvider provider) {
        programProvider = provider;
    }

    /**
     * Stores both ids under the keys that onStart reads back; a null channel id is passed on as is
     * to showProgramById.
     */
    public static ProgramOptionsFragment newInstance(final String programId, final String channelId) {
        ProgramOptionsFragment mInstance = new ProgramOptionsFragment();
        Bundle args = new Bundle();
        args.putString("PROGRAM_BUNDLE_ARG", programId);
        args.putString("CHANNEL_BUNDLE_ARG", channelId);
        mInstance.setArguments(args);
        return mInstance;
    }


    public void setCurrentProgram(final Program currentProgram) {
        this.currentProgram = currentProgram;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = this.getArguments();
        String programId = null;
        String channelId = null;
        if(args != null) {
            programId = args.getString("PROGRAM_BUNDLE_ARG");
            channelId = args.getString("CHANNEL_BUNDLE_ARG");
        }

        // A program id from the arguments wins over currentProgram; if neither is present, nothing
        // is shown here.
        if (programId != null) {
            showProgramById(programId, channelId, false);
        } else if (currentProgram != null) {
            showProgram(currentProgram, currentProgram.getChannelId(), false);
        }

        // help item 600: dialog area
        HelpUtils.addBoundsListener(getView(), new OnBoundsListener() {
            @Override
            public void onBoundsReady(final int x, final int y, final int width, final int height) {
                // The help target is the centre of the reported bounds: x=100 and width=400 give
                // 300 horizontally, and y is derived the same way.
                showHelpItem(600, new HelpTarget(x + width / 2, y + height / 2, true, HelpTarget.Alignment.CENTER));
            }
        });

        // help item 601: bottom strip
        HelpUtils.addBoundsListener(bottomStripRecyclerView, new OnBoundsListener() {
            @Override
            public void onBoundsReady(final int x, final int y, final int width, final int height) {
                showHelpItem(601, new HelpTarget(x + width / 2, y + height / 2, true, HelpTarget.Alignment.CENTER, HelpTarget.Side.TOP));
            }
        });

        // Both help items are requested together only on devices that DeviceHelper does not report
        // as restricted; the bounds listeners above are registered either way.
        if (!DeviceHelper.isRestricted()) {
            List<Integer> helpIds = new ArrayList<>();
            helpIds.add(600);
            helpIds.add(601);
            showHelpItems(helpIds);
        }
    }

    @Override
    protected void scrollContent(final boolean next) {
        if (programProvider != null) {
            final Program program = programProvider.getAdjacentProgram(next);
            if (program != null) {
                showProgram(program, program.getChannelId(), true);
            } else {
                //don't just fail to move, we have a provider so we reached the limit of list
                programProvider = null;
                dismissDelayed();
            }
        } else {
            //without a provider, load the next or previous program
            if (next) {
                // Uses currentProgramId as the anchor, and the result is shown through
                // epgCallback, which keeps currentChannelId.
                new AsyncLibraryTask<Program>(new AsyncWork<Program>() {
                    @Override
                    public Program run() throws Exception {
                        return ContentCategory.getInstance().getNextProgram(currentProgramId);
                    }
                }, epgCallback).execute();
            } else {
                new AsyncLibraryTask<Program>(new AsyncWork<Program>() {
                    @Override
                    public Program run() throws Exception {
                        return ContentCategory.getInstance().getPreviousProgram(currentProgramId);
                    }
                }, epgCallback).execute();
            }
        }
    }

    /**
     * Shows a loaded neighbour by its id on the current channel rather than on the program's own
     * channel. A failed load is ignored, so the dialog stays on the current program.
     */
    private ResponseCallback<Program> epgCallback = new ResponseCallback<Program>() {

        @Override
        public void onSuccess(final Program program) {
            onProgramLoaded(program);
        }

        private void onProgramLoaded(Program program) {
            showProgramById(program.getProgramId(), currentChannelId, true);
        }

        @Override
        public void onFailure(final Throwable t) {

        }
    };

    @Override
    protected FlingItem getFlingContainer() {
        Long resumePosition = null;
        try {
            // Any exception while fetching the last watched channel, including one from a null
            // result, is logged and leaves the resume position null, so a FlingItem is still
            // returned.
            resumePosition = ContentManager.getInstance().getLastWatchedChannel().getPosition();
        } catch (Exception e) {
            Logger.error("ProgramOptionsAppDialogFragment", e);
        }
        return new FlingItem(currentChannelId, ContentType.CHANNEL, resumePosition);
    }

    @Override
    protected void onParentalStateChanged(final EventType reason) {
        // Reloads with both flags set whatever the reason, so locking and unlocking both refresh
        // the shown program.
        loadProgram(currentProgramId, currentChannelId, true, true);

        if (reason == EventType.PARENTAL_UNLOCKED) {
            new AsyncLibraryTask<ChannelResult>(new AsyncWork<ChannelResult>() {

                @Override
                public ChannelResult run() throws Exception {
                    return ContentManager.getInstance().getLastWatchedChannel();
                }
            }, new ResponseCallback<ChannelResult>() {

                @Override
                public void onSuccess(final ChannelResult channelResult) {
                    onChannelLoaded(channelResult);
                }

                private void onChannelLoaded(final ChannelResult channelResult) {
                    // The last watched channel starts in STB_BACKGROUND mode only if it was found
                    // and nothing is playing already; the cast assumes the host activity is a
                    // MainActivity.
                    MainActivity activity = (MainActivity) getActivity();
                    boolean playback = activity.isPlaybackActive();

                    if (channelResult != null && !playback) {
                        activity.playChannel(channelResult.getChannel().getId(), PlayConfig.PlayMode.STB_BACKGROUND);
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    Logger.error("ProgramOptionsAppDialogFragment", t);
                }
            }).execute();
        }
    }

    /**
     * Program provider interface
     */
    public interface ProgramProvider {

        /**
         * Get adjacent program
         *
         * @param next boolean
         * @return {@link Program} or null
         */
        Program getAdjacentProgram(boolean next);
    }
}
