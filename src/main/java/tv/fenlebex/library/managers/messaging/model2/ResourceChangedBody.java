/*
 * Body of a RESOURCE_CHANGED message. MessagingClient passes only the resource value to an
 * EventHelper, which it dispatches as RESOURCE_CHANGED.
 */
package tv.fenlebex.library.managers.messaging.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.events.impl.ResourceType;

@SuppressWarnings("unused")
public class ResourceChangedBody implements Serializable {

    @SerializedName("resource")
    private ResourceType resource;

    public ResourceType getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return String.format("ResourceChangedBody [resource: %s]", resource);
    }
}
