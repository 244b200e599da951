/*
 * Runs a full-screen search dialog where the user types or speaks a query and picks criteria in
 * the options layout. performSearch hands the query and checked criteria to AsyncLibraryTask, and
 * both callbacks pass the hits, or null on failure, to showResults. showResults stores them in the
 * results field. That field is the state shared with the result pages: SearchResultsGridFragment
 * casts its parent fragment to this class and reads the hits through getResultsByType.
 * onCreateView wires views and listeners, restores a saved search if SearchProvider has one, and
 * only then builds the pager. Voice input returns through onActivityResult, which fills the input
 * and searches.
 */
package tv.fenlebex.search;

import app.remote.RemoteKeyHandler;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.search.impl.SearchProvider;
import tv.fenlebex.library.managers.search.model.HitType;
import tv.fenlebex.library.managers.search.model.SearchHit;
import tv.fenlebex.library.managers.search.model.SearchResponse;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.search.results.SearchResultTabPagerAdapter;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class SearchDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = SearchDialogFragment.class.getName();
    /**
     * Request code for the speech-recognizer activity; onActivityResult only acts on results that
     * carry this code.
     */
    private static final int RESULTS_ACTIVITY_REQUEST_CODE = 201;

    private ThemmedEditText searchInput;
    private TabPageIndicator tabIndicator;
    private ViewPager resultsPager;
    private View confirmArrow;
    private SearchOptionsRelativeLayout optionsContainer;
    private FullScreenProgressOverlay progressOverlay;
    private View resultsContent;
    /**
     * resultsContainer and searchIcon are kept so applyTheme can set their drawables and
     * onDestroyView can clear them again.
     */
    FrameLayout resultsContainer;
    ImageView searchIcon;

    /**
     * Hits of the latest search or of the restored saved search. It is null until one exists and
     * is set back to null after a failed search. getResultsByType reads it.
     */
    private List<SearchHit> results = null;

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Shared by the OK button and the confirm arrow; which of the two gets it depends on
     * DeviceHelper.isRestricted in onCreateView.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            performSearch();
        }
    };

    /**
     * Shows the search dialog using the activity's fragment manager, unless it is already shown.
     */
    public static void showDialog(FragmentActivity activity) {
        // Bail out early so no fragment transaction is started on an activity that is finishing.
        if (activity.isFinishing()) {
            return;
        }

        FragmentManager fragman = activity.getSupportFragmentManager();
        Fragment existingDialog = fragman.findFragmentByTag(FRAGMENT_TAG);
        if (existingDialog == null) { // prevent double-shows
            SearchDialogFragment dialog = new SearchDialogFragment();

            // Registered under FRAGMENT_TAG, the tag the lookup above finds on a later call.
            dialog.show(fragman, FRAGMENT_TAG);
        }
    }

    /**
     * Launches the platform speech recognizer with the free-form language model. Recognized
     * phrases come back to onActivityResult under RESULTS_ACTIVITY_REQUEST_CODE. If no activity
     * handles the intent, the catch opens a store page instead.
     */
    private void startVoiceSearch() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Calling startActivityForResult on the fragment, not the activity, routes the result
            // to this fragment's onActivityResult.
            startActivityForResult(intent, RESULTS_ACTIVITY_REQUEST_CODE);

        }catch (ActivityNotFoundException e) {
            Logger.debug(FRAGMENT_TAG, "Speech Recognizer activity not found");

            //if voice recognition is not present then open download activity to download voice recognition application
            Intent download = new Intent(Intent.ACTION_VIEW,Uri.parse("https://market.android.com/details?id=APP_PACKAGE_NAME"));
            startActivity(download);
        }

    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Cancelled recognition and other request codes skip the input entirely and go straight to
        // the super call.
        if (request == RESULTS_ACTIVITY_REQUEST_CODE && result == Activity.RESULT_OK) {
            // search for the first recognized phrase
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String recognizedText = matches.get(0);
            searchInput.setText(recognizedText);

            // Searching at once means voice input needs no extra confirm press.
            performSearch();
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_search, container);

        // handle search key
        getDialog().setOnKeyListener(
                new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // RemoteKeyHandler maps the raw key code first, so remote-specific keys
                        // arrive here as the mapped values compared below.
                        int handledKeyCode = RemoteKeyHandler.handleKey(keyCode);

                        // Only a key-down of that mapped code moves focus to the input and
                        // consumes the event. Every other key returns false, so the dialog handles
                        // it as usual.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && handledKeyCode == 2035) {
                            searchInput.requestFocus();
                            return true;
                        }

                        return false;
                    }
                }
        );

        searchInput = (ThemmedEditText) view.findViewById(R.id.search_input_edittext);
        tabIndicator = (TabPageIndicator) view.findViewById(R.id.search_tab_indicator);
        resultsPager = (ViewPager) view.findViewById(R.id.search_results_pager);
        confirmArrow = view.findViewById(R.id.search_confirm_arrow);

        // The microphone is themed, shown and wired only on devices that are not restricted;
        // otherwise it is left as the layout defines it.
        if (!DeviceHelper.isRestricted()) {
            ImageView searchMicIcon = (ImageView) view.findViewById(R.id.search_mic_icon);

            ThemeHelper.applyTheme(
                    searchMicIcon,
                    ThemeConfig.create()
                            .setImageRes(R.drawable.mic)
            );

            searchMicIcon.setVisibility(View.VISIBLE);

            searchMicIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVoiceSearch();
                }

            });
        }

        progressOverlay = (FullScreenProgressOverlay) view.findViewById(R.id.search_results_progress);
        resultsContent = view.findViewById(R.id.search_results_content);
        resultsContainer = (FrameLayout) view.findViewById(R.id.search_results_container);
        searchIcon = (ImageView) view.findViewById(R.id.search_icon);
        View okButton = view.findViewById(R.id.search_ok_button);

        // Keeps up to three pages on each side of the current one, so their views survive
        // switching tabs.
        resultsPager.setOffscreenPageLimit(3);
        optionsContainer = (SearchOptionsRelativeLayout) view.findViewById(R.id.search_options_container);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search, after hiding the soft
                // keyboard. Other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    performSearch();
                    return true;
                }

                return false;
            }
        });

        // Restricted devices keep the OK button. All other devices hide it and show the confirm
        // arrow, which carries the same listener.
        if (DeviceHelper.isRestricted()) {
            okButton.setOnClickListener(searchClickListener);
        } else {
            okButton.setVisibility(View.GONE);
            confirmArrow.setVisibility(View.VISIBLE);
            confirmArrow.setOnClickListener(searchClickListener);
        }

        // Must run after the lookups above, since applyTheme reads the fields they set.
        applyTheme(view);

        // get saved search
        try {
            // A saved search restores the query, criteria and hits, so reopening the dialog shows
            // the previous results. Without a logged-in user, getSavedSearch throws, the error is
            // logged and the dialog starts empty.
            SearchResponse savedSearch = SearchProvider.getInstance().getSavedSearch();

            if (savedSearch != null) {
                searchInput.setText(savedSearch.getQuery());
                // A non-empty criteria list also expands the options panel, through
                // setCheckedSearchCriteria.
                optionsContainer.setCheckedSearchCriteria(savedSearch.getCriteria());
                results = savedSearch.getResults();
            }
        } catch (NoUserLoggedInException e) {
            Logger.error(FRAGMENT_TAG, e.getMessage());
        }

        // The child fragment manager makes the result pages children of this dialog, which is how
        // the grid fragment reaches it through getParentFragment.
        SearchResultTabPagerAdapter pagerAdapter = new SearchResultTabPagerAdapter(getChildFragmentManager());
        resultsPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(resultsPager);
        tabIndicator.populateTabs();

        if (results != null && results.size() > 0) {
            resultsPager.requestFocus(); // if it is opened with saved search, directly focus to the list
            resultsContent.setVisibility(View.VISIBLE);
        }

        // In right-to-left layouts the pager opens on the last page, so the first tab in reading
        // order is shown; for example, an adapter count of 4 selects index 3.
        if (DeviceHelper.isRtl()) {
            int lastPosition = resultsPager.getAdapter().getCount() - 1;
            resultsPager.setCurrentItem(lastPosition);
        } else {
            resultsPager.setCurrentItem(0);
        }

        return view;
    }

    /**
     * Reads the query, shows the progress overlay and starts the search. The checked criteria are
     * read inside the async work, not at call time. A failure reaches showResults as null, so it
     * takes the same path as an empty result.
     */
    private void performSearch() {
        // Final so the anonymous AsyncWork can capture it.
        final String query = searchInput.getText().toString();
        // A blank query (StringUtils.isBlank) searches nothing and shows no progress overlay.
        if (StringUtils.isBlank(query)) {
            return;
        }

        progressOverlay.showProgress();
        resultsPager.requestFocus();

        new AsyncLibraryTask<List<SearchHit>>(
                new AsyncWork<List<SearchHit>>() {
                    @Override
                    public List<SearchHit> run() throws Exception {
                        tv.fenlebex.library.managers.search.model.SearchApi searchProvider = SearchProvider.getInstance();
                        // When the options layout has no checkboxes, getCheckedSearchCriteria
                        // returns null and that null is passed on to search.
                        return searchProvider.search(query, optionsContainer.getCheckedSearchCriteria());
                    }
                },
                new ResponseCallback<List<SearchHit>>() {
                    @Override
                    public void onSuccess(List<SearchHit> response) {
                        showResults(response);
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        showResults(null);
                    }
                }
        ).execute();
    }

    /**
     * Replaces the shared results, notifies the pager adapter, hides the overlay and reveals the
     * results area. Focus goes to the tab strip when nothing was found (null or empty) and to the
     * pager otherwise.
     */
    private void showResults(List<SearchHit> response) {
        this.results = response;

        resultsPager.getAdapter().notifyDataSetChanged();

        progressOverlay.hide();
        resultsContent.setVisibility(View.VISIBLE);

        if (response == null || response.size() == 0) {
            tabIndicator.requestFocus();
        } else {
            resultsPager.requestFocus();
        }
    }

    /**
     * Type 0 returns all results; 1, 2 and 3 return only programs, movies or YouTube videos.
     */
    public List<SearchHit> getResultsByType(final int type) {
        // Missing and empty results both come back as null, which the grid fragment treats as its
        // empty state.
        if (results == null || results.size() == 0) return null;

        if (0 == type) {
            // Type 0 returns the shared list itself, not a copy.
            return results;
        }

        // The predicate matches no hit for any type other than 1, 2 or 3. For example, the grid's
        // default of -1 keeps nothing.
        List<SearchHit> filteredResults = CollectionUtils.filter(results, new Predicate<SearchHit>() {
            @Override
            public boolean test(SearchHit hit) {
                return (hit.getType() == HitType.PROGRAM && type == 1) ||
                        (hit.getType() == HitType.MOVIE && type == 2) ||
                        (hit.getType() == HitType.YOUTUBE && type == 3);
            }
        });

        return filteredResults;
    }

    /**
     * Sets the themed drawables, backgrounds, input text size, hint and text color. The views must
     * already be looked up.
     */
    private void applyTheme(View parentView) {
        ThemeHelper.applyTheme(
                resultsContainer,
                ThemeConfig.create()
                           .setBackgroundRes(R.drawable.image_background)
        );

        ThemeHelper.applyTheme(
            searchIcon,
            ThemeConfig.create()
                       .setImageRes(R.drawable.search_icon)
        );

        ThemeHelper.applyTheme(
            confirmArrow,
            ThemeConfig.create()
                       .setImageRes(R.drawable.search_confirm_arrow)
        );

        ThemeHelper.applyThemeToChild(
            parentView,
            R.id.search_tab_spacer,
            ThemeConfig.create()
                       .setBackgroundColor("color-deselected")
        );

        ThemeHelper.applyTheme(
                parentView,
                ThemeConfig.create()
                           .setBackgroundColor("color-deselected")
        );

        ThemeHelper.applyTheme(
                searchInput,
                ThemeConfig.create()
                          .setTextSizeRes(R.dimen.font_size_xxl)
                          .setHint(MessageKey.BEETV_SEARCH_VIEW_SEARCH_PLACEHOLDER)
                          .setTextColor("color-text")
        );
        // The hint color is set separately, to the same resolved color-text as the input text.
        searchInput.setHintTextColor(ThemeHelper.resolveColor("color-text"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with a no-action-bar theme, no title and the fullscreen flag makes the
        // search cover the whole screen. requestFeature has to come before the dialog gets its
        // content, which happens after this method returns.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // release the drawables so their bitmaps can be freed
        ThemeHelper.applyBackgroundDrawable(resultsContainer, null);
        // confirmArrow is declared as a View, so it is cast to ImageView to clear its image; the
        // layout has to make it an ImageView.
        searchIcon.setImageDrawable(null);
        ((ImageView) confirmArrow).setImageDrawable(null);
    }
}
