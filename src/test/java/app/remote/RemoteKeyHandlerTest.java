package app.remote;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** A remote key goes through the model's key map and the main screen's filter. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyHandlerTest {

    @Test
    public void modelKeyMapMapsKeysAndHandsShortcutsToTheFilter() {
        ShadowBuild.setModel("MAG410");
        final List<Integer> filtered = new ArrayList<>();
        RemoteKeyHandler.setFilter(new RemoteKeyHandler.KeyFilter() {
            @Override
            public boolean accept(int keyCode) {
                filtered.add(keyCode);
                return true;
            }
        });

        // MAG410 uses the extended map: previous and rewind swap, menu becomes 2030
        assertEquals(KeyEvent.KEYCODE_MEDIA_REWIND, RemoteKeyHandler.handleKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(2030, RemoteKeyHandler.handleKey(KeyEvent.KEYCODE_MENU));
        // unmapped codes pass through
        assertEquals(KeyEvent.KEYCODE_5, RemoteKeyHandler.handleKey(KeyEvent.KEYCODE_5));
        // "0"-labelled key 48 is live TV (2040): consumed and handed to the filter
        assertEquals(0, RemoteKeyHandler.handleKey(48));
        assertEquals(1, filtered.size());
        assertEquals(2040, (int) filtered.get(0));
        assertEquals(82, RemoteKeyHandler.reverseMap(2030));
    }
}
