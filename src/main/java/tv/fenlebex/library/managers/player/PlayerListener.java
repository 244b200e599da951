package tv.fenlebex.library.managers.player;

/**
 * Player listener
 */
public interface PlayerListener {
}
