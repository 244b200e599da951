package tv.fenlebex.fling;

/**
 * Supplies the FlingItem to fling to a selected device.
 */
public interface FlingProvider {

  /**
   * @return FlingItem
   */
  public abstract FlingItem fetch();
}
