/*
 * Content kinds for products and items, which Gson maps to and from the annotated strings;
 * toParamString returns that same string.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

public enum ContentType {
	@SerializedName("on-demand")
	ON_DEMAND,
	@SerializedName("live")
	LIVE,
	@SerializedName("show-view")
	PAY_PER_VIEW,
	@SerializedName("npvr-quota")
	NPVR_QUOTA,
	@SerializedName("catch-up-tv-window")
	CATCH_UP_TV_WINDOW,
	@SerializedName("bee-app")
	BEE_APP,
	@SerializedName("permanent-recordings")
	PERMANENT_RECORDINGS,
	@SerializedName("various")
	VARIOUS;

	public String toParamString() {
		try {
			// Reads the annotation by reflection on the field named by name(); for example,
			// PAY_PER_VIEW yields "show-view".
			return ContentType.class.getDeclaredField(name()).getAnnotation(SerializedName.class).value();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			// The fallback lowercases the name and turns underscores into hyphens, so
			// CATCH_UP_TV_WINDOW gives "catch-up-tv-window".
			return toString().toLowerCase().replaceAll("_", "-");
		}
	}
}
