/*
 * Draws a marker line and time label over the seek bar for each bookmark, and turns taps and long
 * presses on those markers into seeks and deletions. refreshMarkers maps each bookmark offset to a
 * pixel x in bookmarksByX; it runs from setBookmarks and onSizeChanged, and dispatchDraw reads
 * that map after the children have drawn. Touch events reach the gesture detector before the
 * children: onDown picks the nearest marker, a tap passes its offset to the seek listener, and a
 * long press asks for confirmation and then deletes it. onFinishInflate creates the paints,
 * measures and detector that the drawing and touch paths use.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.TreeMap;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.bookmarks.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.bookmarks.model.Bookmark;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.settings.views.dialog.ConfirmDialog;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.VodInfoOverlay;
import tv.mult.fasternet.mobile.R;

/**
 * Displays bookmarks as vertical lines/markers over seekbar.
 */
public class BookmarksContainerLayout extends RelativeLayout
{
	private static final String TAG = "BookmarksContainerLayout";
	
	private long           duration;
	private ContentType    media;
	private List<Bookmark> bookmarks;
	
	private int             bottomPadding;
	private int             thumbHalfSize;
	private int             hitTolerance;
	private int             seekPadding;
	/**
	 * Sorted by marker x (padding included) so the two neighbours of a touch point can be found.
	 * Two bookmarks that round to the same x share one key, and the one put later replaces the
	 * earlier. Null until bookmarks are first set.
	 */
	private TreeMap<Integer, Bookmark> bookmarksByX;
	
	private Paint linePaint;
	private Paint textPaint;
	private float textHeight     = 0;
	
	// Gesture detection
	private GestureDetectorCompat gestureDetector;
	
	private OnSeekToBookmarkListener seekListener;
	
	public BookmarksContainerLayout(Context context)
	{
		super(context);
		initView();
	}
	
