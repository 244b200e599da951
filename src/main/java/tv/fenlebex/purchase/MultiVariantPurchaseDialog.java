/*
 * Shows a full-screen dialog for buying one subscription product, then confirms the purchase with
 * a numeric PIN. onCreateDialog reads the product id from the arguments and builds
 * subscriptionLoader, which fills subscription and existingSubscription on a worker thread.
 * onCreateView runs that loader. When it succeeds, the views are styled and the variant list is
 * filled. When the user submits, submitPin verifies the PIN in the background and hands off to
 * onPinVerified. onPinVerified runs a status check, reports to the listener and dismisses the
 * dialog. The view setup depends on DialogFragment calling onCreateDialog before onCreateView, so
 * that the loader already exists when it is run.
 */
package tv.fenlebex.purchase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionStatus;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.purchase.layouts.PurchaseSubscriptionSelectionLayout;
import tv.fenlebex.purchase.layouts.SubscriptionSelectionListener;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.mult.fasternet.mobile.R;

public class MultiVariantPurchaseDialog extends DialogFragment implements SubscriptionSelectionListener {
  /**
   * Log tag used when loading the product fails.
   */
  public static final String TAG = "tv.fenlebex.purchase.q";
  /**
   * Package loaded by subscriptionLoader on a worker thread. It is null until then, and styleViews
   * dereferences it, so styleViews must only run after a successful load.
   */
  private SubscriptionPackage subscription;
  /**
   * The user's current subscription for the same product, possibly null. onPinVerified uses it to
   * choose which status check to run.
   */
  private Subscription existingSubscription;
  private View pinHolder;
  private ThemmedEditText pinInput;
  private ThemmedTextView contentTitle;
  private ThemmedTextView rentalPeriodHeader;
  private ThemmedTextView priceHeader;
  private ThemmedTextView audiosHeader;
  private ThemmedTextView qualityHeader;
  
  private PurchaseSubscriptionSelectionLayout subscriptionSelectionLayout;
  
  private PosterImageView contentImage;
  private ThemmedTextView disclaimer;
  private Button buyButton;
  private Button cancelButton;
  private FullScreenProgressOverlay loadingOverlay;
  
  /**
   * Optional receiver of onComplete; every call site checks it for null first.
   */
  private PurchaseCallback listener;
  /**
   * Built in onCreateDialog only when the SUBSCRIPTION_ID argument is present, and stays null
   * otherwise.
   */
  private AsyncWork<Boolean> subscriptionLoader = null;
  
  /**
   * Sets listener.
   *
   * @param listener the listener
   */
  public void setListener(PurchaseCallback listener) {
    this.listener = listener;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_fragment_purchase_multi_variants, container);
    contentTitle = (ThemmedTextView) view.findViewById(R.id.purchase_dialog_content_title);
    rentalPeriodHeader = (ThemmedTextView) view.findViewById(R.id.purchase_dialog_rental_period_header);
    priceHeader = (ThemmedTextView) view.findViewById(R.id.purchase_dialog_price_header);
    audiosHeader = (ThemmedTextView) view.findViewById(R.id.purchase_dialog_audios_header);
    qualityHeader = (ThemmedTextView) view.findViewById(R.id.purchase_dialog_quality_header);
    
    disclaimer = (ThemmedTextView) view.findViewById(R.id.purchase_disclaimer);
    
    pinInput = (ThemmedEditText) view.findViewById(R.id.purchase_dialog_pin_input);
    pinHolder = view.findViewById(R.id.purchase_dialog_pin_holder);
    
    subscriptionSelectionLayout = (PurchaseSubscriptionSelectionLayout) view.findViewById(R.id.purchase_dialog_purchase_subscription_holder);
    
    contentImage = (PosterImageView) view.findViewById(R.id.purchase_dialog_content_image);
    
    buyButton = (Button) view.findViewById(R.id.purchase_dialog_purchase_buy_button);
    cancelButton = (Button) view.findViewById(R.id.purchase_dialog_purchase_cancel_button);
    loadingOverlay = (FullScreenProgressOverlay) view.findViewById(R.id.puchase_dialog_loading_overlay);
    
    buyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitPin();
      }
    });
    
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // The second setSoftInputMode call replaces this one, so ADJUST_RESIZE is the mode left in
    // effect.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    
    pinInput.setFocusable(true);
    pinInput.requestFocus();
    pinInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
    // Number keyboard with masked digits, because the field holds a PIN.
    pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done and Next both submit, and returning true consumes the action so the IME does not
        // handle it again.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
          submitPin();
          
          return true;
        } else {
          return false;
        }
      }
    });
    pinInput.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed only when the field has text; on an empty field it falls through to
        // other handlers. Submitting only on ACTION_DOWN makes one press-and-release submit once,
        // while the matching ACTION_UP is still consumed.
        if ((RemoteKeyHandler.handleKey(keyCode) == KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.KEYCODE_ENTER) && !((ThemmedEditText) v).getText().toString().isEmpty()) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            submitPin();
          }
          return true;
        }
        return false;
      }
    });
    
    // loading overlay
    loadingOverlay.showProgress();
    
    // On failure the views are never styled or filled, and the overlay shows the unpurchasable
    // message instead of the form.
    runAction(new ResponseCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean success) {
        styleViews();
        setupSubscriptions();
        
        loadingOverlay.hide();
      }
      
      @Override
      public void onFailure(Throwable t) {
        Logger.error(TAG, t);
        loadingOverlay.hide();
        loadingOverlay.showMessage(MessageKey.BEETV_PURCHASE_ERROR_PRODUCT_UNPURCHASABLE);
      }
    });
    
    return view;
  }
  
  /**
   * Runs the loader built in onCreateDialog and delivers its result to the given callback.
   */
  private void runAction(ResponseCallback<Boolean> callback) {
    new AsyncLibraryTask<>(subscriptionLoader, callback).execute();
  }
  
  private void styleViews() {
    // The first state colour depends on whether the device is restricted; the second is always
    // "color-button".
    String[] themeSelector = new String[] { (DeviceHelper.isRestricted() ? "fling-device-selected-color" : "color-button-light"), "color-button" };
    ThemeHelper.applyTheme(buyButton, ThemeConfig.create().setTextColor("color-text").setText(MessageKey.BEETV_SUBSCRIBE_CONFIRM_BUTTON).setStateColors(themeSelector).setTextSizeRes(R.dimen.font_size_xl));
    
    // The cancel button appears only on restricted devices and is removed from the layout
    // elsewhere.
    if (DeviceHelper.isRestricted()) {
      themeSelector = new String[] { (DeviceHelper.isRestricted() ? "fling-device-selected-color" : "color-button-light"), "color-button" };
      ThemeHelper.applyTheme(cancelButton, ThemeConfig.create().setTextColor("color-text").setText(MessageKey.BEETV_CANCEL).setStateColors(themeSelector).setTextSizeRes(R.dimen.font_size_xl));
      cancelButton.setVisibility(View.VISIBLE);
    } else {
      cancelButton.setVisibility(View.GONE);
    }
    
    // Fills the title placeholder. For example, a localized "Subscribe to %SUBSCRIPTION_TITLE%"
    // with a package titled "Sports" becomes "Subscribe to Sports".
    String subscriptionSubscribeText = LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_SUBSCRIBE_TO, String.class).replace("%SUBSCRIPTION_TITLE%", subscription.getTitle());
    
    // The poster loads asynchronously, and the callback sets the drawable whenever it arrives.
    subscription.loadPoster(contentImage.getImageView(), new ImageCallback() {
      @Override
      public void onImageLoaded(BitmapDrawable drawable) {
        contentImage.setImageDrawable(drawable);
      }
    });
    
    ThemeHelper.applyTheme(contentTitle, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_xxxl));
    contentTitle.setText(subscriptionSubscribeText);
    
    // These locals share the field names, which is why the fields are reached through this.
    String rentalPeriodHeader = LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_PRODUCT_RENTAL_PERIOD_HEADER, String.class);
    ThemeHelper.applyTheme(this.rentalPeriodHeader, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_xl));
    this.rentalPeriodHeader.setText(rentalPeriodHeader);
    
    String priceHeader = LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_PRODUCT_PRICE_HEADER, String.class);
    ThemeHelper.applyTheme(this.priceHeader, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_xl));
    this.priceHeader.setText(priceHeader);
    
    String disclaimerMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_DISCLAIMER, String.class);
    ThemeHelper.applyTheme(disclaimer, ThemeConfig.create().setTextColor("color-text").setBackgroundColor("color-background-transparent-light").setTextSizeRes(R.dimen.font_size_m));
    disclaimer.setText(disclaimerMessage);
    
    ThemeHelper.applyTheme(pinInput, ThemeConfig.create().setTextColor("color-text").setHint(MessageKey.BEETV_SUBSCRIPTION_INPUT_PIN_HINT).setTextSizeRes(R.dimen.font_size_xl));
    // Sets the lock image on the same poster view that the loadPoster callback fills, so whichever
    // runs last is what is shown.
    ThemeHelper.applyTheme(contentImage, ThemeConfig.create().setImageRes(R.drawable.lock_image));
  }
  
  /**
   * Fills the variant list with this dialog as the selection listener, then focuses the first
   * selectable entry.
   */
  private void setupSubscriptions() {
    subscriptionSelectionLayout.clearItems();
    subscriptionSelectionLayout.showSubscription(subscription, this);
    subscriptionSelectionLayout.focusFirstEnabledItem();
    // The PIN area is shown only when at least one variant can be selected, since otherwise there
    // is nothing to buy.
    pinHolder.setVisibility(subscriptionSelectionLayout.hasEnabledItem() ? View.VISIBLE : View.GONE);
    
    // Quality and audio headers are hidden on every load.
    qualityHeader.setVisibility(View.GONE);
    audiosHeader.setVisibility(View.GONE);
  }
  
  private void submitPin() {
    final String pin = pinInput.getText().toString();
    // Empty or whitespace-only input shows a prompt toast and stops before the overlay or any
    // background work starts.
    if (StringUtils.isBlank(pin)) {
      ToastHelper.showToast((Context) getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_ENTER_PIN, String.class));
      return;
    }
    
    // The selection is captured now, so changing the selection while verification runs does not
    // change what is checked afterwards.
    SubscriptionPackage selected = subscriptionSelectionLayout.getSelectedSubscription();
    final SubscriptionPackage finalSelection = selected;
    
    loadingOverlay.showProgress();
    
    // The PIN is checked against the system auth type on a worker thread, and the result is handed
    // to onPinVerified.
    new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
      @Override
      public Boolean run() throws Exception {
        return UserManager.getInstance().verifyPin(pin, AuthType.SYSTEM);
      }
    }, new ResponseCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean pinAuthOK) {
        onPinVerified(pinAuthOK, finalSelection);
      }
      
      @Override
      public void onFailure(Throwable t) {
        // A thrown verification error is treated like a wrong PIN, and the selection passed is
        // null.
        onPinVerified(false, null);
      }
    }).execute();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Posted to the main thread's queue so the keyboard is hidden after the resume pass. This
    // hides any keyboard opened by the requestFocus in onCreateView.
    new Handler().post(() -> ((InputMethodManager) MultiVariantPurchaseDialog.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pinInput.getApplicationWindowToken(), 0));
  }
  
  /**
   * Both outcomes clean up the overlay and keyboard. Only a verified PIN continues to a status
   * check for the captured selection.
   */
  private void onPinVerified(Boolean pinAuthOK, final SubscriptionPackage finalSelection) {
    if (pinAuthOK) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // HIDE_NOT_ALWAYS leaves a keyboard open if the user opened it explicitly.
      imm.hideSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      
      // A canceled existing subscription is checked for RECURRING status. Any other case,
      // including no existing subscription, asks whether the selection is subscribed.
      if (existingSubscription != null && existingSubscription.getStatus() == SubscriptionStatus.CANCELED) {
        AsyncWork<Boolean> subscribeHandler = new AsyncWork<Boolean>() {
          @Override
          public Boolean run() throws Exception {
            return SubscriptionManagerImpl.getInstance().hasStatus(finalSelection, SubscriptionStatus.RECURRING);
          }
        };
        
        ResponseCallback<Boolean> resultHandler = new ResponseCallback<Boolean>() {
          @Override
          public void onSuccess(Boolean isRecurring) {
            loadingOverlay.showMessage(MessageKey.BEETV_PURCHASE_COMPLETE_OK);
            if (listener != null) {
              listener.onComplete();
            }
            // Waits 1000 ms on the main looper so the completion message stays visible before the
            // dialog closes.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              public void run() {
                dismiss();
              }
            }, 1000);
          }
          
          @Override
          public void onFailure(Throwable t) {
            loadingOverlay.hide();
            ToastHelper.showToast((Context) getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_SUBSCRIBE_ERROR, String.class));
          }
        };
        
        new AsyncLibraryTask<>(subscribeHandler, resultHandler).execute();
      } else {
        AsyncWork<Boolean> subscribeHandler = new AsyncWork<Boolean>() {
          @Override
          public Boolean run() throws Exception {
            return SubscriptionManagerImpl.getInstance().isSubscribed(finalSelection);
          }
        };
        
        ResponseCallback<Boolean> resultHandler = new ResponseCallback<Boolean>() {
          @Override
          public void onSuccess(Boolean isRecurring) {
            // Same completion path as the recurring branch: message, listener, then dismissal
            // after one second.
            loadingOverlay.showMessage(MessageKey.BEETV_PURCHASE_COMPLETE_OK);
            if (listener != null) {
              listener.onComplete();
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              public void run() {
                dismiss();
              }
            }, 1000);
          }
          
          @Override
          public void onFailure(Throwable t) {
            // Hides the overlay and shows the subscribe error, leaving the entered PIN in place.
            loadingOverlay.hide();
            ToastHelper.showToast((Context) getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_SUBSCRIBE_ERROR, String.class));
          }
        };
        
        new AsyncLibraryTask<>(subscribeHandler, resultHandler).execute();
      }
    } else {
      // A wrong PIN clears the field, so the next attempt starts empty.
      pinInput.setText("");
      loadingOverlay.hide();
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      ToastHelper.showToast((Context) getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_ERROR_PIN_INVALID, String.class));
    }
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments bundle must be set before this dialog is shown. A missing id leaves
    // subscriptionLoader null.
    final String subscriptionId = getArguments().getString("SUBSCRIPTION_ID", null);
    
    if (subscriptionId != null) {
      subscriptionLoader = new AsyncWork<Boolean>() {
        @Override
        public Boolean run() throws Exception {
          // These fields are written on the worker thread and read later by the success callback
          // and onPinVerified.
          subscription = SubscriptionManagerImpl.getInstance().getProductById(subscriptionId);
          existingSubscription = SubscriptionManagerImpl.getInstance().getSubscriptionByProductId(subscriptionId);
          // The result is always true, so a failed load can only be reported by an exception
          // thrown from run.
          return true;
        }
      };
    }
    
    // Full screen dialog without title, using the themed background image.
    Dialog purchaseDialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
    // requestFeature has to come before any content is added, which DialogFragment does later when
    // it attaches the view from onCreateView.
    purchaseDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    purchaseDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Uses the themed background image as the window background for the full-screen dialog.
    purchaseDialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));
    return purchaseDialog;
  }
  
  @Override
  public void onSubscriptionSelected(SubscriptionPackage subscriptionPackage) {
    // Moves focus back to the PIN field after a variant is picked, so the user can type the PIN
    // straight away.
    pinInput.requestFocus();
  }
}
