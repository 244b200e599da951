/*
 * Callbacks that receive a device's new state or its playback values.
 */
package tv.fenlebex.library.managers.device.api;

public interface DeviceListener {
	void onStateChanged(DeviceState state);
	void onPlaybackChanged(DevicePlayback playback);
}
