/*
 * Exercises sign-in by e-mail from the settings entry, sign-in by CPF when login was opened to go
 * back to the cart, the refusals of bad input and a wrong password, and a Facebook login result
 * passed on to the backend. Each success is read back from SessionManager's current user.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.UserModel;

import launcher.Device;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void signsInByEmailFromTheSettingsEntry() {
        signIn(openHome(), MARIA, PASSWORD);

        UserModel user = SessionManager.getInstance().getUser();
        assertEquals("Maria", user.firstName);
        assertEquals(2, user.addresses.size());
    }

    @Test
    public void signsInByCpfAndGoesOnToCheckout() {
        FeaturedCategoriesActivity home = openHome();
        // As the cart's checkout button opens it for a visitor.
        LoginActivity login = (LoginActivity) Device.start(
                new Intent(home, LoginActivity.class).putExtra("REDIRECT_TO_CART", true));
        // The account's CPF goes in the e-mail field; with REDIRECT_TO_CART set, success should
        // open the cart and finish login.
        submit(login, MARIA_CPF, PASSWORD);

        Device.follow(login, UserCartActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(MARIA, SessionManager.getInstance().getUser().email);
    }

    @Test
    public void refusesBadInputHereAndWrongPasswordWithTheServersMessage() {
        LoginActivity login = openLogin(openHome());

        // A CPF-shaped value other than the account's is refused as an e-mail before any request.
        submit(login, "529.982.247-26", PASSWORD);
        assertEquals(login.getString(R.string.invalid_email_message), latestAlert());
        // "12345" is refused locally, while "lets12345" passes the local checks and is refused by
        // the server, which leaves no user in the session.
        submit(login, MARIA, "12345");
        assertEquals(login.getString(R.string.invalid_password_message), latestAlert());
        submit(login, MARIA, "lets12345");
        Device.waitUntil("the refusal", () -> "E-mail ou senha inválidos.".equals(latestAlert()));
        assertFalse(login.isFinishing());
        assertNull(SessionManager.getInstance().getUser());
    }

    @Test
    public void facebookLoginResultSignsInThroughTheBackend() {
        LoginActivity login = openLogin(openHome());
        logInWithFacebook(login, R.id.login_connect_facebook_button, "fb-token-1");

        Device.waitUntil("the login to finish", login::isFinishing);
        assertEquals("Cliente", SessionManager.getInstance().getUser().firstName);
    }

    private static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
    }
}
