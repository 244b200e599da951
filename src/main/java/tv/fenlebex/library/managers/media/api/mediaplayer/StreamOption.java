package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * One selectable audio or subtitle stream: its language label and the id the player selects it by
 */
public class StreamOption {

    private final String language;
    private final int id;

    /**
     * The id is what the player's changeAudioStream/changeSubtitleStream expect, not a position in
     * the list.
     */
    public StreamOption(String language, int id) {
        this.language = language;
        this.id = id;
    }

    public String getLanguage() {
        return language;
    }

    public int getId() {
        return id;
    }
}
