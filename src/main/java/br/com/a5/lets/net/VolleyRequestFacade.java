/*
 * Static gateway to the app's web service, built on Volley. initialize must run first: it keeps
 * the application context, builds one request queue over a TLS stack that trusts only a bundled
 * certificate, and sets up an in-memory bitmap cache for the shared ImageLoader. Each public
 * method fills a map of string parameters for one endpoint and passes it, with the model class and
 * a VolleyResponseListener, to one of the two createRequest overloads. createRequest builds the
 * URL from the base-URL resource, adds the session token, wraps the error listener so an HTTP 403
 * logs the user out, picks a retry policy and enqueues a BaseRequest. Both the queue and
 * SessionManager.getInstance() are static state shared by every caller.
 */
package br.com.a5.lets.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.AddressModel;
import br.com.a5.lets.model.BannerModel;
import br.com.a5.lets.model.BrandModel;
import br.com.a5.lets.model.CEPInfoModel;
import br.com.a5.lets.model.CardExpirationModel;
import br.com.a5.lets.model.CardInstallmentModelResponse;
import br.com.a5.lets.model.CardModel;
import br.com.a5.lets.model.CartLineModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.CategoryModel;
import br.com.a5.lets.model.CityModel;
import br.com.a5.lets.model.ColorModel;
import br.com.a5.lets.model.ContactUsModel;
import br.com.a5.lets.model.ContentResponseModel;
import br.com.a5.lets.model.CouponModel;
import br.com.a5.lets.model.FreightModel;
import br.com.a5.lets.model.OrderModel;
import br.com.a5.lets.model.PriceModel;
import br.com.a5.lets.model.PrintModel;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.ProductSkuModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.SearchModel;
import br.com.a5.lets.model.SeasonModel;
import br.com.a5.lets.model.SizeModel;
import br.com.a5.lets.model.StateModel;
import br.com.a5.lets.model.TokenModel;
import br.com.a5.lets.model.TopMenuItemModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;
import br.com.a5.lets.util.GraphicsUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Every member is static, so one queue, one image loader and one context serve the whole process,
 * and none of them exist until initialize has run.
 */
public class VolleyRequestFacade {

