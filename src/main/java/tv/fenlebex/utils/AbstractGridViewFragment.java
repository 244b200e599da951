/*
 * Grid fragment that converts between item indices and rows: it tells its parent which row a
 * selected item is in, and when given a row it scrolls the grid there. Subclasses must set
 * gridView and a nonzero columnCount.
 */
package tv.fenlebex.utils;

import android.widget.GridView;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.mycontent.callbacks.IndexCallback;
import tv.fenlebex.mycontent.callbacks.IndexListener;

public abstract class AbstractGridViewFragment extends ManagerEventFragment implements IndexCallback {
	protected GridView gridView;
	protected int columnCount;
	
	protected void notifyRowSelected(int itemIndex) {
		if(getParentFragment() instanceof IndexListener)
			( (IndexListener) getParentFragment()).onIndexSelected(itemIndex / columnCount);
		else
			Logger.error("AbstractGridViewFragment", "ParentFragment must implement OnChildFragmentGridViewSelectedRowListener");
	}

	@Override
	public void onIndexChanged(int index) {
		scrollToRow(index);
	}

	private void scrollToRow(int row) {
		if(gridView != null && gridView.getAdapter() != null && row >= 0) {
			// Targets the last cell of the row: row 2 with 3 columns gives index 8, which clamps
			// to 6 when the adapter holds only 7 items.
			int index = (row + 1) * columnCount - 1;
			int count = gridView.getAdapter().getCount();
			if(index >= count)
				index = count - 1;
			gridView.setSelection(index);
		}
	}
}
