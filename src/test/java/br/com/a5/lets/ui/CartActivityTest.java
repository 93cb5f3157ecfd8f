/*
 * Tests the cart screen end to end. openCart adds colour variants of one product from its details
 * screen and opens the cart from the cart bar. The tests then check line contents and the
 * subtotal, removal through a confirmation dialog, closing the cart, and checkout, which goes to
 * login when signed out and to UserCartActivity after signing in. Wait conditions call frames() so
 * that layout runs before visibility or text is read. The text helpers replace non-breaking spaces
 * so currency can be compared with plain strings.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CartActivityTest extends AppTestCase {

    @Test
    public void showsTheLinesAndSubtotalAndRemovesThem() {
        // Two lines at R$ 179,90 each give the R$ 359,80 subtotal asserted below.
        CartActivity cart = openCart(openHome(), 2);

        assertEquals("2", text(cart, R.id.cart_items_label));
        assertEquals("R$ 359,80", text(cart, R.id.cart_subtotal_value));
        RecyclerView lines = (RecyclerView) cart.findViewById(R.id.cart_list);
        View line = lines.getChildAt(0);
        assertEquals("AURORA", text(line, R.id.cart_list_item_brand));
        assertEquals("VESTIDO CURTO FLORAL", text(line, R.id.cart_list_item_name));
        assertEquals("1", text(line, R.id.cart_list_item_quantity_value));
        assertEquals("R$ 179,90", text(line, R.id.cart_list_item_value));
        // With two product lines in the cart, the child at index 2 has its remove button GONE.
        assertEquals(View.GONE, lines.getChildAt(2).findViewById(R.id.cart_list_item_remove_button).getVisibility());

        // Each removal passes the item count expected afterwards: 2 becomes "1" with subtotal R$
        // 179,90, then "0" with R$ 0,00.
        remove(cart, 0, "1");
        assertEquals("R$ 179,90", text(cart, R.id.cart_subtotal_value));
        remove(cart, 0, "0");
        assertEquals("R$ 0,00", text(cart, R.id.cart_subtotal_value));
        View checkout = cart.findViewById(R.id.cart_checkout_button);
        // An empty cart makes the checkout button INVISIBLE. Polling with frames() lets the layout
        // settle before each check.
        Device.waitUntil("checkout to hide", () -> frames() && checkout.getVisibility() == View.INVISIBLE);

        // A tap beside the strip closes the cart
        cart.findViewById(R.id.cart).performClick();
        // frames() runs within the condition so the close can take effect. The cart is closed once
        // isFinishing is true.
        Device.waitUntil("the cart to close", () -> frames() && cart.isFinishing());
    }

    @Test
    public void checkoutGoesToLoginThenToTheSignedInUsersCart() {
        CartActivity cart = openCart(openHome(), 1);

        cart.findViewById(R.id.cart_checkout_button).performClick();
        // Robolectric records started activities instead of launching them, so the login intent is
        // read from the shadow. Its REDIRECT_TO_CART extra must be true.
        Intent login = shadowOf(cart).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("REDIRECT_TO_CART", false));

        // After signing in as MARIA, the same button must start UserCartActivity instead of login.
        signIn(cart, MARIA, PASSWORD);
        cart.findViewById(R.id.cart_checkout_button).performClick();
        assertEquals(UserCartActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    /** Adds product 1 in size P, pink then blue, and opens the cart from the cart bar. */
    private CartActivity openCart(FeaturedCategoriesActivity home, int lines) {
        ProductDetailsActivity product = openProduct(home, "1");
        // Lets the colour list lay out, so getChildAt below returns real swatch views.
        frames();
        for (int i = 0; i < lines; i++) {
            ((RecyclerView) product.findViewById(R.id.product_details_color_list)).getChildAt(i).performClick();
            product.findViewById(R.id.product_details_add_to_cart).performClick();
            // The count is copied into an effectively final variable because the lambda cannot
            // capture the loop counter i.
            String count = String.valueOf(i + 1);
            // Waits until the cart bar shows the new count, for example "2" after the second pass,
            // before the next add or opening the cart.
            Device.waitUntil("the line in the cart", () -> count.equals(text(product, R.id.cart_bar_items_label)));
        }
        product.findViewById(R.id.cart_bar_items).performClick();
        CartActivity cart = Device.follow(product, CartActivity.class);
        frames();
        return cart;
    }

    private static void remove(CartActivity cart, int line, String count) {
        ((RecyclerView) cart.findViewById(R.id.cart_list)).getChildAt(line).findViewById(R.id.cart_list_item_remove_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog's message is checked before confirming with the positive button.
        assertEquals("Deseja remover este item do carrinho?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // count is the item label expected after the removal. Polling with frames() gives the list
        // and subtotal time to update.
        Device.waitUntil("the line to go", () -> frames() && count.equals(text(cart, R.id.cart_items_label)));
    }

    private static String text(android.app.Activity screen, int id) {
        // Searches the window's decor view, so a view can be found by id anywhere in the window.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Currency text can contain non-breaking spaces. Replacing them with normal spaces lets
        // expected values be written as "R$ 179,90".
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }
}
