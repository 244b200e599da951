package tv.fenlebex.library.managers.content.api.banner;

import java.util.List;

import tv.fenlebex.library.managers.content.api.banner.model.Banner;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Interface describing a Banner provider.
 */

public interface BannerProvider {

	/**
	 * Returns active banners
	 * @return List of banners
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 */
	List<Banner> getBanners() throws RestApiException, NoUserLoggedInException;
}
