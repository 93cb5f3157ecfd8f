/*
 * Follows the checkout gate screen for a cart holding one product. A newly signed-up customer is
 * sent first to complete the profile, then to add a shipping address, and only then to payment; a
 * customer who backs out of a step has the gate closed. Messages, pager pages and field texts are
 * read through PaymentActivityTest's static helpers.
 */
package br.com.a5.lets.ui;

import static br.com.a5.lets.ui.PaymentActivityTest.message;
import static br.com.a5.lets.ui.PaymentActivityTest.page;
import static br.com.a5.lets.ui.PaymentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;

public class UserCartActivityTest extends AppTestCase {

    /**
     * Sets the text directly, with no key events, as if the user had typed it.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private UserCartActivity checkout(Activity home) {
        // BLOUSE from PaymentActivityTest is the only product put in the cart before the checkout
        // tap.
        fillCart(PaymentActivityTest.BLOUSE);
        return PaymentActivityTest.tapCheckout(home);
    }

    @Test
    public void newCustomerCompletesProfileAndAddressThenThePaymentPagesOpen() {
        FeaturedCategoriesActivity home = openHome();
        signUp(home, "ana@lets.com.br");
        UserCartActivity entry = checkout(home);

        EditUserActivity profile = Device.follow(entry, EditUserActivity.class);
        assertEquals("Por favor, complete seus dados para finalizar a compra.", message());
        type(profile, R.id.edit_user_first_name, "Ana");
        type(profile, R.id.edit_user_last_name, "Souza");
        // This is a CPF that FieldValidatorTest accepts, so the profile is not refused over its
        // check digits.
        type(profile, R.id.edit_user_cpf, "123.456.789-09");
        type(profile, R.id.edit_user_birth_date, "10/10/1990");
        type(profile, R.id.edit_user_phone, "11912345678");
        profile.findViewById(R.id.buttonSubmitUser).performClick();
        Device.waitUntil("the profile saved", profile::isFinishing);
        // Each step follows the same order: submit, wait until the step finishes, then hand its
        // result back to the gate, which opens the next step.
        returnResult(profile, entry);

        AddressActivity address = Device.follow(entry, AddressActivity.class);
        assertEquals("Por favor, insira o endereço para envio.", message());
        type(address, R.id.editTextCep, "01310100");
        // Only the CEP, number and identification are typed. The street is waited for, because it
        // is filled in from the CEP lookup.
        Device.waitUntil("the street of the CEP", () -> text(address.getWindow().getDecorView(), R.id.editTextStreet).length() > 0);
        type(address, R.id.editTextNumber, "200");
        type(address, R.id.editTextIdentification, "Casa");
        address.findViewById(R.id.buttonSubmitAddress).performClick();
        Device.waitUntil("the address saved", address::isFinishing);
        returnResult(address, entry);

        PaymentActivity payment = Device.follow(entry, PaymentActivity.class);
        // The address line joins identification, street and number: "Casa" + ": " + "Avenida
        // Paulista" + " 200".
        assertEquals("Casa: Avenida Paulista 200", text(page(payment, 0), R.id.editTextAddress));
        assertEquals("R$ 12,90", text(page(payment, 0), R.id.textViewFreightValue));
        assertEquals("3", text(page(payment, 0), R.id.textViewForFreightDays));
        // Once payment has opened, the gate screen must have finished, so back from payment does
        // not return to it.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void leavingAStepUnfinishedClosesTheCheckout() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, JOAO, PASSWORD);
        UserCartActivity entry = checkout(home);
        // For JOAO the gate goes straight to the address step, so his profile must already pass
        // the gate.
        AddressActivity address = Device.follow(entry, AddressActivity.class);
        // Backing out without saving returns an unfinished result. The gate must then close rather
        // than reopen the step.
        address.onBackPressed();
        returnResult(address, entry);
        assertTrue(entry.isFinishing());
    }
}
