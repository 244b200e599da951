/*
 * Marker type with no methods; the statistics manager implements it.
 */
package tv.fenlebex.library.managers.statistics.api;

public interface StatisticsTracker {}
