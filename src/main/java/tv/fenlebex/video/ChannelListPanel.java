/*
 * Drives a two-level live-TV browser panel: a ViewFlipper holding a categories list and a channels
 * list, plus a program guide list that opens beside them. Each drill-down fetches content
 * asynchronously through the channel manager, fills whichever list is currently hidden and flips
 * to it. Going back refills the hidden list with the parent level and flips the other way.
 * selectedCategory tracks the level being shown, and null marks the top, which goBack uses to
 * choose between closing the guide, climbing a level or hiding the panel. Remote keys, taps and
 * parental-lock events feed into these same load methods, and choices are reported out through
 * ChannelListListener.
 */
package tv.fenlebex.video;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.ChannelManager;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelResult;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.api.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.libs.MaskableFrameLayout;
import tv.fenlebex.utils.FadeUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.keys.KeyTranslator;
import tv.fenlebex.video.adapters.BaseLoadingAdapter;
import tv.fenlebex.video.adapters.CategoryListAdapter;
import tv.fenlebex.video.adapters.ChannelListAdapter;
import tv.fenlebex.video.adapters.EpgListAdapter;
import tv.fenlebex.video.listeners.ProgressListener;
import tv.fenlebex.video.layouts.ChannelInfoListLayout;
import tv.fenlebex.video.layouts.InfiniteStickyHeaderListView;
import tv.fenlebex.video.playback.ChannelInfoAnimator;
import tv.fenlebex.video.wave.FrameMask;
import tv.mult.fasternet.mobile.R;

import app.remote.RemoteKeyHandler;

/**
 * Registered on the event bus only between show and hide, so parental lock changes reload the list
 * only while it is visible.
 */
public class ChannelListPanel implements EventListener {

	private static final String TAG = "LiveTvCategoriesAndChannelsList";

	/**
	 * Picks which channel-manager layout loadChannelCategories fetches: CURRENT the channel
	 * layout, FAVORITE the mosaic layout, and RADIO falls through to the standard layout.
	 */
	public static enum ChannelSource {
		CURRENT, RADIO, FAVORITE
	}

	/**
	 * Callbacks to the host; onChannelSelected and onProgramSelected receive the id of
	 * selectedCategory at the time of the click, and the shown/hidden pair fires only when
	 * visibility actually changes.
	 */
	public static interface ChannelListListener {
		public void onChannelSelected( final String channelKey, final Long categoryId );
		public void onProgramSelected( final Program program, long categoryId );
		public void onListShown();
		public void onListHidden();
	}

	private final ChannelListListener listener;
	private final ChannelInfoAnimator epgController;

	/**
	 * Source of the last successful top-level load, reused by onEvent after parental lock changes;
	 * it is only updated when a load returns a non-null result.
	 */
	private ChannelSource source = ChannelSource.CURRENT;

	private ChannelInfoListLayout channelListLayout;
	private View upImage;
	private ViewFlipper viewFlipper;
	private ImageView leftArrow;
	private InfiniteStickyHeaderListView epgList;
	private TextView categoryTitle;
	private ListView channelsList;
	private ListView categoriesList;
	/**
	 * Category whose contents are shown; null means the top level, which makes goBack hide the
	 * panel instead of climbing.
	 */
	private ChannelCategory selectedCategory;
	/**
	 * Right-in/left-out pairs move forward into a category, and left-in/right-out pairs move back
	 * to a parent level.
	 */
	private Animation slideInLeftAnimation;
	private Animation slideOutRightAnimation;
	private Animation slideInRightAnimation;
	private Animation slideOutLeftAnimation;
	private final MainActivity activity;

