/*
 * Marks indicators that receive a ViewPager's page change callbacks.
 */
package tv.fenlebex.widgets.ViewPagerIndicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
}
