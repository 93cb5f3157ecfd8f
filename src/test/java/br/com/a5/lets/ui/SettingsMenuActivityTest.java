/*
 * Drives the settings menu under Robolectric, starting each test from the home screen and the
 * sign-in, sign-up and navigation helpers it inherits from AppTestCase. It checks the greeting,
 * the content pages, the external how-to-buy link, the orders entry, the contact dialog's links
 * and logout. Content pages and the contact card open as AlertDialogs. For each page, the test
 * reads the HTML that the dialog's WebView last loaded, through the Robolectric shadow.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsMenuActivityTest extends AppTestCase {

    @Test
    public void welcomesTheUserAndEachEntryAnswersATap() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        SettingsMenuActivity settings = openSettings(home);
        // A signed-in user is greeted by first and last name, e.g. MARIA gives "Olá, Maria
        // Silva!".
        assertEquals("Olá, Maria Silva!", ((TextView) settings.findViewById(R.id.settings_menu_header_user_label)).getText().toString());

        // Each row pairs the key that tapSetting takes with the heading the page's HTML must start
        // with, e.g. "faq" must load HTML beginning with "<h3>Perguntas frequentes</h3>".
        String[][] pages = {{"about_us", "Quem somos"}, {"terms_of_service", "Termos de uso"},
                {"privacy_policy", "Política de privacidade"}, {"exchange", "Trocas e devoluções"}, {"faq", "Perguntas frequentes"}};
        for (String[] page : pages) {
            tapSetting(settings, page[0]);
            AlertDialog dialog = waitForDialog();
            // Only content given to loadDataWithBaseURL is recorded here. The assertion message is
            // the whole HTML, so a failure shows what was loaded.
            String html = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.startsWith("<h3>" + page[1] + "</h3>"));
            // The dismissal is needed because waitForDialog accepts the latest dialog that is
            // showing. Left open, this page's dialog would satisfy the next wait before the next
            // page's dialog appears.
            dialog.dismiss();
        }

        tapSetting(settings, "how_to_purchase");
        // The how-to-buy entry must leave the app with an ACTION_VIEW intent for the page URL.
        // waitUntil repeats the check, so the intent may be started some time after the tap.
        Device.waitUntil("the page to open", () -> {
            // getNextStartedActivity takes each started intent off the shadow's queue. An intent
            // that does not match is therefore dropped, and the next poll looks at the one after
            // it.
            Intent next = shadowOf(settings).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction())
                    && "http://localhost:8085/como-comprar".equals(next.getDataString());
        });
        tapSetting(settings, "user_orders");
        // Device.follow is handed OrdersActivity as the screen the tap must lead to.
        Device.follow(settings, OrdersActivity.class);
    }

    @Test
    public void welcomesANewAccountWithoutANameWithoutNull() {
        FeaturedCategoriesActivity home = openHome();
        signUp(home, "paula.ramos@exemplo.com.br");
        String welcome = ((TextView) openSettings(home).findViewById(R.id.settings_menu_header_user_label)).getText().toString();
        // A sign-up gives an account with no name, so the greeting has nothing to join. The check
        // only rules out the text "null" and leaves the exact wording free.
        assertFalse(welcome, welcome.contains("null"));
    }

    @Test
    public void contactUsShowsTheChannelsAndItsLinksOpenThem() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        SettingsMenuActivity settings = openSettings(home);
        // The phone has a mail app that writes to mailto: addresses.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // Registering the activity and its mailto filter lets mail.resolveActivity below find
        // mailApp; without it, the intent would resolve to null.
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);

        tapSetting(settings, "contact_us");
        View contact = shadowOf(waitForDialog()).getView();
        assertEquals("atendimento@lets.com.br", ((TextView) contact.findViewById(R.id.textViewMailTo)).getText().toString());
        assertEquals("(11) 4002-8922", ((TextView) contact.findViewById(R.id.textViewPhone)).getText().toString());
        assertEquals("Segunda a sexta, das 9h às 18h", ((TextView) contact.findViewById(R.id.textViewOperation)).getText().toString());
        contact.findViewById(R.id.imageViewFacebook).performClick();
        assertEquals("https://www.facebook.com/lets", shadowOf(settings).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.imageViewTwitter).performClick();
        assertEquals("https://twitter.com/lets", shadowOf(settings).getNextStartedActivity().getDataString());
        // The mail tap starts a wrapping intent whose EXTRA_INTENT holds the real mail intent. The
        // test unwraps that intent before checking where it resolves and whom it addresses.
        contact.findViewById(R.id.mailTo).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mailApp, mail.resolveActivity(settings.getPackageManager()));
        assertEquals("atendimento@lets.com.br", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void logsOutAndHomeSaysSo() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        SettingsMenuActivity settings = openSettings(home);
        settings.findViewById(R.id.settings_menu_header_logout_button).performClick();
        // Logout finishes the settings screen. returnResult then hands its result to home, which
        // is where the farewell alert is expected.
        Device.waitUntil("the logout", settings::isFinishing);
        returnResult(settings, home);

        assertEquals("Você saiu da sua conta.", latestAlert());
        // The session singleton must hold no user once home has handled the logout result.
        assertNull(SessionManager.getInstance().getUser());
        // Once signed out, home must be able to open the login screen again.
        openLogin(home);
    }

    /**
     * Waits until the latest AlertDialog is showing and is not a ProgressDialog, then returns it.
     * ProgressDialog extends AlertDialog, so without that test a loading spinner shown before the
     * page would be taken for the page.
     */
    private static AlertDialog waitForDialog() {
        Device.waitUntil("the page", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
