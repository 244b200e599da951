/*
 * Fragment hosting a ViewPager whose adapter must be an AbstractFragmentPagerAdapter; it keeps the
 * row index a child last reported and passes it to the newly shown page on each page change.
 */
package tv.fenlebex.utils;

import android.support.v4.view.ViewPager;

import tv.fenlebex.mycontent.callbacks.IndexListener;

public class ViewPagerFragment extends AbstractFragment implements IndexListener {
	protected ViewPager viewPager;
	private int selectedPage = 0;
	protected int currentPage = 0;

	protected void setCurrentPage(int page) {
		currentPage = page;
	}
	
	/**
	 * The fragment at position is told selectedPage, the index last reported through
	 * onIndexSelected, so a grid page can scroll to match; currentPage is updated only afterwards.
	 */
	protected void notifyPageChanged(int position) {
		( (AbstractFragmentPagerAdapter)viewPager.getAdapter()).dispatchPageChange(position, selectedPage);
		currentPage = position;
	}
	
	@Override
	public void onIndexSelected(int index) {
		selectedPage = index;
	}
}
