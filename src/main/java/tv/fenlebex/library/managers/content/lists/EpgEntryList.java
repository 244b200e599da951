/*
 * Raw-typed list of reminders parsed from a JSON array with Gson; getCacheObject returns that list
 * itself. Unlike most sibling lists, getImages returns null, so callers must handle null.
 */
package tv.fenlebex.library.managers.content.lists;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A list of {@link Reminder} items.
 */
public class EpgEntryList extends DefaultNextList {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.getEpgEntries();
    }

    @Override
    public List<Image> getImages() {
        return null;  // not implemented
    }

    public List<Reminder> getEpgEntries() throws NoUserLoggedInException {
        // getList is raw, so the elements are Reminder objects only once createFromJsonArray has
        // set them.
        return this.getList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so Gson builds Reminder objects rather
        // than generic maps.
        Type listType = new TypeToken<List<Reminder>>() { }.getType();
        // Replaces any previous content; empty input gives Gson's null result as the list.
        this.setList((List)gson.fromJson(json, listType));
    }
}
