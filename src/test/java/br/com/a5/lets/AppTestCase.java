package br.com.a5.lets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartLineModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.ui.AddressActivity;
import br.com.a5.lets.ui.AddressListActivity;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;
import br.com.a5.lets.ui.LoginActivity;
import br.com.a5.lets.ui.ProductDetailsActivity;
import br.com.a5.lets.ui.QRCodeActivity;
import br.com.a5.lets.ui.RegisterActivity;
import br.com.a5.lets.ui.SettingsMenuActivity;

import backend.ShopBackend;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import launcher.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: the backend stand-in runs in-process, back at its seeded state for each
 * test, and the app is started and driven through launcher.Device as Android and a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The backend's seeded customer with a full profile, addresses, a saved card and orders. */
    protected static final String MARIA = "maria@lets.com.br";
    protected static final String MARIA_CPF = "529.982.247-25";
    /** The seeded customer without addresses, cards or orders. */
    protected static final String JOAO = "joao@lets.com.br";
    protected static final String PASSWORD = "lets1234";

    protected ShopBackend backend;

    @Before
    public void startBackend() {
        backend = ShopBackend.start();
        backend.reset();
    }

    /** Launches the app and waits until the splash hands over to the home screen. */
    protected FeaturedCategoriesActivity openHome() {
        Activity splash = Device.launch();
        return Device.follow(splash, FeaturedCategoriesActivity.class);
    }

    /** Opens login from the screen's settings entry, as a user without a session does. */
    protected LoginActivity openLogin(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.featured_categories_menu_settings);
        return Device.follow(screen, LoginActivity.class);
    }

    /** Signs in through the login screen and waits until it closes. */
    protected void signIn(Activity screen, String login, String password) {
        LoginActivity loginActivity = openLogin(screen);
        ((EditText) loginActivity.findViewById(R.id.login_email)).setText(login);
        ((EditText) loginActivity.findViewById(R.id.login_password)).setText(password);
        loginActivity.findViewById(R.id.login_sign_in_button).performClick();
        Device.waitUntil("the login to finish", loginActivity::isFinishing);
    }

    /** Taps the view and waits for the alert dialog it opens (not the progress dialog). */
    protected static AlertDialog dialogAfter(View button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        Device.waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The names of the products a grid or list of products shows, row by row. */
    protected static java.util.List<String> productNames(android.widget.ListView grid) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            android.widget.TextView listName = row.findViewById(R.id.textViewProductName);
            if (listName != null) {
                names.add(listName.getText().toString());
            }
            for (int c = 0; row.getId() == R.id.category_details_grid_item && c < ((android.view.ViewGroup) row).getChildCount(); c++) {
                View cell = ((android.view.ViewGroup) row).getChildAt(c);
                if (cell.getVisibility() == View.VISIBLE) {
                    names.add(((android.widget.TextView) cell.findViewById(R.id.category_details_grid_item_content_name)).getText().toString());
                }
            }
        }
        return names;
    }

    /**
     * Puts the SKUs in the session's cart through the app's own add-to-cart call, as the product
     * page does, and stores the cart the backend answers in the session.
     */
    protected void fillCart(long... skus) {
        CartModel[] cart = new CartModel[1];
        for (long sku : skus) {
            boolean[] added = new boolean[1];
            VolleyRequestFacade.addToCart(String.valueOf(sku), new VolleyRequestFacade.VolleyResponseListener<CartLineModel>() {
                @Override
                public void onResponse(CartLineModel response) {
                    added[0] = response.status;
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            Device.waitUntil("SKU " + sku + " in the cart", () -> added[0]);
        }
        VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
            @Override
            public void onResponse(CartModel response) {
                SessionManager.getInstance().setCart(response);
                cart[0] = response;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Device.waitUntil("the cart", () -> cart[0] != null);
    }

    /**
     * Taps the screen's Facebook button and answers the login that the SDK starts with a token for
     * the given Facebook user, as the SDK's own FacebookActivity does once Facebook accepts it.
     */
    protected void logInWithFacebook(Activity screen, int buttonId, String facebookToken) {
        // The SDK asks Play services for the advertising id, a service that can't be bound here.
        shadowOf(screen.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        screen.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Parcelable request = started.intent.getParcelableExtra("request");
        AccessToken token = new AccessToken(facebookToken, FacebookSdk.getApplicationId(), "1001",
                Arrays.asList("email"), null, null, null, null);
        try {
            Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            tokenResult.setAccessible(true);
            Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                    (Parcelable) tokenResult.invoke(null, request, token));
            shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands the result of a finished screen back to the screen that started it, as Android does:
     * only when that screen started it for a result.
     */
    protected void returnResult(Activity finished, Activity caller) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (started != null && !started.intent.filterEquals(finished.getIntent()));
        assertTrue("started for a result", started != null && started.requestCode >= 0);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Signs up with this e-mail and PASSWORD from the login that the screen opens. */
    protected void signUp(Activity screen, String email) {
        LoginActivity login = openLogin(screen);
        login.findViewById(R.id.login_sign_up_button).performClick();
        RegisterActivity register = Device.follow(login, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_password)).setText(PASSWORD);
        ((EditText) register.findViewById(R.id.register_password_confirmation)).setText(PASSWORD);
        register.findViewById(R.id.register_sign_up_button).performClick();
        Device.waitUntil("the sign-up", register::isFinishing);
    }

    /** Saves the address, hands the result to the list and returns the list once it has one row more. */
    protected ListView saveAddress(AddressActivity add, AddressListActivity addresses) {
        ListView list = (ListView) addresses.findViewById(R.id.listViewForAddress);
        int count = list.getCount();
        add.findViewById(R.id.buttonSubmitAddress).performClick();
        Device.waitUntil("the address to be saved", add::isFinishing);
        returnResult(add, addresses);
        Device.waitUntil("the list to reload", () -> list.getCount() == count + 1);
        return list;
    }

    /** The message of the latest alert shown. */
    protected static String latestAlert() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Opens the settings menu from the screen's settings entry, as a signed-in user does. */
    protected SettingsMenuActivity openSettings(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.featured_categories_menu_settings);
        SettingsMenuActivity settings = Device.follow(screen, SettingsMenuActivity.class);
        Device.waitUntil("the user to load", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    /** Signs the user in on the home screen and opens the screen of the settings entry with this key. */
    protected <T extends Activity> T openSetting(String login, String key, Class<T> type) {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, login, PASSWORD);
        SettingsMenuActivity settings = openSettings(home);
        tapSetting(settings, key);
        return Device.follow(settings, type);
    }

    /** Opens Maria's addresses from the settings menu, as she does, once they have loaded. */
    protected AddressListActivity openAddresses() {
        AddressListActivity addresses = openSetting(MARIA, "addresses", AddressListActivity.class);
        Device.waitUntil("the addresses", () -> ((ListView) addresses.findViewById(R.id.listViewForAddress)).getCount() > 0);
        return addresses;
    }

    /** Taps the settings entry with the given key. */
    protected void tapSetting(SettingsMenuActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /**
     * The app's requests still under way end with the test, as when the phone closes the app, so
     * that a late answer can't reach this test's screens while the next test runs.
     */
    @After
    public void cancelRequests() throws ReflectiveOperationException {
        RequestQueue requests = requestQueue();
        requests.cancelAll(request -> true);
        requests.stop();
    }

    /** The app's request queue. */
    protected static RequestQueue requestQueue() throws ReflectiveOperationException {
        Field queue = VolleyRequestFacade.class.getDeclaredField("sRequestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(null);
    }

    /**
     * Holds back the app's next requests: the queue stops sending them until failPending answers
     * them.
     */
    protected static void holdRequests() throws ReflectiveOperationException {
        requestQueue().stop();
    }

    /** Fails the held requests to this service, once the app has asked, as a lost connection does. */
    protected static void failPending(String service) throws ReflectiveOperationException {
        java.util.List<com.android.volley.Request<?>> held = new java.util.ArrayList<>();
        RequestQueue queue = requestQueue();
        Device.waitUntil(service + " to be asked", () -> {
            // Only gathered here; cancelling would drop their error listener before they fail.
            queue.cancelAll(request -> {
                if (request.getUrl().contains("/" + service + "?")) {
                    held.add(request);
                }
                return false;
            });
            return !held.isEmpty();
        });
        // Cancelled once failed, so that the queue, started again, does not send them as well.
        held.forEach(request -> {
            request.deliverError(new com.android.volley.NoConnectionError(new java.net.ConnectException("Connection refused")));
            request.cancel();
        });
    }

    /**
     * Opens a product with the screen's QR button, answering the scan as the scanner app does, and
     * waits until the product screen has its SKUs (its loader closes).
     */
    protected ProductDetailsActivity openProduct(Activity screen, String code) {
        int dialogs = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.cart_bar_qr_code_button).performClick();
        QRCodeActivity qr = Device.follow(screen, QRCodeActivity.class);
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code));
        ProductDetailsActivity product = Device.follow(qr, ProductDetailsActivity.class);
        Device.waitUntil("the product to load", () -> ShadowDialog.getShownDialogs().stream().skip(dialogs)
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        return product;
    }

    /** Lets 100 ms pass on the main looper: screens lay out their frames, image responses arrive. */
    protected static boolean frames() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return true;
    }
}
