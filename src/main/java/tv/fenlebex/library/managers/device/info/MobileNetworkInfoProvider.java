/*
 * Looks up a mobile network by its mcc and mnc in the tab-separated mmc_details.txt asset and
 * wraps the result in NetworkInfo2. Lines are scanned in order, and only lines that start with the
 * mcc digits are parsed.
 */
package tv.fenlebex.library.managers.device.info;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.device.api.NetworkInfo2;

public class MobileNetworkInfoProvider {

    public static NetworkInfo2 getNetworkInfo(int mcc, int mnc) {
        String network = "UNKNOWN";
        String country = "UNKNOWN";
        String region = "UNKNOWN";
        // These defaults are returned when the asset cannot be read or when no line starts with
        // the mcc.
        String city = "00";

        try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(InitializationManager.getInstance().getContext().getResources().getAssets().open("mmc_details.txt")))) {
            String str;
            String mccString = String.valueOf(mcc);
            String mncString = String.valueOf(mnc);
            while ((str = in.readLine()) != null) {
                // This is a prefix match, so mcc 31 also accepts lines that begin with 310.
                if (!str.startsWith(mccString)) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(str, "\t");
                // Skips the leading mcc column; the columns after it are mnc, region, country,
                // city and network.
                st.nextToken();
                mncString = st.nextToken();
                region = st.nextToken();
                country = st.nextToken();
                city = st.nextToken();
                network = st.nextToken();
                // Stops at the first mnc match, comparing the trimmed text with the decimal mnc,
                // so the text 01 does not match mnc 1.
                if (mncString.trim().equalsIgnoreCase(String.valueOf(mnc))) {
                    break;
                }
                // A line whose mnc differs resets only network; region, country and city keep that
                // line's values in the returned result.
                network = "UNKNOWN";
            }
        } catch (Exception e) {
            // Any failure, such as a line with too few columns throwing NoSuchElementException,
            // ends the scan and keeps whatever values were assigned so far.
            Logger.error("MobileNetworkInfoProvider", e);
        }
        return new NetworkInfo2(mcc, mnc, network, country,
                region, city);
    }
}
