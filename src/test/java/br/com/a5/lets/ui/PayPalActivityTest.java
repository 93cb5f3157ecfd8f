/*
 * Places an order paid with PayPal and checks that the PayPal screen follows, loads a page on
 * PayPal's site and closes from its menu item. It reuses PaymentActivityTest's checkout, page and
 * message helpers.
 */
package br.com.a5.lets.ui;

import static br.com.a5.lets.ui.PaymentActivityTest.message;
import static br.com.a5.lets.ui.PaymentActivityTest.openCheckout;
import static br.com.a5.lets.ui.PaymentActivityTest.page;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;

public class PayPalActivityTest extends AppTestCase {

    @Test
    public void payPalOrderOpensPayPalWhichClosesFromItsMenu() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        fillCart(PaymentActivityTest.BLOUSE);
        PaymentActivity payment = openCheckout(home);
        page(payment, 0).findViewById(R.id.buttonNext).performClick();
        page(payment, 1).findViewById(R.id.textViewTypePayPal).performClick();
        // Choosing PayPal on page 1 skips the card page, so the review at index 3 comes next.
        page(payment, 3).findViewById(R.id.buttonConfirm).performClick();
        assertTrue(message().endsWith("realizado com sucesso!"));

        // message() has already pressed OK on the success dialog, and the PayPal screen is
        // expected to open after that.
        PayPalActivity payPal = Device.follow(payment, PayPalActivity.class);
        String url = shadowOf((WebView) payPal.findViewById(R.id.webview_paypal)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.paypal.com/"));
        shadowOf(payPal).clickMenuItem(R.id.action_close_paypal);
        assertTrue(payPal.isFinishing());
    }
}