    /**
     * Most constants from here to PAYPAL_ENABLED_SUFFIX are endpoint paths that createRequest
     * appends to the base URL with no separator, and from PASSWORD_PARAM on they are parameter
     * keys; PAYMENT_TYPE sits among the paths but is used as a key, with the same text as
     * PAYMENT_TYPE_PARAM.
     */
    private static final String ADDRESS_ADD_SUFFIX = "address-add";
    private static final String ADDRESS_UPDATE_SUFFIX = "address-update";
    private static final String ADD_FAVORITE = "add-favorite";
    private static final String REMOVE_FAVORITE = "remove-favorite";
    private static final String ALTER_MAIN_ADDRESS_SUFFIX = "alter-main-address";
    private static final String BANNER_URL_SUFFIX = "banner-campaign";
    private static final String CAMPAIGN_SUFFIX = "campaigns";
    private static final String CART_ADD_URL_SUFFIX = "cart-add";
    private static final String CART_REMOVE_URL_SUFFIX = "cart-remove";
    private static final String CART_URL_SUFFIX = "cart";
    private static final String CLIENT_ADD_URL_SUFFIX = "client-add";
    private static final String CLIENT_LOGIN_URL_SUFFIX = "client-login";
    private static final String CLIENT_LOGIN_FACEBOOK_URL_SUFFIX = "client-login-fb";
    private static final String CLIENT_UPDATE_URL_SUFFIX = "client-update";
    private static final String CONFIRM_ORDER_SUFFIX = "confirm-order";
    private static final String COUPON_SUFFIX = "coupon";
    private static final String DISCOUNT_PAYMENT_TYPE_SUFFIX = "discount-payment-type";
    private static final String FILTER_BRAND_SUFFIX = "filter-brand";
    private static final String FILTER_CATEGORY_SUFFIX = "filter-category";
    private static final String FILTER_COLOR_SUFFIX = "filter-color";
    private static final String FILTER_PRICE_SUFFIX = "filter-prices";
    private static final String FILTER_PRINT_SUFFIX = "filter-print";
    private static final String FILTER_SEASON_SUFFIX = "filter-season";
    private static final String FILTER_SIZE_SUFFIX = "filter-size";
    private static final String GET_CARD_EXPIRATION_DATE = "get-card-expiration";
    private static final String GET_CARD_INSTALLMENT_SUFFIX = "get-card-installment";
    private static final String GET_CEP_SUFFIX = "cep";
    private static final String GET_CITY_SUFFIX = "get-cities";
    private static final String GET_COUPON_SUFFIX = "get-coupons";
    private static final String GET_FAVORITES = "favorites";
    private static final String GET_FREIGHT_FOR_CART = "get-freight";
    private static final String GET_ONE_CLICK_SUFFIX = "card-contract";
    private static final String GET_UF_SUFFIX = "get-uf";
    private static final String GET_USER_ADDRESS_SUFFIX = "client-addresses";
    private static final String HEADER_URL_SUFFIX = "header";
    private static final String NEW_PASSWORD_URL_SUFFIX = "new-password";
    private static final String PAYMENT_TYPE = "paymentType";
    private static final String PRODUCTS_URL_SUFFIX = "products";
    private static final String PRODUCT_SUFFIX = "product";
    private static final String RELATED_ITENS_SUFFIX = "related-itens";
    private static final String SEARCH_SUFFIX = "search";
    private static final String SKUS_URL_SUFFIX = "skus";
    private static final String TOKEN_URL_SUFFIX = "token";
    private static final String FAQ_SUFFIX = "faq";
    private static final String TERMS_OF_USE_SUFFIX = "terms-of-use";
    private static final String WHO_WE_ARE_SUFFIX = "who-we-are";
    private static final String HOW_BUY_SUFFIX = "how-buy";
    private static final String BANK_SLIP_SUFFIX = "bank-slip";
    private static final String CONTACT_US_SUFFIX = "contact-us";
    private static final String CATEGORY_URL_SUFFIX = "category";
    private static final String CLIENT_ORDER_DETAIL_SUFFIX = "client-order-detail";
    private static final String CLIENT_ORDERS_SUFFIX = "client-orders";
    private static final String ADDRESS_REMOVE_SUFFIX = "address-remove";
    private static final String PASSWORD_UPDATE_SUFFIX = "password-update";
    private static final String CLIENT_URL_SUFFIX = "client";
    private static final String CLIENT_LOGOUT_SUFFIX = "client-logout";
    private static final String EXCHANGE_SUFFIX = "exchange";
    private static final String PRIVACY_POLICY_SUFFIX = "privacy-policy";
    private static final String SAVE_DEVICE_SUFFIX = "save-device";
    private static final String PAYPAL_ENABLED_SUFFIX = "paypal-enabled";
    private static final String PASSWORD_PARAM = "password";
    private static final String PASSWORD_REPEAT_PARAM = "passwordRepeat";
    private static final String TOKEN_PARAM = "token";
    private static final String IP_PARAM = "ip";
    private static final String KEY_PARAM = "key";
    private static final String PHONE_PARAM = "phone";
    private static final String BIRTH_PARAM = "birth";
    private static final String DOCUMENT_PARAM = "document";
    private static final String LAST_NAME_PARAM = "lastName";
    private static final String FIRST_NAME_PARAM = "firstName";
    private static final String FACEBOOK_TOKEN_PARAM = "facebookToken";
    private static final String EMAIL_PARAM = "email";
    private static final String ID_PARAM = "id";
    private static final String ZIP_CODE_PARAM = "zipcode";
    private static final String UF_ID_PARAM = "ufId";
    private static final String CITY_ID_PARAM = "cityId";
    private static final String ADDRESS_ID_PARAM = "addressId";
    private static final String PRINT_PARAM = "print";
    private static final String SKU_PARAM = "sku";
    private static final String SKUID_PARAM = "skuId";
    private static final String TYPE_PARAM = "type";
    private static final String PAGE_PARAM = "page";
    private static final String ORDER_PARAM = "order";
    private static final String BRAND_PARAM = "brand";
    private static final String SIZE_PARAM = "size";
    private static final String CONTRACT_ONE_CLICK_PARAM = "contract";
    private static final String URL_1_PARAM = "url1";
    private static final String URL_2_PARAM = "url2";
    private static final String URL_3_PARAM = "url3";
    private static final String CATEGORY_PARAM = "category";
    private static final String COLOR_PARAM = "color";
    private static final String SEASON_PARAM = "season";
    private static final String PRICES_PARAM = "prices";
    private static final String TERM_PARAM = "term";
    private static final String QUANTITY_PARAM = "quantity";
    private static final String PRODUCT_PARAM = "product";
    private static final String INSTALLMENT_PARAM = "installment";
    private static final String REMOTE_ADDRESS_PARAM = "remoteAddress";
    private static final String CARD_YEAR_PARAM = "cardYear";
    private static final String CARD_BRAND_PARAM = "cardBrand";
    private static final String CARD_SAVE_PARAM = "cardSave";
    private static final String CARD_MONTH_PARAM = "cardMonth";
    private static final String CARD_NAME_PARAM = "cardName";
    private static final String CARD_CVC_PARAM = "cardSecurity";
    private static final String CARD_NUMBER_PARAM = "cardNumber";
    private static final String PAYMENT_TYPE_PARAM = "paymentType";
    private static final String CONTACT_PARAM = "contact";
    private static final String TITLE_PARAM = "title";
    private static final String NUMBER_PARAM = "number";
    private static final String ADDITIONAL_PARAM = "additional";
    private static final String ZIP_CODE_ID_PARAM = "zipcodeId";
    private static final String MAIN_ADDRESS_PARAM = "main";
    private static final String STREET_PARAM = "street";
    private static final String QUARTER_PARAM = "quarter";
    private static final String COUPON_PARAM = "coupon";
    private static final String IS_TO_REMOVE_COUPON_PARAM = "isToRemove";
    /**
     * Parameter key sent with the fixed value "true" by requestBanners.
     */
    private static final String IS_RECTANGLE = "isRectangle";
    private static final String ORDER_ID_PARAM = "orderId";
    private static final String DEVICE_TYPE_PARAM = "deviceType";
    private static final String NOTIFICATION_ENABLED_PARAM = "notificationEnabled";
    private static final String DEVICE_ID_PARAM = "deviceId";
    private static final String ITEM_ID_PARAM = "itemId";
    private static final String PASSWORD_CURRENT_PARAM = "passwordCurrent";
    private static final String GENDER_PARAM = "gender";

    /**
     * Application context set by initialize, used for the base-URL string, the raw certificate,
     * the 403 restart activity and the toast; until initialize runs it is null and createRequest
     * fails with a NullPointerException when it builds the URL.
     */
    private static Context sContext;
    /**
     * The single queue every request goes through; it is created and started only in initialize.
     */
    private static RequestQueue sRequestQueue;
    /**
     * Image loader that shares the request queue, so image downloads go through the same TLS stack
     * and queue threads as the API calls.
     */
    private static ImageLoader sImageLoader;
    /**
     * Used only by getSocketFactory to log a failure to build the TLS factory.
     */
    private static final String TAG = VolleyRequestFacade.class.getName();

