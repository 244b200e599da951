/*
 * Connection and playback states reported through DeviceListener.onStateChanged.
 */
package tv.fenlebex.library.managers.device.api;

public enum DeviceState {
	CONNECTING,
	CONNECTED,
	CONNECTED_IDLE,

	JOINED,

	DISCONNECTED,

	PLAYING,
	PAUSED
}
