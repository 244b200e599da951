package tv.fenlebex.library.managers.device.api;

import java.io.IOException;
import java.util.List;

import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.media.api.model.DeviceType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * API for interacting with devices.
 * 
 * @see DeviceKind
 */
public interface DeviceManager {
	
	/**
	 * Returns all devices filtered by kind bitmask.
	 * 
	 * @param deviceTypeMask a represantations of single or multiple device kinds
	 * @return list of devices matching criteria
	 */
	List<UserDevice> getDevicesByKind(int deviceTypeMask) throws RestApiException, NoUserLoggedInException;
	
	/**
	 * Returns the unique identifier of the device.
	 * 
	 * @return unique identifier of the device
	 */
	String getUniqueId() throws IOException;
	
	/**
	 * Checks if there is a network connection.
	 * 
	 * @return true if there is a network connection, false otherwise.
	 */
	boolean isOnline();
	
	/**
	 * Returns network information about the ISP service if present.
	 * 
	 * @return informations about network, mnc of mobile phone, country where device comes from.
	 */
	NetworkInfo2 getNetworkInfo();
	
	/**
	 * Removes the {@link UserDevice} with given id.
	 * 
	 * @param deviceId unique identifier of the device to remove
	 */
	boolean removeDevice(long deviceId) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException, DeviceUnremoveableException;
	
	/**
	 * Compared with STB by UserDevice.isSetTopBox.
	 */
	DeviceType getCurrentMedia();

	/**
	 * Registered entry for this device. DeviceNotFoundException is declared for when none exists.
	 */
	UserDevice getCurrentDevice() throws RestApiException, NoUserLoggedInException, DeviceNotFoundException;

	/**
	 * Changes the media that UserDevice.isSetTopBox checks on later calls.
	 */
	void setCurrentMedia(DeviceType uid);

	String getModelName();

	String getNiceName();

	String getSerial();
}
