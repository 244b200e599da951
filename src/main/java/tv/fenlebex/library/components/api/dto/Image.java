package tv.fenlebex.library.components.api.dto;

/**
 * An image of a list entry: its resource link and a second text that each list fills in (the
 * avatar name, or the avatar URL).
 */
public class Image {

    private final String resourceLink;

    private final String description;

    public Image(String resourceLink, String description) {
        this.resourceLink = resourceLink;
        this.description = description;
    }
}
