/*
 * Player kinds that PlayerProtocols maps to protocol lists; several constants have no case there
 * and fall back to HLS only.
 */
package tv.fenlebex.library.managers.media.impl;

public enum PlayerType {
    NATIVE_PLAYER,

    NEX_PLAYER,

    SDMC_PLAYER,

    EXO_PLAYER,

    VERIMATRIX_PLAYER,

    GENIATECH_DVBT_PLAYER,

    SEN5_SV_DVB_PLAYER,

    SEN5_DVB_PLAYER,

    VISUAL_ON_PLAYER
}
