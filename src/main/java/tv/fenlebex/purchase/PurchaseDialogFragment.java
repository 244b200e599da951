/*
 * Shows a full-screen purchase dialog for one product, which is a VOD product, a live channel or a
 * pay-per-view program, and buys a subscription offer for it after checking a PIN. onCreateDialog
 * reads the arguments and stores one background loader in loadTask, and onCreateView runs it while
 * a progress overlay is shown, so onCreateDialog must have run first. The loader sets mode,
 * selectedProduct and productVariants, and every later step reads that shared state. On success
 * the views are themed and a second background task collects the offers and fills the selection
 * layout. Confirming then verifies the PIN in the background, runs the purchase, and notifies the
 * listener.
 */
package tv.fenlebex.purchase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductItem;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.PurchaseOffer;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.purchase.layouts.PriceSelectionListener;
import tv.fenlebex.purchase.layouts.PurchaseItemsSelectionLayout;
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

/**
 * Implements PriceSelectionListener so that the items selection layout can report a choice back;
 * loadPurchaseItems passes this instance to populateItems as that listener.
 */
public class PurchaseDialogFragment extends DialogFragment implements PriceSelectionListener
{
   public static final String TAG = PurchaseDialogFragment.class.getName();

   /**
    * Assigned in onCreateDialog to one of three loaders chosen by the arguments, and run once from
    * onCreateView through runTask; stays null when none of the three argument keys is present.
    */
   private AsyncWork<Boolean> loadTask;

   /**
    * Written by the loader on a background thread and read afterwards by applyTheme and
    * loadPurchaseItems to choose their branch.
    */
   private PurchaseMode mode;
   private Product selectedProduct;
   /**
    * Maps each purchasable media to the subscription products that offer it; filled only in
    * VARIANTS mode and set to null in every other case.
    */
   private Map<PurchasableMedia, List<SubscriptionProduct>> productVariants;

   private ContentType contentType;

   /**
    * Optional; called once, only after a purchase returns success.
    */
   private PurchaseCallback listener;

   private ThemmedTextView titleView;
   private ThemmedTextView qualityHeader;
   private ThemmedTextView audiosHeader;
   private ThemmedTextView priceHeader;
   private ThemmedTextView rentalPeriodHeader;
   private ThemmedTextView disclaimerView;
   private PurchaseItemsSelectionLayout itemsSelectionLayout;

   private PosterImageView contentImage;
   private Button buyButton;
   private Button cancelButton;

   private FullScreenProgressOverlay loadingOverlay;

   /**
    * Hidden whenever there is nothing that can be bought, so no PIN can be typed in.
    */
   private View pinHolder;
   private ThemmedEditText pinInput;

   /**
    * PRODUCT shows the loaded product as a single offer; VARIANTS shows one offer per media and
    * subscription product pair taken from productVariants.
    */
   private enum PurchaseMode
   {
      PRODUCT, VARIANTS;
   }

   public void setListener(PurchaseCallback listener)
   {
      this.listener = listener;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View rootView = inflater.inflate(R.layout.dialog_fragment_purchase_multi_variants, container);

      // get the views
      titleView = (ThemmedTextView) rootView.findViewById(R.id.purchase_dialog_content_title);
      rentalPeriodHeader = (ThemmedTextView) rootView.findViewById(R.id.purchase_dialog_rental_period_header);
      priceHeader = (ThemmedTextView) rootView.findViewById(R.id.purchase_dialog_price_header);
      audiosHeader = (ThemmedTextView) rootView.findViewById(R.id.purchase_dialog_audios_header);
      qualityHeader = (ThemmedTextView) rootView.findViewById(R.id.purchase_dialog_quality_header);
      disclaimerView = (ThemmedTextView) rootView.findViewById(R.id.purchase_disclaimer);
      pinInput = (ThemmedEditText) rootView.findViewById(R.id.purchase_dialog_pin_input);
      pinHolder = rootView.findViewById(R.id.purchase_dialog_pin_holder);
      itemsSelectionLayout = (PurchaseItemsSelectionLayout) rootView.findViewById(R.id.purchase_dialog_purchaseable_items_holder);
      contentImage = (PosterImageView) rootView.findViewById(R.id.purchase_dialog_content_image);

      buyButton = (Button)rootView.findViewById(R.id.purchase_dialog_purchase_buy_button);
      cancelButton = (Button)rootView.findViewById(R.id.purchase_dialog_purchase_cancel_button);
      loadingOverlay = (FullScreenProgressOverlay) rootView.findViewById(R.id.puchase_dialog_loading_overlay);

      buyButton.setOnClickListener(v -> confirmPurchase());
      cancelButton.setOnClickListener(v -> dismiss());
      // Number class with the password variation brings up a numeric keypad and masks the typed
      // digits.
      pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); //would show numpad
      // The soft keyboard's Done action submits exactly as the buy button does.
      pinInput.setOnEditorActionListener((v, actionId, event) ->
      {
         if(actionId == EditorInfo.IME_ACTION_DONE)
         {
            confirmPurchase();
            return true;
         }
         return false;
      });

