/*
 * Builds an AlertDialog from a TrackSelector, with one single-choice list of one kind of track.
 * Picking an item selects that track by its id and closes the dialog. The neutral button flips the
 * kind and builds a fresh dialog for the same activity.
 */
package tv.fenlebex.video.tracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamOption;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Lets the user pick a subtitle or audio track of the playing stream. The dialog lists one kind
 * of track; its neutral button switches to the other kind.
 */
public class TrackSelectionDialog {

    private final TrackSelector trackSelector;
    /**
     * Not final because the neutral button flips it, and the next dialog built from this object
     * opens on the other kind.
     */
    private boolean subtitles;

    private TrackSelectionDialog(TrackSelector trackSelector, boolean subtitles) {
        this.trackSelector = trackSelector;
        this.subtitles = subtitles;
    }

    /**
     * @param subtitles true to open on the subtitle tracks, false on the audio tracks
     */
    public static TrackSelectionDialog newInstance(TrackSelector trackSelector, boolean subtitles) {
        return new TrackSelectionDialog(trackSelector, subtitles);
    }

    public void showInActivity(final Activity activity) {
        AvailableTracks available = subtitles ? trackSelector.getSubtitleTracks() : trackSelector.getAudioTracks();
        // When nothing is available the dialog opens with an empty list instead of failing.
        final List<StreamOption> tracks = available != null && available.getTracks() != null
                ? available.getTracks() : new ArrayList<StreamOption>();
        String[] names = new String[tracks.size()];
        for (int i = 0; i < names.length; i++) {
            // Items are labelled by language, so two tracks in the same language show identical
            // labels.
            names[i] = tracks.get(i).getLanguage();
        }
        // With no available tracks nothing is checked. Otherwise the selected index marks one
        // item, assuming it matches the order of the tracks list.
        int checked = available != null ? available.getSelectedIndex() : -1;

        new AlertDialog.Builder(activity)
                .setTitle(title(subtitles))
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in the list. The selector takes the track's own
                        // id, for example the item at position 1 might carry id 3.
                        int trackId = tracks.get(which).getId();
                        if (subtitles) {
                            trackSelector.selectSubtitle(trackId);
                        } else {
                            trackSelector.selectAudio(trackId);
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(title(!subtitles), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button closes the current dialog, and showInActivity then
                        // opens a new one for the other kind with its own title and button label.
                        subtitles = !subtitles;
                        showInActivity(activity);
                    }
                })
                .show();
    }

    /**
     * Gives the title of a kind's dialog, which is also the label of the button that switches to
     * that kind.
     */
    private static String title(boolean subtitles) {
        return LocalizationManager.getInstance().get(subtitles
                ? MessageKey.BEETV_CONTENT_OPTIONS_AVAILABLE_SUBTITLES
                : MessageKey.BEETV_CONTENT_OPTIONS_AVAILABLE_AUDIOS, String.class);
    }
}
