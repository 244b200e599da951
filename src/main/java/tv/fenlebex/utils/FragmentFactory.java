/*
 * Creates AbstractFragment subclasses reflectively through their no-argument constructors, logging
 * and returning null when that fails.
 */
package tv.fenlebex.utils;

import tv.fenlebex.library.core.Logger;

public class FragmentFactory {

    private static final String TAG;

    static {
        TAG = "l";
    }

    public static AbstractFragment createFragment(final Class<? extends AbstractFragment> fragmentClass) {
        return (AbstractFragment) FragmentFactory.instantiate(fragmentClass);
    }

    /**
     * Any exception from newInstance, such as an abstract class or no accessible no-argument
     * constructor, is logged and swallowed, so createFragment can return null and callers must
     * handle it.
     */
    private static Object instantiate(final Class<?> cls) {
        Object object = null;
        try {
            object = cls.newInstance();
        } catch (Exception e) {
            Logger.error("FragmentFactory", e);
        }

        if (object == null) {
            Logger.error(FragmentFactory.TAG, "Returning null object instance!");
        }

        return object;
    }
}
