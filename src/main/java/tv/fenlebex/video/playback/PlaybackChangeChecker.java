package tv.fenlebex.video.playback;

/**
 * Compares a new play request with the one that played before it.
 */
public class PlaybackChangeChecker {

    /**
     * A new request needs the player to change when nothing played before, when it names other
     * content, or when it asks for a start position.
     */
    public boolean isPlaybackChangeRequired(PlayConfig current, PlayConfig requested) {
        if (requested == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        return current.getContentType() != requested.getContentType()
                || !current.getContentId().equals(requested.getContentId())
                || requested.getJumpToTime() != null;
    }
}
