/*
 * Opens content option dialogs for recordings, programs and store products. For a product shown
 * within a list, it builds a navigator that steps through the sibling list with wraparound. The
 * navigator keeps the current position in a one-element array it captures, so each step continues
 * from the last one.
 */
package tv.fenlebex.utils.helpers;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.mycontent.callbacks.ProgressListener;
import tv.fenlebex.video.contentoptions.AbstractContentOptionsDialogFragment;
import tv.fenlebex.video.contentoptions.ProductOptionsDialogFragment;
import tv.fenlebex.video.contentoptions.ProgramOptionsFragment;
import tv.fenlebex.video.contentoptions.RecordingOptionsFragment;

public class PlayerLauncher {

    public static void openMyContent(String title, long programId, String mediaId, String restrictionContext, Activity activity, ProgressListener listener) {
        RecordingOptionsFragment recordingOptionsFragment = RecordingOptionsFragment.newInstance(Long.valueOf(programId), title, mediaId, restrictionContext);
        recordingOptionsFragment.showInActivity(activity);
        // The listener is set only after showInActivity has returned.
        recordingOptionsFragment.setListener(listener);
    }

    public static void openLiveChannel(Program program, Activity activity) {
        // Requires a FragmentActivity. Any fragment found under the shared tag is cast to
        // ProgramOptionsFragment.
        ProgramOptionsFragment currentFragment = (ProgramOptionsFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(AbstractContentOptionsDialogFragment.TAG);
        // A visible options dialog blocks opening a second one.
        if (currentFragment != null && currentFragment.isVisible()) {
            return;
        }
        ProgramOptionsFragment.newInstance(program.getProgramId(), program.getChannelId()).showInActivity(activity);
    }

    public static void openWithSiblings(Product product, List<? extends Product> siblings, final Activity activity, final String restrictionContext) {
        // The array lets the anonymous navigator update the index. A product missing from the list
        // gives -1, so the first forward step lands on 0 and the first backward step lands on -2,
        // which wraps to the last item.
        final int[] index = { siblings == null ? -1 : siblings.indexOf(product)};

        ProductOptionsDialogFragment.ProductNavigator navigator = null;
        if (siblings != null) {
            navigator = new ProductOptionsDialogFragment.ProductNavigator() {
                @Override
                public Product adjacentProduct(boolean forward) {
                    if (siblings == null || siblings.isEmpty()) {
                        return null;
                    }

                    int nextIndex = index[0];
                    if (forward) {
                        nextIndex++;
                    } else {
                        nextIndex--;
                    }

                    // For example, with three siblings, stepping forward from index 2 gives 3,
                    // which wraps to 0. Stepping backward from 0 gives -1, which wraps to 2.
                    if (nextIndex >= siblings.size()) {
                        nextIndex = 0;
                    } else if (nextIndex < 0) {
                        nextIndex = siblings.size() - 1;
                    }

                    index[0] = nextIndex;
                    return siblings.get(nextIndex);
                }
            };
        }

        AbstractContentOptionsDialogFragment dialogFragment = ProductOptionsDialogFragment.newInstance(product, restrictionContext, navigator);
        // newInstance may return null, in which case nothing is shown.
        if (dialogFragment != null) {
            dialogFragment.showInActivity(activity);
        }
    }

    public static void openWithNavigator(Product product, ProductOptionsDialogFragment.ProductNavigator navigator, final Activity activity) {
        AbstractContentOptionsDialogFragment dialogFragment = ProductOptionsDialogFragment.newInstance(product, null, navigator);
        if (dialogFragment != null) {
            dialogFragment.showInActivity(activity);
        }
    }
}
