/*
 * Three lifecycle states of a service, from starting to stopped.
 */
package tv.fenlebex.library.managers.messaging.model;

public enum ServiceState {

    STARTING,
    STARTED,
    STOPPED
}
