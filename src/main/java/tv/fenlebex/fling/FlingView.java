/*
 * Draws a radial menu of devices around a touch point and flings the supplied item to the device
 * the finger is released over. show() clamps the point, picks one of eight arc placements from how
 * near it is to the view edges, and lays device circles along that arc. onTouchEvent tracks hover
 * while moving and, on release over a target, fetches the FlingItem from the FlingProvider in an
 * AsyncLibraryTask before calling FlingManager. Drawing goes through a static off-screen bitmap,
 * shared like the static arcAngle by all instances. hide() undoes the listener registrations made
 * by show() and performFling and reports to the parent FlingLayerLayout.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.DevicePlayback;
import tv.fenlebex.library.managers.device.api.DeviceState;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

/**
 * Acts as a DeviceListener so it can hide when the cast device leaves a connecting or connected
 * state, and as an EventListener so it can rebuild targets when cast devices are added or removed.
 */
public class FlingView extends View implements DeviceListener, EventListener {

  /**
   * Where the touch point sits relative to the view edges; chosen by positionOf and used to pick
   * the arc angles, the arc offset and the touch bounds.
   */
  private enum ArcPosition {
    CENTER, TOP, CENTER_LEFT, CENTER_RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
  }

  // max 360
  private static int arcAngle = 360;
  private int touchCircleRadius;
  /**
   * Radius of each device circle, set equal to touchCircleRadius in onFinishInflate; touches count
   * as hits within 1.5 times this.
   */
  private int pointRadius;
  private int touchCirclePadding;
  private int deviceIconPadding;
  private int deviceTextMargin;
  private int arcRadius;

  private int highlightedColor;
  private int selectedColor;

  private BitmapDrawable deviceIcon;
  private BitmapDrawable chromecastIcon;
  /**
   * Width over height of the generic device icon, used to size the icon rect of every target,
   * Chromecast ones included.
   */
  private double iconAspectRatio;
  /**
   * Average of the measured heights of "O" and "o" at label size, used to place labels vertically
   * against the baseline.
   */
  private float textHalfHeight;

  private Handler mainHandler;

  private FlingProvider itemProvider;

  private Paint centerStrokePaint;
  private Paint arcPaint;
  private Paint devicePaint;
  private Paint iconPaint;
  private Paint textPaint;
  private Paint clearPaint;

  /**
   * Parent layout held weakly and set on attach; getLayout() returns null before attach or once
   * the parent is collected.
   */
  private WeakReference<FlingLayerLayout> layoutRef = null;

  /**
   * Static, so every FlingView draws into the same bitmap, sized by the first onSizeChanged that
   * creates it.
   */
  private static Bitmap buffer;
  private static Canvas bufferCanvas;
  /**
   * Left as identity, so the buffer is copied to the view's canvas at its origin unscaled.
   */
  private final Matrix drawMatrix = new Matrix();

  /**
   * Clamped touch point from the last show(); while it is null onDraw only clears the buffer and
   * copies it.
   */
  private Point center = null;
  /**
   * Bounding square of the arc, 2 * arcRadius on a side; its centre is also the centre the target
   * points are placed around.
   */
  private RectF arcRect = new RectF();
  /**
   * Area in which move events can start or keep a hover; moving outside it drops the hover.
   */
  private RectF touchRect = new RectF();

  /**
   * Null until the first show(); replaced wholesale by show() and by onEvent.
   */
  private List<FlingTarget> targets = null;

  /**
   * A device placed on the arc: point is the circle centre used for hit tests and drawing, bounds
   * the icon rect centred on that point.
   */
  private class FlingTarget {
    public Point point;
    public RectF bounds;
    public UserDevice device;

    public FlingTarget(Point point, RectF bounds, UserDevice device) {
      this.point = point;
      this.bounds = bounds;
      this.device = device;
    }
  }

  /**
   * Matched in onDraw by point rather than identity, so a target at the same point in a rebuilt
   * list keeps its colour.
   */
  private FlingTarget hoveredTarget = null;
  private FlingTarget selectedTarget = null;
  private int arcStartAngle = 0;
  private int arcSweepAngle = 0;

