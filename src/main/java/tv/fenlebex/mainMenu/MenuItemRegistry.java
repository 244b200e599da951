package tv.fenlebex.mainMenu;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Tracks three name sets: modules expected (registered), modules that finished their license check
 * whether or not they passed (ready), and modules placed in the menu (added). Names are fully
 * qualified class names.
 */
public class MenuItemRegistry {

    /** The module registry. */
    private HashSet<String> registeredModules;

    /** The module ready registry. */
    private HashSet<String> readyModules;

    /** The module added registry. */
    private HashSet<String> addedModules;

    private MainMenuFragment fragment;

    public MenuItemRegistry(MainMenuFragment pFragment) {
        fragment = pFragment;

        registeredModules = new HashSet<>();
        readyModules = new HashSet<>();
        addedModules = new HashSet<>();
    }

    /**
     * Registers a module
     *
     * @param pModuleName The fully qualified class name of the module
     * @return True if module is not already in the registry
     */
    public boolean registerModule(String pModuleName) {
        checkModuleName(pModuleName);

        return registeredModules.add(pModuleName);
    }

    /**
     * Marks a module as ready
     *
     * @param pModuleName The fully qualified class name of the module
     * @return True if module is not already in the registry
     */
    public boolean markModuleReady(String pModuleName) {
        checkModuleName(pModuleName);

        // A repeated name leaves the set size unchanged. Registration must be finished before any
        // module is marked ready, or the counts could match early and build the menu too soon.
        boolean result = readyModules.add(pModuleName);

        // check if all of the modules are ready
        if (registeredModules.size() == readyModules.size() && fragment != null) {
            fragment.addMenuItems();
        }

        return result;
    }

    /**
     * Checks if a module is added
     *
     * @param pModuleName The fully qualified class name of the module
     * @return True if module is in the registry of added modules
     */
    public boolean isModuleAdded(String pModuleName) {
        checkModuleName(pModuleName);

        return addedModules.contains(pModuleName);
    }

    /**
     * Marks a module as added
     *
     * @param pModuleName The fully qualified class name of the module
     * @return True if module is not already in the registry of added modules
     */
    public boolean addModule(String pModuleName) {
        checkModuleName(pModuleName);

        // The added set is what isEnabledFor checks to reject duplicates.
        return addedModules.add(pModuleName);
    }


    /**
     * Checks the module name
     * @param pModuleName The module name to check
     */
    private void checkModuleName(String pModuleName) {
        // Every public method checks the name first, so a rejected name throws before any set
        // changes.
        if (StringUtils.isEmpty(pModuleName)) {
            throw new IllegalArgumentException("moduleName");
        }
    }
}
