/*
 * Tests the QR code screen, which starts an external scanner through a SCAN intent and acts on its
 * result. A scanned product link opens that product. A cancelled scan closes the screen at once,
 * while an unknown code or a missing scanner app closes it after an alert. scan fakes the
 * scanner's reply with receiveResult, and closeAlert dismisses the alert and waits for the screen
 * to finish.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class QRCodeActivityTest extends AppTestCase {

    @Test
    public void scannedProductLinkOpensThatProduct() {
        // The link holds the product id before the double hyphen, 5 here.
        QRCodeActivity qr = scan(openHome(), Activity.RESULT_OK, "http://www.loja.example/5--Vestido-Longo-Estampado");

        ProductDetailsActivity product = Device.follow(qr, ProductDetailsActivity.class);
        assertEquals("VESTIDO LONGO ESTAMPADO", product.getSupportActionBar().getTitle());
        assertTrue(qr.isFinishing());
    }

    @Test
    public void cancelledScanUnknownCodeAndMissingScannerCloseTheScreen() {
        FeaturedCategoriesActivity home = openHome();

        QRCodeActivity qr = scan(home, Activity.RESULT_CANCELED, null);
        assertTrue(qr.isFinishing());

        // "999" is no known product, so the product lookup fails and ends in an error alert.
        qr = scan(home, Activity.RESULT_OK, "999");
        // ProgressDialog is an AlertDialog too, so the latest alert is the loading dialog until
        // the failure replaces it.
        Device.waitUntil("the refusal", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        closeAlert(qr, "Ooops.. Aconteceu algum problema ao recuperar o produto.");

        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, which stands in for a device with no scanner app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        home.findViewById(R.id.cart_bar_qr_code_button).performClick();
        qr = Device.follow(home, QRCodeActivity.class);
        closeAlert(qr, "Ops! Instale um leitor de QR Code para usar esta opção.");
    }

    private static QRCodeActivity scan(Activity screen, int result, String code) {
        screen.findViewById(R.id.cart_bar_qr_code_button).performClick();
        QRCodeActivity qr = Device.follow(screen, QRCodeActivity.class);
        // The QR screen starts the scanner for a result, and the intent it sent is checked.
        Intent scanner = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // The scanner app answers
        shadowOf(qr).receiveResult(scanner, result, new Intent().putExtra("SCAN_RESULT", code));
        return qr;
    }

    /**
     * Checks the latest alert's message, presses its positive button and waits for the QR screen
     * to finish.
     */
    private static void closeAlert(QRCodeActivity qr, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil("the QR screen to close", qr::isFinishing);
    }
}
