package br.com.a5.lets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import br.com.a5.lets.ui.FeaturedCategoriesActivity;
import br.com.a5.lets.ui.LoginActivity;
import br.com.a5.lets.ui.ProductDetailsActivity;
import br.com.a5.lets.ui.QRCodeActivity;

import backend.ShopBackend;
import launcher.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
