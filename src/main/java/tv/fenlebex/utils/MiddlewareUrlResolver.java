/*
 * Turns an image path into a full URL by prefixing the configured middleware address unless the
 * path already contains "http".
 */
package tv.fenlebex.utils;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;

class MiddlewareUrlResolver {

    static String resolveImageUrl(final String relativeUrl) {
        if (null == relativeUrl) {
            return null;
        }

        if (relativeUrl.toLowerCase().contains("http")) {
            return relativeUrl;
        } else {
            String middlewareAddress = ConfigurationManager.getInstance().get(
                "local.MIDDLEWARE_ADDRESS",
                String.class);

            return middlewareAddress + relativeUrl;
        }
    }
}