      // Remote and hardware keys are first mapped through RemoteKeyHandler.handleKey. Enter
      // submits only when the field is not empty and only on ACTION_DOWN, so the matching key-up
      // does not submit a second time; both events are still consumed. With an empty field Enter
      // is not consumed.
      pinInput.setOnKeyListener((v, keyCode, event) ->
      {
         int key = RemoteKeyHandler.handleKey(keyCode);

         if(key == KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.KEYCODE_ENTER)
         {
            if(!((ThemmedEditText)v).getText().toString().isEmpty())
            {
               if(event.getAction() == KeyEvent.ACTION_DOWN)
               {
                  confirmPurchase();
               }

               return true;
            }
         }
         else if(key == KeyEvent.KEYCODE_BACK)
         {
            // Back closes the dialog from the PIN field without passing the key on.
            dismiss();
            return true;
         }

         return false;
      });

      // The overlay stays up until the loader answers; both callbacks below hide it.
      loadingOverlay.showProgress();

      // Theming runs before the items load because both read mode and selectedProduct, which the
      // loader has only just set.
      runTask(new ResponseCallback<Boolean>()
      {
         @Override public void onSuccess(Boolean aBoolean)
         {
            // apply theme
            applyTheme();
            // load items
            loadPurchaseItems();
            // hide loading overlay
            loadingOverlay.hide();
         }

         @Override public void onFailure(Throwable error)
         {
            Logger.error(TAG, error);
            // hide loading overlay
            loadingOverlay.hide();
            // The overlay is hidden as a spinner and then reused to show the error text in place
            // of the dialog content.
            loadingOverlay.showMessage(MessageKey.BEETV_PURCHASE_ERROR_PRODUCT_UNPURCHASABLE);
         }
      });

