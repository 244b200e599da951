/*
 * Shows one tab's search hits in a GridView. onStart reads the tab type from the
 * ARGS_SEARCH_RESULTS_TYPE argument and asks the parent SearchDialogFragment for matching hits,
 * then fills the grid or shows the no-results text. Taps, long presses, the enter key and one
 * remote-mapped code all go through openItem. openItem plays a program through
 * ProgramOptionsFragment or a YouTube video through VideoNavigator, and opens any other hit as a
 * product with every movie hit as its siblings. selectedPosition records the last opened item, and
 * moveSelection steps from it when the options fragment asks for an adjacent program.
 */
package tv.fenlebex.search;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.search.model.HitType;
import tv.fenlebex.library.managers.search.model.SearchHit;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.search.results.SearchResultListAdapter;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.clicks.AdapterViewClickHandler;
import tv.fenlebex.utils.clicks.ItemClickListener;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.video.VideoNavigator;
import tv.fenlebex.video.contentoptions.ProgramOptionsFragment;
import tv.mult.fasternet.mobile.R;

public class SearchResultsGridFragment extends AbstractFragment {
    private GridView resultsGrid;
    private TextView noContentText;
    /**
     * Index of the last opened hit; moveSelection wraps it around the adapter count.
     */
    private int selectedPosition = 0;

    /**
     * Static, so every instance shares it and each onCreateView resets it; the key listener uses
     * it as the row stride and the adapter receives it.
     */
    private static int columnCount = 3;
    /**
     * Steps selectedPosition and returns the program at the new position, or null when that hit is
     * a movie or video; other hit types are not skipped over.
     */
    private ProgramOptionsFragment.ProgramProvider playbackListener = new ProgramOptionsFragment.ProgramProvider() {
        @Override
        public Program getAdjacentProgram(boolean next) {
            moveSelection(next);
            SearchHit searchHit = (SearchHit) resultsGrid.getAdapter().getItem(selectedPosition);

            if (searchHit.getType() == HitType.PROGRAM) {
                return searchHit.getProgram();
            }

            return null;
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                int handledKeyCode = RemoteKeyHandler.handleKey(keyCode);
                if (handledKeyCode == KeyEvent.KEYCODE_DPAD_UP || handledKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // One row up or down is one columnCount step; with 3 columns, from position 4
                    // DPAD_UP targets 1 and DPAD_DOWN targets 7.
                    int newPosition = resultsGrid.getSelectedItemPosition() + (handledKeyCode == KeyEvent.KEYCODE_DPAD_UP ? -columnCount : columnCount);

                    // A target outside the grid returns false at once. Inside it, the grid scrolls
                    // so the target sits rowHeight pixels from the top, and the event is still not
                    // consumed.
                    if (newPosition >= 0 && newPosition < resultsGrid.getCount()) {
                        int gridHeight = resultsGrid.getHeight();
                        int rowHeight = gridHeight / columnCount;

                        resultsGrid.smoothScrollToPositionFromTop(newPosition, rowHeight, 0);
                    } else {
                        return false;
                    }
                } else if (handledKeyCode == 2031 || handledKeyCode == KeyEvent.KEYCODE_ENTER) {
                    // These keys open whatever item the grid currently has selected and consume
                    // the event.
                    openItem(resultsGrid.getSelectedItemPosition());
                    return true;
                }
            }

            return false;
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_search_results_grid, container, false);

        resultsGrid = (GridView) parentView.findViewById(R.id.gridview);
        noContentText = (TextView) parentView.findViewById(R.id.no_content_text);
        // update column number on every create
        columnCount = DeviceHelper.isTabletDevice() ? 2 : 3;
        // Tablets get 2 columns, other devices 3.
        resultsGrid.setNumColumns(columnCount);

        AdapterViewClickHandler.attach(
                resultsGrid,
                false,
                new ItemClickListener() {
                    @Override
                    public void onSingleTap(View view, int index) {
                        openItem(index);
                    }

                    @Override
                    public void onDoubleTap(View view, int index) {
                        // double taps are ignored
                    }
                }
        );

