/*
 * Process-wide holder of session state: service token, user token, user, top menu items and cart,
 * all kept in their own preferences file, with objects stored as Gson JSON. initialize must run
 * before getInstance, which otherwise returns null. The constructor loads every value once; after
 * that, each setter updates the field and commits at once, so memory and storage stay in step. A
 * stored service token is reused only when the day key from getTokenKey and the Wi-Fi address from
 * getIpAddress match the values saved with it.
 */
package br.com.a5.lets.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.DateFormat;

import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.TopMenuItemModel;
import br.com.a5.lets.model.UserModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SessionManager {
    private static final String SESSION_MANAGER_SHARED_PREFERENCES = "SESSION_MANAGER_SHARED_PREFERENCES";

    private static final String TOKEN_KEY = "TOKEN_KEY";
    private static final String TOKEN_KEY_KEY = "TOKEN_KEY_KEY";
    private static final String USER_TOKEN_KEY = "USER_TOKEN_KEY";
    private static final String USER_KEY = "USER_KEY";
    private static final String TOP_MENU_ITEMS_KEY = "TOP_MENU_ITEMS_KEY";
    private static final String CART_KEY = "CART_KEY";

    private static final String IP_ADDRESS_KEY = "IP_ADDRESS_KEY";

    /**
     * Null until initialize runs; each initialize call replaces it with a freshly loaded instance.
     */
    private static SessionManager sInstance;

    /**
     * Kept for the Wi-Fi service lookup in getIpAddress.
     */
    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    private final Gson mGson;

    /**
     * Stays null after loading when the day key or network address changed since the token was
     * saved.
     */
    private String mToken;
    private String mUserToken;
    private UserModel mUser;
    private TopMenuItemModel[] mTopMenuItems;
    private CartModel mCart;

    public static void initialize(Context context) {
        sInstance = new SessionManager(context);
    }

    public static SessionManager getInstance() {
        return sInstance;
    }

    private SessionManager(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(SESSION_MANAGER_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        GsonBuilder builder = new GsonBuilder();
        mGson = builder.create();

        loadValues();
    }

    private void loadValues() {
        String tokenKey = getTokenKey();
        String storedTokenKey = mSharedPreferences.getString(TOKEN_KEY_KEY, null);

        String ipAddress = getIpAddress();
        String storedIpAddress = mSharedPreferences.getString(IP_ADDRESS_KEY, null);

        // The stored token is only reused on the same day and the same network address
        if (tokenKey != null && tokenKey.equals(storedTokenKey) && ipAddress != null && ipAddress.equals(storedIpAddress)) {
            mToken = mSharedPreferences.getString(TOKEN_KEY, null);
        }

        mUserToken = mSharedPreferences.getString(USER_TOKEN_KEY, null);

        String userJson = mSharedPreferences.getString(USER_KEY, null);
        if (userJson != null) {
            mUser = mGson.fromJson(userJson, UserModel.class);
        }

        String topMenuItemsJson = mSharedPreferences.getString(TOP_MENU_ITEMS_KEY, null);
        if (topMenuItemsJson != null) {
            mTopMenuItems =  mGson.fromJson(topMenuItemsJson, TopMenuItemModel[].class);
        }

        String cartJson = mSharedPreferences.getString(CART_KEY, null);
        if (cartJson != null) {
            mCart =  mGson.fromJson(cartJson, CartModel.class);
        }
    }

    /**
     * Clears only the user and the user token; the service token stays, so getUserToken falls back
     * to it.
     */
    public void logout() {
        setUser(null);
        setUserToken(null);
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Writes only the token, leaving the saved day key and address untouched, so loadValues on a
     * later start still checks against the pair stored by the three-argument setter.
     */
    public void setToken(String token) {
        mToken = token;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TOKEN_KEY, mToken);
        editor.commit();
    }

    /**
     * Saving the day key and address with the token is what lets loadValues accept the token on a
     * later start.
     */
    public void setToken(String tokenKey, String ipAddress, String token) {
        mToken = token;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TOKEN_KEY_KEY, tokenKey);
        editor.putString(IP_ADDRESS_KEY, ipAddress);
        editor.putString(TOKEN_KEY, mToken);
        editor.commit();
    }

    /**
     * A null or empty user token falls back to the service token, which may itself be null.
     */
    public String getUserToken() {
        return (mUserToken != null && !mUserToken.isEmpty()) ?
                mUserToken : getToken();
    }

    public void setUserToken(String userToken) {
        mUserToken = userToken;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_TOKEN_KEY, mUserToken);
        editor.commit();
    }

    public UserModel getUser() {
        return mUser;
    }

    /**
     * A null user stores a null string, which removes the key, so the next load leaves mUser null.
     */
    public void setUser(UserModel user) {
        mUser = user;

        String userJson = null;
        if (mUser != null) {
            userJson = mGson.toJson(mUser);
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_KEY, userJson);
        editor.commit();
    }
    public TopMenuItemModel[] getTopMenuItems() {
        return mTopMenuItems;
    }

    /**
     * Like setUser, a null array removes the stored JSON instead of writing an empty list.
     */
    public void setTopMenuItems(TopMenuItemModel[] topMenuItems) {
        mTopMenuItems = topMenuItems;

        String topMenuItemsJson = null;
        if (mTopMenuItems != null) {
            topMenuItemsJson = mGson.toJson(mTopMenuItems);
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TOP_MENU_ITEMS_KEY, topMenuItemsJson);
        editor.commit();
    }

    public CartModel getCart() { return mCart; }

    public void setCart(CartModel cart) {
        mCart = cart;

        String cartJson = null;
        if (mCart != null) {
            cartJson = mGson.toJson(mCart);
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CART_KEY, cartJson);
        editor.commit();
    }

    /**
     * Hashes the local date as yyyyMMdd plus a fixed suffix with MD5 and returns 32 hex
     * characters, so the key changes once per calendar day.
     */
    public String getTokenKey() {
        String tokenKey = DateFormat.format("yyyyMMdd", new Date()) + "<TOKEN_SALT>";
        return new String(Hex.encodeHex(DigestUtils.md5(tokenKey)));
    }

    public String getIpAddress() {

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo gives the IPv4 address with the first octet in the lowest byte.
        int ip = wifiInfo.getIpAddress();

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }

        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

        String ipAddress = null;
        try {
            // Without a Wi-Fi address the int is 0, toByteArray gives one byte, getByAddress
            // rejects it and the method returns null, which makes loadValues drop the stored
            // token.
            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
        }

        return ipAddress;
    }
}
