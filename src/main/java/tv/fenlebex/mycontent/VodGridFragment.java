/*
 * Shows one content category as a grid: movies, a recent list that mixes movies and recordings,
 * reminders, or recordings. onCreateView reads the category, series and channel arguments and
 * picks a column count from them. It then asks MyContentDataProvider for the data, and each typed
 * callback installs the adapter that matches. Taps, long presses and ENTER all go through
 * scrollToRow, which opens the item in the way its category needs. selectedIndex is shared with
 * two navigator callbacks that step through the adapter. The fragment registers for
 * RECORDING_DELETED in onCreateView, unregisters in onDestroyView, and reloads on that event, on
 * onProgress and on onAccessGranted.
 */
package tv.fenlebex.mycontent;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import common.Category;
import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.mycontent.MyContentDataProvider.CategoryCallback;
import tv.fenlebex.mycontent.MyContentDataProvider.MixedItem;
import tv.fenlebex.mycontent.adapters.EpgAdapter;
import tv.fenlebex.mycontent.adapters.MixedContentAdapter;
import tv.fenlebex.mycontent.adapters.RecordingAdapter;
import tv.fenlebex.mycontent.callbacks.ProgressListener;
import tv.fenlebex.mycontent.callbacks.StartStopListener;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.clicks.AdapterViewClickHandler;
import tv.fenlebex.utils.clicks.ItemClickListener;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.contentoptions.ProductOptionsDialogFragment;
import tv.fenlebex.video.contentoptions.RecordingNavigationFragment;
import tv.fenlebex.vod.adapters.VodGridAdapter;
import tv.mult.fasternet.mobile.R;