      return rootView;
   }

   /**
    * Runs loadTask on a background task and delivers its result to the given callback.
    */
   private void runTask(ResponseCallback<Boolean> responseCallback)
   {
      new AsyncLibraryTask<>(loadTask, responseCallback).execute();
   }

   /**
    * Themes all views from the loaded state. The cancel button is shown only when
    * DeviceHelper.isRestricted() is true. The title comes from a localized template whose
    * placeholder is replaced by the title, masked by ParentalControl. When neither mode branch
    * applies, the method returns early and the remaining views stay unthemed.
    */
   private void applyTheme()
   {
      // Two state colours shared by both buttons; only the first depends on the device type.
      String[] stateColors = new String[] {
         DeviceHelper.isRestricted() ? "fling-device-selected-color" : "color-button-light",
         "color-button" };

      if(!DeviceHelper.isRestricted())
      {
         cancelButton.setVisibility(View.GONE);
      }
      else
      {
         ThemeConfig themeConfig = ThemeConfig.create()
               .setTextColor("color-text")
               .setText(MessageKey.BEETV_CANCEL)
               .setStateColors(stateColors)
               .setTextSizeRes(R.dimen.font_size_xl);
         ThemeHelper.applyTheme(cancelButton, themeConfig);
         cancelButton.setVisibility(View.VISIBLE);
      }

      String title = null;
      if(mode == PurchaseMode.PRODUCT)
      {
         title = LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_PRODUCT_TITLE, String.class);
         title = title.replace("%PRODUCT_TITLE%", ParentalControl.maskIfLocked(selectedProduct.getLocalizedTitle(), selectedProduct));
         // The poster loads asynchronously, and the callback sets the drawable whenever the image
         // arrives.
         selectedProduct.loadPoster(contentImage.getImageView(), new ImageCallback()
         {
            @Override
            public void onImageLoaded(BitmapDrawable imageDrawable)
            {
               contentImage.setImageDrawable(imageDrawable);
            }
         });
      }
      else if(mode == PurchaseMode.VARIANTS && productVariants != null)
      {
         // Only the first media in the map's iteration order supplies the title and the poster,
         // even when the map holds several.
         PurchasableMedia movie = productVariants.keySet().iterator().next();
         title = LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_MOVIE_TITLE, String.class);
         title = title.replace("%MOVIE_TITLE%", ParentalControl.maskIfLocked(movie.getTitle(), movie));

         movie.loadPoster(contentImage.getImageView(), new ImageCallback()
         {
            @Override
            public void onImageLoaded(BitmapDrawable imageDrawable)
            {
               contentImage.setImageDrawable(imageDrawable);
            }
         });
      }
      else
      {
         // Returning here skips theming the buy button, the headers, the disclaimer and the PIN
         // field.
         Logger.error(TAG, "Something is wrong with product/variants purchase display!");
         return;
      }

      ThemeHelper.applyTheme(buyButton, ThemeConfig.create()
            .setTextColor("color-text")
            .setText(DeviceHelper.isRestricted() ? MessageKey.BEETV_PURCHASE_CONFIRM_BUTTON : MessageKey.BEETV_PURCHASE_CONFIRM_BUTTON_MOBILE)
            .setStateColors(stateColors)
            .setTextSizeRes(R.dimen.font_size_xl));

      ThemeHelper.applyTheme(titleView, ThemeConfig.create()
            .setText(title)
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_xxxl));

      ThemeHelper.applyTheme(rentalPeriodHeader, ThemeConfig.create()
            .setText(MessageKey.BEETV_PURCHASE_PRODUCT_RENTAL_PERIOD_HEADER)
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_xl));

      ThemeHelper.applyTheme(priceHeader, ThemeConfig.create()
            .setText(MessageKey.BEETV_PURCHASE_PRODUCT_PRICE_HEADER)
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_xl));

      ThemeHelper.applyTheme(audiosHeader, ThemeConfig.create()
            .setText(MessageKey.BEETV_PURCHASE_PRODUCT_AUDIOS_HEADER)
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_xl));

      ThemeHelper.applyTheme(qualityHeader, ThemeConfig.create()
            .setText(MessageKey.BEETV_PURCHASE_PRODUCT_QUALITY_HEADER)
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_xl));

      ThemeHelper.applyTheme(disclaimerView, ThemeConfig.create()
            .setText(DeviceHelper.isRestricted() ? MessageKey.BEETV_PURCHASE_DISCLAIMER : MessageKey.BEETV_PURCHASE_DISCLAIMER_MOBILE)
            .setBackgroundColor("color-background-transparent-light")
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_m));

      ThemeHelper.applyTheme(pinInput, ThemeConfig.create()
            .setHint(DeviceHelper.isRestricted() ? MessageKey.BEETV_PURCHASE_INPUT_PIN_HINT : MessageKey.BEETV_PURCHASE_INPUT_PIN_HINT_MOBILE)
            .setHintColor("color-text")
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_xl));

      // The lock image is applied here, after the poster requests have started; the poster
      // callbacks replace it with the poster drawable when they complete.
      ThemeHelper.applyTheme(contentImage, ThemeConfig.create()
            .setImageRes(R.drawable.lock_image));
   }

   /**
    * The background part builds product and media pairs plus the user's subscriptions. The UI part
    * sorts the pairs, skips duplicates, and adds the rest to the selection layout. It then sets
    * focus, PIN visibility and header visibility.
    */
   private void loadPurchaseItems()
   {
      //cleanup prev. elements
      itemsSelectionLayout.clearItems();

      // Captured because inside the anonymous callback below, this refers to the callback and not
      // to the fragment.
      PurchaseDialogFragment listener = this;
      new AsyncLibraryTask<>(() -> {
            List<Subscription> allUserSubs = SubscriptionManagerImpl.getInstance().getSubscriptions();
            // A null subscription list fails the task, and onFailure then hides the PIN holder.
            if (allUserSubs == null)
            {
               throw new Exception("My subscription not found");
            }

            List<PurchasedProduct> purchasedProducts = StoreManager.getInstance().getPurchasedProducts();
            ArrayList<Pair<SubscriptionProduct, ContentMedia>> variantsData = new ArrayList<>();

            if (mode == PurchaseMode.PRODUCT)
            {
               // The raw Pair constructor stores the product with no media; that null media later
               // hides the quality and audio headers.
               variantsData.add(new Pair(selectedProduct, null));
            }
            else if (mode == PurchaseMode.VARIANTS)
            {
               if (productVariants != null && !productVariants.isEmpty())
               {
                  for (PurchasableMedia pm : productVariants.keySet())
                  {
                     List<SubscriptionProduct> products = productVariants.get(pm);
                     if (products != null)
                     {
                        for (SubscriptionProduct product : products)
                        {
                           List<ProductItem> pis = product.getItems();
                           for (ProductItem pi : pis)
                           {
                              // Keeps only the product item whose id matches the media id turned
                              // into a string, ignoring case; for example, media id 42 matches
                              // item id "42". That item's price media is then looked up, and it is
                              // dropped if already owned.
                              if (pi.getId().equalsIgnoreCase(String.valueOf(pm.getMediaId())))
                              {
                                 ContentMedia cm = StoreManager.getInstance().getPrice(pi.getId());

                                 if (!isAlreadyOwned(purchasedProducts, cm))
                                 {
                                    variantsData.add(new Pair(product, cm));
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
            // Result pair: first holds all user subscriptions, and second holds the candidate
            // offers.
            return new Pair(allUserSubs, variantsData);
         }
         , new ResponseCallback<Pair<List<Subscription>, ArrayList<Pair<SubscriptionProduct, ContentMedia>>>>()
         {
            @Override public void onSuccess(Pair<List<Subscription>, ArrayList<Pair<SubscriptionProduct, ContentMedia>>> subscriptionsAndQualities)
            {
               List<Subscription> allSubs = subscriptionsAndQualities.first;

               // Orders pairs by the value of the first price of the first purchase offer, in
               // ascending order, so each product needs at least one offer with one price. When
               // the left element is free the comparator returns 1, which moves free entries
               // toward the end.
               Collections.sort(subscriptionsAndQualities.second, (pair, pair2) -> {
                  PriceItem pi = pair.first.getPurchaseOffers().get(0).getPriceList().get(0);
                  PriceItem pi2 = pair2.first.getPurchaseOffers().get(0).getPriceList().get(0);

                  if (pi.isFree()) return 1;
                  else return Double.compare(pi.getPrice().getValue(), pi2.getPrice().getValue()) ;
               });

               // Turned off as soon as any pair has no media, which is the case in PRODUCT mode.
               boolean headersVisible = true;
               for (Pair<SubscriptionProduct, ContentMedia> subscriptionQualityPair : subscriptionsAndQualities.second)
               {
                  boolean alreadyExists = false;
                  if (subscriptionQualityPair.second == null)
                  {
                     headersVisible = false;
                  }

                  // A pair counts as already shown when any of its price items matches an entry
                  // already added. The two must agree on id, billing type, rental period unit and
                  // value, currency symbol and price type, and both must have the same quality and
                  // audio set. The new price must also be no lower than the existing one. For
                  // example, an HD entry with audios [en, de] at 4.99 makes an otherwise equal
                  // pair at 5.99 with audios [de, en] be skipped. Since the list is sorted by
                  // price, the cheaper of two matching offers is normally added first.
                  Collection<Pair<PurchaseItemsSelectionLayout.ItemEntry, PriceSelectionListener>> collection = itemsSelectionLayout.getItems();
                  if (collection != null)
                  {
                     for (Pair<PurchaseItemsSelectionLayout.ItemEntry, PriceSelectionListener> pair : collection)
                     {
                        for (PurchaseOffer pio : subscriptionQualityPair.first.getPurchaseOffers())
                        {
                           for (PriceItem pi : pio.getPriceList())
                           {
                              PriceItem pi2 = pair.first.getPriceItem();

                              if (pi.getId().equals(pi2.getId()) && pi.getBillingType().equals(pi2.getBillingType())
                                    && pi.getRentalPeriodUnit().equals(pi2.getRentalPeriodUnit())
                                    && pi.getRentalPeriodValue() == pi2.getRentalPeriodValue()
                                    && pi.getPrice().getSymbol().equals(pi2.getPrice().getSymbol())
                                    && pi.getPrice().getType().equals(pi2.getPrice().getType())
                                    && pi.getPrice().getValue() >= pi2.getPrice().getValue()
                                    && subscriptionQualityPair.second != null
                                    && pair.first.getVariant() != null
                                    && subscriptionQualityPair.second.getQuality().equals(pair.first.getVariant().getQuality())
                                    && pair.first.getVariant() != null
                                    && containsSameStrings(subscriptionQualityPair.second.getAudios(), pair.first.getVariant().getAudios()))
                              {
                                 alreadyExists = true;
                                 break;
                              }
                           }
                        }
                     }
                  }

                  if (!alreadyExists)
                  {
                     // Each new entry receives the full subscription list and this fragment as its
                     // selection listener.
                     itemsSelectionLayout.populateItems(subscriptionQualityPair.first, subscriptionQualityPair.second, allSubs, listener);
                  }
               }

               if(DeviceHelper.isRestricted())
               {
                  // On restricted devices the initial focus lands on the first entry that can be
                  // chosen, so the selection works with remote navigation.
                  itemsSelectionLayout.focusFirstEnabledItem();
               }
               // The PIN area appears only when at least one entry is enabled; otherwise nothing
               // can be confirmed.
               pinHolder.setVisibility(itemsSelectionLayout.hasEnabledItem() ? View.VISIBLE : View.GONE);

               if (headersVisible)
               {
                  audiosHeader.setVisibility(View.VISIBLE);
                  qualityHeader.setVisibility(View.VISIBLE);
               }
               else
               {
                  qualityHeader.setVisibility(View.GONE);
                  audiosHeader.setVisibility(View.GONE);
               }
            }

            @Override public void onFailure(Throwable throwable)
            {
               Logger.error(TAG, throwable);
               //disable purchase view
               pinHolder.setVisibility(View.GONE);
            }
         }).execute();
   }

   /**
    * Returns true when every string of the first list occurs in the second and both lists have the
    * same size; order does not matter, so [en, de] and [de, en] match.
    */
   private boolean containsSameStrings(List<String> list, List<String> list2)
   {
      for (String string : list)
      {
         if (!list2.contains(string)) return false;
      }
      return list.size() == list2.size();
   }

   /**
    * Returns true when any item of any purchased product has the same id as the media; an empty
    * purchase list gives false.
    */
   private boolean isAlreadyOwned(List<PurchasedProduct> purchasedProducts, ContentMedia cm)
   {
      for (PurchasedProduct purchasedProduct : purchasedProducts)
      {
         List<ProductItem> pis = purchasedProduct.getItems();
         for (ProductItem pi : pis)
         {
            if (pi.getId().equals(cm.getId()))
            {
               return true; //cannot purchase, the media is already purchased
            }
         }
      }
      return false;
   }

   /**
    * Checks run in order: a blank PIN shows a toast, then a missing selection shows a toast.
    * Otherwise the PIN is verified in the background with AuthType.SYSTEM, and the selection read
    * here is passed to finishPurchase.
    */
   private void confirmPurchase()
   {
      final String pin = pinInput.getText().toString();

      if (StringUtils.isBlank(pin))
      {
         ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_ENTER_PIN, String.class));
      }
      else
      {
         final Product product = itemsSelectionLayout.getSelectedProduct();
         final PriceItem priceItem = itemsSelectionLayout.getSelectedPriceItem();
         final PurchaseOffer offer = itemsSelectionLayout.getSelectedPurchaseInfoItem();

         if (product == null)
         {
            ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_NO_VARIANT_ITEM_SELECTED, String.class));
         }
         else
         {
            loadingOverlay.showProgress();
            //check pin
            new AsyncLibraryTask<>(() -> UserManager.getInstance().verifyPin(pin, AuthType.SYSTEM), new ResponseCallback<Boolean>()
            {
               @Override public void onSuccess(Boolean valid)
               {
                  finishPurchase(valid, product, offer, priceItem);
               }

               @Override public void onFailure(Throwable throwable)
               {
                  // A failed verification call is handled as an invalid PIN, which clears the
                  // field and shows the invalid-PIN message.
                  finishPurchase(false, null, null, null);
               }
            }).execute();
         }
      }
   }

   /**
    * Hides the soft keyboard once the dialog resumes; posting defers the call until after the
    * current resume work.
    */
   @Override public void onResume()
   {
      super.onResume();

      new Handler().post(() -> {
         FragmentActivity activity = getActivity();
         // The fragment may be detached before the posted runnable runs, so a null activity skips
         // hiding the keyboard.
         if (activity != null)
         {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
         }
      });
   }

   /**
    * With a valid PIN, only a SubscriptionProduct is bought; any other product type returns false
    * and shows the unpurchasable message. With an invalid PIN, the field is cleared and the
    * overlay is hidden so the user can try again.
    */
   private void finishPurchase(Boolean valid, final Product product, final PurchaseOffer offer, final PriceItem priceItem)
   {
      if (valid)
      {
         new AsyncLibraryTask<>(() -> {
               if (product instanceof SubscriptionProduct) //Subscription product
               {
                  StoreManager.getInstance().purchaseSubscription((SubscriptionProduct) product, offer, priceItem);
                  return true;
               }
               return false;
            }, new ResponseCallback<Boolean>()
            {
               @Override public void onSuccess(Boolean purchaseOK)
               {
                  if(purchaseOK)
                  {
                     // The overlay that is still showing progress switches to the success message,
                     // and the listener is notified before the dialog closes.
                     loadingOverlay.showMessage(MessageKey.BEETV_PURCHASE_COMPLETE_OK);

                     if(listener != null)
                     {
                        listener.onComplete();
                     }

                     // The dialog closes 1000 ms later on the main looper so that the success
                     // message stays visible for that long.
                     new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(), 1000);
                  }
                  else
                  {
                     loadingOverlay.hide();
                     ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_ERROR_PRODUCT_UNPURCHASABLE, String.class));
                  }
               }

               @Override public void onFailure(Throwable throwable)
               {
                  loadingOverlay.hide();
                  ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_ERROR_GENERAL, String.class));
               }
            }).execute();
         }
         else
         {
            pinInput.setText("");
            loadingOverlay.hide();
            ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_ERROR_PIN_INVALID, String.class));
         }
   }

   /**
    * Chooses the loader by argument, with precedence product id, then channel id, then program id.
    * Every loader runs off the main thread and fills selectedProduct, productVariants and mode.
    * getArguments() must be set, since it is used without a null check.
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      String productId = getArguments().getString("PRODUCT_ID");
      String channelId = getArguments().getString("CHANNEL_ID");
      String programId = getArguments().getString("PROGRAM_ID");

      if(productId != null)
      {
         contentType = ContentType.ON_DEMAND;
         loadTask = () -> {
            selectedProduct = StoreManager.getInstance().getProductById(productId);

            // A product with a single item is shown as its media variants taken from the purchase
            // map; every other product is shown as the product itself.
            if(selectedProduct.hasSingleItem())
            {
               productVariants = ContentQueryManager.getInstance().getPurchaseMap(selectedProduct);
               mode = PurchaseMode.VARIANTS;
            }
            else
            {
               productVariants = null;
               mode = PurchaseMode.PRODUCT;
            }

            return true;
         };
      }
      else if(channelId != null)
      {
         contentType = ContentType.LIVE;
         loadTask = () -> {
            selectedProduct = StoreManager.getInstance().getProduct(String.valueOf(channelId), ContentType.LIVE);
            productVariants = null;
            mode = PurchaseMode.PRODUCT;
            return true;
         };
      }
      else if(programId != null)
      {
         contentType = ContentType.PAY_PER_VIEW;
         loadTask = () -> {
            selectedProduct = StoreManager.getInstance().getProduct(String.valueOf(programId), ContentType.PAY_PER_VIEW);
            productVariants = null;
            mode = PurchaseMode.PRODUCT;
            return true;
         };
      }

      // request a window without the title
      Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));

      return dialog;
   }

   /**
    * Choosing a price only moves focus to the PIN field, so the next key presses type the PIN; the
    * selection itself is read from the layout at confirm time.
    */
   @Override
   public void onPriceSelected(Product product, ContentMedia priceItem)
   {
      // move focus to pin input
      pinInput.requestFocus();
   }
}
