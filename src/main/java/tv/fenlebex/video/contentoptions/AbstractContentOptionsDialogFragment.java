/*
 * Builds a full-screen dialog that shows one content item: its title, properties, description,
 * poster and action buttons, plus an optional bottom strip with up to three tabs (product
 * contents, recommendations, related web hits). onCreateDialog creates the bare window, then
 * onCreateView inflates the layout and decides which tabs appear from a theme bitmask, the search
 * provider and the current user's recommendation setting. It also themes the views, wires D-pad
 * focus and tablet touch handling, and finally calls onViewReady. Subclasses fill in content
 * through ContentLoadCallback, react to arrow keys and swipes through onArrowNavigate, and react
 * to parental lock changes through onParentalStateChanged. The parental listener is registered
 * only between onResume and onPause, and the tab flags are static, so every instance shares them.
 */
package tv.fenlebex.video.contentoptions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.dialogs.MessageDialogFragment;
import tv.fenlebex.dialogs2.ParentalLockDialog;
import tv.fenlebex.fling.FlingItem;
import tv.fenlebex.fling.FlingLayerLayout;
import tv.fenlebex.fling.FlingProvider;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.Severity;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.search.impl.SearchProvider;
import tv.fenlebex.library.managers.search.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.utils.AbstractAppDialogFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.web.WebNavigator;
import tv.fenlebex.utils.video.VideoNavigator;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.ContentOptionsDividerDecoration;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.mult.fasternet.mobile.R;

/**
 * Base for the content options dialogs, and also the key listener of its own dialog. A subclass
 * must implement onParentalStateChanged, onArrowNavigate and getFlingContainer, and usually loads
 * its content with a ContentLoadCallback after calling showLoadingState.
 */
public abstract class AbstractContentOptionsDialogFragment extends AbstractAppDialogFragment implements DialogInterface.OnKeyListener
{
  /**
   * Fragment tag that showInActivity passes to show(); it is the fully qualified class name.
   */
  public static final String TAG = AbstractContentOptionsDialogFragment.class.getName();

  protected LinearLayout titleLayout;
  /**
   * Registered for both parental event types in onResume and removed in onPause. It forwards only
   * PARENTAL_UNLOCKED and PARENTAL_LOCKED to the subclass and ignores any other type it is handed.
   */
  private EventListener parentalListener = new EventListener()
  {
    @Override
    public void onEvent(EventType type, Event event)
    {
      if (type == EventType.PARENTAL_UNLOCKED || type == EventType.PARENTAL_LOCKED)
      {
        onParentalStateChanged(type);
      }
    }
  };
  protected FullScreenProgressOverlay fullScreenProgress;
  protected ProgressBar loadingSpinner;
  protected ContentOptionsRecyclerView bottomStripRecyclerView;
  protected LinearLayoutManager linearLayoutManager;
  protected ThemmedTextView bottomStripNoContentText;
  protected ContentOptionsActionsLayout actionsLayout;
  protected ProgressBar actionsLoadingAnimation;
  protected TextView titleView;
  protected TextView propertiesView;
  protected TextView descriptionView;
  protected TextView descriptionTitleView;
  protected ThemmedTextView notInSubscriptionText;
  protected View descriptionContainer;
  protected View separatorView1, separatorView2;
  protected LinearLayout bottomStripHolder;
  protected PosterImageView contentImage;
  /**
   * Pixel width read in onCreateView and passed to ContentOptionsDividerDecoration to space the
   * bottom strip items.
   */
  protected int itemDividerSize;
  protected ProgramOptionsMainContentLayout mainContentLayout;
  protected View loadingAnimation;
  protected HelpScreenLayout helpScreenLayout;
  protected FlingLayerLayout flingLayout;
  protected ThemmedTextView recommendationsTitle;
  protected ThemmedTextView relatedWebHitsTitle;
  protected View arrowLeftView;
  protected View arrowRightView;
  protected ThemmedTextView productContentsTitle;
  protected ThemmedTextView priceText;
  /**
   * These three flags are static, so all instances of every subclass share them. onCreateView
   * recomputes them on each inflate, which means they reflect the most recently built view.
   */
  public static boolean showRecommendations = true;
  public static boolean showRelatedWebHits = true;
  public static boolean showProductContents = false;
  protected View optionsHolder;