	public BookmarksContainerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}
	
	public BookmarksContainerLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView()
	{
		setWillNotDraw(false);
		
	}
	
	public void setOnSeekToBookmarkListener(OnSeekToBookmarkListener l)
	{
		this.seekListener = l;
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Bookmark display
		linePaint = new Paint();
		linePaint.setColor(ThemeHelper.resolveColor("color-progress"));
		// The marker stroke is twice as thick as the seek bar track.
		linePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_height) * 2);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_xxs));
		Rect textBounds = new Rect();
		
		// Get measures
		textPaint.getTextBounds("0", 0, 1, textBounds);
		textHeight = textBounds.height();
		thumbHalfSize = getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_thumb_gross_size) / 2;
		bottomPadding = getResources().getDimensionPixelSize(R.dimen.cib_vod_seekbar_padding_bottom);
		// The layout needs a VideoSeekBar child with id seek_bar. Its padding is read so the
		// markers line up with the track rather than with the view edges.
		seekPadding = ((VideoSeekBar) findViewById(R.id.seek_bar)).getImplicitSeekBarPadding();
		hitTolerance = getResources().getDimensionPixelSize(R.dimen.cib_vod_bookmark_hit_tolerance);
		
		// Gesture detection
		GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener()
		{
			private Bookmark pressedBookmark = null;
			
			@Override
			public boolean onDown(MotionEvent e)
			{
				pressedBookmark = null;
				
				if (bookmarksByX == null)
					return false;
				
				// Pick the nearest marker within the hit tolerance
				int x = (int) e.getX();
				// ceilingKey and floorKey give the nearest marker at or after x and at or before
				// x.
				Integer ceil = bookmarksByX.ceilingKey(x);
				Integer floor = bookmarksByX.floorKey(x);
				// A missing neighbour is replaced by MAX_VALUE so that, for a non-negative x, its
				// distance is too large to win.
				if (ceil == null)
					ceil = Integer.MAX_VALUE;
				if (floor == null)
					floor = Integer.MAX_VALUE;
				int cd = Math.abs(x - ceil);
				int fd = Math.abs(x - floor);
				// Example: markers at 100 and 140, a touch at 112 and a tolerance of 20 give cd=28
				// and fd=12. md is 12, which is within tolerance, so 100 is picked. On a tie the
				// floor marker wins.
				int md = Math.min(cd, fd);
				if (md <= hitTolerance)
				{
					int key = (cd < fd) ? ceil : floor;
					pressedBookmark = bookmarksByX.get(key);
					// Returning true consumes the down, so dispatchTouchEvent does not pass it to
					// the seek bar underneath. A miss returns false and the children get the
					// event.
					return true;
				}
				else
					return false;
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				if (pressedBookmark != null && seekListener != null)
				{
					// Seeks to the marker chosen by the most recent onDown.
					seekListener.seekTo(pressedBookmark.getOffset());
					return true;
				}
				else
					return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				if (pressedBookmark != null)
				{
					// The context must be a FragmentActivity, because the dialog needs its support
					// fragment manager.
					ConfirmDialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), MessageKey.BEETV_BOOKMARKS_CONFIRM_DELETE_TITLE, MessageKey.BEETV_BOOKMARKS_CONFIRM_DELETE_SUBTITLE, new ConfirmDialog.ConfirmListener()
					{
						@Override
						public void onConfirm()
						{
							// pressedBookmark is read when the user confirms, so it is whatever
							// the latest onDown left in it.
							deleteBookmark(pressedBookmark.getContentUid(), pressedBookmark.getOffset(), pressedBookmark.getType());
						}
					});
				}
			}
		};
		gestureDetector = new GestureDetectorCompat(getContext(), listener);
	}
	
	private void deleteBookmark(final String contentUid, final int offset, final BookmarkType type)
	{
		// AsyncLibraryTask runs the work. Its returned true goes to onSuccess, and any exception
		// goes to onFailure, which shows a localized error toast.
		new AsyncLibraryTask<>(new AsyncWork()
		{
			@Override
			public Object run() throws Exception
			{
				return doDelete();
			}
			
			public Boolean doDelete() throws Exception
			{
				// media is the content type from the latest setBookmarks call.
				BookmarkManagerImpl.getInstance().deleteBookmark(contentUid, media, offset, type);
				return true;
			}
		}, new ResponseCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				onDeleteResult((Boolean) result);
			}
			
			@Override
			public void onFailure(Throwable caught)
			{
				String msg = LocalizationManager.getInstance().get(MessageKey.BEETV_BOOKMARKS_DELETE_ERROR, String.class);
				ToastHelper.showToast(getContext(), msg);
			}
			
			public void onDeleteResult(Boolean result)
			{
				
			}
		}).execute();
	}
	
	/**
	 * Sets the bookmarks to display and the content duration they are placed against.
	 */
	public void setBookmarks(ContentType media, List<Bookmark> bookmarks, long duration)
	{
		this.media = media;
		this.bookmarks = bookmarks;
		this.duration = duration;
		
		refreshMarkers();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		refreshMarkers();
	}
	
	private void refreshMarkers()
	{
		// With null bookmarks the previous map and the drawn markers stay as they were.
		if (bookmarks != null)
		{
			bookmarksByX = new TreeMap<>();
			// Usable track width, without the seek padding at either side.
			int w = getWidth() - (2 * seekPadding);
			
			for (Bookmark bookmark : bookmarks)
			{
				// Offsets and duration must share a unit. Example: offset 300 and duration 1200 on
				// a 1000 px view with seekPadding 20 give w=960, then x=240, stored under key 260.
				int x = (int) Math.round((double) bookmark.getOffset() / (double) duration * (double) w);
				bookmarksByX.put(x + seekPadding, bookmark);
			}
			
			// postInvalidate lets this redraw request come from any thread.
			postInvalidate();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		if (bookmarksByX != null)
		{
			int h = getHeight();
			// Markers are centred in the height above bottomPadding. Example: h=60,
			// bottomPadding=12 and thumbHalfSize=10 give center 24 (integer division), so the line
			// runs from y=19 to y=29.
			int center = (h - bottomPadding) / 2;
			float tm = center - thumbHalfSize / 2;
			float bm = center + thumbHalfSize / 2;
			for (Integer x : bookmarksByX.keySet())
			{
				canvas.drawLine(x, tm, x, bm, linePaint);
				// The paint is centre-aligned, so each time label sits centred under its line with
				// its baseline one digit height below the line's end.
				canvas.drawText(VodInfoOverlay.formatTime(bookmarksByX.get(x).getOffset(), true), x, bm + textHeight, textPaint);
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		// The detector sees every event first. Children only get events the detector did not
		// consume.
		return gestureDetector.onTouchEvent(e) || super.dispatchTouchEvent(e);
	}
	
	public interface OnSeekToBookmarkListener
	{
		/**
		 * Receives the bookmark offset, in the same unit as Bookmark.getOffset.
		 */
		public void seekTo(int time);
	}
}
