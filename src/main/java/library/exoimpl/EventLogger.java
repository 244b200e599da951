/*
 * Logs the player's events for debugging as a player listener. It forwards state changes, errors
 * and video size changes to the event interface after logging them. Track changes are only logged:
 * each one reads the track selector's current mapping and prints every track of every renderer,
 * marking the ones in the current selection.
 */
package library.exoimpl;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import tv.fenlebex.library.core.Logger;

/**
 * Player listener that logs the player's events and passes state changes, errors and video size
 * changes on to the player wrapper.
 */
public class EventLogger implements Player.Listener {

    private static final String TAG = "EventLogger";

    /**
     * Read only in onTracksChanged, for the mapped tracks of all renderers, including the ones
     * that were not selected.
     */
    private final MappingTrackSelector trackSelector;
    private final ExoPlayerEventInterface eventInterface;

    public EventLogger(final MappingTrackSelector trackSelector, final ExoPlayerEventInterface eventInterface) {
        this.trackSelector = trackSelector;
        this.eventInterface = eventInterface;
    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        Logger.debug(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
        // The wrapper hears the change after it is logged, with the same arguments.
        eventInterface.onStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        Logger.error(TAG, "playerFailed", error);
        eventInterface.onPlayerError(error);
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees,
                                   final float pixelWidthHeightRatio) {
        Logger.debug(TAG, "videoSizeChanged [" + width + ", " + height + "]");
        eventInterface.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    /**
     * Logs every track of every renderer with whether it is the one playing.
     */
    @Override
    public void onTracksChanged(final TrackGroupArray ignored, final TrackSelectionArray trackSelections) {
        final MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        // No mapping exists yet, so an empty list is logged and there is nothing to walk.
        if (trackInfo == null) {
            Logger.debug(TAG, "tracksChanged []");
            return;
        }
        for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
            final TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
            // Group indexes restart at 0 for each renderer, so a group is named by its renderer
            // and group index together.
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                final TrackGroup group = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    final Format format = group.getFormat(trackIndex);
                    // A track is marked only when its renderer has a selection, that selection is
                    // over this same group object, and it contains the track index. For example, a
                    // selection of track 2 in group 1 on renderer 0 marks only "renderer 0 group 1
                    // track 2 [X]".
                    final boolean playing = trackSelections.get(rendererIndex) != null
                            && trackSelections.get(rendererIndex).getTrackGroup() == group
                            && trackSelections.get(rendererIndex).indexOf(trackIndex) != -1;
                    Logger.debug(TAG, "renderer " + rendererIndex + " group " + groupIndex + " track " + trackIndex
                            + (playing ? " [X] " : " [ ] ") + Format.toLogString(format));
                }
            }
        }
    }
}
