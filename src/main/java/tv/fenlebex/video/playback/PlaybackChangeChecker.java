package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;

/**
 * Compares a new play request with the one that played before it.
 */
public class PlaybackChangeChecker {

    /**
     * A new request needs the player to change when nothing played before, when it names other
     * content, or when it asks for a start position. A change away from a program watched
     * time-shifted (played as such, or paused from its channel's live stream) remembers the program
     * and position on its channel, which offers to resume it there.
     */
    public boolean isPlaybackChangeRequired(PlayConfig current, PlayConfig requested) throws Exception {
        if (requested == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        boolean required = current.getContentType() != requested.getContentType()
                || !current.getContentId().equals(requested.getContentId())
                || requested.getJumpToTime() != null;
        String playing = MediaPlayerManager.getInstance().getCurrentContentId();
        if (required && playing != null && (current instanceof TimeshiftedProgramPlayConfig
                || current instanceof ChannelPlayConfig && !playing.equals(current.getContentId()))) {
            MediaPlayerManager.getInstance().playProgram(playing);
        }
        return required;
    }
}