  /**
   * While true every touch is swallowed; set in performFling and cleared by onFlingResponse or the
   * next show().
   */
  private boolean flingInProgress = false;

  private String failureText = "";

  private GestureDetectorCompat gestureDetector;
  /**
   * Reports single tap-ups as handled; onTouchEvent hides the view when the detector handles an
   * event no target claimed.
   */
  private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return true;
    }
  };

  @Override
  public void onStateChanged(final DeviceState state) {
    // Hide unless the device is connecting or connected
    switch (state) {
      case CONNECTING:
      case CONNECTED:
      case CONNECTED_IDLE:
        break;
      default:
        // Posted to the main looper because hide() changes visibility and calls into the parent
        // layout, which must happen on the UI thread.
        mainHandler.post(new Runnable() {

          @Override
          public void run() {
            hide();
          }
        });
        break;
    }
  }

  @Override
  public void onPlaybackChanged(DevicePlayback playback) {
  }

  public FlingView(Context context) {
    super(context);
  }

  public FlingView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FlingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The constructors set nothing, so this handler, the sizes, paints and icons below stay null
    // or zero until inflation finishes.
    mainHandler = new Handler(Looper.getMainLooper());

    Resources r = getContext().getResources();
    touchCircleRadius = r.getDimensionPixelSize(R.dimen.fling_touch_circle_radius);
    touchCirclePadding = r.getDimensionPixelSize(R.dimen.fling_touch_circle_padding);
    deviceIconPadding = r.getDimensionPixelSize(R.dimen.fling_device_icon_padding);
    deviceTextMargin = r.getDimensionPixelSize(R.dimen.fling_device_text_margin);
    arcRadius = r.getDimensionPixelSize(R.dimen.fling_arc_radius);
    pointRadius = touchCircleRadius;
    highlightedColor = ThemeHelper.resolveColor("fling-device-highlighted-color");
    selectedColor = ThemeHelper.resolveColor("fling-device-selected-color");

    centerStrokePaint = new Paint();
    centerStrokePaint.setAntiAlias(true);
    centerStrokePaint.setColor(ThemeHelper.resolveColor("fling-touch-circle-color"));
    centerStrokePaint.setStrokeWidth(r.getDimensionPixelSize(R.dimen.fling_touch_circle_stroke_width));
    centerStrokePaint.setStyle(Paint.Style.STROKE);

    // Transparent with SRC transfer mode, so shapes drawn with it replace buffer pixels with
    // transparency and punch holes in the arc.
    clearPaint = new Paint();
    clearPaint.setAntiAlias(true);
    clearPaint.setColor(Color.TRANSPARENT);
    clearPaint.setStyle(Paint.Style.FILL);
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

    arcPaint = new Paint();
    arcPaint.setAntiAlias(true);
    arcPaint.setColor(ThemeHelper.resolveColor("fling-arc-color"));

    devicePaint = new Paint();
    devicePaint.setAntiAlias(true);
    devicePaint.setColor(highlightedColor);

    iconPaint = new Paint();
    iconPaint.setAntiAlias(true);
    iconPaint.setFilterBitmap(true);
    iconPaint.setDither(true);

    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_l));

    Rect bounds = new Rect();
    textPaint.getTextBounds("O", 0, 1, bounds);
    Rect bounds2 = new Rect();
    textPaint.getTextBounds("o", 0, 1, bounds2);
    // With an "O" 30 px tall and an "o" 22 px tall this gives 26; the int sum is halved before
    // being stored as a float.
    textHalfHeight = (bounds.height() + bounds2.height()) / 2;

    gestureDetector = new GestureDetectorCompat(getContext(), tapListener);

    deviceIcon = (BitmapDrawable) ThemeManager.getInstance().getDrawable(R.drawable.fling_device_icon);
    chromecastIcon = (BitmapDrawable) ThemeManager.getInstance().getDrawable(R.drawable.chromecast);
    // Ratio comes from the generic icon only; the Chromecast icon is stretched into the same rect.
    iconAspectRatio = (double) deviceIcon.getBitmap().getWidth() / (double) deviceIcon.getBitmap().getHeight();
    failureText = LocalizationManager.getInstance().get(MessageKey.BEETV_FLING_FLING_FAILED_TEXT, String.class);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
    super.onSizeChanged(w, h, oldWidth, oldHeight);

    // Buffers are shared and created only once
    if (DeviceHelper.isRestricted()) {
      return;
    }
    // Later size changes keep the first bitmap, whatever the new w and h are.
    if (buffer == null) {
      buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    if (bufferCanvas == null) {
      bufferCanvas = new Canvas(buffer);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // During a fling every touch is consumed and ignored, so the selection cannot change mid-call.
    if (flingInProgress) {
      return true;
    }

    final float x = event.getX();
    final float y = event.getY();
    // Hit radius is 1.5 times the circle radius: with pointRadius 40 a touch within 60 px of a
    // target centre counts.
    final double pr = pointRadius * 1.5f;

    if (event.getAction() == MotionEvent.ACTION_UP) {
      // The first target in list order within the hit radius is selected, and no other target is
      // checked.
      for (final FlingTarget t : targets) {

        double distance = distance(x, y, t.point.x, t.point.y);
        if (distance < pr) {
          selectedTarget = t;
          invalidate();
          // The parent is told the selected point before the item is fetched, so it can react
          // while the fetch and fling run.
          FlingLayerLayout layout = getLayout();
          if (layout != null) {
            layout.onTargetSelected(t.point.x, t.point.y);
          }
          // The item is fetched through the provider in an AsyncLibraryTask; a fetch that throws
          // is logged and reported as a failed fling.
          new AsyncLibraryTask<>(new AsyncWork<FlingItem>() {

            @Override
            public FlingItem run() throws Exception {
              return itemProvider.fetch();
            }

          }, new ResponseCallback<FlingItem>() {

            @Override
            public void onSuccess(FlingItem item) {
              performFling(t.device, item);
            }

            @Override
            public void onFailure(Throwable t) {
              Logger.error("FlingView", t);
              onFlingResponse(false);
            }
          }).execute();
          return true;
        }
      }
    }
    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // With no hover yet, only a move inside touchRect can start one, taking the first target in
      // range.
      if (hoveredTarget == null) {
        if (touchRect.contains(x, y)) {
          for (FlingTarget t : targets) {
            double distance = distance(x, y, t.point.x, t.point.y);
            if (distance < pr) {
              hoveredTarget = t;
              invalidate();
              return true;
            }
          }
        }
      }
      else {
        // An existing hover is dropped once the finger is more than pr from it or leaves
        // touchRect.
        if (touchRect.contains(x, y)) {
          double distance = distance(x, y, hoveredTarget.point.x, hoveredTarget.point.y);
          if (distance > pr) {
            hoveredTarget = null;
            invalidate();
            return true;
          }
        }
        else {
          hoveredTarget = null;
          invalidate();
          return true;
        }
      }
    }

    // Reached by ACTION_DOWN, by moves that change nothing and by releases that hit no target;
    // when the detector handles the event, such as a tap-up, the view closes and returns false.
    if (gestureDetector.onTouchEvent(event)) {
      hide();
      return false;
    }

    return true;
  }

  /**
   * Does nothing unless both device and item are non-null.
   */
  private void performFling(final UserDevice device, final FlingItem item) {
    if (device != null && item != null) {
      // Registered before the call so onStateChanged can hide the view if the device leaves a
      // connecting or connected state; hide() removes it again.
      FlingManager.getInstance().addListener(this);
      flingInProgress = true;

      new AsyncLibraryTask<>(new AsyncWork<Boolean>() {

        @Override
        public Boolean run() throws Exception {
          Logger.debug("FlingView", "perform fling");
          // flingContent's Boolean result goes to onFlingResponse; an exception reaches onFailure
          // and is treated as false.
          return FlingManager.getInstance().flingContent(item.title, item.media, item.resumePosition, device,
                  item.duration);
        }
      }, new ResponseCallback<Boolean>() {

        @Override
        public void onSuccess(Boolean result) {
          onFlingResponse(result);
          if (device.getConsumerType() == DeviceKind.STB && result) {
            flingInProgress = false;
            invalidate();
            hide();
          }
        }

        @Override
        public void onFailure(Throwable t) {
          onFlingResponse(false);
        }
      }).execute();
    }
  }

  /**
   * Always clears the in-progress flag and hides the view, which resets hover and selection and
   * drops both listeners; a false result also notifies the layout, shows the localized failure
   * toast and removes the FlingManager listener.
   */
  private void onFlingResponse(boolean result) {
    Logger.debug("FlingView", "perform fling onFlingResponse " + result);
    flingInProgress = false;

    invalidate();

    hide();

    if (!result) {
      selectedTarget = null;
      hoveredTarget = null;

      FlingLayerLayout layout = getLayout();
      if (layout != null) {
        layout.onFlingFailed();
      }

      // Show failure info
      Toast.makeText(getContext(), failureText, Toast.LENGTH_LONG).show();

      // Remove listener if fling failed
      FlingManager.getInstance().removeListener(this);
    }
  }

  /**
   * Keeps at most the first 15 devices and sets arcAngle for their count.
   */
  private static List<UserDevice> limitDevices(List<UserDevice> devices) {
    // limit show only 15 devices
    if (devices.size() > 15) {
      // subList returns a view backed by the caller's list, not a copy; devices past the 15th are
      // not shown.
      devices = devices.subList(0, 15);
    }
    // arcAngle grows by 24 degrees per device: 5 devices give 360 * 5 / 15 = 120, 15 give 360, one
    // device gets 15. Since arcAngle is static, this affects every FlingView.
    if (devices.size() == 1) {
      arcAngle = 15;
    }
    else {
      arcAngle = (360 * devices.size()) / 15;
    }
    return devices;
  }

  private double distance(double x1, double y1, double x2, double y2) {
    return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
  }

  /**
   * Ignores the call when the view has no size yet, the device list is null or empty, or there is
   * no provider; otherwise it resets state, lays out the arc and targets, and shows the view.
   */
  public void show(int x, int y, List<UserDevice> targets, FlingProvider provider) {
    // Can't show if not layouted
    if (getWidth() == 0 || getHeight() == 0) {
      return;
    }

    if (targets == null || targets.size() == 0) {
      return;
    }

    if (provider == null) {
      return;
    }

    this.itemProvider = provider;

    flingInProgress = false;

    // Must run before startAngleFor and sweepAngleFor because it sets the arcAngle they read.
    targets = limitDevices(targets);

    hoveredTarget = null;
    selectedTarget = null;

    setVisibility(VISIBLE);

    // Clamping keeps the centre ring fully inside the view before the placement is chosen.
    x = clampToBounds(x, getWidth());
    y = clampToBounds(y, getHeight());

    center = new Point(x, y);

    ArcPosition position = positionOf(center);

    setArcRect(position);
    setTouchRect(position);

    arcStartAngle = startAngleFor(position);
    arcSweepAngle = sweepAngleFor(position);

    // Built last because the points need arcRect and both angles set above.
    this.targets = createTargets(targets);

    postInvalidate();

    // Listen for cast device changes only when the current device is a cast device
    int type = FlingManager.getInstance().getFeatureFlags();

    if (DeviceType.CAST.contains(type)) {
      // These registrations are undone in hide().
      EventBus.getInstance().register(this, EventType.CAST_DEVICE_ADDED, EventType.CAST_DEVICE_REMOVED);
    }
  }

  /**
   * Called for taps outside targets, device state changes, fling responses and detach; it notifies
   * the layout, drops both listener registrations and clears hover and selection.
   */
  private void hide() {

    FlingLayerLayout layout = getLayout();
    if (layout != null) {
      layout.onFlingViewHidden();
    }

    FlingManager.getInstance().removeListener(this);

    EventBus.getInstance().unregister(this, EventType.CAST_DEVICE_ADDED, EventType.CAST_DEVICE_REMOVED);

    setVisibility(GONE);
    hoveredTarget = null;
    selectedTarget = null;

  }

  private FlingLayerLayout getLayout() {
    if (this.layoutRef != null) {
      return layoutRef.get();
    }
    return null;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    ViewParent parent = this.getParent();
    // The parent is cast unchecked, so a FlingView must sit directly inside a FlingLayerLayout or
    // attaching throws ClassCastException.
    this.layoutRef = new WeakReference<FlingLayerLayout>((FlingLayerLayout) parent);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Hiding on detach drops the FlingManager and EventBus registrations that would otherwise keep
    // referring to this view.
    hide();
  }

  /**
   * With touchCircleRadius 40 and padding 10, min is 50, so on a 1080-wide view x is kept within
   * 50..1030.
   */
  private int clampToBounds(int value, int bounds) {
    int min = (touchCircleRadius + touchCirclePadding);
    return Math.min(Math.max(min, value), bounds - min);
  }

  /**
   * Angles follow Canvas.drawArc: 0 points right and positive turns clockwise, so -90 is up.
   * Centred arcs are split evenly around their direction (CENTER with arcAngle 120 runs from -150
   * to -30); corner arcs cover the quarter facing into the view, e.g. TOP_LEFT sweeps 0 to 90,
   * right and down.
   */
  private int startAngleFor(ArcPosition position) {
    if (position == ArcPosition.CENTER) {
      return -90 - (arcAngle / 2);
    }
    if (position == ArcPosition.TOP) {
      return 90 - (arcAngle / 2);
    }
    else if (position == ArcPosition.CENTER_LEFT) {
      return -(arcAngle / 2);
    }
    else if (position == ArcPosition.CENTER_RIGHT) {
      return 180 - (arcAngle / 2);
    }
    else if (position == ArcPosition.TOP_LEFT) {
      return 0;
    }
    else if (position == ArcPosition.TOP_RIGHT) {
      return 90;
    }
    else if (position == ArcPosition.BOTTOM_LEFT) {
      return -90;
    }
    else if (position == ArcPosition.BOTTOM_RIGHT) {
      return -180;
    }
    return 0;
  }

  /**
   * Corner placements always sweep 90 degrees whatever the device count; the other four use
   * arcAngle.
   */
  private int sweepAngleFor(ArcPosition position) {
    if (position == ArcPosition.CENTER || position == ArcPosition.TOP || position == ArcPosition.CENTER_LEFT
            || position == ArcPosition.CENTER_RIGHT) {
      return arcAngle;
    }
    return 90;
  }

  /**
   * An edge counts when the point is within arcRadius of it. Left and right are tested first, so a
   * point near both is treated as left; a point near only the bottom falls through to CENTER,
   * whose arc opens upward.
   */
  private ArcPosition positionOf(Point point) {
    boolean atLeft = point.x < arcRadius;
    boolean atTop = point.y < arcRadius;
    boolean atRight = point.x > (getWidth() - arcRadius);
    boolean atBottom = point.y > (getHeight() - arcRadius);

    if (atLeft) {
      if (atTop) {
        return ArcPosition.TOP_LEFT;
      }
      else if (atBottom) {
        return ArcPosition.BOTTOM_LEFT;
      }
      else {
        return ArcPosition.CENTER_LEFT;
      }
    }
    else if (atRight) {
      if (atTop) {
        return ArcPosition.TOP_RIGHT;
      }
      else if (atBottom) {
        return ArcPosition.BOTTOM_RIGHT;
      }
      else {
        return ArcPosition.CENTER_RIGHT;
      }
    }

    if (atTop) {
      return ArcPosition.TOP;
    }

    return ArcPosition.CENTER;
  }

  /**
   * Centres a 2 * arcRadius square on the touch point, then for TOP, CENTER_LEFT and CENTER_RIGHT
   * shifts it by touchCircleRadius toward that edge; corner and CENTER placements stay centred.
   */
  private void setArcRect(ArcPosition position) {
    arcRect.set(0, 0, arcRadius * 2, arcRadius * 2);
    int offsetX = 0;
    int offsetY = 0;
    if (position == ArcPosition.TOP) {
      offsetY = -touchCircleRadius;
    }
    else if (position == ArcPosition.CENTER_LEFT) {
      offsetX = -touchCircleRadius;
    }
    else if (position == ArcPosition.CENTER_RIGHT) {
      offsetX = touchCircleRadius;
    }
    float x = arcRect.centerX();
    float y = arcRect.centerY();
    arcRect.offset(center.x + offsetX - x, center.y + offsetY - y);
  }

  /**
   * Starts from arcRect grown by pointRadius on every side, then pulls the side or sides with no
   * devices in to the edge of the centre ring; for CENTER, where devices lie above, the bottom
   * becomes center.y + touchCircleRadius.
   */
  private void setTouchRect(ArcPosition position) {
    touchRect.set(arcRect);
    touchRect.inset(-pointRadius, -pointRadius);

    int tr = touchCircleRadius;
    if (position == ArcPosition.CENTER || position == ArcPosition.BOTTOM_LEFT || position == ArcPosition.BOTTOM_RIGHT) {
      touchRect.bottom = center.y + tr;
    }

    if (position == ArcPosition.TOP || position == ArcPosition.TOP_LEFT || position == ArcPosition.TOP_RIGHT) {
      touchRect.top = center.y - tr;
    }

    if (position == ArcPosition.CENTER_LEFT || position == ArcPosition.TOP_LEFT || position == ArcPosition.BOTTOM_LEFT) {
      touchRect.left = center.x - tr;
    }
    if (position == ArcPosition.CENTER_RIGHT || position == ArcPosition.TOP_RIGHT || position == ArcPosition.BOTTOM_RIGHT) {
      touchRect.right = center.x + tr;
    }
  }

  /**
   * Pairs devices with points by index, so device 0 gets the arc start, device 1 the arc end and
   * the rest fill in between in order.
   */
  private List<FlingTarget> createTargets(List<UserDevice> userDevices) {
    List<FlingTarget> targets = new ArrayList<>(userDevices.size());

    List<Point> pts = pointsOnArc(userDevices.size(), (int) arcRect.centerX(), (int) arcRect.centerY(), arcStartAngle,
            arcSweepAngle);

    // Icon width is the circle diameter less the padding: pointRadius 40 and padding 20 give 60,
    // and an icon ratio of 1.5 gives a height of 40.
    float width = (pointRadius * 2f) - deviceIconPadding;
    float height = (float) (width / iconAspectRatio);
    int index = 0;
    for (Point p : pts) {
      RectF rect = new RectF(0, 0, width, height);
      float x = rect.centerX();
      float y = rect.centerY();
      rect.offset(p.x - x, p.y - y);
      targets.add(new FlingTarget(p, rect, userDevices.get(index)));
      index++;
    }

    return targets;
  }

  /**
   * Returns the two endpoints first, then the inner points in increasing angle; a single point
   * goes at the middle of the sweep.
   */
  private List<Point> pointsOnArc(int pointsCount, int x, int y, int startAngle, int angle) {

    List<Point> result = new ArrayList<>(pointsCount);
    if (pointsCount <= 0) {
      return result;
    }

    if (pointsCount == 1) {
      result.add(pointOnArc(startAngle + (angle / 2), x, y));
      return result;
    }

    // With 15 devices the sweep is 360, so both ends would land on the same spot; 14 * 24 = 336
    // keeps the 24-degree spacing and separates them.
    if (pointsCount == 15) {
      int newAngle = ((pointsCount - 1) * 24);
      angle = newAngle;
    }

    result.add(pointOnArc(startAngle, x, y));

    result.add(pointOnArc(startAngle + angle, x, y));
    int inner = pointsCount - 2;
    if (inner <= 0) {
      return result;
    }

    // Inner points divide the sweep evenly: 4 points over 120 degrees from -150 give ends at -150
    // and -30 and inner points at -110 and -70.
    double step = angle / (inner + 1d);
    for (int i = 1; i <= inner; i++) {
      double currentAngle = startAngle + (step * i);
      Point p = pointOnArc(currentAngle, x, y);
      result.add(p);
    }

    return result;
  }

  private Point pointOnArc(double angle, int x, int y) {
    double angleRad = Math.toRadians(angle);
    // Radius is arcRadius plus half of pointRadius, rounded down by integer division: pointRadius
    // 41 and arcRadius 200 give 220.
    double r = pointRadius / 2 + arcRadius;
    int arcX = (int) Math.round(x + r * Math.cos(angleRad));
    int arcY = (int) Math.round(y + r * Math.sin(angleRad));
    return new Point(arcX, arcY);
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Nothing is drawn until a shared buffer exists.
    if (bufferCanvas == null) {
      return;
    }

    // Clear content from previous frame
    bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    if (center != null) {

      // Filled wedge from the arc centre (useCenter true), drawn first so the clears below cut
      // holes in it.
      bufferCanvas.drawArc(arcRect, this.arcStartAngle, this.arcSweepAngle, true, arcPaint);

      for (FlingTarget t : targets) {
        // Clears a circle wider than the device circle by touchCirclePadding, leaving a
        // transparent gap around each one.
        bufferCanvas.drawCircle(t.point.x, t.point.y, pointRadius + touchCirclePadding, clearPaint);

        // Selected wins over hovered; other targets use the arc colour, and the label below takes
        // the same colour.
        if (selectedTarget != null && t.point.equals(selectedTarget.point)) {
          devicePaint.setColor(selectedColor);
        }
        else if (hoveredTarget != null && t.point.equals(hoveredTarget.point)) {
          devicePaint.setColor(highlightedColor);
        }
        else {
          devicePaint.setColor(arcPaint.getColor());
        }

        bufferCanvas.drawCircle(t.point.x, t.point.y, pointRadius, devicePaint);

        // draw chromecast or generic device icon
        if (t.device.getConsumerType() == DeviceKind.CHROMECAST) {
          bufferCanvas.drawBitmap(chromecastIcon.getBitmap(), null, t.bounds, iconPaint);
        }
        else {
          bufferCanvas.drawBitmap(deviceIcon.getBitmap(), null, t.bounds, iconPaint);
        }

        String name = t.device.getDescription();
        if (name != null) {

          int textX = t.point.x;
          int textY = t.point.y;
          int offset = pointRadius + touchCirclePadding + deviceTextMargin;
          // Labels go on the side away from the centre: targets right of it are left-aligned past
          // the circle, those left of it right-aligned, and those straight above or below are
          // centred, with ones below moved down by textHalfHeight more since drawText positions
          // the baseline.
          int d = center.x - t.point.x;

          if (d == 0) {
            int dy = center.y - t.point.y;
            if (dy < 0) {
              textY += offset + textHalfHeight;
            }
            else {
              textY -= offset;
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
          }
          else {
            if (d < 0) {
              textX += offset;
              textPaint.setTextAlign(Paint.Align.LEFT);
            }
            else {
              textX -= offset;
              textPaint.setTextAlign(Paint.Align.RIGHT);
            }
            textY += textHalfHeight / 2;
          }
          textPaint.setColor(devicePaint.getColor());
          bufferCanvas.drawText(name, textX, textY, textPaint);
        }
      }

      // The centre hole is cut after the targets so it overrides anything drawn there, and the
      // stroke ring then goes inside it.
      bufferCanvas.drawCircle(center.x, center.y, touchCircleRadius + touchCirclePadding, clearPaint);
      bufferCanvas.drawCircle(center.x, center.y, touchCircleRadius, centerStrokePaint);
    }

    canvas.drawBitmap(buffer, drawMatrix, null);
  }

  @Override
  public void onEvent(EventType eventType, Event event) {

    // Rebuilds targets with the arc rect from the last show(); the angles are recomputed for the
    // new device count.
    if (eventType == EventType.CAST_DEVICE_ADDED || eventType == EventType.CAST_DEVICE_REMOVED) {
      Logger.debug("FlingView", "Received event " + eventType);
      new AsyncLibraryTask<>(new AsyncWork<List<UserDevice>>() {

        @Override
        public List<UserDevice> run() throws Exception {
          // Uses the same feature flags that show() tested for CAST to choose which kinds of
          // device to list.
          return DeviceManager.getInstance().getDevicesByKind(FlingManager.getInstance().getFeatureFlags());
        }

      }, new ResponseCallback<List<UserDevice>>() {

        @Override
        public void onSuccess(List<UserDevice> userDevices) {
          // Must run before the angle helpers because it updates the static arcAngle they read;
          // hover and selection are left as they are.
          userDevices = limitDevices(userDevices);
          ArcPosition position = positionOf(center);
          arcStartAngle = startAngleFor(position);
          arcSweepAngle = sweepAngleFor(position);
          targets = createTargets(userDevices);
          postInvalidate();
        }

        @Override
        public void onFailure(Throwable t) {
          Logger.error("FlingView", t);
        }
      }).execute();
    }
  }
}
