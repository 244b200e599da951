/*
 * Shows recorded content as category tabs in a view pager, with a picker list of series categories
 * opened from the first tab and a storage quota bar above the tabs. onStart shows a spinner and
 * starts two background loads. loadRecordings fetches series recordings to size the first tab and
 * fill the picker. loadSeriesTabs fetches recordings and license checks to build the pager's
 * categories. The flags seriesLoaded and categoriesLoaded let the spinner close once both loads
 * have reported, or sooner when either brings results. Page changes and the StartStopListener
 * callbacks reload either the series or the permanent quota, and right-to-left layouts put the
 * series tab at the last pager index instead of index 0.
 */
package tv.fenlebex.mycontent;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingQuotas;
import tv.fenlebex.library.managers.content.api.recording.details.StorageQuota;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingDetails;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.mycontent.adapters.CategoryPagerAdapter;
import tv.fenlebex.mycontent.adapters.CategoryPickerAdapter;
import tv.fenlebex.mycontent.adapters.CategoryPickerAdapter.CategoryItem;
import common.Category;
import tv.fenlebex.mycontent.callbacks.SimpleListener;
import tv.fenlebex.mycontent.callbacks.StartStopListener;
import tv.fenlebex.mycontent.views.QuotaProgressBar;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewPagerFragment;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class MyContentFragment extends ViewPagerFragment implements KeyHandler, StartStopListener {

  /**
   * Carries the background result of loadSeriesTabs to its UI callback: the recordings plus
   * whichever of the four checked license features the user holds.
   */
  private class ContentBundle {
    public List<RecordingItem> recordings;
    public Set<LicenseFeature> licenses;
  
    private ContentBundle(List<RecordingItem> recordings, Set<LicenseFeature> licenses) {
      this.recordings = recordings;
      this.licenses = licenses;
    }
  }

  private CustomTabPageIndicator tabIndicator;
  private ProgressBar loadingSpinner;
  private RelativeLayout quotaLayout;
  private TextView quotaText;
  private QuotaProgressBar quotaProgressBar;
  /**
   * Set to true by loadSeriesTabs on success or failure; hideSpinnerIfReady needs it together with
   * categoriesLoaded.
   */
  private boolean seriesLoaded = false;
  private boolean categoriesLoaded = false;
  /**
   * True while the bar shows permanent storage, so moving between two non-series pages does not
   * refetch the same quota.
   */
  private boolean quotaSecondary = false;
  private ListView categoriesListView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View layout = inflater.inflate(R.layout.fragment_my_content, container, false);

    tabIndicator = (CustomTabPageIndicator) layout.findViewById(R.id.my_content_tabIndicator);
    loadingSpinner = (ProgressBar) layout.findViewById(R.id.my_content_loading_spinner);

    viewPager = (ViewPager) layout.findViewById(R.id.my_content_pager);

    quotaLayout = (RelativeLayout) layout.findViewById(R.id.my_content_quota_layout);
    quotaText = (TextView) layout.findViewById(R.id.my_content_quota_text);
    quotaProgressBar = (QuotaProgressBar) layout.findViewById(R.id.my_content_quota_progressbar);
    // Stays hidden until loadQuota gets non-null quotas.
    ViewUtils.hide(quotaLayout);

    if (DeviceHelper.isRtl()) {
      // Mirrors the bar so it fills from the right in right-to-left layouts.
      quotaProgressBar.setRotation(180);
    }

    ViewUtils.alignBelow(layout.findViewById(R.id.my_content_tab_container), R.id.my_content_quota_layout);

    categoriesListView = (ListView) layout.findViewById(R.id.my_content_categories_listview);

    ThemeHelper.applyTheme(categoriesListView, ThemeConfig.create().setBackgroundColor("color-deselected"));

    // A click on the tab at index 0 toggles the series picker instead of only selecting that page.
    tabIndicator.setTabClickListener(0, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (categoriesListView.getVisibility() == View.VISIBLE) {
          hideCategoryList();
        } else {
          showCategoryList();
        }
      }
    });

    tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        // Page 0 gets the series quota; any other page gets the permanent quota, fetched only if
        // it is not already shown.
        if (position == 0) {
          loadQuota(true);
        } else {
          if (!quotaSecondary) {
            loadQuota(false);
          }
        }
        // Any page change closes an open picker.
        hideCategoryList();
        notifyPageChanged(position);
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int i) {
      }
    });

    categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryPagerAdapter adapter = (CategoryPagerAdapter) viewPager.getAdapter();
        CategoryItem item = (CategoryItem) parent.getAdapter().getItem(position);

        // The two fixed ids from populateCategoryList map to system series categories; any other
        // id is a series uid, passed on with the item's urls as a filter on the series category.
        switch (item.id) {
          case "system-series-all":
            adapter.setCategory(Category.SYSTEM_CATEGORY_SERIES_ALL);
            break;
          case "system-series-latest":
            adapter.setCategory(Category.SYSTEM_CATEGORY_SERIES_LATEST);
            break;
          default:
            adapter.setCategoryAndFilters(Category.SYSTEM_CATEGORY_SERIE, item.id, item.imageUrl, item.iconUrl);
            break;
        }
        // The adapter is refreshed before rebuildTabs so the indicator picks up the new series tab
        // title.
        adapter.notifyDataSetChanged();
        tabIndicator.rebuildTabs();
        // Selects and focuses the series tab, which is the last pager index in right-to-left
        // layouts and index 0 otherwise.
        if (DeviceHelper.isRtl()) {
          selectTab(viewPager.getAdapter().getCount() - 1);
          tabIndicator.setCurrentItem(viewPager.getAdapter().getCount() - 1);
          tabIndicator.focusTab(viewPager.getAdapter().getCount() - 1);
        } else {
          selectTab(0);
          tabIndicator.focusTab(0);
        }

        hideCategoryList();
      }
    });
    
    ThemeHelper.applyThemeToChild(layout, R.id.my_content_menu_spacer, ThemeConfig.create().setBackgroundColor("color-deselected"));

    ThemeHelper.applyTheme(quotaLayout, ThemeConfig.create().setBackgroundColor("color-deselected"));

    ThemeHelper.applyTheme(quotaText, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_s).setTextColor("color-text"));
    return layout;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Both loads run side by side; the null callback lets loadSeriesTabs pick its default tab.
    loadingSpinner.setVisibility(View.VISIBLE);
    loadRecordings();
    loadSeriesTabs(null);
  }

  /**
   * Adds the feature only when the license service grants it; its checked exceptions propagate out
   * of the background run method.
   */
  private void addIfLicensed(Set<LicenseFeature> licenses, LicenseFeature feature) throws RestApiException, NoUserLoggedInException {
    if (LicenseServiceImpl.getInstance().hasLicense(feature)) {
      licenses.add(feature);
    }
  }

  /**
   * Background work fetches recordings and checks licenses; the UI callback turns them into pager
   * categories. For example, a VOD license alone gives RECENT and MOVIES, while EPG alone gives
   * RECORDED, SCHEDULED and REMINDERS. The adapter is also given the series category, and with no
   * callback the tab next to the series tab is selected.
   */
  private void loadSeriesTabs(final SimpleListener callback) {
    new AsyncLibraryTask<>(new AsyncWork() {
      @Override
      public ContentBundle run() throws Exception {
        List<RecordingItem> recordings = ContentManager.getInstance().getRecordings();
        Set<LicenseFeature> licenses = new HashSet<>();

        addIfLicensed(licenses, LicenseFeature.TIMESHIFTING);
        addIfLicensed(licenses, LicenseFeature.EPGPVR);
        addIfLicensed(licenses, LicenseFeature.VOD);
        addIfLicensed(licenses, LicenseFeature.EPG);

        return new ContentBundle(recordings, licenses);
      }
    }, new ResponseCallback<ContentBundle>() {
      @Override
      public void onSuccess(ContentBundle bundle) {
        // With null recordings no tabs are built; only the flag is set and the spinner waits for
        // the other load.
        if (bundle.recordings != null) {
          List<Category> categories = new ArrayList<>();

          if (bundle.licenses.contains(LicenseFeature.TIMESHIFTING) || bundle.licenses.contains(LicenseFeature.EPGPVR) || bundle.licenses.contains(LicenseFeature.VOD)) {
            categories.add(Category.SYSTEM_CATEGORY_RECENT);
          }
          if (bundle.licenses.contains(LicenseFeature.EPG)) {
            categories.add(Category.SYSTEM_CATEGORY_RECORDED);
            categories.add(Category.SYSTEM_CATEGORY_SCHEDULED);
            categories.add(Category.SYSTEM_CATEGORY_REMINDERS);
          }
          if (bundle.licenses.contains(LicenseFeature.VOD)) {
            categories.add(Category.SYSTEM_CATEGORY_MOVIES);
          }
            
          CategoryPagerAdapter adapter = (CategoryPagerAdapter) viewPager.getAdapter();
          // The adapter is created on the first success and reused on later reloads, which only
          // swap its categories.
          if (adapter == null) {
            adapter = new CategoryPagerAdapter(getChildFragmentManager(), categories, MyContentFragment.this);
          } else {
            adapter.setCategories(categories);
          }
          adapter.setCategory(Category.SYSTEM_CATEGORY_SERIES);
          // The adapter is set again and the indicator re-attached so the indicator shows the
          // rebuilt tabs.
          viewPager.setAdapter(adapter);
          tabIndicator.setViewPager(viewPager);
          tabIndicator.rebuildTabs();
          
          seriesLoaded = true;
          loadingSpinner.setVisibility(View.GONE);
          // A caller's callback replaces the default selection of index 1, or count minus 2 in
          // right-to-left.
          if (callback != null) {
            callback.onTrigger();
          } else {
            if (DeviceHelper.isRtl()) {
              selectTab(viewPager.getAdapter().getCount() - 2);
            } else {
              selectTab(1);
            }
          }
        } else {
          seriesLoaded = true;
          hideSpinnerIfReady();
        }
      }

      @Override
      public void onFailure(Throwable error) {
        seriesLoaded = true;
        hideSpinnerIfReady();
      }
    }).execute();
  }

  /**
   * Hides the spinner only after both background loads have reported, whatever their outcome.
   */
  private void hideSpinnerIfReady() {
    if (categoriesLoaded && seriesLoaded) {
      loadingSpinner.setVisibility(View.GONE);
    }
  }

  private void populateCategoryList(List<SeriesRecordingDetails> seriesRecordings) {
    // Two fixed entries come first with ids the item click listener matches by text, then one
    // entry per series whose id is its series uid.
    List<CategoryItem> items = new ArrayList<>();

    items.add(new CategoryItem(LocalizationManager.getInstance().get(MessageKey.BEETV_MY_CONTENT_CATEGORY_ALL, String.class), "system-series-all", null, null));
    items.add(new CategoryItem(LocalizationManager.getInstance().get(MessageKey.BEETV_MY_CONTENT_CATEGORY_LATEST, String.class), "system-series-latest", null, null));

    for (SeriesRecordingDetails seriesRecording : seriesRecordings) {
      items.add(new CategoryItem(seriesRecording.getTitle(), seriesRecording.getSeriesUid(), seriesRecording.getChannelId(), seriesRecording.getTitle()));
    }

    categoriesListView.setAdapter(new CategoryPickerAdapter(getActivity(), items));
  }

  /**
   * Finds the widest upper-cased series title, or the wider localized All and Latest labels, at
   * the small font size, skipping null titles. The width is converted by toPixels, clamped to the
   * min and max tab dimens, widened by 5 percent and then padded, so the result can exceed the max
   * dimen. For example, a converted width of 200 within range becomes 210 plus two horizontal
   * paddings and the drawable allowance.
   */
  private float measureTabWidth(List<SeriesRecordingDetails> seriesRecordings) {
    Paint paint = new Paint();
    paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_s));
    paint.setTextAlign(Paint.Align.CENTER);
    float maxWidth = 0;

    for (SeriesRecordingDetails details : seriesRecordings) {
      float curWidth = 0;
      if (details.getTitle() != null) {
        curWidth = paint.measureText(details.getTitle().toUpperCase());
        if (curWidth > maxWidth) {
          maxWidth = curWidth;
        }
      }
    }

    //also measure all categories
    maxWidth = (maxWidth < paint.measureText(LocalizationManager.getInstance().get(MessageKey.BEETV_MY_CONTENT_CATEGORY_ALL, String.class))) ? paint.measureText(LocalizationManager.getInstance().get(MessageKey.BEETV_MY_CONTENT_CATEGORY_ALL, String.class)) : maxWidth;
    maxWidth = (maxWidth < paint.measureText(LocalizationManager.getInstance().get(MessageKey.BEETV_MY_CONTENT_CATEGORY_LATEST, String.class))) ? paint.measureText(LocalizationManager.getInstance().get(MessageKey.BEETV_MY_CONTENT_CATEGORY_LATEST, String.class)) : maxWidth;

    // Clamping happens after this conversion, so the min and max dimens bound the converted value.
    maxWidth = display.DisplayUtils.toPixels(maxWidth);
    if (maxWidth > getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_max_width)) {
      maxWidth = getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_max_width);
    } else if (maxWidth < getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_min_width)) {
      maxWidth = getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_min_width);
    }

    // The 5 percent margin is added after clamping.
    maxWidth = maxWidth * 1.05f;

    // Adds padding on both sides plus room for the tab's drawable.
    maxWidth = maxWidth + (display.DisplayUtils.toPixels(getResources().getDimension(R.dimen.vod_category_tab_horizontal_padding)) * 2 + getResources().getDimensionPixelSize(R.dimen.vod_category_tab_drawable_add));

    return maxWidth;
  }

  /**
   * Opens the picker with focus and scrolls the indicator back to the series tab's edge, which is
   * the far right in right-to-left layouts.
   */
  private void showCategoryList() {
    categoriesListView.setVisibility(View.VISIBLE);
    categoriesListView.requestFocus();
    CategoryPagerAdapter adapter = (CategoryPagerAdapter) viewPager.getAdapter();
    adapter.restoreCurrentItem();
    tabIndicator.rebuildTabs();
    if (DeviceHelper.isRtl()) {
      tabIndicator.restoreCurrentItem();
      tabIndicator.smoothScrollTo(tabIndicator.getWidth(), 0);
    } else {
      tabIndicator.smoothScrollTo(0, 0);
    }
  }

  private void hideCategoryList() {
    // Acts only when the picker is open, so calls from every page change cost nothing when it is
    // closed.
    if (categoriesListView.getVisibility() == View.VISIBLE) {
      categoriesListView.setVisibility(View.GONE);
      CategoryPagerAdapter adapter = (CategoryPagerAdapter) viewPager.getAdapter();
      adapter.rebuildTabs();
      tabIndicator.rebuildTabs();
      if (DeviceHelper.isRtl()) {
        tabIndicator.restoreCurrentItem();
      }
    }
  }

  /**
   * Fetches series recordings and, if the fragment is still added, applies one measured width both
   * to tab 0 and to the picker list so the list lines up under that tab.
   */
  private void loadRecordings() {
    new AsyncLibraryTask<>(new AsyncWork() {
      @Override
      public List<SeriesRecordingDetails> run() throws Exception {
        return ContentManager.getInstance().getSeriesRecordings();
      }
    }, new ResponseCallback<List<SeriesRecordingDetails>>() {
      @Override
      public void onSuccess(List<SeriesRecordingDetails> seriesRecordings) {
        if (!isAdded()) {
          return;
        }
        float tabWidth = measureTabWidth(seriesRecordings);

        tabIndicator.dispatchPageChange(0, (int) tabWidth);
        ViewGroup.LayoutParams params = categoriesListView.getLayoutParams();
        params.width = (int) tabWidth;
        categoriesListView.setLayoutParams(params);

        // Untitled series are dropped before the picker is filled; measureTabWidth already skips
        // them.
        removeUntitledCategories(seriesRecordings);
        populateCategoryList(seriesRecordings);
        categoriesLoaded = true;
        // A non-empty list closes the spinner at once; an empty one waits for loadSeriesTabs too.
        if (seriesRecordings != null && seriesRecordings.size() > 0) {
          loadingSpinner.setVisibility(View.GONE);
        } else {
          hideSpinnerIfReady();
        }
      }

      @Override
      public void onFailure(Throwable error) {
        // A failure still counts as loaded, so the spinner is not left waiting on this load.
        categoriesLoaded = true;
        hideSpinnerIfReady();
      }
    }).execute();
  }

  private void removeUntitledCategories(List<SeriesRecordingDetails> seriesRecordings) {
    // Removes through the iterator so the list can shrink while it is walked; the list must
    // support removal.
    for (Iterator<SeriesRecordingDetails> iterator = seriesRecordings.iterator(); iterator.hasNext(); ) {
      SeriesRecordingDetails seriesRecording = iterator.next();

      if(seriesRecording.getTitle() == null) {
        iterator.remove();
      }
    }
  }

  /**
   * isPrimary picks the series quota, otherwise the permanent one, and records the choice in
   * quotaSecondary. Progress is the used amount: a limit of 36000 with 9000 free gives max 36000
   * and progress 27000. Null quotas or a failed call hide the whole quota layout.
   */
  private void loadQuota(final boolean isPrimary) {
    new AsyncLibraryTask<>(new AsyncWork() {
      @Override
      public RecordingQuotas run() throws Exception {
        return ContentManager.getInstance().getQuotas();
      }
    }, new ResponseCallback<RecordingQuotas>() {
      @Override
      public void onSuccess(RecordingQuotas quotas) {
        if (quotas != null) {
          quotaLayout.setVisibility(View.VISIBLE);

          if (isPrimary) {
            quotaSecondary = false;
            quotaProgressBar.setMax((int) quotas.getSeries().getLimit());
            quotaProgressBar.setProgress((int) (quotas.getSeries().getLimit() - quotas.getSeries().getFree()));
            quotaText.setText(formatQuota(quotas.getSeries()));
          } else {
            quotaSecondary = true;
            quotaProgressBar.setMax((int) quotas.getPermanent().getLimit());
            quotaProgressBar.setProgress((int) (quotas.getPermanent().getLimit() - quotas.getPermanent().getFree()));
            quotaText.setText(formatQuota(quotas.getPermanent()));
          }
        } else {
          quotaLayout.setVisibility(View.GONE);
        }
      }

      @Override
      public void onFailure(Throwable error) {
        quotaLayout.setVisibility(View.GONE);
      }
    }).execute();
  }

  /**
   * Reads limit and free as seconds and writes hours, plus minutes when non-zero. For example,
   * free 5400 and limit 36000 give "1h 30m ", the localized left-of text, then " 10h ", ending
   * with a trailing space.
   */
  private String formatQuota(StorageQuota quota) {
    int limitHour = (int) (quota.getLimit() / 3600);
    int limitMin = 0;
    if (quota.getLimit() % 3600 > 0) {
      limitMin = (int) (quota.getLimit() % 3600 / 60);
    }
    int freeHour = (int) (quota.getFree() / 3600);
    int freeMin = 0;
    // Taking the remainder by 3600 twice gives the same value as taking it once.
    if (quota.getFree() % 3600 % 3600 > 0) {
      freeMin = (int) (quota.getFree() % 3600 / 60);
    }

    StringBuilder result = new StringBuilder();
    result.append(freeHour);
    result.append("h ");
    if (freeMin > 0) {
      result.append(freeMin);
      result.append("m ");
    }
    result.append(LocalizationManager.getInstance().get(MessageKey.BEETV_MY_CONTENT_QUOTA_LEFT_OF, String.class));
    result.append(" ");
    result.append(limitHour);
    result.append("h ");
    if (limitMin > 0) {
      result.append(limitMin);
      result.append("m ");
    }

    return result.toString();
  }

  // A grid reloaded after a recording changed, so the quota may have changed too.
  @Override
  public void onStart2() {
    // Shows the series quota when the series tab is current, at index 0 or at the last index in
    // right-to-left, and the permanent quota otherwise.
    if (viewPager.getCurrentItem() == 0 || (DeviceHelper.isRtl() && viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1)) {
      loadQuota(true);
    } else {
      loadQuota(false);
    }
  }

  // A series was removed, so the series list and tabs are rebuilt.
  @Override
  public void onStop2() {
    // Reloads both the picker and the tabs; the callback then selects and focuses the series tab
    // instead of the default neighbour tab.
    loadRecordings();
    loadSeriesTabs(new SimpleListener() {
      @Override
      public void onTrigger() {
        if (DeviceHelper.isRtl()) {
          selectTab(viewPager.getAdapter().getCount() - 1);
          tabIndicator.focusTab(viewPager.getAdapter().getCount() - 1);
        } else {
          selectTab(0);
          tabIndicator.focusTab(0);
        }
      }
    });
  }

  /**
   * Moves the pager and passes the same index to notifyPageChanged, as onPageSelected does.
   */
  private void selectTab(int index) {
    viewPager.setCurrentItem(index);
    notifyPageChanged(index);
  }

  @Override
  public boolean onKey2(int keyCode, KeyEvent event) {
    // Never consumes a key, so every key event passes on to other handlers.
    return false;
  }
}