    /**
     * Must be called once before any other method here. Calling it again replaces the queue and
     * image loader, but the old queue is never stopped.
     */
    public static void initialize(Context context) {
        // Keeping the application context rather than the caller's one means the static field does
        // not hold on to an Activity, and it is also why the restart intent in createRequest needs
        // FLAG_ACTIVITY_NEW_TASK.
        sContext = context.getApplicationContext();

        HttpStack stack;
        // getSocketFactory reads the certificate through sContext, so this line must stay after
        // the assignment above. If it returns null, HurlStack leaves HTTPS connections on the
        // platform's default socket factory.
        stack = new HurlStack(null, getSocketFactory());

        // With NoCache every request goes to the network, so each call returns fresh server data
        // and nothing is stored on disk.
        Cache cache = new NoCache();
        Network network = new BasicNetwork(stack);
        // This constructor delivers responses and errors on the main thread, which is what lets
        // the error listener in createRequest show a Toast and start an activity directly.
        sRequestQueue = new RequestQueue(cache, network);

        // Without start() requests would be queued but never sent.
        sRequestQueue.start();

        // One tenth of the heap limit, measured in whatever units GraphicsUtils.getBitmapSize
        // returns. For example, a 64 MiB limit of 67,108,864 gives 6,710,886 after the long
        // division, and the cast to int is applied after dividing.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 10);
        sImageLoader = new ImageLoader(sRequestQueue, new BitmapLruCache(cacheSize));
    }

    /**
     * Returns null if initialize has not run yet.
     */
    public static ImageLoader getImageLoader() {
        return sImageLoader;
    }

    /**
     * Registers the device for notifications. deviceType is always "ANDROID". When there is no
     * SessionManager instance or no user token, nothing is queued and the listener is never
     * called, so callers cannot tell a skipped call from a pending one.
     */
    public static void saveDevice(String notificationEnabled, String deviceId,
                                  VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel> listener) {

        Map<String, String> params = new HashMap<String, String>();

        params.put(DEVICE_ID_PARAM, deviceId);
        params.put(NOTIFICATION_ENABLED_PARAM, notificationEnabled);
        params.put(DEVICE_TYPE_PARAM, "ANDROID");

        // getInstance is called up to three times here, and each call is null-checked before
        // getUserToken is used.
        if(SessionManager.getInstance() != null && SessionManager.getInstance().getUserToken() != null) {
            createRequest(ResponseStatusModel.class, Request.Method.GET, SAVE_DEVICE_SUFFIX,
                    null, params, SessionManager.getInstance().getUserToken(), listener, false);
        }
    }

    /**
     * Asks whether bank-slip payment is available. Like saveDevice it does nothing, and never
     * calls the listener, when there is no user session. The empty map goes to createRequest only
     * to carry the token.
     */
    public static void requestBankSlipEnabled(VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        if(SessionManager.getInstance() != null && SessionManager.getInstance().getUserToken() != null) {
            createRequest(ResponseStatusModel.class, Request.Method.GET, BANK_SLIP_SUFFIX,
                    null, params, SessionManager.getInstance().getUserToken(), listener, false);
        }
    }

    /**
     * Same guarded pattern as requestBankSlipEnabled, for the PAYPAL_ENABLED_SUFFIX endpoint.
     */
    public static void requestPayPalEnabled(VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        if(SessionManager.getInstance() != null && SessionManager.getInstance().getUserToken() != null) {
            createRequest(ResponseStatusModel.class, Request.Method.GET, PAYPAL_ENABLED_SUFFIX,
                    null, params, SessionManager.getInstance().getUserToken(), listener, false);
        }
    }

    /**
     * Fetches one order by id. Unlike the guarded methods above, this one calls
     * SessionManager.getInstance() without a null check. When getUserToken is null, createRequest
     * simply adds no token parameter.
     */
    public static void requestUserDetailOrder(String orderId, VolleyRequestFacade.VolleyResponseListener<OrderModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ORDER_ID_PARAM, orderId);

