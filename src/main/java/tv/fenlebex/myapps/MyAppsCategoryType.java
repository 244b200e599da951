/*
 * Lists the two app categories, all apps and favorite apps.
 */
package tv.fenlebex.myapps;

public enum MyAppsCategoryType {
    ALL, FAVORITES
}
