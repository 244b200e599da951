/*
 * Enumerates request kinds, with an IMAGE kind beside the four HTTP verbs.
 */
package tv.fenlebex.library.managers.rest.api;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    IMAGE
}
