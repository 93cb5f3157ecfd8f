/*
 * Checks the cart bar shown on the shop's screens: the item count, the reservation countdown and
 * where each bar button leads. The test puts one product in the cart, then pauses and resumes home
 * so the bar picks up the change. It advances the main looper's clock to move the countdown and
 * starts a second screen to see the same reservation. Finally, it removes the product through
 * VolleyRequestFacade and lets the reservation run out until the bar shows an empty cart.
 */
package br.com.a5.lets.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.ui.CartActivity;
import br.com.a5.lets.ui.CategoryDetailsActivity;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;
import br.com.a5.lets.ui.LoginActivity;
import br.com.a5.lets.ui.QRCodeActivity;
import br.com.a5.lets.ui.UserCartActivity;

import com.android.volley.VolleyError;

import launcher.Device;

import org.junit.Test;

import java.time.Duration;

public class ComponentCreatorTest extends AppTestCase {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the button and takes the next started intent. It returns the target class name for an
     * explicit intent, or the data URI otherwise, e.g. a web link. If nothing was started, the
     * intent is null and this throws.
     */
    private static String opened(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
    }

    @Test
    public void cartBarCountsItemsCountsDownTheReservationAndLeadsOn() {
        FeaturedCategoriesActivity home = openHome();
        assertEquals(View.GONE, home.findViewById(R.id.cartBarCountDown).getVisibility());

        // A product is put in the cart, as the product screen does, and the shopper comes back.
        fillCart(101);
        // Pausing and resuming is what the test relies on for home to reread the cart after
        // fillCart.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // After one simulated second, the countdown must read 29m, and ten minutes later 19m, so
        // the bar shows whole minutes left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", text(home, R.id.cart_bar_items_label));
        assertEquals("29m", text(home, R.id.cartBarCountDown));
        assertEquals(View.VISIBLE, home.findViewById(R.id.cartBarCountDown).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cart_bar_checkout_button).getVisibility());

        assertEquals(CartActivity.class.getName(), opened(home, R.id.cart_bar_items));
        assertEquals(QRCodeActivity.class.getName(), opened(home, R.id.cart_bar_qr_code_button));
        assertEquals("http://instagram.com/exampleshop", opened(home, R.id.cart_bar_instagram_button));
        // Before sign-in, checkout goes to login with REDIRECT_TO_CART set; after signIn, the same
        // button opens UserCartActivity instead.
        home.findViewById(R.id.cart_bar_checkout_button).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("REDIRECT_TO_CART", false));
        signIn(home, MARIA, PASSWORD);
        assertEquals(UserCartActivity.class.getName(), opened(home, R.id.cart_bar_checkout_button));

        // Ten minutes on, the next screen's bar shows the same countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Intent open = new Intent(home, CategoryDetailsActivity.class).putExtra("CATEGORY_KEY", "bolsas");
        CategoryDetailsActivity bolsas = (CategoryDetailsActivity) Device.start(open);
        // The second screen's bar shows the same reservation, ten minutes shorter than home's 29m.
        assertEquals("19m", text(bolsas, R.id.cartBarCountDown));

        // When the reservation ends, the bar shows the cart the shop now has.
        boolean[] removed = {false};
        // The product is taken out through the request facade, not through the screens, so the bar
        // learns of it only when it reloads the cart. Errors are ignored, so a failed removal
        // shows up as a timeout in the wait below.
        VolleyRequestFacade.removeFromCart("101", new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {
            @Override
            public void onResponse(ResponseStatusModel status) {
                removed[0] = true;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Device.waitUntil("the product out of the cart", () -> removed[0]);
        // Twenty more minutes lets the reservation run out, after which the bar must reload and
        // show the cart as it now is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        Device.waitUntil("the refreshed cart", () -> text(bolsas, R.id.cart_bar_items_label).equals("0"));
        // With no reservation left, the countdown is hidden again, as it was before anything was
        // added.
        assertEquals(View.GONE, bolsas.findViewById(R.id.cartBarCountDown).getVisibility());
    }
}
