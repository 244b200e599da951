package tv.fenlebex.library.managers.media.api.mediaplayer;

import java.util.List;

/**
 * Holds the list of available streams
 * and the index of the selected one
 */
public class AvailableTracks {

    private int selectedIndex;
    private List<StreamOption> streams;

    /**
     * The list is kept as given and is not copied. selectedIndex is not checked against its size.
     */
    public AvailableTracks(int selected, List<StreamOption> streamOptions) {

        selectedIndex = selected;
        streams = streamOptions;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public List<StreamOption> getTracks() {
        return streams;
    }
}
