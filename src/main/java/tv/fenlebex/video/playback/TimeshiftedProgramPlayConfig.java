package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Plays a past or running program from the channel's timeshift.
 */
public class TimeshiftedProgramPlayConfig extends PlayConfig {

    public TimeshiftedProgramPlayConfig(String contentId, Long jumpToTime, PlayMode type) {
        super(contentId, ContentType.PROGRAM, jumpToTime, type);
    }
}
