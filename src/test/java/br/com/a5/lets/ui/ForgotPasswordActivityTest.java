/*
 * Checks the forgot-password screen opened from login. A known address gets an answer, which the
 * login screen shows once the result is handed back. A malformed or unknown address keeps the
 * screen open with a local or server message.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;

public class ForgotPasswordActivityTest extends AppTestCase {

    @Test
    public void sendsTheRequestAndLoginShowsTheAnswer() {
        LoginActivity login = openLogin(openHome());
        ForgotPasswordActivity forgot = open(login);
        send(forgot, MARIA);
        Device.waitUntil("the request to be answered", forgot::isFinishing);
        // The answer shows on login only after the finished activity's result is returned to it.
        returnResult(forgot, login);

        assertEquals("Enviamos uma nova senha para o seu e-mail.", latestAlert());
    }

    @Test
    public void refusesAMalformedAddressHereAndAnUnknownOneWithTheServersMessage() {
        ForgotPasswordActivity forgot = open(openLogin(openHome()));
        send(forgot, "maria@lets");
        // No wait comes before this assertion, so the malformed address is refused before any
        // request is sent.
        assertEquals(forgot.getString(R.string.invalid_email_message), latestAlert());
        send(forgot, "ninguem@lets.com.br");
        Device.waitUntil("the refusal", () -> "E-mail não cadastrado.".equals(latestAlert()));
        // The server's refusal leaves the screen open, so the user can try another address.
        assertFalse(forgot.isFinishing());
    }

    private static ForgotPasswordActivity open(LoginActivity login) {
        login.findViewById(R.id.login_forgot_password_button).performClick();
        return Device.follow(login, ForgotPasswordActivity.class);
    }

    private static void send(ForgotPasswordActivity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.forgot_password_email)).setText(email);
        forgot.findViewById(R.id.forgot_password_send_button).performClick();
    }
}
