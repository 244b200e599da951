/*
 * Builds plain-text share intents for live programs and VOD items from localized templates. The
 * placeholders are filled with the app label, the title passed through
 * ParentalControl.maskIfLocked and, for live programs, the channel name. When a sharing page link
 * template is configured, the body is replaced by that link, filled with a content type and an id.
 * Both methods return null for missing input, and they attach the image as a stream only when a
 * Uri is given.
 */
package tv.fenlebex.utils.helpers;

import android.content.Intent;
import android.net.Uri;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Helper util to create sharing intents from VOD and Live Program
 */
public class ShareIntents {

    public static Intent createLiveShareIntent(Program program, Channel channel, Uri imageUri) {
        // Highlighted programs get null, just like a missing program or channel.
        if (channel == null || program == null || program.isHighlighted()) {
            return null;
        }

        // The app name is the application label, resolved as a string from the initialization
        // context.
        final String appName = InitializationManager.getInstance().getContext().getString(InitializationManager.getInstance().getContext().getApplicationInfo().labelRes);
        String titleText = LocalizationManager.getInstance().get(MessageKey.BEETV_SHARE_TITLE_PROGRAM, String.class)
                .replace("%SHOW_TITLE%", ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()))
                .replace("%CHANNEL_NAME%", channel.getName()).replace("%APP_NAME%", appName);

        String bodyText;
        // A program that is neither upcoming nor past is on now and gets the current-program text.
        if (program.isUpcoming()) {
            bodyText = LocalizationManager.getInstance().get(MessageKey.BEETV_SHARE_BODY_FUTURE_PROGRAM, String.class);
        } else if (program.isPast()) {
            bodyText = LocalizationManager.getInstance().get(MessageKey.BEETV_SHARE_BODY_PAST_PROGRAM, String.class);
        } else {
            bodyText = LocalizationManager.getInstance().get(MessageKey.BEETV_SHARE_BODY_CURRENT_PROGRAM, String.class);
        }

        // Body placeholders are filled the same way as the subject placeholders.
        bodyText = bodyText.replace("%SHOW_TITLE%", ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()))
                .replace("%CHANNEL_NAME%", channel.getName()).replace("%APP_NAME%", appName);

        // A configured link overrides the localized body entirely. A null or empty template keeps
        // the body text. A missing key, which surfaces as an IllegalArgumentException, is logged
        // and also keeps the body text.
        try {
            String sharePageLink = ConfigurationManager.getInstance().get("local.SHARING_PAGE_LINK_TEMPLATE", String.class);

            if (sharePageLink != null && sharePageLink.length() > 0) {
                sharePageLink = sharePageLink.replace("%CONTENT_TYPE%", "live-programs");
                // For example, a template containing %CONTENT_TYPE% and %CONTENT_ID% becomes a
                // link with live-programs and the numeric program id.
                sharePageLink = sharePageLink.replace("%CONTENT_ID%", String.valueOf(program.getProgramId()));
                bodyText = sharePageLink;
            }
        } catch (IllegalArgumentException e) {
            Logger.warn("ContentSharingHelper", "SHARING_PAGE_LINK_TEMPLATE key not found in configuration");
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The intent type stays text/plain even when an image stream is attached.
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, titleText);
        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
        if (imageUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        return sendIntent;
    }

    public static Intent createVodShareIntent(ContentInfo contentInfo, Uri imageUri) {
        // Only the content info is required. A null image Uri simply leaves out the stream extra.
        if (contentInfo == null) {
            return null;
        }

        final String appName = InitializationManager.getInstance().getContext().getString(InitializationManager.getInstance().getContext().getApplicationInfo().labelRes);
        String shareText   = LocalizationManager.getInstance().get(MessageKey.BEETV_SHARE_BODY_VOD, String.class)
                .replace("%VOD_TITLE%", ParentalControl.maskIfLocked(contentInfo.getTitle(), contentInfo.getAgeRating()))
                .replace("%APP_NAME%", appName);

        // As for live programs, a configured link replaces the localized share text, with movies
        // as the content type and the content id used as given.
        try {
            String sharePageLink = ConfigurationManager.getInstance().get("local.SHARING_PAGE_LINK_TEMPLATE", String.class);

            if (sharePageLink != null && sharePageLink.length() > 0) {
                sharePageLink = sharePageLink.replace("%CONTENT_TYPE%", "movies");
                sharePageLink = sharePageLink.replace("%CONTENT_ID%", contentInfo.getId());
                shareText     = sharePageLink;
            }
        } catch (IllegalArgumentException e) {
            Logger.warn("ContentSharingHelper", "SHARING_PAGE_LINK_TEMPLATE key not found in configuration");
        }

        // The subject is built after the link lookup and is not affected by it.
        String subjectText = LocalizationManager.getInstance().get(MessageKey.BEETV_SHARE_TITLE_VOD, String.class)
                .replace("%VOD_TITLE%", ParentalControl.maskIfLocked(contentInfo.getTitle(), contentInfo.getAgeRating()))
                .replace("%APP_NAME%", appName);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        if (imageUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        return sendIntent;
    }
}
