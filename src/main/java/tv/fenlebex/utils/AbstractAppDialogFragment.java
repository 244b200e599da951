/*
 * Base dialog fragment that reports a screen name to the application's tracker when it starts and
 * logs both start and stop, so subclasses get tracking just by extending it.
 */
package tv.fenlebex.utils;

import android.support.v4.app.DialogFragment;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.core.Logger;

public class AbstractAppDialogFragment extends DialogFragment {
	@Override
	public void onStart() { 
		super.onStart();
		// The name is the runtime subclass's simple name with every "AppDialogFragment" removed,
		// so "RatingAppDialogFragment" is tracked as "Rating".
		String startEl = this.getClass().getSimpleName().replaceAll("AppDialogFragment","");
		((FenlebexApplication) this.getActivity().getApplication()).trackScreen(startEl);
		Logger.debug("AbstractAppDialogFragment", "Started app popup: "+startEl);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Logger.debug("AbstractAppDialogFragment", "Stopped app popup: "+this.getClass().getSimpleName().replaceAll("AppDialogFragment",""));
	}
}
