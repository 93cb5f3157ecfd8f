/*
 * Tests sign-up from the register screen, which is reached from the login screen. It covers email
 * and password, Facebook, and the two refusals: passwords that don't match, and an email that is
 * already known. Success is judged by the screen finishing and by the session user set afterwards.
 * After a refusal, the screen stays open and no user is set.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;

import launcher.Device;

import org.junit.Test;

public class RegisterActivityTest extends AppTestCase {

    @Test
    public void signsUpByEmailAndPassword() {
        RegisterActivity register = open();
        submit(register, "ana@lets.com.br", "segredo1", "segredo1");

        Device.waitUntil("the sign-up to finish", register::isFinishing);
        assertEquals("ana@lets.com.br", SessionManager.getInstance().getUser().email);
        // A freshly registered account has no addresses yet.
        assertTrue(SessionManager.getInstance().getUser().addresses.isEmpty());
    }

    @Test
    public void signsUpWithFacebook() {
        RegisterActivity register = open();
        // Uses the Facebook button of this screen, and the token picks the account whose last name
        // is checked below.
        logInWithFacebook(register, R.id.register_connect_facebook_button, "fb-token-2");

        Device.waitUntil("the sign-up to finish", register::isFinishing);
        assertEquals("Facebook", SessionManager.getInstance().getUser().lastName);
    }

    @Test
    public void refusesMismatchedPasswordsHereAndAKnownEmailWithTheServersMessage() {
        RegisterActivity register = open();
        submit(register, "ana@lets.com.br", "segredo1", "segredo2");
        // A password mismatch is refused with a local string resource, before any request.
        assertEquals(register.getString(R.string.account_password_mismatch_message), latestAlert());
        // MARIA's email is already registered, so the server's own message is shown, and it is
        // polled because it arrives asynchronously.
        submit(register, MARIA, "segredo1", "segredo1");
        Device.waitUntil("the refusal", () -> "Este e-mail já está cadastrado.".equals(latestAlert()));
        assertFalse(register.isFinishing());
        // Neither refusal signs anyone in.
        assertNull(SessionManager.getInstance().getUser());
    }

    /**
     * Goes from home to login, then taps sign-up and returns the register screen that was started.
     */
    private RegisterActivity open() {
        LoginActivity login = openLogin(openHome());
        login.findViewById(R.id.login_sign_up_button).performClick();
        return Device.follow(login, RegisterActivity.class);
    }

    /**
     * Fills the email, password and confirmation fields, then presses the sign-up button.
     */
    private static void submit(RegisterActivity register, String email, String password, String confirmation) {
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_password)).setText(password);
        ((EditText) register.findViewById(R.id.register_password_confirmation)).setText(confirmation);
        register.findViewById(R.id.register_sign_up_button).performClick();
    }
}