  /**
   * Public so that subclasses or layouts can attach it to their close buttons; it only logs and
   * dismisses.
   */
  public View.OnClickListener closeClickListener = v ->
  {
    Logger.debug("AbstractContentOptionsAppDialogFragment", "Closing options: AbstractContentOptionsAppDialogFragment");
    dismiss();
  };

  /**
   * Gaining focus alone triggers navigation, so moving D-pad focus onto an arrow pages to the next
   * or previous item without a click.
   */
  private View.OnFocusChangeListener focusChangeListener = (view, focused) ->
  {
    if (focused)
      handleArrowTag(view);

  };
  /**
   * Touch or click path for the arrows; it uses the same tag dispatch as the focus path.
   */
  private View.OnClickListener clickListener=v-> handleArrowTag(v);

  /**
   * Uses a plain Dialog with a no-action-bar theme. The no-title feature is requested here, before
   * any content view is set, because requestFeature fails once content has been added. The window
   * is made fullscreen and given the themed background image.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.dialog_fragment_program_options, container);
    // Reset before the tab setup below. Because nothing in this method sets it back to true, the
    // product contents title always ends up unfocusable and GONE for views built here.
    showProductContents=false;
    // Horizontal manager for the bottom strip. It is attached to the recycler near the end of this
    // method.
    linearLayoutManager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);
    // Only the left arrow is checked, so a layout that includes arrows must contain both of them.
    if (view.findViewById(R.id.arrow_left_view) !=null) {

      arrowLeftView = view.findViewById(R.id.arrow_left_view);
      setupArrow(arrowLeftView,"ARROW_LEFT_TAG");

      arrowRightView = view.findViewById(R.id.arrow_right_view);
      setupArrow(arrowRightView,"ARROW_RIGHT_TAG");

      // The two chooseForDevice image choices are passed in opposite order for the left and right
      // arrows, so the arrows always mirror each other.
      ThemeHelper.applyThemeToChild(view, R.id.arrow_left_image,
          ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.cib_previous_show_arrow, R.drawable.cib_next_show_arrow)));
      ThemeHelper.applyThemeToChild(view, R.id.arrow_right_image,
          ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.cib_next_show_arrow, R.drawable.cib_previous_show_arrow)));
    }


    // The theme value is a bitmask: bit 0x01 enables recommendations and bit 0x02 enables related
    // web hits. For example, 3 enables both, 2 enables only web hits and 0 enables neither. Any
    // exception, such as a missing or non-numeric value, falls back to both enabled.
    try
    {
      int value = Integer.parseInt(ThemeManager.getInstance().getValue("content-options-layout", String.class));
      showRecommendations = (value & 0x01) > 0;
      showRelatedWebHits = (value & 0x02) > 0;
    }
    catch (Exception e)
    {
      showRecommendations = true;
      showRelatedWebHits = true;
      Logger.error(String.format("Exception while parsing theme value for %s : %s", "content-options-layout", e.getMessage()));
    }

    // Web hits additionally require the search provider to be enabled, whatever the theme says.
    showRelatedWebHits &= SearchProvider.getInstance().isEnabled();

    // The user's TV-recommend setting can only turn recommendations off, never on. With no user
    // logged in, the theme result stands and the exception is only logged.
    try
    {
      if (!UserManager.getInstance().getCurrentUser().isTvRecommend())
      {
        showRecommendations = false;
      }

    }
    catch (NoUserLoggedInException e)
    {
      Logger.error("AbstractContentOptionsAppDialogFragment", e.getMessage());
    }

    // The views below are assumed present, except titleLayout and descriptionContainer, which
    // later code null-checks, and the scroll view, which is looked up only on tablets.
    helpScreenLayout = (HelpScreenLayout) view.findViewById(R.id.help_view_layout);
    titleView = (TextView) view.findViewById(R.id.content_title);
    propertiesView = (TextView) view.findViewById(R.id.content_properties);
    descriptionView = (TextView) view.findViewById(R.id.content_description);
    descriptionTitleView = (TextView) view.findViewById(R.id.content_description_title);
    notInSubscriptionText = (ThemmedTextView) view.findViewById(R.id.content_not_in_your_subscription_text);
    contentImage = (PosterImageView) view.findViewById(R.id.content_image);
    loadingAnimation = view.findViewById(R.id.program_options_content_loading_animation);
    actionsLayout = (ContentOptionsActionsLayout) view.findViewById(R.id.actions_container);
    optionsHolder=view.findViewById(R.id.content_options_holder);
    actionsLoadingAnimation = (ProgressBar) view.findViewById(R.id.actions_container_loading_animation);
    descriptionContainer = view.findViewById(R.id.content_description_container);
    bottomStripRecyclerView = (ContentOptionsRecyclerView) view.findViewById(R.id.content_options_bottom_strip_recycler_view);
    bottomStripNoContentText = (ThemmedTextView) view.findViewById(R.id.bottom_strip_no_content_text);
    recommendationsTitle = (ThemmedTextView) view.findViewById(R.id.content_recommendations_title);
    relatedWebHitsTitle = (ThemmedTextView) view.findViewById(R.id.content_related_web_hits_title);
    priceText=(ThemmedTextView) view.findViewById(R.id.product_price_text);
    productContentsTitle = (ThemmedTextView) view.findViewById(R.id.product_contents_title);
    bottomStripHolder = (LinearLayout) view.findViewById(R.id.content_options_bottom_strip_holder);
    loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
    fullScreenProgress = (FullScreenProgressOverlay) view.findViewById(R.id.action_loading_overlay);
    titleLayout = (LinearLayout) view.findViewById(R.id.content_title_layout);
    flingLayout = (FlingLayerLayout) view.findViewById(R.id.fling_view_layout);
    
    ThemeHelper.applyTheme(bottomStripNoContentText, ThemeConfig.create().setText(MessageKey.BEETV_NO_CONTENT).setTextColor("color-text-disabled"));

    separatorView1 = view.findViewById(R.id.recommended_separator1);
    separatorView2 = view.findViewById(R.id.recommended_separator2);
    ThemeHelper.applyTheme(separatorView1, ThemeConfig.create().setBackgroundColor("color-separator"));
    ThemeHelper.applyTheme(separatorView2, ThemeConfig.create().setBackgroundColor("color-separator"));

    mainContentLayout = (ProgramOptionsMainContentLayout) view.findViewById(R.id.main_program_options_content);
    // Swipes on the main content go to flingListener, which pages through onArrowNavigate.
    mainContentLayout.setOnFlingListener(flingListener);

    ThemeConfig titleTextConfig = ThemeConfig.create().setTextColor("color-text-highlighted");
    ThemeHelper.applyTheme(titleView, titleTextConfig);
    ThemeHelper.applyTheme(recommendationsTitle, titleTextConfig);
    ThemeHelper.applyTheme(relatedWebHitsTitle, titleTextConfig);
    ThemeHelper.applyTheme(productContentsTitle, titleTextConfig);
    ThemeHelper.applyTheme(notInSubscriptionText, titleTextConfig.setTextSizeRes(R.dimen.font_size_l));
    // Hidden by default; subclasses decide when to show the not-in-subscription text.
    notInSubscriptionText.setVisibility(View.GONE);

    ThemeConfig subTitleTextConfig = ThemeConfig.create().setTextColor("color-text");
    ThemeHelper.applyTheme(propertiesView, subTitleTextConfig);
    ThemeHelper.applyTheme(descriptionView, subTitleTextConfig);
    ThemeHelper.applyTheme(descriptionTitleView, subTitleTextConfig);

    // A long press opens the fling layer. The FlingProvider fetches from getFlingContainer only
    // when the layer asks. Returning true consumes the press, so no click follows it.
    contentImage.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        flingLayout.show(new FlingProvider()
        {
          @Override
          public FlingItem fetch()
          {
            return getFlingContainer();
          }
        });
        return true;
      }
    });

    // On restricted devices, when focus leaves the description and lands inside a non-empty
    // actions layout, the selection is reset to the first action. This makes entering the actions
    // from the description always start at index 0.
    if (DeviceHelper.isRestricted())
    {
      descriptionContainer.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
          if (hasFocus == false)
          {
            if (actionsLayout.getCount() > 0)
            {
              if (actionsLayout.hasFocus())
              {
                actionsLayout.requestFocus();
                actionsLayout.setSelection(0);
              }
            }
          }
        }
      });
    }

    // Tablet-only gesture handling. A missing scroll view skips it, and a wrong view type is
    // caught and logged.
    if (DeviceHelper.isTabletDevice())
    {
      try
      {
        final ContentOptionsScrollView scrollView = (ContentOptionsScrollView) view.findViewById(R.id.content_options_entire_holder);

        if (scrollView != null)
        {
          // A swipe right pages back (false) and a swipe left pages forward (true), which matches
          // flingListener.
          scrollView.setOnFlingListenerAndContainer(new ContentOptionsScrollView.SwipeListener()
          {

            @Override
            public void onSwipeRight()
            {
              onArrowNavigate(false);
            }

            @Override
            public void onSwipeLeft()
            {
              onArrowNavigate(true);
            }
          }, mainContentLayout);

          // Touching the actions stops the parent from intercepting the gesture and clears the
          // scroll-disable flag. Returning false lets the actions layout still receive the touch.
          actionsLayout.setOnTouchListener(new View.OnTouchListener()
          {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
              v.getParent().requestDisallowInterceptTouchEvent(true);
              scrollView.setShouldDisableScroll(false);
              return false;
            }
          });

          // Builds the screen rectangle of the actions container and consumes touches inside it,
          // disabling the scroll view's scrolling. For example, a container at (100, 400)
          // measuring 600x200 gives the rectangle 100–700 by 400–600, so a raw touch at (150, 450)
          // is consumed and one at (150, 650) is not.
          scrollView.setOnTouchListener(new View.OnTouchListener()
          {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
              View contentOptionsActionsHolderLayout = v.findViewById(R.id.actions_container);
              if (contentOptionsActionsHolderLayout != null)
              {
                int[] location = new int[2];
                contentOptionsActionsHolderLayout.getLocationOnScreen(location);
                RectF rect = new RectF(location[0], location[1], location[0] + contentOptionsActionsHolderLayout.getWidth(), location[1]
                    + contentOptionsActionsHolderLayout.getHeight());

                if (rect.contains(event.getRawX(), event.getRawY()))
                {
                  contentOptionsActionsHolderLayout.getParent().requestDisallowInterceptTouchEvent(false);
                  scrollView.setShouldDisableScroll(true);
                  return true;
                }
              }
              return false;
            }
          });
        }
      }
      catch (Exception e)
      {
        Logger.error("AbstractContentOptionsAppDialogFragment", e);
      }
    }

    // A transparent fill with a themed stroke forms a border shown when the container is pressed,
    // focused, selected or activated. StateListDrawable takes the first matching entry, so the
    // empty catch-all state must be added last; otherwise it would match every state and the
    // border would never show.
    if (descriptionContainer != null)
    {
      final GradientDrawable borderDrawable = new GradientDrawable();
      borderDrawable.setColor(Color.TRANSPARENT);
      borderDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
          ThemeHelper.resolveColor("color-border"));

      StateListDrawable stateDrawable = new StateListDrawable();
      stateDrawable.addState(new int[] { android.R.attr.state_pressed }, borderDrawable);
      stateDrawable.addState(new int[] { android.R.attr.state_focused }, borderDrawable);
      stateDrawable.addState(new int[] { android.R.attr.state_selected }, borderDrawable);
      stateDrawable.addState(new int[] { android.R.attr.state_activated }, borderDrawable);
      stateDrawable.addState(new int[] {}, null);
      ThemeHelper.applyBackgroundDrawable(descriptionContainer, stateDrawable);
    }

    ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_xxl));
    ThemeHelper.applyTheme(propertiesView, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m));
    ThemeHelper.applyTheme(descriptionView, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l));
    ThemeHelper.applyTheme(descriptionTitleView,
        ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_DESCRIPTION).setTextSizeRes(R.dimen.font_size_l).setFont(FontWeight.BOLD));
    ThemeHelper.applyTheme(recommendationsTitle,
        ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_OPTION_RECOMMENDATIONS).setTextSizeRes(R.dimen.font_size_l));
    ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setText(MessageKey.BEETV_CONTENT_RELATED_WEB_SEARCH).setTextSizeRes(R.dimen.font_size_l));
    ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setText(MessageKey.BEETV_PRODUCT_CONTENTS_TEXT).setTextSizeRes(R.dimen.font_size_l));


    // if none of the bottom strip tabs is enabled, the whole bottom strip is hidden
    if (!showProductContents && !showRecommendations && !showRelatedWebHits)
    {
      bottomStripRecyclerView.setVisibility(View.GONE);
      loadingSpinner.setVisibility(View.GONE);
      bottomStripNoContentText.setVisibility(View.GONE);
      bottomStripHolder.setVisibility(View.GONE);
    }

    else
    {
      // Each tab title becomes focusable and clickable (calling selectTab) only when its flag is
      // on. A disabled tab loses both, so D-pad focus skips it.
      bottomStripHolder.setVisibility(View.VISIBLE);

      if (showProductContents)
      {
        productContentsTitle.setFocusable(true);
        productContentsTitle.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            selectTab(view);
          }
        });
      }
      else
      {
        productContentsTitle.setFocusable(false);
        productContentsTitle.setOnClickListener(null);
      }

      if (showRecommendations)
      {
        recommendationsTitle.setFocusable(true);
        recommendationsTitle.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            selectTab(view);
          }
        });
      }
      else
      {
        recommendationsTitle.setFocusable(false);
        recommendationsTitle.setOnClickListener(null);
      }

      if (showRelatedWebHits)
      {
        relatedWebHitsTitle.setFocusable(true);
        relatedWebHitsTitle.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            selectTab(view);
          }
        });
      }
      else
      {
        relatedWebHitsTitle.setFocusable(false);
        relatedWebHitsTitle.setOnClickListener(null);
      }

    }
    // The separators are only ever made visible here, never hidden. When all tabs are off, they
    // keep their layout default.
    if (showRelatedWebHits || showRecommendations || showProductContents)
    {
      separatorView1.setVisibility(View.VISIBLE);
      separatorView2.setVisibility(View.VISIBLE);
    }

    relatedWebHitsTitle.setVisibility(showRelatedWebHits ? View.VISIBLE : View.GONE);
    recommendationsTitle.setVisibility(showRecommendations ? View.VISIBLE : View.GONE);
    productContentsTitle.setVisibility(showProductContents ? View.VISIBLE : View.GONE);

    // Relies on the dialog from onCreateDialog already existing when the view is created.
    getDialog().setOnKeyListener(this);

    // focus borders and key navigation for the bottom strip tabs
    if (DeviceHelper.isRestricted())
    {
    	// A separate StateListDrawable is built for each title so each view tracks its own focus
    	// state. Only the focused state shows the border here.
    	final GradientDrawable borderDrawable = new GradientDrawable();
    	borderDrawable.setColor(Color.TRANSPARENT);
    	borderDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
    			ThemeHelper.resolveColor("color-border"));

    	StateListDrawable stateDrawable = new StateListDrawable();
    	stateDrawable.addState(new int[] { android.R.attr.state_focused }, borderDrawable);
    	stateDrawable.addState(new int[] {}, null);
    	ThemeHelper.applyBackgroundDrawable(recommendationsTitle, stateDrawable);
    	stateDrawable = new StateListDrawable();
    	stateDrawable.addState(new int[] { android.R.attr.state_focused }, borderDrawable);
    	stateDrawable.addState(new int[] {}, null);
    	ThemeHelper.applyBackgroundDrawable(relatedWebHitsTitle, stateDrawable);
    	stateDrawable = new StateListDrawable();
    	stateDrawable.addState(new int[] { android.R.attr.state_focused }, borderDrawable);
    	stateDrawable.addState(new int[] {}, null);
    	ThemeHelper.applyBackgroundDrawable(productContentsTitle, stateDrawable);

    	// From any tab, up goes to the description and down goes to the strip.
    	recommendationsTitle.setNextFocusUpId(R.id.content_description_container);
    	relatedWebHitsTitle.setNextFocusUpId(R.id.content_description_container);
    	productContentsTitle.setNextFocusUpId(R.id.content_description_container);

    	recommendationsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
    	relatedWebHitsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
    	productContentsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);

    	// Up from the strip targets the holder, whose focus listener below passes focus on to the
    	// selected tab.
    	bottomStripRecyclerView.setNextFocusUpId(R.id.content_options_bottom_strip_holder);

    	bottomStripHolder.setFocusable(true);
    	// Focus arriving at the holder is redirected to the first enabled, selected title, checked
    	// in the order recommendations, web hits, product contents. If none is selected, the
    	// holder just drops focus.
    	bottomStripHolder.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{
    		@Override
    		public void onFocusChange(View v, boolean hasFocus)
    		{
    			if (hasFocus == true)
    			{
    				if (showRecommendations && recommendationsTitle.isSelected())
    				{
    					recommendationsTitle.requestFocus();
    				}
    				else if (showRelatedWebHits && relatedWebHitsTitle.isSelected())
    				{
    					relatedWebHitsTitle.requestFocus();
    				}
    				else if (showProductContents && productContentsTitle.isSelected())
    				{
    					productContentsTitle.requestFocus();
    				}
    				else
    				{
    					v.clearFocus();
    				}
    			}
    		}
    	});
    }
    else
    {
      // Outside restricted devices the strip itself never takes focus.
      bottomStripRecyclerView.setFocusable(false);
    }

    // In right-to-left locales the text is right-aligned, and the description gets right padding
    // equal to the properties top-margin dimension.
    if (DeviceHelper.isRtl())
    {
      titleView.setGravity(Gravity.RIGHT);
      propertiesView.setGravity(Gravity.RIGHT);
      if (descriptionContainer != null)
        descriptionContainer.setPadding(0, 0, (int) getResources().getDimension(R.dimen.program_options_content_properties_margin_top), 0);
    }

    itemDividerSize = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);
    bottomStripRecyclerView.setLayoutManager(linearLayoutManager);
    bottomStripRecyclerView.setItemAnimator(new DefaultItemAnimator());
    bottomStripRecyclerView.addItemDecoration(new ContentOptionsDividerDecoration(itemDividerSize));
    // Called last, so subclasses see fully themed views and the final tab flags.
    onViewReady(view);
    return view;
  }
  
  /**
   * Highlights one tab with color-text, dims the other two and sets the selected state that drives
   * the holder's focus redirect. Any view other than the recommendations or web-hits title,
   * including null, selects product contents. It only updates these views; it loads no strip
   * content itself.
   */
  public void selectTab(View view)
  {
    if (view == recommendationsTitle)
    {
      ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextColor("color-text"));
      ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextColor("color-text-disabled"));
      ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextColor("color-text-disabled"));
      recommendationsTitle.setSelected(true);
      relatedWebHitsTitle.setSelected(false);
      productContentsTitle.setSelected(false);
    }
    else if (view == relatedWebHitsTitle)
    {
      ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextColor("color-text"));
      ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextColor("color-text-disabled"));
      ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextColor("color-text-disabled"));
      recommendationsTitle.setSelected(false);
      relatedWebHitsTitle.setSelected(true);
      productContentsTitle.setSelected(false);

    }
    else
    {
      ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextColor("color-text"));
      ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextColor("color-text-disabled"));
      ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextColor("color-text-disabled"));
      recommendationsTitle.setSelected(false);
      relatedWebHitsTitle.setSelected(false);
      productContentsTitle.setSelected(true);

    }
  }

  /**
   * Only key-down events are handled, after mapping the raw code through RemoteKeyHandler. The
   * mapped values 2030 and 172 dismiss the dialog and then open live TV or the menu page; both
   * cast the host to MainActivity, so it must be one. Back closes a visible fling layer and
   * consumes the key. Otherwise it returns false, so default dialog handling, including a dismiss
   * on back, still runs.
   */
  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    if (event.getAction() == KeyEvent.ACTION_DOWN)
    {

      int key = RemoteKeyHandler.handleKey(keyCode);

      if (key == 2030)
      {
        AbstractContentOptionsDialogFragment.this.dismiss();
        ((MainActivity) getActivity()).openLiveTv();
        return true;
      }
      else if (key == 172)
      {
        AbstractContentOptionsDialogFragment.this.dismiss();
        ((MainActivity) getActivity()).openMenuPage(true);
        return true;
      }
      else if (key == KeyEvent.KEYCODE_BACK)
      {
        if (flingLayout != null && flingLayout.isShown())
        {
          flingLayout.hide();
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Each type is registered in its own call, mirrored by the two unregister calls in onPause.
    // Parental changes that happen while paused are not delivered here.
    EventBus.getInstance().register(parentalListener, true, new EventType[] { EventType.PARENTAL_UNLOCKED });
    EventBus.getInstance().register(parentalListener, true, new EventType[] { EventType.PARENTAL_LOCKED });
  }

  @Override
  public void onPause()
  {
    super.onPause();

    EventBus.getInstance().unregister(parentalListener, EventType.PARENTAL_UNLOCKED);
    EventBus.getInstance().unregister(parentalListener, EventType.PARENTAL_LOCKED);
  }

  /**
   * Stores the tag string that handleArrowTag matches, gives the arrow the actions' focus drawable
   * and attaches both navigation listeners.
   */
  public void setupArrow(View arrowView, String tag)
  {
    arrowView.setTag(tag);
    ThemeHelper.applyBackgroundDrawable(arrowView, ContentOptionsActionsLayout.getFocusDrawable());
    arrowView.setOnFocusChangeListener(focusChangeListener);
    arrowView.setOnClickListener(clickListener);
  }

  /**
   * A null owner is ignored. A non-null owner must be a FragmentActivity, since it is cast before
   * its support fragment manager is used.
   */
  public void showInActivity(Activity owner)
  {
    if (owner != null)
    {
      FragmentManager fm = ((FragmentActivity) owner).getSupportFragmentManager();
      if (fm != null)
        show(fm, TAG);
    }
  }

  // called at the end of onCreateView; subclasses may override it
  protected void onViewReady(View v)
  {
  }

  protected abstract void onParentalStateChanged(EventType type);

  /**
   * True means forward: the right arrow or a swipe left. False means back: the left arrow or a
   * swipe right.
   */
  protected abstract void onArrowNavigate(boolean isFlingLeft);

  /**
   * Only the two exact arrow strings trigger navigation. Views with no tag, a non-String tag or
   * any other string are ignored.
   */
  private void handleArrowTag(View v)
  {
    Object tag = v.getTag();
    if (tag != null && tag instanceof String)
    {
      String tagString = (String) tag;
      if (tagString.equals("ARROW_LEFT_TAG"))
        onArrowNavigate(false);
      else if (tagString.equals("ARROW_RIGHT_TAG"))
        onArrowNavigate(true);
    }
  }
  
  /**
   * Uses INVISIBLE rather than GONE so the main content keeps its space while the spinner shows.
   * The description is scrolled back to the top only when its container is a ScrollView, so a
   * newly loaded item starts unscrolled. ContentLoadCallback undoes these visibility changes.
   */
  protected void showLoadingState()
  {
    loadingAnimation.setVisibility(View.VISIBLE);
    mainContentLayout.setVisibility(View.INVISIBLE);
    if (titleLayout != null)
      titleLayout.setVisibility(View.INVISIBLE);

    if (descriptionContainer != null && (descriptionContainer instanceof ScrollView))
      descriptionContainer.scrollTo(0, 0);
  }

  /**
   * These wrappers choose overlay states rather than just toggling visibility.
   * hideFullScreenProgress calls showSaved and pauseFullScreenProgress calls showRemoved; only
   * resetFullScreenProgress calls hide.
   */
  protected void showFullScreenProgress()
  {
    fullScreenProgress.showProgress();
  }

  protected void hideFullScreenProgress()
  {
    fullScreenProgress.showSaved();
  }

  protected void pauseFullScreenProgress()
  {
    fullScreenProgress.showRemoved();
  }

  protected void resetFullScreenProgress()
  {
    fullScreenProgress.hide();
  }

  /**
   * True whenever the overlay view is VISIBLE, whichever of its states it is displaying.
   */
  protected boolean isFullScreenProgressShown()
  {
    return fullScreenProgress.getVisibility() == View.VISIBLE;
  }

  /**
   * Clears the overlay first, then shows the localized message in a MessageDialogFragment. If the
   * key has no localized text, nothing is shown.
   */
  protected void showError(MessageKey msgKey)
  {
    resetFullScreenProgress();
    String errorMsg = LocalizationManager.getInstance().get(msgKey, String.class);
    if (errorMsg != null)
      new MessageDialogFragment(errorMsg).show(getFragmentManager(), "ErrorDialogFragment");
  }

  /**
   * Waits 500 ms on the main looper before dismissing, which gives a short pause before the dialog
   * closes.
   */
  protected void dismissDelayed()
  {
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        AbstractContentOptionsDialogFragment.this.dismiss();
      }
    }, 500);
  }

  /**
   * Adds a button only for the two parental actions and returns true when it did, so a subclass
   * can try this first and handle other actions itself when it returns false. Lock-reset locks at
   * HARD severity and shows a success toast; unlock opens the parental lock dialog.
   */
  protected boolean setupActionLayout(ContentAction action, ContentOptionsActionsLayout actionsLayout)
  {
    boolean setupProcessed = false;

    if (action == ContentAction.PARENTAL_LOCK_RESET)
    {
      actionsLayout.addAction(action, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          ParentalControl.lock(Severity.SeverityLevel.HARD);
          ToastHelper.showSuccessToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PARENTAL_LOCK_MESSAGE, String.class));
        }
      });
      setupProcessed = true;
    }

    else if (action == ContentAction.PARENTAL_UNLOCK)
    {
      actionsLayout.addAction(action, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          ParentalLockDialog.showDialog(null, getActivity());
        }
      });
      setupProcessed = true;
    }


    return setupProcessed;
  }

  protected void showHelpItem(int helpDrawableResId, HelpTarget target)
  {
    helpScreenLayout.showHelp(helpDrawableResId, target);
  }

  protected void showHelpItems(List<Integer> resources)
  {
    helpScreenLayout.setHelpItems(resources);
  }

  /**
   * Web pages open through WebNavigator and YouTube videos through VideoNavigator using the parsed
   * link. Any other link type is only logged. getView() must be non-null when this is called.
   */
  protected void onContentItemSelected(ContentWebResourceHit contentItem)
  {
    Logger.info("AbstractContentOptionsAppDialogFragment", "on item selected " + contentItem.toString());
    switch (contentItem.getLinkType())
    {
      case WEB_PAGE:
        WebNavigator.open(getView().getContext(), contentItem.getLink());
        break;
      case YOUTUBE_VIDEO:
        VideoNavigator.open(getView().getContext(), Uri.parse(contentItem.getLink()));
        break;
    }
  }

  /**
   * Called lazily by the FlingProvider each time the poster is long-pressed.
   */
  protected abstract FlingItem getFlingContainer();
  /**
   * Shares the swipe mapping of the tablet scroll listener: right goes back (false) and left goes
   * forward (true). As a field initializer it already exists when onCreateView attaches it.
   */
  public ProgramOptionsMainContentLayout.FlingListener flingListener = new ProgramOptionsMainContentLayout.FlingListener()
  {
    @Override
    public void onSwipeRight()
    {
      onArrowNavigate(false);
    }

    @Override
    public void onSwipeLeft()
    {
      onArrowNavigate(true);
    }
  };


  /**
   * An inner class, so it can reach this fragment's views. Both outcomes restore the views hidden
   * by showLoadingState. Null content restores them but skips onContentLoaded, and a failure only
   * restores them, reporting nothing.
   */
  protected abstract class ContentLoadCallback<T> extends ResponseCallback<T>
  {
    @Override
    public void onSuccess(T content)
    {
      loadingAnimation.setVisibility(View.GONE);
      mainContentLayout.setVisibility(View.VISIBLE);
      if (titleLayout != null)
        titleLayout.setVisibility(View.VISIBLE);

      if (content == null)
      {
        return;
      }

      onContentLoaded(content);
    }

    @Override
    public void onFailure(Throwable error)
    {
      loadingAnimation.setVisibility(View.GONE);
      mainContentLayout.setVisibility(View.VISIBLE);
      if (titleLayout != null)
        titleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only for non-null content, after the main content and title are visible again.
     */
    protected abstract void onContentLoaded(T content);
  }
}
