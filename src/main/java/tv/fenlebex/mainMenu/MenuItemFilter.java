package tv.fenlebex.mainMenu;

/**
 * Declares predicates on a menu item class and position, and on string keys.
 */
public interface MenuItemFilter {
    boolean isEnabledFor(Class<? extends AbstractMenuItemView> selectedClass, int position);
    boolean isSupportedKey(String key);
    boolean isHiddenKey(String key);
}
