package tv.fenlebex.mainMenu;

import android.content.Context;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;

/**
 * Handles one menu module. It registers the module when created, then adds it after an optional
 * license check.
 */
public class MenuItemLoader {

    /** The menu item view class. */
    private Class itemClass;

    /** The listener. */
    private MenuItemFilter listener;

    /** The position. */
    private int position;
    
    /** The licenses */
    private List<LicenseFeature> licenses;
    
    /** Flag to check if all licenses are required or one is enough */
    private boolean requiresAllLicenses;

   
    /**
     * Instantiates a new item loader.
     * 
     * @param pItemClass the p item class
     * @param pListener the listener
     * @param pContext the context
     * @param pPosition the position
     * @param pRequiresAllLicenses If true, all listed licenses are required to show this module
     * @param pLicenses A list of licenses (can also be null)
     */
    public MenuItemLoader(Class<? extends AbstractMenuItemView> pItemClass, 
            MenuItemFilter pListener, 
            Context pContext, 
            int pPosition,
            boolean pRequiresAllLicenses,
            List<LicenseFeature> pLicenses) {
        itemClass = pItemClass;
        listener = pListener;
        position = pPosition;
        requiresAllLicenses = pRequiresAllLicenses;
        licenses = pLicenses;
        
        // Registering in the constructor means all modules are known to the registry before any
        // loader reports ready, as long as every loader is built first.
        registerItem();
    }
    
    
    /**
     * Registers the current menu item
     */
    private void registerItem() {
        listener.isHiddenKey(itemClass.getName());
    }
    
    /**
     * Performs a license check in a background thread and marks the module as supported if it adds the menu item 
     * successfully
     */
    public void checkLicenseAndAdd() {
        // Modules with no licenses are added on the calling thread without waiting for a
        // background task.
        if (licenses == null || licenses.isEmpty()) {
            addItem();
            return;
        }
        
        AsyncLibraryTask<Boolean> worker = new AsyncLibraryTask<>(new AsyncWork() {
            
            @Override
            public Boolean run() throws Exception {
                // requiresAllLicenses true needs every listed license. False needs any one of
                // them, and the loop stops at the first match.
                if (requiresAllLicenses) {
                    // all licenses required
                    return LicenseServiceImpl.getInstance().hasLicenses(licenses);
                    
                } else {
                    // at least one license required
                    for (LicenseFeature license : licenses) {
                        if (LicenseServiceImpl.getInstance().hasLicense(license)) {
                            return true;
                        }
                    }
                }
                
                return false;
            }
        }, new ResponseCallback() {
            
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object pResult) {
                final Boolean result = (Boolean) pResult;
                
                handleResult(result);
            }
            
            /**
             * Handles the result of the license check
             * 
             * @param pResult Result boolean
             */
            private void handleResult(final Boolean pResult) {
                // A failed check still marks the module ready. Otherwise the ready count would
                // never reach the registered count, and the menu would never be built.
                if (pResult) {
                    addItem();    
                } else {
                    listener.isSupportedKey(itemClass.getName());
                }
            }
        });
        
        worker.execute();
    }
    
    /**
     * Adds the menu item to the menu and marks it as supported for the current theme/license/device combination
     */
    private void addItem() {
        // The class has to be in the fragment's list before the ready mark. That mark can be the
        // one that triggers addMenuItems, which only creates views for classes already listed.
        listener.isEnabledFor(itemClass, position);
        listener.isSupportedKey(itemClass.getName());
    }
    
}
