/*
 * Base dialog fragment that makes two tracking calls on start, one with the raw subclass name and
 * one with a derived popup name, and logs start and stop with the derived name.
 */
package tv.fenlebex.utils;

import android.support.v4.app.DialogFragment;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.core.Logger;

public class AbstractDialogFragment extends DialogFragment {
	@Override
	public void onStart() { 
		super.onStart();
		( (FenlebexApplication) this.getActivity().getApplication()).trackScreen(this.getClass().getSimpleName());
		// "FragmentFragment" becomes " popup", so "ShareFragmentFragment" is tracked as "Share
		// popup"; a name without that sequence is unchanged, so both tracking calls then send the
		// same string.
		String startEl = this.getClass().getSimpleName().replaceAll("FragmentFragment"," popup");
		( (FenlebexApplication) this.getActivity().getApplication()).trackScreen(startEl);
		Logger.debug("AbstractDialogFragment", "Started popup : "+startEl);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Logger.debug("AbstractDialogFragment", "Stopped popup : "+this.getClass().getSimpleName().replaceAll("FragmentFragment"," popup"));
	}
}