	public ChannelListPanel( final ChannelListListener listener, final MainActivity activity, final View view ) {

		this.listener = listener;
		this.activity = activity;

		leftArrow = (ImageView) view.findViewById(R.id.channel_list_left_arrow);
		channelListLayout = (ChannelInfoListLayout) view.findViewById(R.id.channel_listview_layout);

		final MaskableFrameLayout channelListFrame = (MaskableFrameLayout) view.findViewById(R.id.channel_listview_maskable_frame);
		channelListFrame.setMask(new FrameMask(activity, channelListFrame));

		ViewUtils.prepare(channelListFrame);

		upImage = view.findViewById(R.id.up_image);
		final View backImage = view.findViewById(R.id.back_image);

		epgList = (InfiniteStickyHeaderListView) channelListLayout.findViewById(R.id.channel_list_epg_list);
		// The animator owns showing and hiding the program guide list; loadEpg and hideEpg go
		// through it.
		epgController = new ChannelInfoAnimator(channelListLayout, epgList, backImage);

		viewFlipper = (ViewFlipper) channelListLayout.findViewById(R.id.channel_list_viewflipper);
		categoriesList = (ListView) channelListLayout.findViewById(R.id.channel_categories);
		channelsList = (ListView) channelListLayout.findViewById(R.id.category_channels);
		categoryTitle = (TextView) channelListLayout.findViewById(R.id.channel_list_category_title);

		slideInLeftAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left);
		slideOutRightAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_right);
		slideInRightAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right);
		slideOutLeftAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_left);

		// Starts with the backward pair; every flip sets its own pair first, so this only covers
		// the flipper's initial state.
		viewFlipper.setInAnimation(slideInLeftAnimation);
		viewFlipper.setOutAnimation(slideOutRightAnimation);

		// The arrow and the title bar both act like a back press: close the guide, climb a level,
		// or hide.
		leftArrow.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( final View v ) { goBack(); }
		});

		final LinearLayout categoryTitleBackground = (LinearLayout) channelListLayout.findViewById(R.id.channel_list_category_title_background);
		categoryTitleBackground.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( final View v ) { goBack(); }
		});

		// Each list is paired with the other as the target to fill when drilling down, since the
		// two lists swap roles as the flipper alternates between them.
		setupKeyHandling(categoriesList, channelsList);
		setupKeyHandling(channelsList, categoriesList);
		setupClickHandling(categoriesList, channelsList);
		setupClickHandling(channelsList, categoriesList);

		// Loading row for the guide list; loadEpg calls onAdapterLoaded once a program adapter is
		// set.
		epgList.setLoadingView( LayoutInflater.from(activity).inflate(R.layout.loading_listview_item, null));
		epgList.setDrawingListUnderStickyHeader(false);
		// Single choice lets loadEpg mark the current program as the one checked row.
		epgList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Selector in the player theme color
		final ColorDrawable red = new ColorDrawable();
        red.setColor(ThemeHelper.resolveColor("color-player"));
        final StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching state set, so the three highlighted states are
        // added before the empty set, which matches every other state and draws nothing.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed}, red);
        stateListDrawable.addState(new int[] { android.R.attr.state_focused}, red);
        stateListDrawable.addState(new int[] { android.R.attr.state_selected}, red);
        stateListDrawable.addState(new int[] {}, null);
        epgList.setSelector(stateListDrawable);

        epgList.setOnKeyListener( new OnKeyListener() {
			@Override
			public boolean onKey( final View v, final int keyCode, final KeyEvent event ) {
		          // Input is left unconsumed while the activity blocks key input.
		          final MainActivity activity = (MainActivity) viewFlipper.getContext();
		          if( activity.isKeyInputBlocked() ) {
		                return false;
		          }
				// Only key-down is handled; the raw code passes through RemoteKeyHandler and then
				// KeyTranslator before it is compared.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
				int key = RemoteKeyHandler.handleKey(keyCode);
				key = KeyTranslator.translate(key);
				// Left or back returns focus to whichever list the flipper is showing before
				// hiding the guide, so focus does not stay on the closing list.
				if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_BACK) {
					viewFlipper.getCurrentView().requestFocus();
					viewFlipper.getCurrentView().requestFocusFromTouch();
					hideEpg();
					return true;
				} else if (epgList.getAdapter() != null && epgList.getSelectedItemPosition() >= 0 &&
							(key == 2031 || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) ) {
					// Either action key is applied to the highlighted program only when the guide
					// has an adapter and a row is selected; the category id comes from
					// selectedCategory.
					ContentActions.handleAction(key, (Program) epgList.getAdapter().getItem(epgList.getSelectedItemPosition()),
							selectedCategory.getId(), ChannelListPanel.this.activity);
					return true;
				}
				}
				return false;
			}
		});
		epgList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( final AdapterView< ? > parent, final View view, final int position, final long id ) {
				// A tap on a program reports it with the current category id and is dropped while
				// no category is selected.
				if( selectedCategory != null ) {
					listener.onProgramSelected((Program) epgList.getAdapter().getItem(position), selectedCategory.getId());
				}
			}
		});
		epgList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick( final AdapterView< ? > parent, final View view, final int position, final long id ) {
				// A long press skips the listener and opens the program's live channel through
				// PlayerLauncher directly.
				PlayerLauncher.openLiveChannel((Program) epgList.getAdapter().getItem(position), activity);
				return true;
			}
		});

		applyTheme();
	}

	/**
	 * Player color behind the lists and guide, menu-header color on the back arrow and title bar,
	 * and text color with the large font size on the title.
	 */
	private void applyTheme() {
		ThemeHelper.applyThemeToChild(channelListLayout, R.id.channel_list_background,
				ThemeConfig.create().setBackgroundColor("color-player"));
		ThemeHelper.applyThemeToChild(channelListLayout, R.id.channel_list_epg_list,
				ThemeConfig.create().setBackgroundColor("color-player"));
		ThemeHelper.applyTheme(leftArrow,
				ThemeConfig.create().setBackgroundColor("color-menu-header").setImageRes(R.drawable.cil_arrow_left));
		ThemeHelper.applyThemeToChild(channelListLayout, R.id.channel_list_category_title_background,
				ThemeConfig.create().setBackgroundColor("color-menu-header"));
		ThemeHelper.applyTheme(categoryTitle,
				ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));
	}
	/**
	 * Visibility of the whole layout is the panel's open state; show and hide both return early on
	 * it, so repeated calls do nothing.
	 */
	public boolean isVisible() {
		return channelListLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the panel at the top of the chosen source: clears selectedCategory, focuses the
	 * visible list and starts the asynchronous category load, then tells the listener.
	 */
	public void show( final ChannelSource source ) {
		if( isVisible() ) {
			return;
		}
		channelListLayout.setVisibility(View.VISIBLE);
		// Registration here is paired with the unregister in hide for the same two event types.
		EventBus.getInstance().register(this, true, EventType.PARENTAL_UNLOCKED, EventType.PARENTAL_LOCKED);

		// Reset
		upImage.setVisibility(View.GONE);
		selectedCategory = null;
		// Focus is requested now and again 1000 ms later through a Handler; getCurrentList is
		// resolved when the runnable runs, so it targets whatever list the flipper shows at that
		// moment.
		getCurrentList().requestFocus();

		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {
				getCurrentList().requestFocus();
			}
		}, 1000);

		loadChannelCategories(source);

		if( listener != null ) {
			listener.onListShown();
		}
	}

	/**
	 * Fetches the source's top-level category on a background task and fills the currently visible
	 * list without flipping, choosing channels or sub-categories by hasChannels.
	 */
	private void loadChannelCategories( final ChannelSource source ) {

		new AsyncLibraryTask( new AsyncWork() {
			@Override
			public Object run() throws Exception {
				return loadCategory();
			}
			public ChannelResult loadCategory() throws Exception {
				if (source == ChannelSource.CURRENT) {
					return ContentManager.getChannelManager().getChannelLayout();
				} else  if (source == ChannelSource.FAVORITE) {
					return ContentManager.getChannelManager().getMosaicLayout();
				} else {
					return ContentManager.getChannelManager().getStandardLayout();
				}
			}}, new ResponseCallback() {
			@Override
			public void onSuccess( Object results ) { applyCategory((ChannelResult) results); }
			public void applyCategory( final ChannelResult category ) {
				if( category != null ) {

					// source is saved only here, after a non-null result, so a load that yields
					// nothing keeps the previous source for parental reloads.
					ChannelListPanel.this.source = source;
					final ListView listView = getCurrentList();

					selectedCategory = category.getCategory();
					// A 150 ms fade to the category name at full opacity, the same timing used for
					// every title change in this class.
					FadeUtils.fadeText(categoryTitle, category.getCategory().getName(), FadeUtils.AlphaLevel.FULL_ALPHA, 150);
					if( category.getCategory().hasChannels() ) {
						loadChannels(listView, category.getCategory(), true);
					} else {
						loadSubCategories(listView, category.getCategory(), true);
					}
				}
			}}).execute();
	}

	/**
	 * The flipper's visible child is identified by view id; anything other than the categories
	 * list counts as the channels list.
	 */
	private ListView getCurrentList() {
		return viewFlipper.getCurrentView().getId() == R.id.channel_categories ? categoriesList : channelsList;
	}

	/**
	 * Opposite of getCurrentList: the hidden list, which the load methods fill before flipping to
	 * it.
	 */
	private ListView getOtherList() {
		return viewFlipper.getCurrentView().getId() == R.id.channel_categories ? channelsList : categoriesList;
	}

	/**
	 * Back order: an open guide is closed first; otherwise a sub-category climbs to its parent, a
	 * top-level category climbs to the root list (null parent), and at the root the panel hides.
	 */
	private void goBack() {
		if( !hideEpg() ) {
			if( selectedCategory != null ) {
				if( selectedCategory.isSubCategory() ) {
					loadCategories(selectedCategory.getParentId());
				} else {
					loadCategories((Long) null);
				}
			} else {
				hide();
			}
		}
	}

	/**
	 * Refills the hidden list with the categories under parentId and flips backwards to it; a null
	 * parentId means the root level, where the back arrow is hidden.
	 */
	private void loadCategories( final Long parentId ) {

		if( parentId == null ) {
			leftArrow.setVisibility(View.GONE);
		} else {
			leftArrow.setVisibility(View.VISIBLE);
		}

		final ChannelManager channelManager = ContentManager.getChannelManager();
		new AsyncLibraryTask( new AsyncWork() {
			@Override
			public Object run() throws Exception {
				return fetchCategories();
			}
			public List< ChannelCategory > fetchCategories() throws Exception {
				return channelManager.getCategoriesById(parentId);
			}}, new ResponseCallback() {
			@Override
			public void onSuccess( Object results ) { handleCategories((List) results); }
			public void handleCategories( final List< ChannelCategory > categories ) {

				// The id of the category being left is captured before selectedCategory is
				// replaced, so it can be checked in the new list: coming back from category 42
				// checks and selects the row whose id is 42.
				final Long categoryId = selectedCategory.getId();

				if( parentId != null ) {
					final List< ChannelCategory > list = categories;
					new AsyncLibraryTask( new AsyncWork() {
						@Override
						public Object run() throws Exception {
							return fetchParent();
						}
						public ChannelCategory fetchParent() throws Exception {
							// The new title and selectedCategory come from the parent of the first
							// returned category, so this step needs the list to hold at least one
							// item; it runs as a separate task and may finish after the flip.
							return channelManager.getChannelCategory((list.get(0).getParentId()));
						}}, new ResponseCallback() {
						@Override
						public void onSuccess( Object results ) { applyParent((ChannelCategory) results); }
						public void applyParent( final ChannelCategory category ) {
							selectedCategory = category;
							FadeUtils.fadeText(categoryTitle, category.getName(), FadeUtils.AlphaLevel.FULL_ALPHA, 150);
						}}).execute();
				}
				else {
					final LocalizationManager localization = tv.fenlebex.library.managers.localization.impl.LocalizationManager.getInstance();
					FadeUtils.fadeText(categoryTitle,
							localization.get(MessageKey.BEETV_CHANNEL_LIST_TOP_CATEGORY_TITLE, String.class),
							FadeUtils.AlphaLevel.FULL_ALPHA,
							150);
					// At the root selectedCategory is cleared, so the next goBack hides the panel.
					selectedCategory = null;
				}

				final ListView listView = getOtherList();
				listView.setAdapter(new CategoryListAdapter(activity, categories));
				if( categoryId != null ) {
					// Stops at the first match; if the previous category is not in the list,
					// nothing is checked.
					for (int i = 0; i < categories.size(); ++i) {
						// Always check the item
						if (categories.get(i).getId() == categoryId.longValue()) {
							listView.setItemChecked(i, true);
							listView.setSelection(i);
							break;
						}
					}
				}

				// Backward pair, then showPrevious; with two children this brings the freshly
				// filled list into view.
				viewFlipper.setInAnimation(slideInLeftAnimation);
				viewFlipper.setOutAnimation(slideOutRightAnimation);
				viewFlipper.showPrevious();
			}}).execute();
	}


	/**
	 * Shows the channels of a category in the given list view.
	 *
	 * @param category category whose channels are loaded
	 */
	private void loadChannels( final ListView listView, final ChannelCategory category, final boolean noAnimation  ) {
		// Entering a channel list always shows the back arrow, since there is a level to return
		// to.
		leftArrow.setVisibility(View.VISIBLE);
		FadeUtils.fadeText(categoryTitle, category.getName(), FadeUtils.AlphaLevel.FULL_ALPHA, 150);
		final ChannelManager channelManager = ContentManager.getChannelManager();
		new AsyncLibraryTask( new AsyncWork() {
			@Override
			public Object run() throws Exception {
				return fetchChannels();
			}
			public List< Channel > fetchChannels() throws Exception {
				return channelManager.getChannels(category.getId(), true);
			}}, new ResponseCallback() {

			@Override
			public void onSuccess( Object results ) { handleChannels((List) results); }
			public void handleChannels( final List< Channel > list ) {

				final ChannelListAdapter adapter = new ChannelListAdapter(activity, list,
						new ProgressListener() {
					@Override
					public void onPositionChanged( final String channelKey, int position ) {
						if(  listView.getCheckedItemPosition() != position ) {
							listView.setItemChecked(listView.getCheckedItemPosition(), false);
						}
						listView.setItemChecked(position, true);
						loadEpg(channelKey);
					}
				});
				// The adapter is set before the current-channel lookup, so the list fills at once
				// and the check is added when the lookup returns.
				listView.setAdapter(adapter);

				// Set selections; current channel
				new AsyncLibraryTask( new AsyncWork() {
					@Override
					public Object run() throws Exception {
						return fetchCurrentChannel();
					}
					public Channel fetchCurrentChannel() throws Exception {
						return channelManager.getCurrentChannel();
					}}, new ResponseCallback() {
					@Override
					public void onSuccess( Object results ) { applyCurrentChannel((Channel) results); }
					public void applyCurrentChannel( final Channel currentChannel ) {
						// The row whose channel id equals the current channel's is checked at
						// once, while setSelection is posted to the list's message queue to run
						// later.
						for( int i = 0; i < list.size(); i++ ) {
							if( list.get(i).getId().equals(currentChannel.getId())) {
								final int selected = i;
								listView.post(new Runnable() {
									@Override
									public void run() {
										listView.setSelection(selected);
									}
								});
								listView.setItemChecked(i, true);
								break;
							}
						}
					}}).execute();

				// Initial loads from show pass noAnimation true and fill the visible list in
				// place; drill-downs flip forward with the right-in/left-out pair.
				if( !noAnimation ) {
					viewFlipper.setInAnimation(slideInRightAnimation);
					viewFlipper.setOutAnimation(slideOutLeftAnimation);
					viewFlipper.showNext();
				}
			}}).execute();
	}


	/**
	 * Shows the subcategories of a category in the given list view.
	 *
	 * @param category category whose subcategories are loaded
	 */
	private void loadSubCategories( final ListView listView, final ChannelCategory category, final boolean noAnimation  ) {
		// Unlike loadChannels, this leaves the back arrow untouched and does not look up a current
		// item.
		FadeUtils.fadeText(categoryTitle, category.getName(), FadeUtils.AlphaLevel.FULL_ALPHA, 150);
		new AsyncLibraryTask( new AsyncWork() {
			@Override
			public Object run() throws Exception {
				return fetchSubCategories();
			}
			public List< ChannelCategory > fetchSubCategories() throws Exception {
				return ContentManager.getChannelManager().getCategories(category.getId(), false);
			}}, new ResponseCallback() {
			@Override
			public void onSuccess( Object results ) { handleSubCategories((List) results); }
			public void handleSubCategories( final List< ChannelCategory > categories ) {
				final CategoryListAdapter adapter = new CategoryListAdapter(activity, categories);
				listView.setAdapter(adapter);

				if( !noAnimation ) {
					viewFlipper.setInAnimation(slideInRightAnimation);
					viewFlipper.setOutAnimation(slideOutLeftAnimation);
					viewFlipper.showNext();
				}
			}}).execute();
	}

	/**
	 * Reverses show: hides the layout, unregisters from the event bus, shows upImage, drops list
	 * focus and closes any open guide before notifying the listener.
	 */
	public void hide() {
		if( !isVisible() ) {
			return;
		}
		channelListLayout.setVisibility(View.GONE);
		EventBus.getInstance().unregister(this, EventType.PARENTAL_UNLOCKED, EventType.PARENTAL_LOCKED);

		upImage.setVisibility(View.VISIBLE);
		getCurrentList().clearFocus();

		hideEpg();

		if( listener != null ) {
			listener.onListHidden();
		}
	}

	/**
	 * Shows the guide at once, then fetches the channel's programs and, in a second task, the
	 * program from getNextProgram to check and scroll to.
	 */
	private void loadEpg( final String channelId ) {
		epgController.show();
		final EpgManager epgManager = ContentCategory.getInstance();
		new AsyncLibraryTask( new AsyncWork() {
			@Override
			public Object run() throws Exception {
				return fetchPrograms();
			}
			public List< Program > fetchPrograms() throws Exception {
				return epgManager.getSeriesPrograms(channelId);
			}}, new ResponseCallback() {
			@Override
			public void onSuccess( Object results ) { handlePrograms((List) results); }
			public void handlePrograms( final List< Program > list ) {
				final EpgListAdapter adapter = new EpgListAdapter(activity, list, channelId);
				// The adapter is cast to BaseLoadingAdapter for the sticky-header list, and
				// onAdapterLoaded follows right after it is set.
				epgList.setAdapter((BaseLoadingAdapter) adapter);

				epgList.onAdapterLoaded();

				// Select the current program once it is known
				new AsyncLibraryTask( new AsyncWork() {
					@Override
					public Object run() throws Exception {
						return fetchCurrentProgram();
					}
					public Program fetchCurrentProgram() throws Exception {
						return epgManager.getNextProgram( channelId );
					}}, new ResponseCallback() {
					@Override
					public void onSuccess( Object results ) { applyCurrentProgram((Program) results); }
					public void applyCurrentProgram( final Program currentProgram ) {
						// Programs are matched by programId; the check, scroll and
						// onSelectionRestored are posted together so they run as one step on the
						// list's queue.
						for( int i = 0; i < list.size(); i++ ) {
							if( list.get(i).getProgramId().equals(currentProgram.getProgramId())) {
								final int selected = i;
								epgList.post(new Runnable() {
									@Override
									public void run() {
										epgList.setItemChecked(selected, true);
										epgList.setSelection(selected);
										epgList.onSelectionRestored();
									}
								});
								break;
							}
						}
					}}).execute();
			}}).execute();
	}

	/**
	 * Returns whether the guide was visible and has been told to hide; goBack uses false to move
	 * on to the category levels.
	 */
	private boolean hideEpg() {
		if( epgList.getVisibility() != View.VISIBLE ) {
			return false;
		}
		epgController.hide();
		return true;
	}

	/**
	 * The same listener is installed on both lists; otherList is where a RIGHT press on a category
	 * loads its contents.
	 */
	private void setupKeyHandling( final ListView listView, final ListView otherList ) {
		listView.setOnKeyListener( new OnKeyListener() {
			@Override
			public boolean onKey( final View v, final int keyCode, final KeyEvent event ) {
				final RemoteKeyHandler keyHandler = null;
				final int keyPress = KeyTranslator.translate(keyHandler.handleKey(keyCode));
				// The activity is taken from the flipper's context; while it blocks input, nothing
				// is consumed.
				final MainActivity activity = (MainActivity) viewFlipper.getContext();
				if( activity.isKeyInputBlocked() ) {
					return false;
				}
				// Keys that return true are consumed on both down and up events; those that break
				// fall through to return false, so the list still handles them.
				switch( keyPress ) {
				case KeyEvent.KEYCODE_BACK:
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						hide();
					}
					return true;
				// Wraps downwards: on the last row, for example position 9 of 10, selection jumps
				// to row 0; any checked row is cleared first.
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						if( listView.getCheckedItemPosition() != -1 ) {
							listView.setItemChecked(listView.getCheckedItemPosition(), false);
						}
						if( listView.getSelectedItemPosition() == listView.getAdapter().getCount() - 1 ) {
							listView.setSelection(0);
						}
					}
					break;
				// Wraps upwards: from row 0 selection jumps to the last row, count minus one.
				case KeyEvent.KEYCODE_DPAD_UP:
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						if( listView.getCheckedItemPosition() != -1 ) {
							listView.setItemChecked(listView.getCheckedItemPosition(), false);
						}
						if( listView.getSelectedItemPosition() == 0 ) {
							listView.setSelection(listView.getAdapter().getCount() - 1);
						}
					}
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						goBack();
					}
				} return true;
				// RIGHT opens the selected channel's guide or drills into the selected category
				// via otherList; with no selection it falls through unconsumed.
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						int selectedItem = listView.getSelectedItemPosition();
						if( selectedItem == AbsListView.INVALID_POSITION ) {
							break;
						}
						if( listView.getAdapter().getItem(selectedItem) instanceof Channel ) {
							loadEpg(( (Channel) listView.getAdapter().getItem(selectedItem)).getId());
							listView.setItemChecked(selectedItem, true);
						}

						if( listView.getAdapter().getItem(selectedItem) instanceof ChannelCategory ) {
							// Drilling in makes the chosen category current before its contents
							// load, so goBack and the click listener use it.
							selectedCategory = ( (ChannelCategory) listView.getAdapter().getItem(selectedItem));
							if( selectedCategory.hasChannels() ) {
								loadChannels(otherList, selectedCategory, false);
							} else {
								loadSubCategories(otherList, selectedCategory, false);
							}
						}
					}
					return true;
				case KeyEvent.KEYCODE_ENTER:
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						int selectedItem = listView.getSelectedItemPosition();
						if( selectedItem == AbsListView.INVALID_POSITION ) {
							break;
						}
						// ENTER builds a view from the adapter and calls performItemClick, so it
						// runs the same code as a tap in setupClickHandling.
						final View item = listView.getAdapter().getView(selectedItem, null, null);
						listView.performItemClick( item, listView.getSelectedItemPosition(), listView.getAdapter().getItemId(selectedItem));
					}
					return true;
				// Any other key hides the panel and is left unconsumed.
				default:
					hide();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Taps on a channel report it to the listener with the current category; taps on a category
	 * make it current and load it into otherList.
	 */
	private void setupClickHandling( final ListView listView, final ListView otherList ) {
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( final AdapterView< ? > parent, final View itemView, final int position, final long id ) {
				if( listView == null || listView.getAdapter() == null ) {
					Logger.error(TAG, "onItemClick cannot proceed: listview1 or it's adapter is null");
					return;
				}
				if( listView.getAdapter().getItem(position) instanceof Channel ) {
					Channel item = (Channel) listView.getAdapter().getItem(position);
					if( item == null ) {
						Logger.warn(TAG, "Cannot do channel selection since adapter returned NULL as selected item");
					} else if( selectedCategory == null ) {
						Logger.warn(TAG, "Cannot do channel selection since _userChannelCategory is set to NULL!");
					} else {
						listener.onChannelSelected(item.getId(), selectedCategory.getId());
					}
					// The guide is closed after any channel tap, even when the selection was not
					// reported.
					hideEpg();
				}
				if( listView.getAdapter().getItem(position) instanceof ChannelCategory ) {
					selectedCategory = ( (ChannelCategory) listView.getAdapter().getItem(position));
					// When the tapped row is not the checked one, the currently selected row is
					// unchecked before the tapped row is checked.
					if( listView.getCheckedItemPosition() != position ) {
						listView.setItemChecked(listView.getSelectedItemPosition(), false);
					}
					listView.setItemChecked(position, true);
					if( selectedCategory.hasChannels() ) {
						loadChannels(otherList, selectedCategory, false);
					} else {
						loadSubCategories(otherList, selectedCategory, false);
					}
				}
			}
		});
	}

	/**
	 * The same touch listener goes to both lists, since either may be the one shown.
	 */
	public void setTouchListener( final OnTouchListener touchListener ) {
		categoriesList.setOnTouchListener(touchListener);
		channelsList.setOnTouchListener(touchListener);
	}

	/**
	 * A back press from the host follows the same order as the arrow and the LEFT key.
	 */
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onEvent( final EventType type, final Event event ) {
		if( type == EventType.PARENTAL_LOCKED || type == EventType.PARENTAL_UNLOCKED ) {
			loadChannelCategories(source);
		}
	}

	/**
	 * Exposes the flipper as a plain View for callers outside the panel.
	 */
	public View getViewFlipper() {
		return viewFlipper;
	}
}
