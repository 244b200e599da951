package tv.fenlebex.video.tracks;

import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;

/**
 * The subtitle and audio tracks of the playing stream, and their selection. Tracks are selected
 * by their id.
 */
public interface TrackSelector {

    AvailableTracks getSubtitleTracks();

    AvailableTracks getAudioTracks();

    void selectSubtitle(int trackId);

    void selectAudio(int trackId);
}
