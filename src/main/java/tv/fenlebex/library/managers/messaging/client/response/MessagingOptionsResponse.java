package tv.fenlebex.library.managers.messaging.client.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.messaging.model2.Endpoint;

/**
 * The messaging options: a JSON array of the endpoints a client may open its stream on. It
 * carries no images, so getImages always returns a new empty list.
 */
public class MessagingOptionsResponse extends DefaultNextList<Endpoint, List<Endpoint>> {
    @Override
    public List<Endpoint> getCacheObject() {
        return getList();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        List<Endpoint> endpoints = new Gson().fromJson(json, new TypeToken<List<Endpoint>>() {}.getType());
        setList(endpoints);
    }
}
