package tv.fenlebex.mainMenu;

import android.content.Context;
import android.os.Bundle;

import tv.fenlebex.utils.AbstractFragment;

/**
 * Base class for menu items that are backed by a main content fragment.
 */
abstract public class AbstractContentMenuItemView extends AbstractMenuItemView {

    public AbstractContentMenuItemView(Context context) {
        super(context);
    }

    /**
     * The fragment class backing this item; subclasses return a fixed class literal.
     */
    abstract public Class<? extends AbstractFragment> getMainContentFragmentClass();

    /**
     * Receives the fragment class to show along with its argument bundle.
     */
    public interface ContentSelectionListener {
        void onContentSelected(Class<? extends AbstractFragment> fragmentClass, Bundle extras);
    }
}
