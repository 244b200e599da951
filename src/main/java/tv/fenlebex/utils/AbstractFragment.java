/*
 * Base fragment for full screens: on start it reports a screen name to the application tracker and
 * logs it, and on stop it logs again. ManagerEventFragment and ViewPagerFragment build on it.
 */
package tv.fenlebex.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.core.Logger;

public class AbstractFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every occurrence of "Fragment" is removed, so "SettingsFragment" becomes "Settings" and
        // "FragmentListFragment" becomes "List".
        String startEl = this.getClass().getSimpleName().replaceAll("Fragment","");
        ((FenlebexApplication) this.getActivity().getApplication()).trackScreen(startEl);
        Logger.debug("AbstractFragment", "Started screen: "+startEl);
    }

    @Override
    public void onStop(){
        super.onStop();
        Logger.debug("AbstractFragment", "Stopped screen: "+this.getClass().getSimpleName().replaceAll("Fragment",""));
    }
}