public class VodGridFragment extends AbstractGridViewFragment implements EventListener,ProgressListener {
	private long categoryId;
	private TextView noContentView;
	private String seriesId;
	private String channelId;
	private StartStopListener listener;
	/**
	 * The same array is passed to both register and unregister, so the two calls always cover the
	 * same event types.
	 */
	private EventType[] events={EventType.RECORDING_DELETED};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_vod_grid, container, false);
		
		gridView = (GridView) root.findViewById(R.id.vod_gridView);
		noContentView = (TextView) root.findViewById(R.id.vod_gridView_no_content);
		// A missing category id falls back to 0, and missing series or channel ids stay null; all
		// three are passed on unchanged to the provider and the player.
		categoryId = getArguments().getLong("ARGS_CATEGORY_ID", 0);
		seriesId = getArguments().getString("ARGS_SERIES_ID");
		channelId = getArguments().getString("ARGS_CHANNEL_ID");
		// The column count is set before loadContent because every adapter is built with
		// columnCount and the grid's current width.
		columnCount = columnCountFor(categoryId);
		gridView.setNumColumns(columnCount);
		loadContent(categoryId, seriesId, channelId);

		AdapterViewClickHandler.attach(gridView, new ItemClickListener() {
			@Override
			public void onSingleTap(View v, int position) {
				// A single tap opens the item; double taps do nothing.
				scrollToRow(position);
			}
			
			@Override
			public void onDoubleTap(View v, int position) {
				
			}
		});
		
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press opens the item like a tap; returning true consumes the event.
				scrollToRow(position);
				return true;
				}
		});

		gridView.setOnKeyListener(keyListener);
		gridView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				notifyRowSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		noContentView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The no-content label shows the focus colour only while focused and the disabled
				// colour otherwise.
				if(hasFocus){
					ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColor("color-focus"));
				}else{
					ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColor("color-text-disabled"));
				}
				
			}
		});
		EventBus.getInstance().register(this,true,events);
		return root;
	}


	private OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down events are handled, and the key code is remapped by RemoteKeyHandler
			// before the switch.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				final int key = RemoteKeyHandler.handleKey(keyCode);
				switch (key) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN: {
					// The target is one row away. For example, with 4 columns and item 5 selected,
					// DOWN gives 9 and UP gives 1; from item 2, UP gives -2, which is out of
					// range, so no scroll happens.
					final int nextPostion = gridView
							.getSelectedItemPosition()
							+ (key == KeyEvent.KEYCODE_DPAD_UP ? -columnCount
									: columnCount);
					if (nextPostion >= 0 && nextPostion < gridView.getCount()) {

						// The offset from the top is the grid height divided by the column count,
						// so an 800 px grid with 4 columns scrolls the target to 200 px from the
						// top.
						final int top = gridView.getHeight() / columnCount;
						gridView.smoothScrollToPositionFromTop(nextPostion,
								top, 0);
						// Both branches return false, so the grid still handles the arrow key
						// itself and moves its own selection.
						return false;
					} else {
						return false;
					}
				}
				// Key code 2031 is handled the same way as ENTER.
				case 2031:
				case KeyEvent.KEYCODE_ENTER: {
					scrollToRow(gridView.getSelectedItemPosition());
					return true;
				}
				default:
					return false;
				}
			}
			return false;
		}

	};
	
	/**
	 * Any category other than movies, recent or reminders (recorded, scheduled, series or unknown)
	 * reaches the last branch, which expects the adapter to hold RecordingItem objects. Movies set
	 * selectedIndex so the product navigator starts from the tapped item; reminders do not set it.
	 */
	private void scrollToRow(int position){
		if(categoryId == Category.SYSTEM_CATEGORY_MOVIES.getId()){
			selectedIndex = position;
			openMovie((Product)gridView.getAdapter().getItem(position));
		}else if(categoryId== Category.SYSTEM_CATEGORY_RECENT.getId()){
			openRecentItem(position);
		}else if(categoryId== Category.SYSTEM_CATEGORY_REMINDERS.getId()){
			openEpgItem(position);
		}else{
			// This fragment is passed as the ProgressListener so the player can report back
			// through onProgress and onFinished.
			openRecording((RecordingItem) gridView.getAdapter().getItem(position), categoryId, seriesId, channelId,VodGridFragment.this);
		}
		
	}
	
	private void loadContent(long categoryId, String seriesId, String channelId) {
		
		// Each callback replaces the grid's adapter, and which callback runs decides the adapter
		// type; a failed load is shown the same way as an empty one.
		MyContentDataProvider.loadCategory(categoryId, seriesId, channelId, new CategoryCallback() {

			@Override
			public void onRemindersLoaded(List<Reminder> data) {
				// Visibility is switched before the adapter is set, so an empty list shows the
				// label instead of an empty grid.
				updateEmptyState(data.size());
				EpgAdapter adapter = new EpgAdapter(getActivity(),
						data,gridView.getWidth(), columnCount);
				gridView.setAdapter(adapter);
				
			}
			
			@Override
			public void onRecordingsLoaded(List<RecordingItem> data) {
				updateEmptyState(data.size());
				RecordingAdapter adapter = new RecordingAdapter(getActivity(),
						data,gridView.getWidth(), columnCount);
				gridView.setAdapter(adapter);
				
			}
			
			@Override
			public void onProductsLoaded(List<Product> data) {
				updateEmptyState(data.size());
				
				VodGridAdapter adapter = new VodGridAdapter(getActivity(),
						data,gridView.getWidth(), columnCount,-1);
				gridView.setAdapter(adapter);
				
			}
			
			@Override
			public void onMixedLoaded(List<MixedItem> data) {
				updateEmptyState(data.size());
				
				MixedContentAdapter adapter = new MixedContentAdapter(getActivity(),
						data,gridView.getWidth(), columnCount);
				gridView.setAdapter(adapter);
				
			}
			
			@Override
			public void onError(Throwable cause) {
				showEmptyView();
			}
		});
		

	}

	private void updateEmptyState(int size){
		if(size > 0){
			showGridView();
		}else{
			showEmptyView();
		}
	}
	
	/**
	 * The label takes focus because the grid becomes GONE, which leaves the remote with somewhere
	 * to land; its focus listener then recolours it.
	 */
	private void showEmptyView(){

		noContentView.setVisibility(View.VISIBLE);
		ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColor("color-text-disabled")
				.setText(MessageKey.BEETV_NO_CONTENT));
		noContentView.requestFocus();
		gridView.setVisibility(View.GONE);
		
		
	}
	
	private void showGridView(){
		noContentView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Movies use 6 columns on restricted devices, 5 on phones and 4 otherwise; every other
	 * category uses 4, 3 or 2 in the same order of checks.
	 */
	private int columnCountFor(long categoryId) {
		
		if(categoryId == Category.SYSTEM_CATEGORY_MOVIES.getId()){
			if(DeviceHelper.isRestricted()){
				return 6;
			}else{
				return DeviceHelper.isPhoneDevice() ? 5 : 4;
			}
			
		} else if(categoryId == Category.SYSTEM_CATEGORY_RECENT.getId()){
			return DeviceHelper.isRestricted() ? 4 : DeviceHelper.isPhoneDevice()?3:2;
	    } else if(categoryId == Category.SYSTEM_CATEGORY_RECORDED.getId()){
	    	return DeviceHelper.isRestricted() ? 4 : DeviceHelper.isPhoneDevice()?3:2;
	    } else if(categoryId == Category.SYSTEM_CATEGORY_REMINDERS.getId()){
	    	return DeviceHelper.isRestricted() ? 4 : DeviceHelper.isPhoneDevice()?3:2;
	    } else if(categoryId == Category.SYSTEM_CATEGORY_SCHEDULED.getId()){
	    	return DeviceHelper.isRestricted() ? 4 : DeviceHelper.isPhoneDevice()?3:2;
	    } else if(categoryId == Category.SYSTEM_CATEGORY_SERIES.getId()){
	    	return DeviceHelper.isRestricted() ? 4 : DeviceHelper.isPhoneDevice()?3:2;
	    } else{
	    	return DeviceHelper.isRestricted() ? 4 : DeviceHelper.isPhoneDevice()?3:2;
	    }
	}

	private void openRecording(RecordingItem item, long categoryId, String seriesId, String channelId, ProgressListener listener){
		PlayerLauncher.openMyContent(item.getRecordingId(), categoryId, seriesId, channelId, getActivity(), listener);
	}

	private void openMovie(Product item){
		PlayerLauncher.openWithNavigator(item, epgCallback, getActivity());
	}
	
	@Override
	public void onProgress(long categoryId, String seriesId, String channelId) {
		loadContent(categoryId, seriesId, channelId);
		// The listener is optional; setListener may never be called, so both callbacks check for
		// null.
		if(listener != null){
			listener.onStart2();
		}
	}

	@Override
	public void onFinished() {
		if(listener != null){
			listener.onStop2();
		}
		
	}
	public void setListener(StartStopListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAccessGranted() {
		loadContent(categoryId, seriesId, channelId);
	}

	private void openRecentItem(int position) {
		// Recording the position lets either navigator step on from this item.
		selectedIndex = position;
	
		MixedItem item = (MixedItem) gridView.getAdapter().getItem(position);
		// The recent adapter holds MixedItem entries, so the item type decides whether the movie
		// navigator or the recording navigator opens.
		if(item.isProduct()){
			openMovieDetails(item.getProduct());	
		}else{
			openRecordingDetails(item.getRecording());
		}
	}
	

	private void openEpgItem(int position) {
		// The reminder only holds a program id, so the full Program is loaded through
		// ContentCategory inside an AsyncLibraryTask, and the live channel opens in the success
		// callback.
		final Reminder reminder = (Reminder) gridView.getAdapter().getItem(position);
		new AsyncLibraryTask<Program>(new AsyncWork<Program>() {

			@Override
			public Program run() throws Exception {
				return loadProgram();
			}
			
			 public Program loadProgram() throws Exception{
					return ContentCategory.getInstance().getProgram(reminder.getProgramId());
			}
		}, new ResponseCallback<Program>() {

			@Override
			public void onSuccess(Program result) {
				openProgram(result);
			}
			
			 public void openProgram(Program program){
				 // A null program opens nothing.
				 if(program != null){
						PlayerLauncher.openLiveChannel(program,getActivity());
					 }
			 }
		}).execute();
		
		
	}
	
	private void openRecordingDetails(RecordingItem item){
		// The navigator gets the item to show and recordingCallback, which it uses to step to the
		// neighbouring grid entries.
		RecordingNavigationFragment recordingNavigator = new RecordingNavigationFragment();
		recordingNavigator.createRecordListener(item);
		recordingNavigator.setRecordingProvider(recordingCallback);
		recordingNavigator.showInActivity(getActivity());
	
	}
	
	private void openMovieDetails(Product product){
		PlayerLauncher.openWithNavigator(product, epgCallback, getActivity());
	}
	
	
	/**
	 * Used only from the recent grid, so every entry is cast to MixedItem. If the step lands on a
	 * movie, control passes to the movie navigator and null is returned.
	 */
	private RecordingNavigationFragment.RecordingProvider recordingCallback = new RecordingNavigationFragment.RecordingProvider() {
		
		@Override
		public RecordingItem getAdjacentRecording(boolean rightDirection) {
			moveSelection(rightDirection);
			MixedItem item = (MixedItem)gridView.getAdapter().getItem(selectedIndex);
			if(!item.isProduct()){
				return item.getRecording();
				
			}
			openMovieDetails(item.getProduct());
		
			return null;
		}


	};
	
	/**
	 * Serves both the movies grid (Product entries) and the recent grid (MixedItem entries).
	 * Landing on a recording opens the recording navigator and returns null, and any other entry
	 * type also returns null.
	 */
	private ProductOptionsDialogFragment.ProductNavigator epgCallback = new ProductOptionsDialogFragment.ProductNavigator() {
		@Override
		public Product adjacentProduct(boolean rightDirection) {
			
			moveSelection(rightDirection);
			
			Object object = gridView.getAdapter().getItem(selectedIndex);
	
			if(object instanceof MixedItem){
				MixedItem mixedItem = (MixedItem) object;
				if(mixedItem.isProduct()){
					return mixedItem.getProduct();
				}else{
					openRecordingDetails(mixedItem.getRecording());	
					return null;
				}
			}else if(object instanceof Product){
				return (Product)object;
			}
			
			return null;
		}
	};

	
	/**
	 * Index into the current adapter that the detail navigators step through. Opening a movie or a
	 * recent item sets it. moveSelection keeps it inside the adapter's range.
	 */
	private int selectedIndex=0;
	
	// Moves the selection one step, wrapping around at both ends of the adapter.
	private void moveSelection(boolean rightDirection){
		if(rightDirection){
			selectedIndex++;
		}else{
			selectedIndex--;
		}
		
		// With 5 items, stepping right from index 4 gives 5, which wraps to 0; stepping left from
		// index 0 gives -1, which wraps to 4.
		if(selectedIndex < 0 ){
			selectedIndex = gridView.getAdapter().getCount()-1;
		}else if(selectedIndex > gridView.getAdapter().getCount()-1){
			selectedIndex = 0;
		}		
		
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering here matches the registration in onCreateView, so a destroyed view no
		// longer receives reload events.
		EventBus.getInstance().unregister(this,events);
	}
	
	@Override
	public void onEvent(EventType type, Event e) {
		// When a recording is deleted, the grid reloads with the stored ids, so the removed entry
		// disappears.
		if(type == EventType.RECORDING_DELETED){
			loadContent(categoryId, seriesId, channelId);
		}
	}
}
