/*
 * Builds the main menu's module list from the theme's tab switches and starts one MenuItemLoader
 * per enabled tab. Each enabled tab gets the next position in the order checked here, along with
 * the licenses it needs. All loaders are built first, and each loader registers its module key
 * with the filter when it is constructed. Only after that does any license check start, and a
 * passing check reports the module as ready. The registry compares the registered and ready counts
 * to decide when every module has reported.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class MenuModulesInitializer {
    public MenuModulesInitializer(MenuItemFilter pFilter, Context pContext) {
        List<MenuItemLoader> loaderList = new ArrayList<>();
        List<ModuleSpec> moduleSpecs = new ArrayList<>();
        
        // Only enabled tabs increment this, so positions stay contiguous; with tab-home disabled,
        // the My TV module takes position 0 instead of 1.
        int moduleIndex = 0;
        
        if (ThemeHelper.isTabEnabled("tab-home")) {
            // home tab
            moduleSpecs.add(new ModuleSpec(HomeMenuItemView.class, moduleIndex++));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-home"));
        }
        
        // Passing true makes the loader require every listed license; with only LIVETV listed,
        // that one license decides.
        if (ThemeHelper.isTabEnabled("tab-whats-on")) {
            // My TV tab
            moduleSpecs.add(new ModuleSpec(MyTVMenuItemView.class, moduleIndex++, true, LicenseFeature.LIVETV));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-whats-on"));
        }
             
        // With true, both LIVETV and EPG must be licensed for the Channels item to be added.
        if (ThemeHelper.isTabEnabled("tab-channels")) {
            // Channels tab menu
            moduleSpecs.add(new ModuleSpec(ChannelsModuleMenuItemView.class, moduleIndex++, true, LicenseFeature.LIVETV, LicenseFeature.EPG));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-channels"));
        }       
        
        if (ThemeHelper.isTabEnabled("tab-tv-guide")) {
            // TV Guide tab 
            moduleSpecs.add(new ModuleSpec(EpgMenuItemView.class, moduleIndex++, true, LicenseFeature.LIVETV));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-tv-guide"));
        }
       

        
        if (ThemeHelper.isTabEnabled("tab-video")) {
            // Video on demand tab
            moduleSpecs.add(new ModuleSpec(VodBrowseMenuItemView.class, moduleIndex++, true, LicenseFeature.VOD));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-video"));
        }
        
        // Passing false means any one of these five licenses is enough. The loader stops at the
        // first license found.
        if (ThemeHelper.isTabEnabled("tab-my-content")) {
            // my content screen
            moduleSpecs.add(new ModuleSpec(MyContentMenuItemView.class, moduleIndex++, false, LicenseFeature.TIMESHIFTING, LicenseFeature.EPGPVR, LicenseFeature.VOD, LicenseFeature.RECORDSERIES, LicenseFeature.EPG));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-my-content"));
        }       
        

        // Specs without licenses leave the list null, so the loader adds the item and marks it
        // ready at once, on the calling thread.
        if (ThemeHelper.isTabEnabled("tab-my-apps")) {
            // my apps tab
            moduleSpecs.add(new ModuleSpec(MyAppsMenuItemView.class, moduleIndex++));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme or user is running mobile app", "tab-my-apps"));
        }
        
        if (ThemeHelper.isTabEnabled("tab-promotions")) {
            // Promotions tab
            moduleSpecs.add(new ModuleSpec(PromotionsMenuItemView.class, moduleIndex++, true, LicenseFeature.PROMOTIONS));    
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-promotions"));
        }
        
        if (ThemeHelper.isTabEnabled("tab-subscriptions")) {
            // subscriptions tab
            moduleSpecs.add(new ModuleSpec(SubscriptionsMenuItemView.class, moduleIndex++));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-subscriptions"));
        }
        
        if (ThemeHelper.isTabEnabled("tab-settings")) {
            // settings tab
            moduleSpecs.add(new ModuleSpec(SettingsMenuItemView.class, moduleIndex++));
        } else {
            Logger.debug(MenuModulesInitializer.class.getSimpleName(), String.format("Module %s is disabled by theme", "tab-settings"));
        }
        
        
        // Every module must be registered before any check runs. If a license-free module were
        // checked during this loop, the registered and ready counts could match early. For
        // example, they would both be 1 after Home, and menu items would be added before the rest
        // registered.
        for (ModuleSpec spec : moduleSpecs) {
            loaderList.add(new MenuItemLoader(spec.itemClass, pFilter, pContext, spec.position, spec.requiresLicense, spec.licenses));    
        }
        
        // Licensed modules finish later through an asynchronous task, while the rest finish here;
        // each reports ready once, whether or not it was added.
        for (MenuItemLoader loader : loaderList) {
            loader.checkLicenseAndAdd();
        }
    }
    
    /**
     * Holds the constructor arguments for one MenuItemLoader until all specs are collected.
     */
    class ModuleSpec {
        
        public Class<? extends AbstractMenuItemView> itemClass;

        public int position;
        
        public boolean requiresLicense;
        
        public List<LicenseFeature> licenses;
        
        public ModuleSpec(Class<? extends AbstractMenuItemView> pItemClass, int pPosition) {
            // Delegates with an empty license array, so licenses remains null.
            this(pItemClass, pPosition, false);
        }
        
        public ModuleSpec(Class<? extends AbstractMenuItemView> pItemClass, int pPosition, boolean pRequiresLicense, LicenseFeature...pLicenses ) {
            itemClass = pItemClass;
            position = pPosition;
            requiresLicense = pRequiresLicense;
            
            // An empty varargs array leaves licenses null rather than an empty list; the loader
            // treats both the same way.
            if (pLicenses != null && pLicenses.length > 0) {
                licenses = new ArrayList<>();
                
                // add array of items to list
                Collections.addAll(licenses, pLicenses);
            }
        }
    }
}
