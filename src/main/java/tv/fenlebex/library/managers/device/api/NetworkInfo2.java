/*
 * Mobile network details built by MobileNetworkInfoProvider: the mcc and mnc codes, the network
 * name and the country, read back only through toString.
 */
package tv.fenlebex.library.managers.device.api;

public class NetworkInfo2 {
	private String network;
	private String country;
	private int mcc;
	private int mnc;

	public NetworkInfo2(int mcc, int mnc, String network, String country, String region, String city) {
		this.mcc = mcc;
		this.mnc = mnc;
		this.network = network;
		this.country = country;
	}

	@Override
	public String toString() {
		return String.format(
				"MobileNetworkInformation [mcc: %d, mnc: %d, network: %s, country: %s]",
				mcc, mnc, network, country);
	}
}
