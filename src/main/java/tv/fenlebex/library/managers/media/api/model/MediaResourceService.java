package tv.fenlebex.library.managers.media.api.model;

import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.api.channel.data.ChannelSummary;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

/**
 * The interface defines methods for getting
 * resource details for content types
 */
public interface MediaResourceService {

    /**
     * The method get resources for specified content type and content id
     *
     * @param contentType type of the content eg program, recording, movie
     * @param contentId   content id
     * @param availableFenlebexPlayers  whether available all fenlebex players
     * @return list of resources
     */
    List<MediaResource> getMediaResources(ContentType contentType, String contentId, boolean availableFenlebexPlayers) throws ContentNotFoundException;

    /**
     * Accepts channel summaries and details and maps them together
     *
     * @param channelSummaries channel summaries
     * @param channelDetails   channel details
     * @return the mapped channels
     */
    Map<String, Channel> mapChannels(Map<String, ChannelSummary> channelSummaries, Map<String, ChannelDetails> channelDetails);

    /**
     * StreamProtocol values such as HLS_HTTP and HTTP_HLS are whole protocol stacks. The exact
     * combination wanted must be passed, because a stack is matched as a single string and its
     * order counts.
     */
    void setPreferredProtocols(List<StreamProtocol> protocols);


    /**
     * Check whether any of the media resources is valid for playing
     * @param mediaResources list of media resources
     */
    boolean isAnyValid(List<MediaResource> mediaResources);

}
