/*
 * Routes an AdapterView's item clicks into the single and double tap logic of its base class,
 * passing along the view's adapter so that taps can be matched by item. The handler is stored as a
 * tag on the view, so later attach calls on the same view reuse the first handler.
 */
package tv.fenlebex.utils.clicks;

import android.view.View;
import android.widget.AdapterView;

import tv.mult.fasternet.mobile.R;

/**
 * Attaches to an AdapterView to handle item clicks
 */
public class AdapterViewClickHandler extends DoubleTapClickHandler {

    private final AdapterView adapterView;

    private AdapterViewClickHandler(final AdapterView adapterView, boolean doublePressEnabled, ItemClickListener listener) {
        super(listener, doublePressEnabled);
        this.adapterView = adapterView;
        // This replaces any item click listener already set on the view. The adapter is read at
        // click time, so a swapped adapter is picked up.
        this.adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterViewClickHandler.super.dispatchClick(AdapterViewClickHandler.this.adapterView.getAdapter(), view, position);
            }
        });
    }

    public static AdapterViewClickHandler attach(AdapterView adapterView, ItemClickListener listener) {
        return attach(adapterView, true, listener);
    }

    public static AdapterViewClickHandler attach(final AdapterView adapterView, boolean doublePressEnabled, ItemClickListener listener) {
        // When a handler is already tagged on the view, it is returned as is, and the new listener
        // and doublePressEnabled value are ignored.
        AdapterViewClickHandler result = AdapterViewClickHandler.getTaggedSupport(adapterView);

        if (result == null) {
            result = new AdapterViewClickHandler(adapterView, doublePressEnabled, listener);
            adapterView.setTag(R.id.adapter_view_item_click_support, result);
        }
        return result;
    }
}
