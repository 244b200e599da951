/*
 * Carries the details of a refused content access: the availability status, content id and content
 * type given at construction are kept alongside the message and exposed through getters and
 * toString.
 */
package tv.fenlebex.library.managers.purchase.api;

import tv.fenlebex.library.managers.media.api.model.ContentType;

import tv.fenlebex.library.managers.store.api.model.Availability;

public class ContentNotPurchasedException extends Exception {

    private Availability status;
    private String contentId;
    private ContentType contentType;

    public Availability getStatus() {
        return status;
    }


    public ContentNotPurchasedException(Availability status, String contentId, ContentType contentType, String message) {
        super(message);
        this.status = status;
        this.contentId = contentId;
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        // The message passed to the constructor is left out here; only id, type and status appear,
        // in that order.
        return String.format("ContentNotPurchasedException [contentId: %s, type: %s, status: %s]", contentId, contentType, status);
    }
}
