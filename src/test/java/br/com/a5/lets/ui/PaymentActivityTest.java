/*
 * Covers the checkout pager: address and freight on page 0, payment type on page 1, card on page 2
 * and the review on page 3, along with coupons, per-type discounts and order confirmation. Its
 * static helpers are shared with the PayPal and card tests. tapCheckout and openCheckout walk from
 * the home's cart bar through the cart to the payment screen. page waits for the pager to reach an
 * index, pick answers list dialogs, and message reads and dismisses the app's alert.
 * checkoutAsMaria keeps the home it opens in the home field, so a test can launch further screens
 * from it.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.util.ComponentCreator;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentActivityTest extends AppTestCase {

    /** Blusa de Seda, R$ 119,90. */
    static final long BLOUSE = 801;

    /** Back on the home screen, which refreshes its cart bar, the user taps "Finalizar". */
    static UserCartActivity tapCheckout(Activity home) {
        // Refreshing the bar by hand makes it read the current cart; the wait then covers the
        // checkout button appearing after that.
        ComponentCreator.updateCartBar(home);
        View checkout = home.findViewById(R.id.cart_bar_checkout_button);
        Device.waitUntil("Finalizar", () -> checkout.getVisibility() == View.VISIBLE);
        checkout.performClick();
        return Device.follow(home, UserCartActivity.class);
    }

    static PaymentActivity openCheckout(Activity home) {
        // No tap is made on the cart screen, so the payment screen is expected to follow from the
        // cart directly.
        return Device.follow(tapCheckout(home), PaymentActivity.class);
    }

    /** Waits until the pager shows the page and returns its view. */
    static View page(PaymentActivity payment, int index) {
        ViewPager pager = (ViewPager) payment.findViewById(R.id.viewPagerPayment);
        Device.waitUntil("page " + index, () -> pager.getCurrentItem() == index);
        // The page fragment's own view is returned, so later lookups stay within that page.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The text of the view, with the currency's non-breaking space as a plain one. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** Taps the view, picks the item of the list dialog it opens and presses its OK, if it has one. */
    static AlertDialog pick(View view, int item) {
        view.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Only dialogs that show a positive button get OK; for the others, the item tap alone must
        // close them, or the wait below never ends.
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Device.waitUntil("the choice", () -> !dialog.isShowing());
        return dialog;
    }

    /** Waits for the app's message dialog, reads it and presses OK. */
    static String message() {
        Device.waitUntil("a message", () -> {
            Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so a loader must be skipped here, or
            // its text would be read instead of the message.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitUntil("the message to close", () -> !dialog.isShowing());
        return message;
    }
    /**
     * Set by checkoutAsMaria and read by the confirmation test, which starts the orders screen
     * from it.
     */
    FeaturedCategoriesActivity home;

    /** Signs Maria in with the SKUs in her cart and opens the payment pages. */
    PaymentActivity checkoutAsMaria(long... skus) {
        home = openHome();
        signIn(home, MARIA, PASSWORD);
        fillCart(skus);
        return openCheckout(home);
    }

    @Test
    public void addressPageShowsTheFreightOfTheAddressChosen() {
        PaymentActivity payment = checkoutAsMaria(BLOUSE);
        View address = page(payment, 0);
        assertEquals("Casa: Avenida Paulista 1000", text(address, R.id.editTextAddress));
        // R$ 12,90 in 3 days is the freight of the default first address.
        assertEquals("R$ 12,90", text(address, R.id.textViewFreightValue));
        assertEquals("3", text(address, R.id.textViewForFreightDays));

        // Picking the second address brings a new freight, R$ 18,90 in 5 days.
        pick(address.findViewById(R.id.layoutAddress), 1);
        Device.waitUntil("Rio's freight", () -> text(address, R.id.textViewFreightValue).equals("R$ 18,90"));
        assertEquals("Trabalho: Avenida Rio Branco 156", text(address, R.id.editTextAddress));
        assertEquals("5", text(address, R.id.textViewForFreightDays));

        // An address tapped in a dialog that is then closed without OK is not taken.
        address.findViewById(R.id.layoutAddress).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        // Cancelling instead of pressing OK must keep the second address, as the review later
        // shows.
        dialog.cancel();
        address.findViewById(R.id.buttonNext).performClick();
        page(payment, 1).findViewById(R.id.textViewTypeBankSlip).performClick();
        assertEquals("Trabalho: Avenida Rio Branco 156", text(page(payment, 3), R.id.textViewResumeAddress));
    }

    @Test
    public void aCouponThatCoversTheWholeOrderIsItsPayment() {
        PaymentActivity payment = checkoutAsMaria(BLOUSE);
        View address = page(payment, 0);
        ((TextView) address.findViewById(R.id.editTextCoupon)).setText("PRESENTE200");
        address.findViewById(R.id.payment_coupon_apply).performClick();
        Device.waitUntil("the coupon", () -> address.findViewById(R.id.linearLayoutCoupon).getVisibility() == View.VISIBLE);
        // The coupon is worth R$ 132,80, the blouse's 119,90 plus 12,90 freight, so nothing is
        // left to pay; the review shows the coupon as the payment and R$ 0,00 as the total.
        assertEquals("R$ 132,80", text(address, R.id.textViewCouponValue));

        address.findViewById(R.id.buttonNext).performClick();
        page(payment, 1).findViewById(R.id.textViewTypeBankSlip).performClick();
        View review = page(payment, 3);
        assertEquals("Cupom de desconto", text(review, R.id.textViewResumePayment));
        assertEquals("R$ 0,00", text(review, R.id.textViewResumeTotal));
        review.findViewById(R.id.buttonConfirm).performClick();
        assertTrue(message().endsWith("realizado com sucesso!"));
    }

    @Test
    public void couponIsAppliedAndRemovedAndABadCodeIsRefused() {
        View address = page(checkoutAsMaria(BLOUSE), 0);
        TextView code = (TextView) address.findViewById(R.id.editTextCoupon);
        View apply = address.findViewById(R.id.payment_coupon_apply);
        View discount = address.findViewById(R.id.linearLayoutCoupon);

        code.setText("NAOEXISTE");
        apply.performClick();
        Device.waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
        // An unknown code only shows a toast; the button stays "Aplicar" and the discount row
        // stays hidden.
        assertEquals("Ocorreu um problema ao utilizar/remover o cupom.", ShadowToast.getTextOfLatestToast());
        assertEquals("Aplicar", text(address, R.id.payment_coupon_apply));
        assertEquals(View.GONE, discount.getVisibility());

        code.setText("BEMVINDO10");
        apply.performClick();
        Device.waitUntil("the coupon", () -> discount.getVisibility() == View.VISIBLE);
        // R$ 11,99 is a tenth of the blouse's 119,90; once the coupon is applied, the button turns
        // to "Remover" and the code field is locked.
        assertEquals("R$ 11,99", text(address, R.id.textViewCouponValue));
        assertEquals("Remover", text(address, R.id.payment_coupon_apply));
        assertFalse(code.isEnabled());

        // A second tap on the same button removes the coupon, unlocks the field and sets the
        // cart's couponValue back to zero.
        apply.performClick();
        Device.waitUntil("the coupon removed", () -> discount.getVisibility() == View.GONE);
        assertEquals("Aplicar", text(address, R.id.payment_coupon_apply));
        assertTrue(code.isEnabled());
        assertEquals(0.0, SessionManager.getInstance().getCart().couponValue, 0);
    }

    @Test
    public void eachPaymentTypeGivesItsOwnDiscount() {
        PaymentActivity payment = checkoutAsMaria(BLOUSE);
        page(payment, 0).findViewById(R.id.buttonNext).performClick();
        View types = page(payment, 1);

        types.findViewById(R.id.textViewTypeBankSlip).performClick();
        View review = page(payment, 3);
        assertEquals("Boleto bancário", text(review, R.id.textViewResumePayment));
        assertEquals("R$ 6,00", text(review, R.id.textViewResumeDiscount));
        // 132,80 less the 6,00 bank-slip discount gives 126,80.
        assertEquals("R$ 126,80", text(review, R.id.textViewResumeTotal));

        review.findViewById(R.id.buttonPrevius).performClick();
        page(payment, 1).findViewById(R.id.textViewTypePayPal).performClick();
        assertEquals("PayPal", text(page(payment, 3), R.id.textViewResumePayment));
        // review still points at page 3's view, which now shows PayPal's figures: 132,80 less 3,60
        // gives 129,20.
        assertEquals("R$ 3,60", text(review, R.id.textViewResumeDiscount));
        assertEquals("R$ 129,20", text(review, R.id.textViewResumeTotal));

        review.findViewById(R.id.buttonPrevius).performClick();
        page(payment, 1).findViewById(R.id.textViewTypeCard).performClick();
        page(payment, 2);
        // Choosing the card stops at page 2, before the review, and clears the payment-type
        // discount.
        assertEquals(0.0, SessionManager.getInstance().getCart().discountValuePaymentType, 0);
    }

    @Test
    public void confirmSendsTheOrderOnceAndTheOrderJoinsTheUsersOrders() {
        PaymentActivity payment = checkoutAsMaria(BLOUSE);
        page(payment, 0).findViewById(R.id.buttonNext).performClick();
        page(payment, 1).findViewById(R.id.textViewTypeBankSlip).performClick();
        View review = page(payment, 3);
        ListView lines = (ListView) review.findViewById(R.id.listViewResumeProducts);
        assertEquals("Blusa de Seda", text(lines.getAdapter().getView(0, null, lines), R.id.textViewProductDescription));
        assertEquals("Casa: Avenida Paulista 1000", text(review, R.id.textViewResumeAddress));
        assertEquals("R$ 12,90", text(review, R.id.textViewResumeFreight));

        View confirm = review.findViewById(R.id.buttonConfirm);
        confirm.performClick();
        // The button is disabled as soon as it is clicked, so a second tap cannot send the order
        // again.
        assertFalse(confirm.isEnabled());
        String done = message();
        assertTrue(done, done.matches("Pedido \\d+ realizado com sucesso!"));
        assertTrue(payment.isFinishing());
        Device.waitUntil("the cart to empty", () -> SessionManager.getInstance().getCart().cartItems.isEmpty());

        // The screen that the settings menu's "Meus pedidos" opens.
        ListView orders = (ListView) Device.start(new Intent(home, OrdersActivity.class)).findViewById(R.id.listViewForOrders);
        // The two earlier orders plus the new one make three.
        Device.waitUntil("the orders", () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 3);
        // The second word of the success message is the order number: "Pedido 123 realizado com
        // sucesso!" split on spaces gives "123", which must be the first row of the list.
        assertEquals(done.split(" ")[1], text(orders.getAdapter().getView(0, null, orders), R.id.textViewOrderNumber));
    }
}
