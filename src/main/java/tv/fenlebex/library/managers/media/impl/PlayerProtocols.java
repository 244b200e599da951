/*
 * Builds a new list of the stream protocols a player type can play on each call. The three HLS
 * variants always come first, followed by that player's extras. The native player adds MCAST and
 * RTSP only when multicastActive is true.
 */
package tv.fenlebex.library.managers.media.impl;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.media.api.model.StreamProtocol;

public class PlayerProtocols {

    public static List<StreamProtocol> getProtocols(PlayerType type, boolean multicastActive) {
        List<StreamProtocol> protocols = new ArrayList<>();

        protocols.add(StreamProtocol.HLS);
        protocols.add(StreamProtocol.HTTP_HLS);
        protocols.add(StreamProtocol.HLS_HTTP);

        // NEX_PLAYER, SDMC_PLAYER, VERIMATRIX_PLAYER and VISUAL_ON_PLAYER have no case and get
        // only the three HLS entries.
        switch (type) {
            case NATIVE_PLAYER:
                if(multicastActive) {
                    protocols.add(StreamProtocol.MCAST);
                    protocols.add(StreamProtocol.RTSP);
                }
                break;

            case EXO_PLAYER:
                protocols.add(StreamProtocol.HTTP);
                protocols.add(StreamProtocol.MPD);
                break;

            case GENIATECH_DVBT_PLAYER:
                protocols.add(StreamProtocol.HTTP);
                protocols.add(StreamProtocol.DVB_TERRESTRIAL);
                break;

            case SEN5_DVB_PLAYER:
                protocols.add(StreamProtocol.HTTP);
                protocols.add(StreamProtocol.DVB_CABLE);
                break;

            // Gets the same extras as SEN5_DVB_PLAYER.
            case SEN5_SV_DVB_PLAYER:
                protocols.add(StreamProtocol.HTTP);
                protocols.add(StreamProtocol.DVB_CABLE);
                break;
        }

        return protocols;
    }
}
