/*
 * Builds the dashboard: into one LinearLayout it adds the current/next channel row, the
 * most-watched widget and the promotions widget as child fragments. Once the container's bounds
 * are known, it asks MainActivity to prepare help and places five help tooltips at fractions of
 * the container. Key events pass through it unconsumed.
 */
package tv.fenlebex.home;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.utils.AbstractFragment;
import tv.mult.fasternet.mobile.R;

public class DashboardFragment extends AbstractFragment implements KeyHandler {

    private LinearLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        this.container = (LinearLayout) rootView.findViewById(R.id.dashboard_widget_container);
        HelpUtils.addBoundsListener(this.container, new OnBoundsListener() {
            @Override
            public void onBoundsReady(int left, int top, int right, int bottom) {
                ((MainActivity) getActivity()).prepareHelp();

                // Targets sit at fractions of the container from its top-left. For an 800×400
                // container at (0, 0): entry 103 at (200, 100), 104 at (400, 100), 105 at (400,
                // 200), 100 at (400, 66) aligned right, and 101 at (200, 66).
                HelpTarget tooltipTarget = new HelpTarget(left + DashboardFragment.this.container.getWidth() / 4, top + DashboardFragment.this.container.getHeight() / 4, true, HelpTarget.Alignment.CENTER);
                HelpUtils.showHelp((MainActivity) getActivity(), 103, tooltipTarget);

                tooltipTarget = new HelpTarget(left + DashboardFragment.this.container.getWidth() / 2, top + DashboardFragment.this.container.getHeight() / 4, true, HelpTarget.Alignment.CENTER);
                HelpUtils.showHelp((MainActivity) getActivity(), 104, tooltipTarget);

                tooltipTarget = new HelpTarget(left + DashboardFragment.this.container.getWidth() / 2, top + DashboardFragment.this.container.getHeight() / 2, true, HelpTarget.Alignment.CENTER);
                HelpUtils.showHelp((MainActivity) getActivity(), 105, tooltipTarget);

                tooltipTarget = new HelpTarget(left + DashboardFragment.this.container.getWidth() / 2, top + DashboardFragment.this.container.getHeight() / 6, true, HelpTarget.Alignment.RIGHT);
                HelpUtils.showHelp((MainActivity) getActivity(), 100, tooltipTarget);

                tooltipTarget = new HelpTarget(left + DashboardFragment.this.container.getWidth() / 4, top + DashboardFragment.this.container.getHeight() / 6, true, HelpTarget.Alignment.CENTER);
                HelpUtils.showHelp((MainActivity) getActivity(), 101, tooltipTarget);
            }
        });

        // With saved state the child fragment manager restores the widgets itself, so adding them
        // again would duplicate them.
        if (savedInstanceState == null) {
            addChildFragments();
        }
        return rootView;
    }

    private void addChildFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Each widget is added to the same container in its own transaction, in this order;
        // class-name tags let each one be found later by tag.
        fragmentManager.beginTransaction().add(container.getId(), new CurrentNextShowFragment(), CurrentNextShowFragment.class.getName()).commit();
        fragmentManager.beginTransaction().add(container.getId(), new MostWatchedWidgetFragment(), MostWatchedWidgetFragment.class.getName()).commit();
        fragmentManager.beginTransaction().add(container.getId(), new PromotionsWidgetFragment(), PromotionsWidgetFragment.class.getName()).commit();
    }

    @Override
    public boolean onKey2(int keyEvent, KeyEvent event) {
        // Returning false lets every key go on to other handlers.
        return false;
    }

}
