package library.exoimpl;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamOption;

/**
 * Lists the tracks of one renderer as stream options and selects one of them through the track
 * selector's parameters. A track's id is its position among all tracks of all groups of the
 * renderer, so ids stay stable however many of them the device can play.
 */
public class TrackHelper {

    private static final String TAG = "TrackHelper";

    private static final int TYPE_VIDEO = C.TRACK_TYPE_VIDEO;
    private static final int TYPE_TEXT = C.TRACK_TYPE_TEXT;

    private final DefaultTrackSelector trackSelector;

    public TrackHelper(final DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    /**
     * The playable tracks of the renderer, labelled by language (video: by height). The selected
     * index is the position of the track chosen with selectTrack, or 0 when none was chosen.
     */
    public AvailableTracks getAdditionalTrackInfo(final MappingTrackSelector.MappedTrackInfo trackInfo,
                                                  final int rendererIndex, final int type) {
        final TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        final DefaultTrackSelector.SelectionOverride override =
                trackSelector.getParameters().getSelectionOverride(rendererIndex, trackGroups);
        final List<StreamOption> streams = new ArrayList<>();
        int selected = 0;
        int id = 0;

        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            for (int trackIndex = 0; trackIndex < trackGroups.get(groupIndex).length; trackIndex++, id++) {
                if (trackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) != C.FORMAT_HANDLED) {
                    continue;
                }
                if (override != null && override.groupIndex == groupIndex && override.containsTrack(trackIndex)) {
                    selected = streams.size();
                }
                final Format format = trackGroups.get(groupIndex).getFormat(trackIndex);
                streams.add(new StreamOption(getLabel(format, type), id));
            }
        }
        return new AvailableTracks(selected, streams);
    }

    /**
     * Selects the track with the given id. A negative id turns a text renderer off.
     */
    public void selectTrack(final MappingTrackSelector.MappedTrackInfo trackInfo, final int rendererIndex,
                            final int index, final int type) {
        if (index < 0) {
            if (type == TYPE_TEXT) {
                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setRendererDisabled(rendererIndex, true));
            }
            return;
        }

        final TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        int first = 0;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            final int length = trackGroups.get(groupIndex).length;
            if (index < first + length) {
                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setRendererDisabled(rendererIndex, false)
                        .setSelectionOverride(rendererIndex, trackGroups,
                                new DefaultTrackSelector.SelectionOverride(groupIndex, index - first)));
                return;
            }
            first += length;
        }
        Logger.warn(TAG, "No track " + index + " on renderer " + rendererIndex);
    }

    private static String getLabel(final Format format, final int type) {
        if (type == TYPE_VIDEO) {
            return format.height == Format.NO_VALUE ? C.LANGUAGE_UNDETERMINED : format.height + "p";
        }
        return format.language != null ? format.language : C.LANGUAGE_UNDETERMINED;
    }
}
