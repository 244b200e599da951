/*
 * Picks and orders the media resources a client may play for one item of content.
 * getMediaResources fetches the raw resources by content type and rewrites radio playlist and
 * multicast sources. It then keeps the resources that fit the current device type and the
 * preferred protocols, and runs them through the server's orchestration rules. Those rules drop
 * ignored tags and sort by the protocol order read from configuration in the constructor.
 * setPreferredProtocols must be called before getMediaResources, isAnyValid or mapChannels,
 * because myProtocols starts null and all three call contains on it. The orchestration rules are
 * fetched once and kept in a field; a failed fetch leaves it null, so the next call tries again.
 */
package tv.fenlebex.library.managers.media.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.api.channel.data.ChannelSummary;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.media.api.MediaResourceOrchestration;
import tv.fenlebex.library.managers.media.api.MediaResourceOrchestrationBody;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.model.DeviceType;
import tv.fenlebex.library.managers.media.api.model.MediaResourceService;
import tv.fenlebex.library.managers.media.api.model.StreamProtocol;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class MediaResourceManager implements MediaResourceService {

    private static final String tag = "tv.fenlebex.library.managers.media.impl.d";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static MediaResourceService instance;
    private MediaResourceOrchestration orchestrationRules;
    /**
     * Protocol-stack strings from configuration; an entry's index is its rank when filterAndSort
     * sorts resources.
     */
    private static List<String> protocolOrder;
    /**
     * Null until setPreferredProtocols is called; the filtering methods below rely on it being
     * set.
     */
    private List<StreamProtocol> myProtocols;

    private MediaResourceManager() {
        // The configured list is rewritten in place, and it is what the comparator in
        // filterAndSort matches getProtocolStack values against.
        protocolOrder = ConfigurationManager.getInstance().get("local.MEDIA_RESOURCE_PROTOCOL_ORDER", List.class);

        if (!protocolOrder.isEmpty()) {
            for (int i = 0; i < protocolOrder.size(); i++) {
                String temp = protocolOrder.get(i);
                // Each '|' becomes ',', so a configured "A|B" is stored and compared as "A,B".
                protocolOrder.set(i, temp.replace('|', ','));
            }
        }
    }

    /**
     * Builds the URL from the current user's region and profile. If no user is logged in, the
     * exception propagates and the field stays null.
     */
    private MediaResourceOrchestration fetchOrchestrationRules() throws NoUserLoggedInException, RestApiException {
        if (orchestrationRules == null) {
            User u = UserManager.getInstance().getCurrentUser();
            orchestrationRules = RestApiClient.getInstance().<MediaResourceOrchestration>getCachedOnly(MediaResourceOrchestration.class,buildRulesUrl(u),null).getBody();
            Logger.info(tag, orchestrationRules.toString());
        }

        return orchestrationRules;
    }

    public static MediaResourceService getInstance() {
        if (instance == null)
            instance = new MediaResourceManager();

        return instance;
    }

    @Override
    public List<MediaResource> getMediaResources(ContentType type, String id, boolean live) throws ContentNotFoundException {

        Logger.debug(tag, String.format(Locale.US, "getMediaResources called for content type %s and id %s", type, id));

        List<MediaResource> mrList = null;
        List<MediaResource> backupMrList = new ArrayList<>();
        List<MediaResource> mrListFinal = new ArrayList<>();
        Channel channel = null;
        try {
            // Only the CHANNEL branch sets channel, which the radio playlist handling below needs.
            // A type with no case leaves mrList null and ends in the empty-list exception.
            switch (type) {
                case CHANNEL:
                    channel = ContentManager.getInstance().getChannel(id);
                    if (live)
                        mrList = channel.getSummary().getLiveMediaResources();
                    else
                        mrList = channel.getSummary().getMediaResources();
                    break;
                case MOVIE:
                    mrList = ContentQueryManager.getInstance().getMediaItems(id);
                    break;
                case MOVIE_TRAILER:
                    mrList = ContentQueryManager.getInstance().getRecordedMedia(id);
                    break;
                case PROGRAM:
                    mrList = RecordingManager.getInstance().getRecordingMedia(id);
                    break;
                case RECORDING:
                    mrList = RecordingManager.getInstance().getRecordingStreams(id);
                    break;
            }
        } catch (Exception e) {
            Logger.error(tag, String.format(Locale.US, "Error retrieving media resources for content type %s and id %s with cause %s", type, id, e.getMessage()), e);
            throw new ContentNotFoundException("Exception while retrieving list of media resources");
        }

        if (mrList == null || mrList.isEmpty()) {
            Logger.error(tag, "getMediaResources List of media resources is empty, cannot filter / sort them!");
            throw new ContentNotFoundException("List of media resources is empty, cannot filter/sort them!");
        }

        // Each resource's device-type list is compared against this value.
        DeviceType currentMedia = DeviceManager.getInstance().getCurrentMedia();

        Logger.debug(tag, "My protocols: " + myProtocols);

        for (MediaResource mr : mrList) {

            Logger.debug(tag, "Inspecting " + mr);

            //skip mr if source is missing
            if(mr.getSrc() == null) {
                continue;
            }

            //special handling for .m3u radio playlists
            if (channel != null && channel.getMediaType() == ChannelMediaType.AUDIO) {
                // For audio channels, a .m3u source is replaced by the first playable entry in the
                // downloaded playlist.
                if (mr.getSrc().endsWith(".m3u")) {
                    try {
                        Logger.debug(tag, String.format(Locale.US, "Inspecting media resource of radio channel %s, fetching playlist content", id));
                        RestResponse response = RestApiClient.getInstance().getUnauthenticated(mr.getSrc());
                        String output = null;
                        // A non-200 response leaves output null, so the source is kept unchanged.
                        if (response.getCode() == 200) {
                            output = response.getBody();
                        }

                        if (output != null) {
                            Logger.debug(tag, "Radio playlist fetched, inspecting content");

                            Scanner scanner = new Scanner(output);
                            // Reset so that a playlist with no usable line leaves the source
                            // unchanged.
                            output = null;
                            while (scanner.hasNextLine()) {
                                String line = scanner.nextLine();
                                // Blank lines and any line containing '#' anywhere are skipped, so
                                // #EXTM3U or #EXTINF headers are never chosen.
                                if (line != null && !line.trim().isEmpty() && !line.contains("#")) {
                                    output = line;
                                    break;
                                } else {
                                    output = null;
                                }
                            }
                            scanner.close();
                            Logger.debug(tag, "Radio content fetched, resolved to: " + output);
                            if (output != null) {
                                mr.setSrc(output.replaceFirst("https", "icy").replaceFirst("http", "icy"));
                            }
                        }
                    } catch (RestApiException e) {
                        Logger.error(tag, e);
                    }
                }
            }

            // Fixes invalid MR values
            if(mr.getStreamProtocol() != null && mr.getStreamProtocol() == StreamProtocol.MCAST) {
                if(!mr.getSrc().startsWith("udp://@")) {
                    Logger.warn(tag, "Fixing MCAST link... " + mr.getSrc());
                    mr.setSrc(mr.getSrc().replace("igmp://", "udp://@"));
                    Logger.warn(tag, "MCAST link is now " + mr.getSrc());
                }
            }

            List<DeviceType> deviceTypeList = mr.getDeviceTypes();

            // A resource with no device types but a preferred protocol is held back as a backup
            // and appended after the device matches.
            if ((deviceTypeList == null || deviceTypeList.isEmpty()) && myProtocols.contains(mr.getStreamProtocol())) {
                Logger.debug(tag, "Adding this MR by condition 2");
                backupMrList.add(mr);
                continue;
            }

            // An empty myProtocols turns off protocol filtering for device-matched resources.
            // Resources without device types then match neither check and are dropped.
            if (!myProtocols.isEmpty() && !myProtocols.contains(mr.getStreamProtocol())) {
                continue;
            }

            if (deviceTypeList == null) {
                continue;
            }

            // Kept only if the resource lists the current device type.
            for (DeviceType dt : deviceTypeList) {
                if (currentMedia == dt) {
                    Logger.debug(tag, "Adding this MR by condition 1");
                    mrListFinal.add(mr);
                    break;
                }
            }
        }

        // Backups go last; the later sort is stable, so they stay behind device matches of equal
        // rank.
        if (!backupMrList.isEmpty()) {
            mrListFinal.addAll(backupMrList);
        }

        // A failed rules fetch is logged, not thrown, and this default object is passed on
        // instead.
        MediaResourceOrchestration rules = new MediaResourceOrchestration();
        try {
            rules = fetchOrchestrationRules();
        } catch (NoUserLoggedInException | RestApiException e) {
            Logger.error(tag, String.format("Error fetching mr orchestration rules: %s", e));
        }

        List<MediaResource> result = applyOrchestration(mrListFinal, type, rules);

        Logger.debug(tag, "getMediaResources returning list of size " + result.size());
        return result;
    }

    /**
     * CHANNEL uses the live rules, and MOVIE, MOVIE_TRAILER and RECORDING use the on-demand rules.
     * PROGRAM and any other type pass through unchanged.
     */
    private static List<MediaResource> applyOrchestration(List<MediaResource> mrList, ContentType type, MediaResourceOrchestration rules) {

        Logger.debug(tag, String.format("Initial mrList: %s", mrList));

        switch(type) {
            case CHANNEL:
                mrList = filterAndSort(mrList, rules.getLive());
                break;
            case MOVIE:
            case MOVIE_TRAILER:
            case RECORDING:
                mrList = filterAndSort(mrList, rules.getOnDemand());
                break;
        }

        Logger.debug(tag, String.format("Final mrList: %s", mrList));

        return mrList;
    }

    /**
     * A null body returns the list untouched. Otherwise, when orchestration is enabled, resources
     * whose OTag is on the ignore list are removed, and the list is then sorted either way.
     */
    private static List<MediaResource> filterAndSort(List<MediaResource> list, final MediaResourceOrchestrationBody body) {
        if (body != null) {
            if (body.getOrchestrationEnabled()) {
                list = CollectionUtils.filter(list, new tv.fenlebex.library.core.Predicate<MediaResource>() {
                    @Override
                    public boolean test(MediaResource mediaResource) {
                        return !body.getIgnoreList().contains(mediaResource.getOTag());
                    }
                });
            }

            Collections.sort(list, new Comparator<MediaResource>() {

                @Override
                public int compare(MediaResource lhs, MediaResource rhs) {
                    // indexOf gives -1 for a stack not in protocolOrder, so unlisted stacks sort
                    // before listed ones. With order [X, Y], stacks Y, Z, X come out as Z, X, Y.
                    return protocolOrder.indexOf(lhs.getProtocolStack()) - protocolOrder.indexOf(rhs.getProtocolStack());
                }

            });

        }

        return list;
    }

    @Override
    public void setPreferredProtocols(List<StreamProtocol> myProtocols) {
        // The list is stored by reference, not copied.
        this.myProtocols = myProtocols;
    }


    @Override
    public boolean isAnyValid(List<MediaResource> mediaResources) {
        DeviceType currentMedia = DeviceManager.getInstance().getCurrentMedia();

        if(mediaResources == null || mediaResources.isEmpty()) {
            return false;
        }

        for(MediaResource mediaResource : mediaResources) {
            List<DeviceType> deviceTypes = mediaResource.getDeviceTypes();
            if(deviceTypes == null || !deviceTypes.contains(currentMedia) || !myProtocols.contains(mediaResource.getStreamProtocol())) {
                continue;
            }

            return true;
        }

        return false;
    }

    @Override
    public Map<String, Channel> mapChannels(Map<String,ChannelSummary> summaries, Map<String,ChannelDetails> details)
    {
        DeviceType currentMedia = DeviceManager.getInstance().getCurrentMedia();
        Map<String, Channel> map = new HashMap<>();
        for(ChannelSummary entry: summaries.values())
        {
            try {
                if(entry!=null) {
                    // A failure for one entry is logged and only that channel is skipped.
                    if (MediaManager.getInstance().hasLiveProduct(entry.getId()))
                    {
                        List<MediaResource> mediaResourceList = entry.getMediaResources();

                        if(mediaResourceList!= null && !mediaResourceList.isEmpty()) {
                            for (MediaResource mediaResource : mediaResourceList) {
                                List<DeviceType> mrDevices = mediaResource.getDeviceTypes();

                                if (mrDevices != null && mrDevices.contains(currentMedia) && myProtocols.contains(mediaResource.getStreamProtocol())) {
                                    // details.get may return null here if there are no details for
                                    // the id; the Channel is built with that value.
                                    map.put(entry.getId(), new Channel(details.get(entry.getId()), entry));
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        Logger.warn(tag, String.format("Not adding channel %s to channel list since channel doesnt belong to any product in my subscription or any public subscription!",entry.getName()));
                    }
                }
            } catch (Exception e) {
                Logger.warn(tag, e.getMessage());
            }
        }
        return map;
    }

    /**
     * Joins the middleware address and the orchestration path, then fills in the placeholders.
     * E.g. "/rules/{regionId}/{userId}" with region 5 and profile 42 gives "/rules/5/42".
     */
    private String buildRulesUrl(User u) {
        ConfigurationStore configManager = ConfigurationManager.getInstance();

        String middlewareAddress = configManager.get("local.MIDDLEWARE_ADDRESS", String.class);

        String apiUrl = middlewareAddress + configManager.get("local.MR_ORCHESTRATION_URL", String.class);

        return apiUrl.replace("{regionId}", String.valueOf(u.getRegionId())).replace("{userId}", String.valueOf(u.getProfileId()));
    }

}
