// Stand-in for android.support.v7.media (mediarouter-v7), which is not served here: only the
// members the app calls.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * The control categories a route must offer to be of interest to a callback.
 */
public final class MediaRouteSelector {

    final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
