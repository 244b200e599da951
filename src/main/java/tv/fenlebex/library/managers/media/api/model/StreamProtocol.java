/*
 * Maps protocol stack strings, some of them comma-joined pairs, to constants. The order within a
 * pair matters, because "hls,http" and "http,hls" are distinct constants.
 */
package tv.fenlebex.library.managers.media.api.model;

/**
 * The enum represents different kind of media
 * resource protocols which could be used
 *
 */
public enum StreamProtocol {

    HLS("hls"),
    HTTP_HLS("http,hls"),
    HLS_HTTP("hls,http"),
    HTTP("http"),
    MCAST("mcast"),
    RTSP("rtsp"),
    RTP("rtp"),
    RTMP("rtmp"),
    DVB_CABLE("dvbc"),
    DVB_TERRESTRIAL("dvbt"),
    DVB_SATELLITE("dvbs"),
    HTTP_DYNAMIC_IMAGE("http,dynamic-image"),
    FLV("flv"),
    MPD("mpd");

    private String protocolStack;

    StreamProtocol(String protocolStackName) {
        protocolStack = protocolStackName;
    }

    public String getProtocolStack() {
        return protocolStack;
    }

    public static StreamProtocol fromProtocolStack(String stream) {
        if (stream != null) {
            // The pattern matches plain spaces only, so " HTTP, HLS " becomes "HTTP,HLS" and then
            // matches HTTP_HLS case-insensitively, while tabs stay in the string.
            String protocolStack = stream.replaceAll(" ", "");

            for (StreamProtocol s : StreamProtocol.values()) {

                if (s.getProtocolStack().equalsIgnoreCase(protocolStack)) return s;
            }
        }

        return null;
    }

}
