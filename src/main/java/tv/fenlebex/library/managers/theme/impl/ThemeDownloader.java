/*
 * Downloads a theme zip from the configured package location into a local folder as theme.zip,
 * fetching it only when the server copy is newer. download builds the URL, sends a conditional
 * request based on the local file's modification time, and then keeps the local file, replaces it,
 * or gives up. The result is a ThemeResult whose changed flag tells whether new bytes were
 * written, or null when the location is missing, the package is not found or any error occurs.
 */
package tv.fenlebex.library.managers.theme.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;

public class ThemeDownloader {

	private static final String TAG = "e";

	private final String folder; // ends with a file separator
	private final String themeName;
	private final String zipName;
	private final boolean perThemeFolder;

	public ThemeDownloader(String folder, String themeName, String zipName, boolean perThemeFolder) {
		// A separator is appended when missing, so "/data/themes" becomes "/data/themes/" and the
		// zip path below can be formed by plain concatenation.
		this.folder = folder.endsWith(File.separator) ? folder : folder + File.separator;
		this.themeName = themeName;
		this.zipName = zipName;
		this.perThemeFolder = perThemeFolder;
	}

	public ThemeResult download() {
		try {
			ConfigurationStore configStore = ConfigurationManager.getInstance();
			String urlBase = configStore.get(
					"local.THEME_PACKAGE_LOCATION", String.class);
			// The location must be present and contain "http"; otherwise no request is made.
			if (urlBase == null || urlBase.length() <= 0 || !urlBase.contains("http")) {
				Logger.error(TAG, "Theme URL not specified");
				return null;
			}

			if (!urlBase.endsWith("/")) {
				urlBase += "/";
			}

			// check if theme has separate directory on server
			final String baseUrlWithTheme;
			// With a per-theme folder, base "base/" plus theme "dark" and zip "pack" gives
			// "base/dark/pack.zip"; without it, "base/pack.zip".
			if (perThemeFolder) {
				baseUrlWithTheme = urlBase + themeName + "/" + zipName + ".zip";
			} else {
				baseUrlWithTheme = urlBase + zipName + ".zip";
			}

			// The local file name is fixed and independent of zipName, so each folder holds one
			// theme package.
			final String themeFile = folder + "theme.zip";

			if (!new File(folder).exists()) {
				Logger.debug(TAG, "Creating folder " + folder);
				new File(folder).mkdirs();
			}

            long existingModifiedDate;
            final File existingFile = new File(themeFile);
            if (existingFile.exists()) {
                existingModifiedDate = existingFile.lastModified();
                Logger.debug(TAG, "Existing zip for theme has modifiedDate : " + new Date(existingModifiedDate));
            } else {
                // Zero marks that there is no local copy and suppresses the If-Modified-Since
                // header below.
                existingModifiedDate = 0;
                Logger.debug(TAG, "Existing zip file doesn't exist!");
            }

			Logger.debug(TAG, "Download theme from: " + baseUrlWithTheme);

            URL themeZipUrl = new URL(baseUrlWithTheme);
            HttpURLConnection urlConnection = (HttpURLConnection) themeZipUrl.openConnection();
            InputStream inputStream = null;
            OutputStream output = null;
            boolean complete = false;
            try {
            urlConnection.setRequestProperty("User-Agent",
                    RestApiClient.getInstance().getUserAgent());


            if (existingModifiedDate != 0) {
                // If not fresh download, compare modify dates
                urlConnection.setIfModifiedSince(existingModifiedDate);
            }

            // A connect or read stall beyond two seconds throws, and the outer catch turns that
            // into a null result.
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(2000);
            Logger.info(TAG, "Checking theme " + this.themeName);

            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.info(TAG, "Theme didn't change, dont download it");
                return new ThemeResult(themeFile, false, themeName);
            }

            // getLastModified is 0 when the response has no Last-Modified header, and such a
            // response is treated as a missing package.
            if (urlConnection.getLastModified() == 0) {
                Logger.info(TAG, "Theme zip package cannot be found (path: " + baseUrlWithTheme
                        + ") or not modified");
                return null;
            }

            // Covers a server that ignores If-Modified-Since and answers in full, yet reports the
            // same date as the local file.
            if (urlConnection.getLastModified() == existingModifiedDate) {
                // dates are equal
                Logger.info(TAG, "Theme didn't change, don't download it (lastModified(): "
                + new Date(urlConnection.getLastModified()) + ")");
                return new ThemeResult(themeFile, false, themeName);
            }

            if (existingFile.exists()) {
                Logger.info(
                        TAG, String.format(
                        "Theme change detected (server's modify date: %s, client's modify date: %s",
                        new Date(urlConnection.getLastModified()),
                        new Date(existingModifiedDate)));

                // A failed delete is only logged, since the FileOutputStream below overwrites the
                // file anyway.
                if (existingFile.delete()) {
                    Logger.info(TAG, "Previous theme zip deletion OK");
                } else {
                    Logger.info(TAG, "Previous theme zip deletion ERROR");
                }
            } else {
                Logger.info(TAG, "Previous theme ZIP not present, downloading theme definition " +
                        "from server...");
            }

            // theme is modified, retrieve contents
            Logger.info(TAG, "Downloading new theme ZIP, save it to " + themeFile);

            // The body is read through the connection above, so its timeouts and user agent apply.
            inputStream = new BufferedInputStream(urlConnection.getInputStream(), 10240);
            File zipFile = new File(themeFile);
            if (!zipFile.exists()) {
                zipFile.createNewFile();
            }

            output = new FileOutputStream(themeFile);
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            inputStream.close();

            Logger.info(TAG, "Theme downloaded OK, size in bytes: " + total);

            // Stamping the file with the server's date is what lets the next run send a matching
            // If-Modified-Since and pass the equality check above.
            new File(themeFile).setLastModified(urlConnection.getLastModified());
            complete = true;
            return new ThemeResult(themeFile, true, themeName);
            } finally {
                if (output != null) {
                    output.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                // Only a transfer that started and did not finish removes the file; early returns
                // such as the not-modified case leave the existing zip in place.
                if (inputStream != null && !complete) {
                    new File(themeFile).delete();
                }
                urlConnection.disconnect();
            }

		} catch (FileNotFoundException e) {
			// For a 404 response HttpURLConnection.getInputStream throws FileNotFoundException,
			// which is logged here with its exception, while other failures log only their
			// message.
			Logger.error(TAG, e);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
		return null;
	}

}
