/*
 * Declares the store contract used to list, look up and price products and subscriptions, buy
 * subscriptions, manage favorites and read purchases. Each method declares NoUserLoggedInException
 * and RestApiException, so every caller must handle a missing login and a failed REST call on each
 * call, not only on writes. Lookups by id or category add their own not-found exceptions.
 * Purchases add ProductUnavailableException and PurchaseException. Model types come from the model
 * package, and ContentType narrows several lookups.
 */
package tv.fenlebex.library.managers.store.api;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.exception.CategoryNotFoundException;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.exceptions.InvalidActionException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.PurchaseOffer;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * @summary Interface for store interaction
 */
public interface StoreApi {
  List<Product> getProducts() throws NoUserLoggedInException, RestApiException;

  /**
   * The wildcard return lets an implementation hand back a list of any Product subclass; callers
   * can read elements as Product but cannot add to the list.
   */
  List<? extends Product> getCategoryProducts(final String categoryId,
      final String category)
      throws RestApiException, NoUserLoggedInException, CategoryNotFoundException,
      ContentNotFoundException;

  /**
   * contentTypes is varargs, so a caller may pass no types at all and receives an array of length
   * zero.
   */
  List<SubscriptionProduct> getSubscriptions(final String categoryId,
      final ContentType... contentTypes)
      throws NoUserLoggedInException, RestApiException;

  List<Product> getProductsByType(ContentType type)
      throws NoUserLoggedInException, RestApiException;

  ContentInfo getContentInfo(final String productId)
      throws RestApiException, NoUserLoggedInException, ContentInfoNotFoundException;

  Category getProductDetails(final String productId, final ContentType type)
      throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

  /**
   * The subscription, one of its purchase offers and a chosen PriceItem are passed together. An
   * unavailable product and a failed purchase get their own exception types, apart from REST
   * errors.
   */
  void purchaseSubscription(SubscriptionProduct subscription, PurchaseOffer info,
      PriceItem priceItem)
      throws NoUserLoggedInException, ProductUnavailableException,
      PurchaseException, RestApiException;

  /**
   * Besides REST errors, adding a favorite can be refused with InvalidActionException.
   * removeFavorite declares the same.
   */
  void addFavorite(Product item)
      throws NoUserLoggedInException, RestApiException, InvalidActionException;

  /**
   * The raw Pair gives no element types in the signature, so callers must cast both first and
   * second.
   */
  Pair getPriceRange(final String contentId, final ContentType contentType)
      throws RestApiException, NoUserLoggedInException;

  List<PurchasedProduct> getPurchasedProducts()
      throws RestApiException, NoUserLoggedInException;

  List<SubscriptionProduct> getSubscriptionsByType(final ContentType type)
      throws NoUserLoggedInException, RestApiException;

  ContentMedia getPrice(String productId)
      throws RestApiException, NoUserLoggedInException;

  void removeFavorite(final Product item)
      throws RestApiException, NoUserLoggedInException, InvalidActionException;

  /**
   * Returns the concrete ArrayList type rather than List, unlike most list methods here.
   */
  ArrayList<ContentMedia> getPrices(String productId)
      throws RestApiException, NoUserLoggedInException;

  List<ContentInfo> getPeriods() throws NoUserLoggedInException, RestApiException;

  /**
   * Resolving products for a content item can fail on either the content or the product, and each
   * has its own exception.
   */
  List<Product> getProductsForId(final String contentItemId, final ContentType type)
      throws RestApiException, NoUserLoggedInException, ContentNotFoundException,
      ProductNotFoundException;

  ArrayList<Product> getRelatedProducts(final String productId) throws RestApiException,
      NoUserLoggedInException;

  /**
   * Returns ids only; callers match them against Product.getId() themselves.
   */
  List<String> getFavoriteProductIds() throws NoUserLoggedInException, ProductNotFoundException,
      RestApiException, ContentNotFoundException;

  /**
   * Needs the ContentType along with the id, while getProductById below looks up by id alone.
   */
  Product getProduct(String productId, ContentType type)
      throws NoUserLoggedInException, ProductNotFoundException, RestApiException,
      ContentNotFoundException;

  List<Category> getAllProductDetails() throws NoUserLoggedInException, RestApiException;

  Product getProductById(String contentId)
      throws RestApiException, NoUserLoggedInException, ProductNotFoundException;
}
