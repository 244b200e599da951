/*
 * Wraps the outcome of a device lookup: empty() leaves hasDevices false and devices null, while
 * of() sets hasDevices true for any list passed, even an empty or null one.
 */
package tv.fenlebex.fling;

import java.util.List;

import tv.fenlebex.library.managers.device.api.model.UserDevice;

public class DeviceSearchResult {

  public boolean hasDevices = false;
  public List<UserDevice> devices = null;

  private DeviceSearchResult() {

  }

  private DeviceSearchResult(List<UserDevice> devices) {
    this.hasDevices = true;
    this.devices = devices;
  }

  public static DeviceSearchResult empty() {
    return new DeviceSearchResult();
  }

  public static DeviceSearchResult of(List<UserDevice> devices) {
    return new DeviceSearchResult(devices);
  }
}