        // A long press opens the item just like a single tap.
        resultsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> gridAdapterView, View view, int i, long l) {
                openItem(i);
                return true;
            }
        });

        resultsGrid.setOnKeyListener(keyListener);

        ThemeHelper.applyTheme(
                noContentText,
                ThemeConfig.create()
                        .setText(MessageKey.BEETV_SEARCH_VIEW_NO_RESULTS)
        );

        return parentView;
    }

    /**
     * Stores index as selectedPosition first, so adjacent-program navigation starts from the
     * opened item. Hits that are neither programs nor YouTube videos are treated as products.
     */
    private void openItem(int index) {
        this.selectedPosition = index;
        SearchHit searchHit = (SearchHit) resultsGrid.getAdapter().getItem(index);

        if (searchHit.getType() == HitType.PROGRAM) {
            playProgram(searchHit.getProgram());
        } else if (searchHit.getType() == HitType.YOUTUBE) {
            // A YouTube hit needs the fragment's view for a context; without one, only an error is
            // logged.
            if (getView() != null) {
                VideoNavigator.playYoutube(getView().getContext(), searchHit.getYoutubeVideo().getId());
            } else {
                Logger.error(SearchResultsGridFragment.class.getSimpleName(), "Cannot play youtube video since view is null");
            }

        } else {
            Product product = searchHit.getProduct();
            List<Product> siblings = new ArrayList<>();
            List<SearchHit> searchHits = ((SearchResultListAdapter) resultsGrid.getAdapter()).getEntries();

            // Siblings are every MOVIE hit in grid order, so the player can move between them; the
            // opened product is among them when it is a movie.
            for (int i = 0; i < searchHits.size(); i++) {
                SearchHit currentHit = searchHits.get(i);
                if (currentHit.getType() == HitType.MOVIE) {
                    siblings.add(currentHit.getProduct());
                }
            }

            PlayerLauncher.openWithSiblings(
                    product,
                    siblings,
                    getActivity(),
                    null
            );
        }
    }

    /**
     * Passes playbackListener as the program provider, so next/previous requests from the options
     * fragment walk this grid.
     */
    private void playProgram(Program selectedProgram) {
        ProgramOptionsFragment optionsFragment = new ProgramOptionsFragment();
        optionsFragment.setCurrentProgram(selectedProgram);
        optionsFragment.setProgramProvider(playbackListener);
        optionsFragment.showInActivity(getActivity());
    }

    /**
     * Wraps both ways: with 5 hits, stepping back from 0 gives 4 and stepping forward from 4 gives
     * 0.
     */
    private void moveSelection(boolean next) {
        if (next) {
            selectedPosition++;
        } else {
            selectedPosition--;
        }

        if (selectedPosition < 0) {
            selectedPosition = resultsGrid.getAdapter().getCount() - 1;
        } else if(selectedPosition > resultsGrid.getAdapter().getCount() - 1) {
            selectedPosition = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without arguments nothing is loaded. A missing type key yields -1, which
        // getResultsByType filters down to no hits, so the empty state shows.
        if (getArguments() != null) {
            loadResults(getArguments().getInt("ARGS_SEARCH_RESULTS_TYPE", -1));
        }
    }


    private void loadResults(final int type) {
        // The parent fragment is cast to SearchDialogFragment, so this fragment must be hosted as
        // that dialog's child.
        final List<SearchHit> hits = ((SearchDialogFragment) getParentFragment()).getResultsByType(type);

        if (hits == null || hits.size() == 0) {
            showEmptyState();
        } else {
            // posted so the adapter is created once the grid has been laid out and has a width
            resultsGrid.post(new Runnable() {
                @Override
                public void run() {
                    showResultsGrid();

                    // The adapter receives the grid's measured width and the current column count.
                    SearchResultListAdapter adapter = new SearchResultListAdapter(
                            getActivity(),
                            hits,
                            resultsGrid.getWidth(),
                            columnCount
                    );
                    resultsGrid.setAdapter(adapter);
                }
            });
        }
    }

    private void showEmptyState() {
        noContentText.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the grid laid out.
        resultsGrid.setVisibility(View.INVISIBLE);
    }

    private void showResultsGrid() {
        // Hides the empty-state text before the adapter is set, so only the grid is visible.
        noContentText.setVisibility(View.INVISIBLE);
        resultsGrid.setVisibility(View.VISIBLE);
    }
}
