/*
 * As a DeviceListener, it is registered with FlingManager only while attached to a window. It
 * posts each state and playback callback to the main thread, and there it updates the play/pause
 * icon, the title, the device label and the seek bar. The playing flag decides both the icon and
 * which command the play/pause button sends. The seeking flag stops position reports from moving
 * the bar while the user drags it. The last playback received is kept for volume steps and is
 * handed to the main activity when the controls are minimized.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.DevicePlayback;
import tv.fenlebex.library.managers.device.api.DeviceState;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Controls for playback flung to another device: title and position of the remote playback,
 * play/pause and disconnect. They show while a device is connected; Back minimizes them into the
 * main activity's small fling controls.
 */
public class FlingControlsView extends LinearLayout implements DeviceListener {

  /**
   * Volume change per key press, on the device's 0..1 scale.
   */
  private static final float VOLUME_STEP = 0.05f;

  /**
   * Bound to the main looper, not to the thread that creates the view.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private MainActivity mainActivity;
  private View detailsView;
  private TextView titleView;
  private TextView deviceView;
  private SeekBar seekBar;
  private ImageView playPauseButton;

  /**
   * Last playback from onPlaybackChanged; null before the first report and after reset.
   */
  private DevicePlayback playback;
  /**
   * Follows the last PLAYING or PAUSED state; other states leave it as it is.
   */
  private boolean playing = false;
  /**
   * True while the user's finger is on the seek bar.
   */
  private boolean seeking = false;

  public FlingControlsView(Context context) {
    super(context);
    init();
  }

  public FlingControlsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FlingControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    setOrientation(VERTICAL);
    inflate(getContext(), R.layout.layout_fling_controls, this);
    detailsView = findViewById(R.id.fling_details);
    titleView = (TextView) findViewById(R.id.fling_title);
    deviceView = (TextView) findViewById(R.id.fling_device);
    seekBar = (SeekBar) findViewById(R.id.fling_seek_bar);
    playPauseButton = (ImageView) findViewById(R.id.fling_play_pause);

    ThemeHelper.applyTheme(this, ThemeConfig.create().setBackgroundColor("color-deselected"));
    ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColor("color-text"));
    ThemeHelper.applyTheme(deviceView, ThemeConfig.create().setTextColor("color-text"));
    ThemeHelper.applyThemeToChild(this, R.id.fling_stop, ThemeConfig.create().setImageRes(R.drawable.close_icon));
    // Sets the play icon at once, since playing starts false.
    updatePlayPause();

    playPauseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The command follows the last reported state; the icon changes only when the device
        // reports the new state back.
        if (playing) {
          FlingManager.getInstance().pause();
        } else {
          FlingManager.getInstance().play();
        }
      }
    });
    findViewById(R.id.fling_stop).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        FlingManager.getInstance().disconnect();
      }
    });
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
        seeking = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        seeking = false;
        // Seeks once, on release, to the bar's value, in the units of the duration and position
        // the bar was given; moving the thumb sends nothing.
        FlingManager.getInstance().seekTo(bar.getProgress());
      }
    });

    // Hidden until a device connects.
    setVisibility(GONE);
  }

  public void setMainActivity(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Listening is tied to attachment, so a view outside the window gets no device callbacks;
    // runnables already posted still run.
    FlingManager.getInstance().addListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    FlingManager.getInstance().removeListener(this);
  }

  /**
   * Device callbacks may come on any thread, so the views are updated on the main thread.
   */
  @Override
  public void onStateChanged(final DeviceState state) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Disconnect clears both these and the minimized controls, and returns before the
        // visibility step so nothing is shown again.
        if (state == DeviceState.DISCONNECTED) {
          reset();
          if (mainActivity != null) {
            mainActivity.resetMinimizedFling();
          }
          return;
        }
        if (state == DeviceState.PLAYING || state == DeviceState.PAUSED) {
          playing = state == DeviceState.PLAYING;
          updatePlayPause();
        }
        // While minimized, the small controls stay in place of these.
        if (mainActivity != null && mainActivity.isMinimizedShown()) {
          // Only the small controls are refreshed, with the last playback; with none known,
          // nothing changes.
          if (playback != null) {
            mainActivity.setFlingDevice(playback);
          }
        } else {
          // Every state other than DISCONNECTED reaches here and shows the full controls, even one
          // that leaves the playing flag alone.
          setVisibility(VISIBLE);
        }
      }
    });
  }

  @Override
  public void onPlaybackChanged(final DevicePlayback devicePlayback) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        playback = devicePlayback;
        titleView.setText(devicePlayback.getTitle());
        deviceView.setText(devicePlayback.getLabel());
        // The max is set on every report, before the position, so the progress is placed against
        // the new duration.
        seekBar.setMax((int) devicePlayback.getDuration());
        // While the user drags, reports still update the max but not the thumb.
        if (!seeking) {
          seekBar.setProgress((int) devicePlayback.getPosition());
        }
      }
    });
  }

  /**
   * Changes the device volume by the given number of steps, e.g. 1 up or -1 down.
   */
  public void changeVolume(int steps) {
    // With no playback known, the volume starts from 0, so two steps ask for 0.1; the sum is
    // clamped to 0..1, for example 0.98 plus one step gives 1.03, which becomes 1.
    float volume = playback != null ? playback.getVolume() : 0;
    volume = Math.max(0f, Math.min(1f, volume + steps * VOLUME_STEP));
    FlingManager.getInstance().setVolume(volume);
  }

  /**
   * Shows the buttons only.
   */
  public void collapse() {
    detailsView.setVisibility(GONE);
  }

  public void expand() {
    detailsView.setVisibility(VISIBLE);
  }

  /**
   * Minimizes shown controls into the main activity's small controls.
   *
   * @return true when the controls were shown
   */
  public boolean onBackPressed() {
    if (getVisibility() != VISIBLE) {
      return false;
    }
    hide();
    // The small controls take over only when a playback is known; the full view is hidden either
    // way.
    if (mainActivity != null && playback != null) {
      mainActivity.setFlingDevice(playback);
    }
    return true;
  }

  public void reset() {
    hide();
    // Clearing playing makes the next play/pause tap send play.
    playback = null;
    playing = false;
    updatePlayPause();
    titleView.setText("");
    deviceView.setText("");
    seekBar.setProgress(0);
  }

  public void hide() {
    setVisibility(GONE);
  }

  private void updatePlayPause() {
    // The icon names the action a tap will send: the pause icon while playing, the play icon
    // otherwise.
    ThemeHelper.applyTheme(playPauseButton,
            ThemeConfig.create().setImageRes(playing ? R.drawable.cib_pause_icon : R.drawable.cib_play_icon));
  }
}
