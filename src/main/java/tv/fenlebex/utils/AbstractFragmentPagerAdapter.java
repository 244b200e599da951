/*
 * Pager adapter that remembers the fragment it created for each position, so an index can later be
 * forwarded to the fragment at a given position. Subclasses supply pages through createFragment;
 * getItem records each one and destroyItem drops it, so the map holds only pages that have not
 * been destroyed.
 */
package tv.fenlebex.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import tv.fenlebex.mycontent.callbacks.IndexCallback;

public abstract class AbstractFragmentPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Keys are page positions; a later getItem for the same position replaces the stored fragment.
	 */
	private Map<Integer, Fragment> fragmentsByPosition = new HashMap<Integer, Fragment>();

	public AbstractFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public Fragment getItem(int position) {
		Fragment f = createFragment(position);
		fragmentsByPosition.put(position, f);
		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		fragmentsByPosition.remove(position);
	}

	public abstract Fragment createFragment(int position);
	
	/**
	 * Only the fragment mapped at from is told, and only if it implements IndexCallback; it
	 * receives to unchanged. An unmapped position does nothing.
	 */
	public void dispatchPageChange(int from, int to) {
		if(fragmentsByPosition.containsKey(from)) {
			Fragment f = fragmentsByPosition.get(from);
			if(f instanceof IndexCallback)
				((IndexCallback) f).onIndexChanged(to);
		}
	}
}
