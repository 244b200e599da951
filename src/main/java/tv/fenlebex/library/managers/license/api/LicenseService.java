package tv.fenlebex.library.managers.license.api;

import java.util.List;

import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 *
 * Provides license-related helper utilities
 */
public interface LicenseService {

    /**
     * Loads current user's licenses and checks if all of them are included in the list.
     *
     * @param requiredLicenses list of features to check.
     *
     * @return True if all licenses are present, false otherwise.
     *
     * @throws RestApiException in case of communication problems.
     * @throws NoUserLoggedInException if not user is logged in
     */
    public boolean hasLicenses(List<LicenseFeature> requiredLicenses)
            throws IllegalArgumentException, RestApiException, NoUserLoggedInException;


    /**
     * Loads current user's licenses and checks if given license is included in the list.
     *
     * @param requiredLicense feature to check.
     *
     * @return True if license is present, false otherwise.
     *
     * @throws RestApiException in case of communication problems.
     * @throws NoUserLoggedInException if not user is logged in
     */
    public boolean hasLicense(LicenseFeature requiredLicense)
            throws IllegalArgumentException, RestApiException, NoUserLoggedInException;
}
