/*
 * Shows the title of a device playback in a themed bar that stays hidden until setDevice and hides
 * again on reset. The drag listener moves whatever view it is attached to by changing its
 * translation, measuring finger travel in raw screen coordinates from the down point and only
 * after the travel passes the touch slop.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenlebex.library.managers.device.api.DevicePlayback;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Small floating fling controls naming what plays on the other device. They can be dragged with
 * the listener from getListener; a tap is left to the click listener.
 */
public class FlingControlsMinimizedLayout extends LinearLayout {

  private TextView titleView;

  /**
   * Raw screen coordinates are used because the view's own coordinates shift with its translation
   * while it is dragged.
   */
  private final View.OnTouchListener dragListener = new View.OnTouchListener() {
    private float downX, downY, startX, startY;
    private boolean dragging;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          downX = event.getRawX();
          downY = event.getRawY();
          startX = v.getTranslationX();
          startY = v.getTranslationY();
          dragging = false;
          // Returning false on down lets the view's own touch handling see the press, so a plain
          // tap still ends in a click.
          return false;
        case MotionEvent.ACTION_MOVE:
          float dx = event.getRawX() - downX;
          float dy = event.getRawY() - downY;
          // Travel under the touch slop, for example 5 px against a slop of 8, still counts as a
          // possible tap; once past it, dragging stays on until the next down, even if the finger
          // comes back.
          if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
            return false;
          }
          dragging = true;
          // Clears the pressed look that the tap handling set on down.
          v.setPressed(false);
          // The new position is the start translation plus the total travel, for example 10 plus
          // 30 gives 40, so small steps do not add up rounding.
          v.setTranslationX(startX + dx);
          v.setTranslationY(startY + dy);
          return true;
        case MotionEvent.ACTION_UP:
          // The end of a drag is no click.
          return dragging;
        default:
          return false;
      }
    }
  };

  public FlingControlsMinimizedLayout(Context context) {
    super(context);
    init();
  }

  public FlingControlsMinimizedLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FlingControlsMinimizedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    inflate(getContext(), R.layout.layout_fling_controls_minimized, this);
    titleView = (TextView) findViewById(R.id.fling_minimized_title);
    ThemeHelper.applyTheme(this, ThemeConfig.create().setBackgroundColor("color-deselected"));
    ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColor("color-text"));
    setClickable(true);
    // Shown only once a device is set.
    setVisibility(GONE);
  }

  public View.OnTouchListener getListener() {
    return dragListener;
  }

  public void setDevice(DevicePlayback device) {
    // Needs a non-null device; it makes the bar visible.
    titleView.setText(device.getTitle());
    setVisibility(VISIBLE);
  }

  public void disconnect() {
    // Only asks the shared FlingManager to disconnect; this bar keeps its title and visibility
    // until reset is called.
    FlingManager.getInstance().disconnect();
  }

  public void reset() {
    titleView.setText("");
    setVisibility(GONE);
  }
}
