package tv.fenlebex.fling;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.mult.fasternet.mobile.R;

/**
 * Full-size layer holding the FlingView device picker. show loads the devices content can be
 * flung to and opens the picker around the middle of the layer; the layer hides again with the
 * picker. While a fling runs, a progress spinner sits on the chosen device.
 */
public class FlingLayerLayout extends FrameLayout {

  private FlingView flingView;
  private ProgressBar progressBar;

  /**
   * Devices and provider waiting for the layer's first layout, since the picker needs its size.
   */
  private List<UserDevice> pendingDevices;
  private FlingProvider pendingProvider;

  public FlingLayerLayout(Context context) {
    super(context);
    init();
  }

  public FlingLayerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FlingLayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    inflate(getContext(), R.layout.layout_fling_layer, this);
    flingView = (FlingView) findViewById(R.id.fling_view);
    progressBar = (ProgressBar) findViewById(R.id.fling_progress);
  }

  /**
   * Nothing is shown when no device is found.
   */
  public void show(final FlingProvider provider) {
    new AsyncLibraryTask<>(new AsyncWork<List<UserDevice>>() {

      @Override
      public List<UserDevice> run() throws Exception {
        return DeviceManager.getInstance().getDevicesByKind(FlingManager.getInstance().getFeatureFlags());
      }

    }, new ResponseCallback<List<UserDevice>>() {

      @Override
      public void onSuccess(List<UserDevice> devices) {
        if (devices == null || devices.isEmpty()) {
          Logger.debug("FlingLayerLayout", "No devices to fling to");
          return;
        }
        progressBar.setVisibility(INVISIBLE);
        setVisibility(VISIBLE);
        if (flingView.getWidth() > 0) {
          flingView.show(getWidth() / 2, getHeight() / 2, devices, provider);
        } else {
          pendingDevices = devices;
          pendingProvider = provider;
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Logger.error("FlingLayerLayout", t);
      }
    }).execute();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (pendingDevices != null && flingView.getWidth() > 0) {
      List<UserDevice> devices = pendingDevices;
      pendingDevices = null;
      flingView.show(getWidth() / 2, getHeight() / 2, devices, pendingProvider);
    }
  }

  public void hide() {
    pendingDevices = null;
    progressBar.setVisibility(INVISIBLE);
    setVisibility(GONE);
  }

  /**
   * Called by the picker when the user chose the device at x, y.
   */
  public void onTargetSelected(int x, int y) {
    progressBar.setTranslationX(x - progressBar.getWidth() / 2f);
    progressBar.setTranslationY(y - progressBar.getHeight() / 2f);
    progressBar.setVisibility(VISIBLE);
  }

  public void onFlingFailed() {
    progressBar.setVisibility(INVISIBLE);
  }

  public void onFlingViewHidden() {
    hide();
  }
}
