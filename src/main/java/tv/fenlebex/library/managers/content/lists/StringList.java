/*
 * Raw-typed list of string ids parsed from a JSON array with Gson; getCacheObject returns that
 * list itself. getImages returns null, unlike the lists that return an empty list.
 */
package tv.fenlebex.library.managers.content.lists;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A list of string id-s.
 */
public class StringList extends DefaultNextList {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.getIds();
    }

    public List<String> getIds() throws NoUserLoggedInException {
        // getList is raw, so the elements are strings only after createFromJsonArray has set them.
        return this.getList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Deserialize
        Gson gson = new Gson();
        // The TypeToken keeps the List<String> type, so each JSON array element is read as a
        // string.
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        // Replaces any previous content; empty input gives Gson's null result as the list.
        this.setList((List) gson.fromJson(json, listType));
    }

    @Override
    public List<Image> getImages() {
        return null;  // not implemented
    }
}
