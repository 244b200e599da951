package tv.fenlebex.library.managers.dvb.api;

import tv.fenlebex.library.managers.player.Player;

/**
 * Manager of the device's DVB tuner, used through the TV {@link Player} controls.
 */
public interface DvbManager extends Player {
}
