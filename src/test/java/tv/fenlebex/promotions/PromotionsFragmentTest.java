/*
 * Signs in, opens Promotions from the menu, checks that two promotion titles are listed, then
 * opens one and checks for a content title view, its description text and a Recommendations
 * section.
 */
package tv.fenlebex.promotions;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;

/** The region's promotions as banners; a promotion opens with its text and recommended movies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotionsFragmentTest {

    @Test
    public void listAndOpenPromotion() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            // The waits give the list and the opened promotion time to load before their texts are
            // read.
            app.steps("tap:OK;tap:OK;tap:Promotions;wait:2000");
            assertTrue(AppLauncher.texts().contains("Movie Club: first month half price"));
            assertTrue(AppLauncher.texts().contains("Documentary week"));

            app.steps("tap:Documentary week;wait:2000");
            assertTrue(AppLauncher.find("content_title") != null);
            assertTrue(AppLauncher.texts().contains("Ocean Deep and Silent Forest, free all week."));
            assertTrue(AppLauncher.texts().contains("Recommendations"));
        } finally {
            app.close();
        }
    }
}
