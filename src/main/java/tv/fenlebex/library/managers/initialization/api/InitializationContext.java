/*
 * Access to the app context, files directory and configuration, plus an activity setter;
 * InitializationManager implements it.
 */
package tv.fenlebex.library.managers.initialization.api;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import tv.fenlebex.library.managers.configuration.ConfigurationItem;

public interface InitializationContext {

	void setActivity(Activity activity);
	
	File getFilesDir();

	Context getContext();

    ConfigurationItem getConfiguration();
}
