/*
 * Holds a list of Endpoint hits on top of DefaultNextList, filling it from a JSON array and
 * handing back that same list as its cache object; it reports no images.
 */
package tv.fenlebex.library.managers.cache.hits;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.messaging.model2.Endpoint;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * The list of hits of {@link Endpoint}s.
 */
public class ContentHitList extends DefaultNextList {

	public ContentHitList() {
	}

	@Override
	public Object getCacheObject() throws NoUserLoggedInException {
		return getEndpoints();
	}

	@Override
	public List<Image> getImages() {
		return new ArrayList<Image>();
	}

	public List<Endpoint> getEndpoints() throws NoUserLoggedInException {
		return this.getList();
	}

	/**
	 * The anonymous TypeToken subclass keeps the generic element type, so Gson builds Endpoint
	 * objects rather than generic maps, and the parsed list replaces the one held.
	 */
	@Override
	public void createFromJsonArray(String json) throws MethodNotSupportedException {
		List<Endpoint> endpoints = new Gson().fromJson(json, new TypeToken<List<Endpoint>>() {}.getType());
		this.setList(endpoints);
	}

}