        createRequest(OrderModel.class, Request.Method.GET, CLIENT_ORDER_DETAIL_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * The map is empty, but createRequest adds the user token to it when there is one.
     */
    public static void requestUserCoupons(VolleyResponseListener<CouponModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(CouponModel[].class, Request.Method.GET, GET_COUPON_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Lists the user's favourite products, parsed as a ProductModel array.
     */
    public static void requestUserFavorites(VolleyResponseListener<ProductModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(ProductModel[].class, Request.Method.GET, GET_FAVORITES, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * addFavorite and removeFavorite send the same single itemId parameter and differ only in the
     * endpoint.
     */
    public static void addFavorite(String itemId, VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ITEM_ID_PARAM, itemId);

        createRequest(ResponseStatusModel.class, Request.Method.GET, ADD_FAVORITE,
                null, params, SessionManager.getInstance().getUserToken(), listener, false);
    }

    public static void removeFavorite(String itemId, VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ITEM_ID_PARAM, itemId);

        createRequest(ResponseStatusModel.class, Request.Method.GET, REMOVE_FAVORITE,
                null, params, SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * page is sent exactly as the caller gives it, so the caller decides where numbering starts.
     * The response is parsed as one OrderModel, not an array.
     */
    public static void requestUserOrders(String page, VolleyResponseListener<OrderModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(PAGE_PARAM, page);

        createRequest(OrderModel.class, Request.Method.GET, CLIENT_ORDERS_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Sends only addressId. The server decides which address becomes the main one.
     */
    public static void updateMainAddress(String addressId, VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ADDRESS_ID_PARAM, addressId);

        createRequest(ResponseStatusModel.class, Request.Method.GET, ALTER_MAIN_ADDRESS_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Deletes an address by id using the same parameter key as updateMainAddress.
     */
    public static void removeAddress(String addressId, VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ADDRESS_ID_PARAM, addressId);

        createRequest(ResponseStatusModel.class, Request.Method.GET, ADDRESS_REMOVE_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Partial update: each argument that is null is left out of the map, so only the fields
     * supplied are sent. This method has no "main" flag; that is done through updateMainAddress.
     */
    public static void updateAddress(String addressId, String contact, String title, String zipcodeId, String number, String additional,
                                     String zipcode,
                                     String street, String quarter, String ufId, String cityId, VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        if (addressId != null) {
            params.put(ADDRESS_ID_PARAM, addressId);
        }
        if (contact != null) {
            params.put(CONTACT_PARAM, contact);
        }
        if (title != null) {
            params.put(TITLE_PARAM, title);
        }
        if (zipcodeId != null) {
            params.put(ZIP_CODE_ID_PARAM, zipcodeId);
        }
        if (number != null) {
            params.put(NUMBER_PARAM, number);
        }
        if (additional != null) {
            params.put(ADDITIONAL_PARAM, additional);
        }
        if (zipcode != null) {
            params.put(ZIP_CODE_PARAM, zipcode);
        }
        if (street != null) {
            params.put(STREET_PARAM, street);
        }
        if (quarter != null) {
            params.put(QUARTER_PARAM, quarter);
        }
        if (ufId != null) {
            params.put(UF_ID_PARAM, ufId);
        }
        if (cityId != null) {
            params.put(CITY_ID_PARAM, cityId);
        }

        createRequest(ResponseStatusModel.class, Request.Method.GET, ADDRESS_UPDATE_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Both passwords are sent as given, unlike addUser and loginUser, which hash the password
     * first.
     */
    public static void updatePassword(String actualPassword, String newPassword,
                                      VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(PASSWORD_CURRENT_PARAM, actualPassword);
        params.put(PASSWORD_PARAM, newPassword);

        createRequest(ResponseStatusModel.class, Request.Method.GET, PASSWORD_UPDATE_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Passes null params, and createRequest creates the map only if there is a user token to add.
     * The response is parsed as a TokenModel.
     */
    public static void logoutUser(VolleyRequestFacade.VolleyResponseListener<TokenModel> listener) {
        createRequest(TokenModel.class, Request.Method.GET, CLIENT_LOGOUT_SUFFIX, null, null,
                SessionManager.getInstance().getUserToken(), listener, false);
    }


    /**
     * Content calls like this one use the six-argument createRequest, so they carry
     * SessionManager's getToken value instead of the user token and use the short retry policy.
     */
    public static void requestContactUs(VolleyRequestFacade.VolleyResponseListener<ContactUsModel> listener) {
        createRequest(ContactUsModel.class, Request.Method.GET, CONTACT_US_SUFFIX, null, null, listener);
    }

    /**
     * requestFaq and the next five methods differ only in the endpoint, and all parse a
     * ContentResponseModel.
     */
    public static void requestFaq(VolleyRequestFacade.VolleyResponseListener<ContentResponseModel> listener) {
        createRequest(ContentResponseModel.class, Request.Method.GET, FAQ_SUFFIX, null, null, listener);
    }

    public static void requestPrivacyPolicy(VolleyRequestFacade.VolleyResponseListener<ContentResponseModel> listener) {
        createRequest(ContentResponseModel.class, Request.Method.GET, PRIVACY_POLICY_SUFFIX, null, null, listener);
    }

    public static void requestHowToBuy(VolleyRequestFacade.VolleyResponseListener<ContentResponseModel> listener) {
        createRequest(ContentResponseModel.class, Request.Method.GET, HOW_BUY_SUFFIX, null, null, listener);
    }

    public static void requestExchange(VolleyRequestFacade.VolleyResponseListener<ContentResponseModel> listener) {
        createRequest(ContentResponseModel.class, Request.Method.GET, EXCHANGE_SUFFIX, null, null, listener);
    }

    public static void requestTermsOfUse(VolleyRequestFacade.VolleyResponseListener<ContentResponseModel> listener) {
        createRequest(ContentResponseModel.class, Request.Method.GET, TERMS_OF_USE_SUFFIX, null, null, listener);
    }

    public static void requestWhoWeAre(VolleyRequestFacade.VolleyResponseListener<ContentResponseModel> listener) {
        createRequest(ContentResponseModel.class, Request.Method.GET, WHO_WE_ARE_SUFFIX, null, null, listener);
    }

    /**
     * Sends key and ip. Because it uses the six-argument overload, any token SessionManager
     * already holds from getToken is added as well.
     */
    public static void requestToken(String key, String ip, VolleyRequestFacade.VolleyResponseListener<TokenModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, key);
        params.put(IP_PARAM, ip);

        createRequest(TokenModel.class, Request.Method.GET, TOKEN_URL_SUFFIX, null, params, listener);
    }

    /**
     * Freight for the whole cart depends only on the destination address id; the cart is taken
     * from the session token.
     */
    public static void requestFreightForAllCart(String addressId, VolleyRequestFacade.VolleyResponseListener<FreightModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ADDRESS_ID_PARAM, addressId);

        createRequest(FreightModel.class, Request.Method.GET, GET_FREIGHT_FOR_CART, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * isToRemove becomes the text "true" or "false", so the same endpoint both applies and removes
     * a coupon, and it returns the updated cart.
     */
    public static void applyCoupon(String coupon, boolean isToRemove, VolleyRequestFacade.VolleyResponseListener<CartModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(COUPON_PARAM, coupon);
        params.put(IS_TO_REMOVE_COUPON_PARAM, String.valueOf(isToRemove));

        createRequest(CartModel.class, Request.Method.GET, COUPON_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Reuses the "isToRemove" key from the coupon call; PAYMENT_TYPE and PAYMENT_TYPE_PARAM both
     * send the key "paymentType".
     */
    public static void applyDiscountPaymentType(String paymentType, boolean isToRemove, VolleyRequestFacade.VolleyResponseListener<CartModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(PAYMENT_TYPE, paymentType);
        params.put(IS_TO_REMOVE_COUPON_PARAM, String.valueOf(isToRemove));

        createRequest(CartModel.class, Request.Method.GET, DISCOUNT_PAYMENT_TYPE_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Lists the states. The result is a single StateModel, not an array.
     */
    public static void requestUfs(VolleyRequestFacade.VolleyResponseListener<StateModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(StateModel.class, Request.Method.GET, GET_UF_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Goes through the six-argument overload, so a product page can load with only the general
     * token.
     */
    public static void requestProduct(String productId, VolleyRequestFacade.VolleyResponseListener<ProductModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ID_PARAM, productId);

        createRequest(ProductModel.class, Request.Method.GET, PRODUCT_SUFFIX, null, params, listener);
    }

    /**
     * ufId must not be null because toString is called on it, which would throw a
     * NullPointerException before any request is queued.
     */
    public static void requestCities(String ufId, VolleyRequestFacade.VolleyResponseListener<CityModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(UF_ID_PARAM, ufId.toString());

        createRequest(CityModel.class, Request.Method.GET, GET_CITY_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * The postal code is sent under ZIP_CODE_PARAM, the same key updateAddress and saveAddress
     * use.
     */
    public static void requestCep(String cep, VolleyRequestFacade.VolleyResponseListener<CEPInfoModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ZIP_CODE_PARAM, cep);

        createRequest(CEPInfoModel.class, Request.Method.GET, GET_CEP_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * requestUserAddress and requestUserCards both parse JSON arrays and send nothing besides the
     * user token.
     */
    public static void requestUserAddress(VolleyRequestFacade.VolleyResponseListener<AddressModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(AddressModel[].class, Request.Method.GET, GET_USER_ADDRESS_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    public static void requestUserCards(VolleyRequestFacade.VolleyResponseListener<CardModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(CardModel[].class, Request.Method.GET, GET_ONE_CLICK_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Passes getToken explicitly through the eight-argument overload, which has the same effect as
     * calling the six-argument one.
     */
    public static void requestRelatedItens(String itemId, VolleyResponseListener<ProductModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(ITEM_ID_PARAM, itemId);

        createRequest(ProductModel[].class, Request.Method.GET, RELATED_ITENS_SUFFIX, null, params,
                SessionManager.getInstance().getToken(), listener, false);
    }

    /**
     * Every argument is optional, and null ones are left out, so the same call covers card,
     * saved-card (contract) and other payment types by which fields are filled in.
     */
    public static void confirmOrder(String addressId, String paymentType, String cardNumber, String cardCVC,
                                    String cardName, String cardMonth, String cardYear, String cardBrand, String cardSave, String installment, String remoteAddress, String contract,
                                    VolleyResponseListener<ResponseStatusModel> listener) {

        Map<String, String> params = new HashMap<String, String>();

        if (addressId != null) {
            params.put(ADDRESS_ID_PARAM, addressId);
        }
        if (paymentType != null) {
            params.put(PAYMENT_TYPE_PARAM, paymentType);
        }
        if (cardNumber != null) {
            params.put(CARD_NUMBER_PARAM, cardNumber);
        }
        if (cardCVC != null) {
            params.put(CARD_CVC_PARAM, cardCVC);
        }
        if (cardName != null) {
            params.put(CARD_NAME_PARAM, cardName);
        }
        if (cardMonth != null) {
            params.put(CARD_MONTH_PARAM, cardMonth);
        }
        if (cardYear != null) {
            params.put(CARD_YEAR_PARAM, cardYear);
        }
        if (cardBrand != null) {
            params.put(CARD_BRAND_PARAM, cardBrand);
        }
        if (cardSave != null) {
            params.put(CARD_SAVE_PARAM, cardSave);
        }
        if (installment != null) {
            params.put(INSTALLMENT_PARAM, installment);
        }
        if (remoteAddress != null) {
            params.put(REMOTE_ADDRESS_PARAM, remoteAddress);
        }
        if (contract != null) {
            params.put(CONTRACT_ONE_CLICK_PARAM, contract);
        }

        // Posted, so that the card's number and security code travel in the body and not in the URL.
        createRequest(ResponseStatusModel.class, Request.Method.POST, CONFIRM_ORDER_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, true);
    }

    /**
     * Fetches the installment options for card payment; only the user token is sent.
     */
    public static void requestCardInstallment(VolleyResponseListener<CardInstallmentModelResponse> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(CardInstallmentModelResponse.class, Request.Method.GET, GET_CARD_INSTALLMENT_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Uses the general token rather than the user token, so it can run before login.
     */
    public static void requestCardExpiration(VolleyResponseListener<CardExpirationModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(CardExpirationModel.class, Request.Method.GET, GET_CARD_EXPIRATION_DATE, null, params,
                listener);
    }

    /**
     * The category key travels under KEY_PARAM ("key"), like every getFilter method below.
     */
    public static void getCategory(String category, VolleyResponseListener<CategoryModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(CategoryModel[].class, Request.Method.GET, CATEGORY_URL_SUFFIX, null,
                params, listener);
    }

    /**
     * getFilterPrices and the following filter getters share one pattern: the category goes in as
     * "key", and the result is an array of the matching filter model.
     */
    public static void getFilterPrices(String category, VolleyResponseListener<PriceModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(PriceModel[].class, Request.Method.GET, FILTER_PRICE_SUFFIX, null,
                params, listener);
    }

    public static void getFilterBrands(String category, VolleyResponseListener<BrandModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(BrandModel[].class, Request.Method.GET, FILTER_BRAND_SUFFIX, null,
                params, listener);
    }

    public static void getFilterColors(String category, VolleyResponseListener<ColorModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(ColorModel[].class, Request.Method.GET, FILTER_COLOR_SUFFIX, null,
                params, listener);
    }

    public static void getFilterPrints(String category, VolleyResponseListener<PrintModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(PrintModel[].class, Request.Method.GET, FILTER_PRINT_SUFFIX, null,
                params, listener);
    }

    public static void getFilterSizes(String category, VolleyResponseListener<SizeModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(SizeModel[].class, Request.Method.GET, FILTER_SIZE_SUFFIX, null,
                params, listener);
    }

    public static void getFilterSeasons(String category, VolleyResponseListener<SeasonModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(SeasonModel[].class, Request.Method.GET, FILTER_SEASON_SUFFIX, null,
                params, listener);
    }

    /**
     * Creates an address. Unlike updateAddress it has no address id and does have "main"; null
     * arguments are left out of the request.
     */
    public static void saveAddress(String contact, String title, String number,
                                   String additional, String zipcodeId, String main,
                                   String street, String quarter, String zipcode,
                                   String ufId, String cityid, VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        if (contact != null) {
            params.put(CONTACT_PARAM, contact);
        }
        if (title != null) {
            params.put(TITLE_PARAM, title);
        }
        if (number != null) {
            params.put(NUMBER_PARAM, number);
        }
        if (additional != null) {
            params.put(ADDITIONAL_PARAM, additional);
        }
        if (zipcodeId != null) {
            params.put(ZIP_CODE_ID_PARAM, zipcodeId);
        }
        if (main != null) {
            params.put(MAIN_ADDRESS_PARAM, main);
        }
        if (street != null) {
            params.put(STREET_PARAM, street);
        }
        if (quarter != null) {
            params.put(QUARTER_PARAM, quarter);
        }
        if (zipcode != null) {
            params.put(ZIP_CODE_PARAM, zipcode);
        }
        if (ufId != null) {
            params.put(UF_ID_PARAM, ufId);
        }
        if (cityid != null) {
            params.put(CITY_ID_PARAM, cityid);
        }

        createRequest(ResponseStatusModel.class, Request.Method.GET, ADDRESS_ADD_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Same pattern as getCategory but against FILTER_CATEGORY_SUFFIX, returning the subcategories
     * usable as a filter.
     */
    public static void getFilterCategories(String category, VolleyResponseListener<CategoryModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, category);

        VolleyRequestFacade.createRequest(CategoryModel[].class, Request.Method.GET, FILTER_CATEGORY_SUFFIX, null, params,
                listener);
    }

    /**
     * Registers with email and password. The password is sent as its MD5 digest, not as typed.
     */
    public static void addUser(String email, String password, VolleyResponseListener<TokenModel> listener) {

        // DigestUtils.md5 hashes the string's UTF-8 bytes into 16 bytes, and encodeHex turns them
        // into 32 lowercase hex characters. loginUser must hash the same way for the two to match.
        String passwordMd5 = new String(Hex.encodeHex(DigestUtils.md5(password)));

        Map<String, String> params = new HashMap<String, String>();

        params.put(EMAIL_PARAM, email);
        params.put(PASSWORD_PARAM, passwordMd5);
        // The same hash goes into both fields, so any check the server makes that the two
        // passwords match always succeeds.
        params.put(PASSWORD_REPEAT_PARAM, passwordMd5);

        createRequest(TokenModel.class, Request.Method.GET, CLIENT_ADD_URL_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Registration overload that sends only FACEBOOK_TOKEN_PARAM, through the general-token path.
     */
    public static void addUser(String facebookToken, VolleyResponseListener<TokenModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(FACEBOOK_TOKEN_PARAM, facebookToken);

        createRequest(TokenModel.class, Request.Method.GET, CLIENT_ADD_URL_SUFFIX, null, params, listener);
    }

    /**
     * Hashes exactly like addUser. The final true selects the long retry policy: one attempt of up
     * to 60 seconds, with no resend.
     */
    public static void loginUser(String email, String password, VolleyResponseListener<TokenModel> listener) {
        String passwordMd5 = new String(Hex.encodeHex(DigestUtils.md5(password)));

        Map<String, String> params = new HashMap<String, String>();

        params.put(EMAIL_PARAM, email);
        params.put(PASSWORD_PARAM, passwordMd5);

        createRequest(TokenModel.class, Request.Method.GET, CLIENT_LOGIN_URL_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, true);
    }

    /**
     * Token-based login that, like loginUser, uses the single 60-second attempt.
     */
    public static void loginUserFacebook(String facebookToken, VolleyResponseListener<TokenModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(FACEBOOK_TOKEN_PARAM, facebookToken);

        createRequest(TokenModel.class, Request.Method.GET, CLIENT_LOGIN_FACEBOOK_URL_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, true);
    }

    /**
     * Every field except gender is put into the map even when it is null; only gender is left out
     * when missing.
     */
    public static void updateUser(String email, String firstName, String lastName,
                                  String document, String birthDate, String phone, String gender, VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(EMAIL_PARAM, email);
        params.put(FIRST_NAME_PARAM, firstName);
        params.put(LAST_NAME_PARAM, lastName);
        params.put(DOCUMENT_PARAM, document);
        params.put(BIRTH_PARAM, birthDate);
        params.put(PHONE_PARAM, phone);

        if (gender != null) {
            params.put(GENDER_PARAM, gender);
        }

        createRequest(ResponseStatusModel.class, Request.Method.GET, CLIENT_UPDATE_URL_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Loads the logged-in user's profile with only the token as a parameter.
     */
    public static void requestUser(VolleyResponseListener<UserModel> listener) {
        createRequest(UserModel.class, Request.Method.GET, CLIENT_URL_SUFFIX, null, null,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Goes through the general-token overload, so a password reset can be requested without being
     * logged in.
     */
    public static void requestNewPassword(String email, VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(EMAIL_PARAM, email);

        createRequest(ResponseStatusModel.class, Request.Method.GET, NEW_PASSWORD_URL_SUFFIX, null, params, listener);
    }

    /**
     * Loads the cart of the session identified by the user token.
     */
    public static void requestCart(VolleyResponseListener<CartModel> listener) {
        createRequest(CartModel.class, Request.Method.GET, CART_URL_SUFFIX, null, null,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * Adds under the key "sku" but removeFromCart uses "skuId", so the two calls are not symmetric
     * in their parameter names.
     */
    public static void addToCart(String skuId, VolleyResponseListener<CartLineModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(SKU_PARAM, skuId);

        createRequest(CartLineModel.class, Request.Method.GET, CART_ADD_URL_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    public static void removeFromCart(String skuId, VolleyResponseListener<ResponseStatusModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(SKUID_PARAM, skuId);

        createRequest(ResponseStatusModel.class, Request.Method.GET, CART_REMOVE_URL_SUFFIX, null, params,
                SessionManager.getInstance().getUserToken(), listener, false);
    }

    /**
     * The header menu items, sent with no parameters besides the general token.
     */
    public static void requestTopMenuItems(VolleyResponseListener<TopMenuItemModel[]> listener) {
        createRequest(TopMenuItemModel[].class, Request.Method.GET, HEADER_URL_SUFFIX, null, null, listener);
    }

    /**
     * Banners for a key, always asking for the rectangular format.
     */
    public static void requestBanners(String key, VolleyRequestFacade.VolleyResponseListener<BannerModel[]> listener) {

        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, key);
        params.put(IS_RECTANGLE, String.valueOf(true));

        createRequest(BannerModel[].class, Request.Method.GET, BANNER_URL_SUFFIX, null, params,
                listener);
    }

    /**
     * Convenience overload that fixes the page size at 18 items.
     */
    public static void requestProducts(String key, int offset, ProductModel.SortingRule sortingRule, String brand,
                                       String size, String category, String color, String print, String season, String prices,
                                       VolleyResponseListener<ProductModel[]> listener) {
        requestProducts(key, offset, sortingRule, brand, size, category, color, print, season, prices,
                String.valueOf(18), listener);
    }

    /**
     * sortingRule must not be null here, because ordinal() is called on it without a check; the
     * search variant does check. The order sent is the ordinal plus one, so the first SortingRule
     * constant goes out as "1", the second as "2", and so on.
     */
    public static void requestProducts(String key, int offset, ProductModel.SortingRule sortingRule, String brand,
                                       String size, String category, String color, String print, String season, String prices, String quantity,
                                       VolleyResponseListener<ProductModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(KEY_PARAM, key);
        // type is always "1" for both listing and search.
        params.put(TYPE_PARAM, String.valueOf(1));
        params.put(PAGE_PARAM, String.valueOf(offset));
        params.put(QUANTITY_PARAM, quantity);
        params.put(ORDER_PARAM, String.valueOf((sortingRule.ordinal() + 1)));

        // Each filter is sent only when set, so a null filter means no restriction on that
        // attribute.
        if (brand != null) {
            params.put(BRAND_PARAM, brand);
        }
        if (size != null) {
            params.put(SIZE_PARAM, size);
        }
        if (category != null) {
            params.put(CATEGORY_PARAM, category);
        }
        if (color != null) {
            params.put(COLOR_PARAM, color);
        }
        if (season != null) {
            params.put(SEASON_PARAM, season);
        }
        if (prices != null) {
            params.put(PRICES_PARAM, prices);
        }
        if (print != null) {
            params.put(PRINT_PARAM, print);
        }

        createRequest(ProductModel[].class, Request.Method.GET, PRODUCTS_URL_SUFFIX, null, params, listener);
    }

    /**
     * Search overload that also fixes the page size at 18.
     */
    public static void requestProductsSearch(String querySearch, int offset, ProductModel.SortingRule sortingRule, String brand,
                                             String size, String url1, String url2, String url3, String color, String season, String prices,
                                             VolleyResponseListener<SearchModel> listener) {
        requestProductsSearch(querySearch, offset, sortingRule, brand, size, url1, url2, url3, color, season, prices,
                String.valueOf(18), listener);
    }

    /**
     * Unlike requestProducts, this takes url1 to url3 instead of category and print, and leaves
     * the order out when sortingRule is null.
     */
    public static void requestProductsSearch(String querySearch, int offset, ProductModel.SortingRule sortingRule, String brand,
                                             String size, String url1, String url2, String url3,
                                             String color, String season, String prices,
                                             String quantity, VolleyResponseListener<SearchModel> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(TYPE_PARAM, String.valueOf(1));
        params.put(PAGE_PARAM, String.valueOf(offset));
        params.put(QUANTITY_PARAM, quantity);

        if (sortingRule != null) {
            params.put(ORDER_PARAM, String.valueOf((sortingRule.ordinal() + 1)));
        }

        if (brand != null) {
            params.put(BRAND_PARAM, brand);
        }
        if (size != null) {
            params.put(SIZE_PARAM, size);
        }
        if (url1 != null) {
            params.put(URL_1_PARAM, url1);
        }
        if (url2 != null) {
            params.put(URL_2_PARAM, url2);
        }
        if (url3 != null) {
            params.put(URL_3_PARAM, url3);
        }
        if (color != null) {
            params.put(COLOR_PARAM, color);
        }
        if (season != null) {
            params.put(SEASON_PARAM, season);
        }
        if (prices != null) {
            params.put(PRICES_PARAM, prices);
        }

        // term is always put, even when querySearch is null, whereas every optional filter above
        // is put only when set.
        params.put(TERM_PARAM, querySearch);

        createRequest(SearchModel.class, Request.Method.GET, SEARCH_SUFFIX, null, params, listener);
    }

    /**
     * skuId is optional, and without it only the product id is sent.
     */
    public static void requestProductSkus(String productId, String skuId, VolleyResponseListener<ProductSkuModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(PRODUCT_PARAM, productId);
        if(skuId != null) {
            params.put(SKU_PARAM, skuId);
        }

        createRequest(ProductSkuModel[].class, Request.Method.GET, SKUS_URL_SUFFIX, null, params, listener);
    }

    /**
     * Lists every SKU of a product by passing a null skuId to the overload above.
     */
    public static void requestProductSkus(String productId, VolleyResponseListener<ProductSkuModel[]> listener) {
        requestProductSkus(productId, null, listener);
    }

    /**
     * Lists campaigns as BannerModel entries with no parameters besides the general token.
     */
    public static void requestCampaigns(VolleyResponseListener<BannerModel[]> listener) {
        Map<String, String> params = new HashMap<String, String>();

        createRequest(BannerModel[].class, Request.Method.GET, CAMPAIGN_SUFFIX, null, params,
                listener);
    }

    /**
     * Overload for calls that do not need a logged-in user: it attaches SessionManager's getToken
     * value and always uses the short retry policy.
     */
    private static <T> void createRequest(final Class<T> modelClass, int method, final String urlSuffix,
                                          final Map<String, String> headers, Map<String, String> params, VolleyResponseListener<T> listener) {
        createRequest(modelClass, method, urlSuffix,
                headers, params, SessionManager.getInstance().getToken(), listener, false);
    }

    /**
     * Shared by every endpoint. The caller's params map is changed in place when a token is added,
     * which is why each caller passes a fresh map or null.
     */
    private static <T> void createRequest(final Class<T> modelClass, int method, final String urlSuffix,
                                          final Map<String, String> headers, Map<String, String> params, String userToken, final VolleyResponseListener<T> listener,
                                          boolean setLongRetryPolicy) {
        // The suffix is appended with no separator, so the base-URL resource must end with
        // whatever separator the server expects.
        final String url = sContext.getString(R.string.webservice_base_url) + urlSuffix;

        // A null token adds nothing, and a null params map then stays null for BaseRequest.
        if (userToken != null) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put(TOKEN_PARAM, userToken);
        }

        // Wraps the caller's listener so that session expiry is handled once, here, for every
        // endpoint.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a response with status 403 counts as session expiry. Timeouts and
                // connection failures have no networkResponse and go to the caller unchanged.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    SessionManager.getInstance().logout();
                    Intent restartIntent = new Intent(sContext, FeaturedCategoriesActivity.class);
                    // sContext is the application context, and starting an activity from it
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sContext.startActivity(restartIntent);
                    // The caller receives a new VolleyError carrying the user-facing message in
                    // place of the HTTP error, so the 403 status code no longer reaches it.
                    error = new VolleyError("Sessão inválida, por favor, faça login e tente novamente.");
                    Toast.makeText(sContext, "Sessão inválida, por favor, faça login e tente novamente.", Toast.LENGTH_LONG).show();
                }
                // Runs in every case, including after a 403, so the caller always gets exactly one
                // error callback.
                listener.onErrorResponse(error);
            }
        };

        // The same listener object acts as the success listener, while errors go through the
        // wrapper above.
        BaseRequest<T> request = new BaseRequest<T>(modelClass, method, url, headers, params, listener, errorListener);
        if (setLongRetryPolicy) {
            // A 60-second timeout with zero retries and no backoff means one attempt, so Volley
            // never sends a timed-out order or login twice.
            request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 0.0f));
        } else {
            // A 10-second timeout with one retry and multiplier 1.0: after the first timeout the
            // next timeout becomes 10,000 + 10,000 × 1.0 = 20,000 ms, so a call can take about 30
            // seconds before the error listener fires.
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        }
        sRequestQueue.add(request);
        // Without the query, which can carry the token, the password or the card.
        Log.d("Volley", "REQUEST: " + request.getUrl().split("\\?")[0]);
    }

    /**
     * Builds a TLS socket factory whose only trust anchor is the certificate in R.raw.cert, so
     * HTTPS connections are accepted only when the server's chain leads to that certificate. Any
     * failure is logged and null is returned, which HurlStack treats as "use the default factory".
     */
    private static SSLSocketFactory getSocketFactory() {
        SSLSocketFactory sf = null;
        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Needs sContext, which is why initialize assigns it before building the stack.
            InputStream caInput = new BufferedInputStream(sContext.getResources().openRawResource(R.raw.cert));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closed in finally so the resource stream is released even when the certificate
                // fails to parse.
                caInput.close();
            }
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty store; without a load call setCertificateEntry
            // would throw because the store is uninitialised.
            keyStore.load(null, null);
            // The store holds this one entry, so the trust managers built from it accept nothing
            // else.
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            // Only trust managers are supplied; null key managers mean the client presents no
            // certificate of its own, and null randomness lets the platform choose.
            context.init(null, tmf.getTrustManagers(), null);

            sf = context.getSocketFactory();
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }

        return sf;
    }

    /**
     * In-memory bitmap cache for ImageLoader. It is bounded by the total of getBitmapSize over its
     * entries rather than by the number of entries, and evicts the least recently used first.
     */
    private static final class BitmapLruCache
            extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Without this override every entry would count as 1, and the limit from initialize would
         * become an entry count instead of a size.
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return GraphicsUtils.getBitmapSize(value);
        }

        /**
         * getBitmap and putBitmap adapt ImageLoader's cache interface to LruCache; a get also
         * marks the entry as recently used.
         */
        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

    }

    /**
     * One object serves as both the success and the error callback, so each public method takes a
     * single listener; createRequest still puts its own wrapper in front of the error side.
     */
    public interface VolleyResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
    }
}
